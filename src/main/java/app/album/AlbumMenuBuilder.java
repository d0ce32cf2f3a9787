package app.album;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import app.boot.Kernel;
import app.store.BaseFile;
import app.store.RecordDatabase;
import app.store.Transformer;
import base.util.i18n.Messages;
import ui.wizard.OrderWizard;

/**
 * Builds the context menu of an album.
 */
public class AlbumMenuBuilder
{
  public AlbumMenuBuilder(Album album, BaseFile session, RecordDatabase infoIndex, Transformer infoKey)
  {
  }

  /** The menu of the given kind ("ALBUM"), labelled with the album's title: "Order prints" opens the order wizard for the album over the main window. */
  public AlbumMenu build(String kind, final Album album)
  {
    AlbumMenu menu = new AlbumMenu(album.toString());
    JMenuItem order = new JMenuItem(Messages.getInstance().getText("cmenu.album_order_prints"));
    order.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        new OrderWizard(Kernel.getInstance().getGui().getOwnerWindow(), album).setVisible(true);
      }
    });
    menu.add(order);
    return menu;
  }
}
