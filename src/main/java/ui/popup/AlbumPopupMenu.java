package ui.popup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import base.util.i18n.Messages;
import app.album.Album;
import app.suite.client.web.WebViewer;
import app.gui.PopupOwner;
import app.suite.client.ui.publish.PublishDialog;

/**
 * Popup menu for album related actions.
 */
public class AlbumPopupMenu extends WebButton implements ActionListener {

  private PopupOwner owner;
  private Album album;

  /**
   * Create a new instance.
   * 
   * @param owner the popup owner
   */
  public AlbumPopupMenu(PopupOwner owner) {
    this.owner = owner;
  }

  /**
   * Create a new instance.
   * 
   * @param owner the popup owner
   * @param album the album to operate on
   */
  public AlbumPopupMenu(PopupOwner owner, Album album) {
    this(owner);
    this.album = album;
  }

  /**
   * Set the album.
   * 
   * @param album the album
   */
  public void setAlbum(Album album) {
    this.album = album;
  }

  /**
   * Create the popup menu.
   * 
   * @return the popup menu
   */
  public JPopupMenu createMenu() {
    JPopupMenu menu = new JPopupMenu();

    JMenuItem item = new JMenuItem(Messages.getInstance().getText("cmenu.album_web_view"));
    item.setActionCommand("view");
    item.addActionListener(this);
    menu.add(item);

    JMenuItem publishWeb =
      new JMenuItem(Messages.getInstance().getText("cmenu.album_web_publish"));
    publishWeb.setActionCommand("publish");
    publishWeb.addActionListener(this);
    menu.add(publishWeb);

    // The shared toggle is only offered for ordinary albums.
    if (!album.isReadOnly()) {
      menu.addSeparator();

      JCheckBoxMenuItem share =
        new JCheckBoxMenuItem(Messages.getInstance().getText("cmenu.album_web_shared"), album
            .getInfo().isWebShared());
      share.setActionCommand("shared");
      share.addActionListener(this);
      menu.add(share);
    }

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
      WebViewer.openAlbum(album);
    } else if ("publish".equals(command)) {
      new PublishDialog(owner.getFrame(), album).setVisible(true);
    } else if ("shared".equals(command)) {
      album.getInfo().setWebShared(!album.getInfo().isWebShared());
    }
  }

}
