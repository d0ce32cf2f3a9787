package app.util.feed;

import java.net.URL;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads an RSS 2.0 feed on its own thread: the channel's title, description, image and items.
 * The host is told on the Swing thread, populate once the texts are in, loadImage once the image is.
 */
public class ItemSource extends Thread {
    private String source;
    private ItemHost host;
    private String title = "";
    private String text = "";
    private Icon image;
    private Vector items = new Vector();

    public ItemSource(String source, ItemHost host) {
        super("Feed " + source);
        this.source = source;
        this.host = host;
    }

    /** Reads the feed, then its image; a feed that cannot be read leaves the host untold. */
    public void run() {
        try {
            Element channel = child(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement(), "channel");
            title = text(channel, "title");
            text = text(channel, "description");
            for (Node n = channel.getFirstChild(); n != null; n = n.getNextSibling()) {
                if ("item".equals(n.getNodeName())) {
                    items.addElement(new ItemInfo(text((Element) n, "title"), text((Element) n, "link")));
                }
            }
            SwingUtilities.invokeLater(host::populate);
            Element imageElement = child(channel, "image");
            if (imageElement != null) {
                ImageIcon icon = new ImageIcon(new URL(new URL(source), text(imageElement, "url")));
                image = icon.getIconWidth() > 0 ? icon : null;
                SwingUtilities.invokeLater(host::loadImage);
            }
        } catch (Exception x) {
            System.err.println("Feed not read from " + source + ": " + x);
        }
    }

    /** The first direct child of the given name, or null. */
    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The trimmed text of the first direct child of the given name, or "". */
    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    /** The channel image, or null until it has arrived. */
    public Icon getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    /** The channel description (HTML allowed). */
    public String getText() {
        return text;
    }

    /** The items, as ItemInfo. */
    public Vector getItems() {
        return items;
    }
}
