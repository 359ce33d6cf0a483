// Stand-in for the server platform's class emds.epi.decl.server.baseservices.ConfigurationElement.
package emds.epi.decl.server.baseservices;

import emds.epi.impl.util.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * One element of the configuration file. Child elements are matched by their (local) name.
 */
public class ConfigurationElement {

    private final Element element;

    public ConfigurationElement(Element element) {
        if (element == null) {
            throw new IllegalArgumentException("element is null");
        }
        this.element = element;
    }

    /** Host set-up: the document element of an XML file. */
    public static ConfigurationElement load(File file) throws IOException, SAXException {
        return new ConfigurationElement(XMLHelper.getDocumentBuilder().parse(file).getDocumentElement());
    }

    /** The attribute's value, null if the element does not have it. */
    public String getAttribute(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** The attribute's value, the default if the element does not have it. */
    public String getAttribute(String name, String defaultValue) {
        String value = getAttribute(name);
        return value != null ? value : defaultValue;
    }

    /** The first child element of that name, null if there is none. */
    public ConfigurationElement getChild(String name) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (isElementNamed(child, name)) {
                return new ConfigurationElement((Element) child);
            }
        }
        return null;
    }

    /** All child elements of that name in document order; empty, never null. */
    public ConfigurationElement[] getChildElements(String name) {
        List<ConfigurationElement> children = new ArrayList<ConfigurationElement>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (isElementNamed(child, name)) {
                children.add(new ConfigurationElement((Element) child));
            }
        }
        return children.toArray(new ConfigurationElement[0]);
    }

    private static boolean isElementNamed(Node node, String name) {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return false;
        }
        String localName = node.getLocalName();
        return name.equals(localName != null ? localName : node.getNodeName());
    }
}
