package app.util.xml;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.util.Base64;

/**
 * One element of a parsed XML document.
 */
public class XmlElement {
    private Element element;

    XmlElement(Element element) {
        this.element = element;
    }

    public String getName() {
        return element.getTagName();
    }

    public boolean hasAttribute(String name) {
        return element.hasAttribute(name);
    }

    /** The attribute value, or null when absent. */
    public String getAttribute(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** The Base64-decoded attribute; an empty or absent attribute gives an empty array. */
    public byte[] getBytes(String name) {
        return Base64.decode(getAttribute(name));
    }

    /** The Base64-decoded text of this element. */
    public byte[] getContent() {
        return Base64.decode(element.getTextContent());
    }

    /** The direct children with the given tag name. */
    public Vector getChildren(String name) {
        Vector children = new Vector();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) children.addElement(new XmlElement((Element) n));
        }
        return children;
    }
}
