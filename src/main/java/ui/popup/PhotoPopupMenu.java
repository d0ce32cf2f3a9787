package ui.popup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import base.util.i18n.Messages;
import app.album.Photo;
import app.suite.client.web.WebViewer;
import app.gui.PopupOwner;
import app.suite.client.ui.publish.PublishDialog;

/**
 * Popup menu for web actions on a photo. 
 */
public class PhotoPopupMenu extends WebButton implements ActionListener {

  private PopupOwner owner;
  private Photo photo;

  /**
   * Create a new instance.
   * 
   * @param owner the popup owner
   */
  public PhotoPopupMenu(PopupOwner owner) {
    this.owner = owner;
  }

  /**
   * Create a new instance.
   * 
   * @param owner the popup owner
   * @param photo the photo to operate on
   */
  public PhotoPopupMenu(PopupOwner owner, Photo photo) {
    this(owner);
    this.photo = photo;
  }

  /**
   * Set the photo.
   * 
   * @param photo the photo
   */
  public void setPhoto(Photo photo) {
    this.photo = photo;
  }

  /**
   * Create the popup menu.
   * 
   * @return the popup menu
   */
  public JPopupMenu createMenu() {
    JPopupMenu menu = new JPopupMenu();

    JMenuItem item = new JMenuItem(Messages.getInstance().getText("cmenu.photo_web_view"));
    item.setActionCommand("view");
    item.addActionListener(this);
    menu.add(item);

    JMenuItem publishWeb =
      new JMenuItem(Messages.getInstance().getText("cmenu.photo_web_publish"));
    publishWeb.setActionCommand("publish");
    publishWeb.addActionListener(this);
    menu.add(publishWeb);

    return menu;
  }

  /**
   * Handle menu item.
   * 
   * @param event the action event
   */
  public void actionPerformed(ActionEvent event) {
    String command = event.getActionCommand();
    if ("view".equals(command)) {
      WebViewer.openPhoto(photo);
    } else if ("publish".equals(command)) {
      new PublishDialog(owner.getFrame(), photo).setVisible(true);
    }
  }

}
