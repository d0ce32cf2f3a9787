package app.util.xml;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses an XML document held in bytes.
 */
public class XmlParser {
    private byte[] data;
    private XmlElement root;

    public XmlParser(byte[] data) {
        this.data = data;
    }

    /** Parses the bytes; the result gives the root element. */
    public XmlParser parse() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setExpandEntityReferences(false);
        root = new XmlElement(factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement());
        return this;
    }

    public XmlElement getRootElement() {
        return root;
    }
}
