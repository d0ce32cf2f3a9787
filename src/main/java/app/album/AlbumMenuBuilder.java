package app.album;

import app.store.Database2;
import app.store.RecordDatabase;
import app.store.Transformer;

/**
 * Builds the context menu of an album.
 */
public class AlbumMenuBuilder
{
  public AlbumMenuBuilder(Album album, Database2 session, RecordDatabase infoIndex, Transformer infoKey)
  {
  }

  /** The menu of the given kind ("ALBUM"), labelled with the album's title. */
  public AlbumMenu build(String kind, Album album)
  {
    return new AlbumMenu(album.toString());
  }
}
