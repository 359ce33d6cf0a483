// Stand-in for the server platform's class emds.webservice.transformer.DOMEmitter.
package emds.webservice.transformer;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a DOM document element by element: createElement opens a child of the open element
 * (the first one becomes the document element), addText adds text to it, closeElement closes
 * it. All elements are in the emitter's namespace with its prefix; the document element
 * declares the namespace. Characters that XML names do not allow (e.g. '$' of nested class
 * names) are replaced by '_'.
 */
public class DOMEmitter {

    private final String namespaceURI;
    private final String prefix;
    private final Document document;
    private final Deque<Element> openElements = new ArrayDeque<Element>();

    public DOMEmitter(String namespaceURI, String prefix) {
        this.namespaceURI = namespaceURI == null ? XMLConstants.NULL_NS_URI : namespaceURI;
        this.prefix = prefix == null ? XMLConstants.DEFAULT_NS_PREFIX : prefix;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            this.document = factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("no DOM implementation available", e);
        }
    }

    public void createElement(String localName) {
        String name = xmlName(localName);
        Element element;
        if (namespaceURI.isEmpty()) {
            element = document.createElementNS(null, name);
        } else {
            element = document.createElementNS(namespaceURI, prefix.isEmpty() ? name : prefix + ":" + name);
        }
        Node parent = openElements.isEmpty() ? document : openElements.peek();
        if (parent == document) {
            if (document.getDocumentElement() != null) {
                throw new IllegalStateException("the document element is already closed");
            }
            if (!namespaceURI.isEmpty()) {
                String attr = prefix.isEmpty() ? XMLConstants.XMLNS_ATTRIBUTE : XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix;
                element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr, namespaceURI);
            }
        }
        parent.appendChild(element);
        openElements.push(element);
    }

    /** Adds text content to the open element. */
    public void addText(String text) {
        if (openElements.isEmpty()) {
            throw new IllegalStateException("no open element");
        }
        openElements.peek().appendChild(document.createTextNode(text));
    }

    public void closeElement() {
        if (openElements.isEmpty()) {
            throw new IllegalStateException("no open element");
        }
        openElements.pop();
    }

    public Document getDocument() {
        return document;
    }

    private static String xmlName(String name) {
        StringBuilder result = new StringBuilder(name.length() + 1);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            result.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
        }
        if (result.length() == 0 || !(Character.isLetter(result.charAt(0)) || result.charAt(0) == '_')) {
            result.insert(0, '_');
        }
        return result.toString();
    }
}
