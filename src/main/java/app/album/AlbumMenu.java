package app.album;

import javax.swing.JPopupMenu;

/**
 * The context menu of an album.
 */
public class AlbumMenu extends JPopupMenu
{
  public AlbumMenu(String label)
  {
    super(label);
  }
}
