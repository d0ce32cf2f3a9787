package app.gui;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;

/**
 * The program's icons, read from the classpath folder /icons; a missing file gives a blank icon of the asked size.
 */
public class Icons {
    /** The size of an icon asked for by file name alone, when the file is missing. */
    public static final int DEFAULT_SIZE = 16;
    private static Icons instance;
    private Hashtable cache = new Hashtable();

    /** Returns the one icon source. */
    public static synchronized Icons getInstance() {
        if (instance == null) {
            instance = new Icons();
        }
        return instance;
    }

    /** Returns the icon of a name at a size, from {@code /icons/<size>/<name>.png}. */
    public ImageIcon getIcon(String name, int size) {
        return load("/icons/" + size + "/" + name + ".png", size);
    }

    /** Returns the image in the file {@code /icons/<fileName>}. */
    public ImageIcon getIcon(String fileName) {
        return load("/icons/" + fileName, DEFAULT_SIZE);
    }

    private synchronized ImageIcon load(String path, int size) {
        ImageIcon icon = (ImageIcon) cache.get(path);
        if (icon == null) {
            URL url = Icons.class.getResource(path);
            icon = url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
            cache.put(path, icon);
        }
        return icon;
    }
}
