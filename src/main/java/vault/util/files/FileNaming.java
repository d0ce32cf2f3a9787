package vault.util.files;

import java.io.File;

/**
 * Display names taken from file names.
 */
public class FileNaming
{
  private static FileNaming instance = new FileNaming();

  public static FileNaming getInstance()
  {
    return instance;
  }

  /** The file name without its extension, e.g. "Beach.jpg" gives "Beach". */
  public String getName(File file)
  {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    return (dot > 0) ? name.substring(0, dot) : name;
  }
}
