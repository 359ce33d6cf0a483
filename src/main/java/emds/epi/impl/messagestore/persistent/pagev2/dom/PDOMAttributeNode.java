package emds.epi.impl.messagestore.persistent.pagev2.dom;

import emds.epi.impl.messagestore.persistent.pagev2.node.PageAttribute;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageNode;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * Read-only Attr over a PageAttribute; node must be a PageAttribute. An attribute is not a child
 * of its element: it has no parent and no siblings, and its value is given as node value only
 * (no Text child). Every mutating method throws NO_MODIFICATION_ALLOWED_ERR.
 */
public class PDOMAttributeNode extends PDOMNamedNode implements Attr {

    public PDOMAttributeNode(PageNode _node, PDOMDocumentImpl base) {
        super(_node, base);
    }

    public short getNodeType() {
        return ATTRIBUTE_NODE;
    }

    /**
     * The attribute value.
     */
    public String getNodeValue() {
        return ((PageAttribute) node).getValue();
    }

    @Override
    public String getTextContent() {
        return getNodeValue();
    }

    @Override
    public String getName() {
        return getNodeName();
    }

    /**
     * null for names stored from nodes created without namespace support; among attributes that
     * includes "xmlns" without namespace (with namespace support it is in the xmlns namespace).
     */
    @Override
    public String getLocalName() {
        QName name = getQName();
        if (PDOMDocumentImpl.isLevel1Name(name) || (name.getNamespaceURI().length() == 0
                && XMLConstants.XMLNS_ATTRIBUTE.equals(name.getLocalPart()))) {
            return null;
        }
        return name.getLocalPart();
    }

    @Override
    public String getValue() {
        return getNodeValue();
    }

    /**
     * Every stored attribute was given in the source, none comes from a default.
     */
    @Override
    public boolean getSpecified() {
        return true;
    }

    /**
     * The element this attribute was stored with; its node id is the attribute's parent.
     */
    @Override
    public Element getOwnerElement() {
        try {
            PageNode owner = base.getDocumentReader().readNodeWithId(node.getParent());
            return (Element) base.createFromDBNode(owner);
        } catch (Exception ex) {
            throw new RuntimeException("Error during load of owner element", ex);
        }
    }

    /**
     * Attributes have no parent; the owner element is given by getOwnerElement.
     */
    @Override
    public Node getParentNode() {
        return null;
    }

    /**
     * Attributes have no siblings (the inherited version would read the attribute's index as a
     * child position).
     */
    @Override
    public Node getNextSibling() {
        return null;
    }

    @Override
    public Node getPreviousSibling() {
        return null;
    }

    @Override
    public boolean isId() {
        return false;
    }

    @Override
    public TypeInfo getSchemaTypeInfo() {
        return PDOMDocumentImpl.NO_TYPE_INFO;
    }

    @Override
    public void setValue( String value ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public void setNodeValue( String nodeValue ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public void setTextContent( String textContent ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public String lookupNamespaceURI( String prefix ) {
        Element owner = getOwnerElement();
        return owner == null ? null : owner.lookupNamespaceURI(prefix);
    }

    @Override
    public String lookupPrefix( String namespaceURI ) {
        Element owner = getOwnerElement();
        return owner == null ? null : owner.lookupPrefix(namespaceURI);
    }

    @Override
    public boolean isDefaultNamespace( String namespaceURI ) {
        Element owner = getOwnerElement();
        return owner != null && owner.isDefaultNamespace(namespaceURI);
    }
}
