// Stand-in for the server platform's class emds.mapping.data.StructuredNodeDom.
package emds.mapping.data;

import emds.util.type.SimpleType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A StructuredNode over a DOM element. Child nodes are the child elements; the node value is the
 * element's text content; attributes are the element's attributes without namespace declarations.
 * A null SimpleType reads values as strings.
 */
public class StructuredNodeDom implements StructuredNode {

    private final Element element;

    public StructuredNodeDom(Element element) {
        this.element = element;
    }

    @Override
    public QName getName() {
        return nameOf(element);
    }

    @Override
    public Object getNodeValue(SimpleType valueType, Object defaultValue) throws Exception {
        return convert(element.getTextContent(), valueType, defaultValue);
    }

    @Override
    public StructuredNode getParent() {
        Node parent = element.getParentNode();
        return parent instanceof Element ? new StructuredNodeDom((Element) parent) : null;
    }

    @Override
    public boolean hasChildren() {
        return nextElement(element.getFirstChild(), null) != null;
    }

    @Override
    public Collection<QName> getAttributeNames() {
        List<QName> names = new ArrayList<QName>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            if (!isNamespaceDeclaration(attr)) {
                names.add(nameOf(attr));
            }
        }
        return names;
    }

    @Override
    public Object getAttrValue(QName attrName, SimpleType valueType, Object defaultValue) throws Exception {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            if (!isNamespaceDeclaration(attr) && nameOf(attr).equals(attrName)) {
                return convert(attr.getValue(), valueType, defaultValue);
            }
        }
        return defaultValue;
    }

    @Override
    public Object getChildValue(QName elementName, SimpleType valueType, Object defaultValue) throws Exception {
        Element child = nextElement(element.getFirstChild(), elementName);
        if (child == null) {
            return defaultValue;
        }
        return convert(child.getTextContent(), valueType, defaultValue);
    }

    @Override
    public NodeIterator getChildren() {
        return new ElementIterator(element.getFirstChild(), null);
    }

    @Override
    public NodeIterator selectChildren(QName elementName) {
        return new ElementIterator(element.getFirstChild(), elementName);
    }

    @Override
    public NodeIterator selectNextSiblings(QName elementName) {
        return new ElementIterator(element.getNextSibling(), elementName);
    }

    /** Empty text gives the default where one is given; otherwise the type converts the text. */
    private static Object convert(String text, SimpleType valueType, Object defaultValue) {
        if (defaultValue != null && (text == null || text.isEmpty())) {
            return defaultValue;
        }
        return valueType == null ? text : valueType.cast(text);
    }

    private static boolean isNamespaceDeclaration(Attr attr) {
        return XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())
                || (attr.getNamespaceURI() == null && (attr.getName().equals(XMLConstants.XMLNS_ATTRIBUTE)
                        || attr.getName().startsWith(XMLConstants.XMLNS_ATTRIBUTE + ":")));
    }

    private static QName nameOf(Node node) {
        String namespaceURI = node.getNamespaceURI() == null ? XMLConstants.NULL_NS_URI : node.getNamespaceURI();
        String localName = node.getLocalName() == null ? node.getNodeName() : node.getLocalName();
        String prefix = node.getPrefix() == null ? XMLConstants.DEFAULT_NS_PREFIX : node.getPrefix();
        return new QName(namespaceURI, localName, prefix);
    }

    /** The first element from start on (start itself included) that has the name, or any name for null. */
    private static Element nextElement(Node start, QName name) {
        for (Node node = start; node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || nameOf(node).equals(name))) {
                return (Element) node;
            }
        }
        return null;
    }

    /** Iterates the elements from a start node along its siblings, filtered by name. */
    private static class ElementIterator implements NodeIterator {

        private final QName filter;
        private Element next;

        ElementIterator(Node start, QName filter) {
            this.filter = filter;
            this.next = nextElement(start, filter);
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public StructuredNode next() {
            if (next == null) {
                throw new NoSuchElementException("no more elements available");
            }
            Element current = next;
            next = nextElement(current.getNextSibling(), filter);
            return new StructuredNodeDom(current);
        }

        @Override
        public void close() {
            next = null;
        }
    }
}
