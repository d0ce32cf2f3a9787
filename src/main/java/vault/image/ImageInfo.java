package vault.image;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The pixel size of an image file, read from its header through ImageIO.
 */
public class ImageInfo
{
  private int width;
  private int height;

  /** Reads the size; throws when the file is not an image ImageIO can read. */
  public ImageInfo(File file) throws IOException
  {
    ImageInputStream in = ImageIO.createImageInputStream(file);
    if (in == null)
      throw new IOException("Cannot read " + file);
    try
    {
      Iterator readers = ImageIO.getImageReaders(in);
      if (!readers.hasNext())
        throw new IOException("Not an image: " + file);
      ImageReader reader = (ImageReader) readers.next();
      reader.setInput(in);
      width = reader.getWidth(0);
      height = reader.getHeight(0);
      reader.dispose();
    }
    finally
    {
      in.close();
    }
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }
}
