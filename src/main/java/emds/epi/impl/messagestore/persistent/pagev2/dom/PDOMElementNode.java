/*
 * Presents a stored PageElement as a read-only W3C DOM Element. No copies of names, attributes or
 * text are held; each query reads the page again through the owning PDOMDocumentImpl. Naming and
 * prefixes come from PDOMNamedNode. Attributes are reached in three ways: by position for the
 * NamedNodeMap, by a linear scan of qualified names for getAttributeNode, and by a QName lookup in
 * the reader for the NS variant. IOExceptions from the store are rethrown as RuntimeException,
 * because DOM signatures declare no checked exceptions.
 */
package emds.epi.impl.messagestore.persistent.pagev2.dom;

import emds.epi.impl.messagestore.persistent.pagev2.node.PageAttribute;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageElement;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageNode;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * Read-only Element over a PageElement; node must be a PageElement. Attributes are read through
 * the document's DocumentReader on each call; every mutating method throws
 * NO_MODIFICATION_ALLOWED_ERR.
 */
public class PDOMElementNode extends PDOMNamedNode implements Element {

    public PDOMElementNode(PageNode _node, PDOMDocumentImpl base) {
        super(_node, base);
    }

    /**
     * The cast is unchecked. A wrapper built over any other PageNode fails with ClassCastException
     * on its first attribute, text or descendant query.
     */
    private PageElement getElement() {
        return (PageElement) node;
    }

    public short getNodeType() {
        return ELEMENT_NODE;
    }

    /**
     * Elements have no node value.
     */
    public String getNodeValue() {
        return null;
    }

    @Override
    public String getTagName() {
        // Same as the node name, so this includes the resolved prefix: a stored element with local
        // part "a" under prefix "p" reports "p:a".
        return getNodeName();
    }

    /**
     * null for names stored from nodes created without namespace support.
     */
    @Override
    public String getLocalName() {
        QName name = getQName();
        if (PDOMDocumentImpl.isLevel1Name(name)) {
            return null;
        }
        // Only the local part, without prefix; the prefixed form is available through getTagName.
        return name.getLocalPart();
    }

    /**
     * The root element's parent is the document; other elements' parents are read by id.
     */
    @Override
    public Node getParentNode() {
        // A negative parent id marks the root. There is no stored parent to resolve for it, so the
        // document wrapper is returned directly.
        if (node.getParent() < 0) {
            return base;
        }
        return super.getParentNode();
    }

    /**
     * Concatenated text of all descendant text nodes.
     */
    @Override
    public String getTextContent() {
        try {
            // The text is gathered fresh from the store on every call.
            return base.collectText(getElement());
        } catch (IOException ex) {
            throw new RuntimeException("Error during load of text", ex);
        }
    }

    // ==========================================================================
    //
    // Attributes
    //
    // ==========================================================================

    @Override
    public boolean hasAttributes() {
        // Reads only the stored count; no attribute is loaded.
        return getElement().getAttributeCount() > 0;
    }

    /**
     * Live, read-only map of this element's attributes in stored order.
     */
    @Override
    public NamedNodeMap getAttributes() {
        // A new map is created on each call and holds no snapshot. getLength and item re-read the
        // element, so they reflect the stored state at the moment of the call.
        return new NamedNodeMap() {

            @Override
            public int getLength() {
                return getElement().getAttributeCount();
            }

            @Override
            public Node item( int index ) {
                // A negative index returns null before the store is touched. Any other index is
                // passed to the reader.
                if (index < 0) {
                    return null;
                }
                try {
                    // Each call loads the attribute at that stored position and wraps it again
                    // through createFromDBNode.
                    return base.createFromDBNode(base.getDocumentReader().getAttribute(getElement(), index));
                } catch (IOException ex) {
                    throw new RuntimeException("Error during load of attribute", ex);
                }
            }

            @Override
            public Node getNamedItem( String name ) {
                // Name lookups delegate to the element's own methods, so the map and the element
                // always give the same answer.
                return getAttributeNode(name);
            }

            @Override
            public Node getNamedItemNS( String namespaceURI, String localName ) throws DOMException {
                return getAttributeNodeNS(namespaceURI, localName);
            }

            @Override
            public Node setNamedItem( Node arg ) throws DOMException {
                // Like the element's own setters, every mutator of the map throws.
                throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
            }

            @Override
            public Node removeNamedItem( String name ) throws DOMException {
                throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
            }

            @Override
            public Node setNamedItemNS( Node arg ) throws DOMException {
                throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
            }

            @Override
            public Node removeNamedItemNS( String namespaceURI, String localName ) throws DOMException {
                throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
            }
        };
    }

    /**
     * The first attribute whose qualified name equals name, or null.
     */
    @Override
    public Attr getAttributeNode( String name ) {
        // A null name returns null instead of reaching name.endsWith below.
        if (name == null) {
            return null;
        }
        try {
            PageElement element = getElement();
            // Scans in stored order and loads each attribute from the store. If two attributes
            // share a qualified name, the first one wins.
            for (int i = 0; i < element.getAttributeCount(); i++) {
                PageAttribute attribute = base.getDocumentReader().getAttribute(element, i);
                QName attName = base.getDocumentReader().getTagName(attribute);
                // The endsWith test is a cheap filter before the qualified name is built. For
                // example, the name "x:id" passes for an attribute with local part "id" and is
                // then compared with the full qualified name; an attribute with local part "title"
                // is skipped without that cost. Attributes whose stored name is null are skipped.
                if (attName != null && name.endsWith(attName.getLocalPart())
                        && name.equals(base.getQualifiedName(attribute, attName))) {
                    return (Attr) base.createFromDBNode(attribute);
                }
            }
            return null;
        } catch (IOException ex) {
            throw new RuntimeException("Error during load of attribute", ex);
        }
    }

    /**
     * The attribute with this namespace (null for none) and local name, or null.
     */
    @Override
    public Attr getAttributeNodeNS( String namespaceURI, String localName ) throws DOMException {
        if (localName == null) {
            return null;
        }
        try {
            // QName does not accept a null namespace URI, so null is mapped to "", the
            // no-namespace value.
            QName name = new QName(namespaceURI == null ? "" : namespaceURI, localName);
            PageAttribute attribute = base.getDocumentReader().findAttribute(getElement(), name);
            return (Attr) base.createFromDBNode(attribute);
        } catch (IOException ex) {
            throw new RuntimeException("Error during load of attribute", ex);
        }
    }

    /**
     * The attribute value, or the empty string when there is no such attribute.
     */
    @Override
    public String getAttribute( String name ) {
        Attr attribute = getAttributeNode(name);
        return attribute == null ? "" : attribute.getValue();
    }

    @Override
    public String getAttributeNS( String namespaceURI, String localName ) throws DOMException {
        Attr attribute = getAttributeNodeNS(namespaceURI, localName);
        return attribute == null ? "" : attribute.getValue();
    }

    @Override
    public boolean hasAttribute( String name ) {
        // Runs the full lookup, so the cost is the same as fetching the attribute.
        return getAttributeNode(name) != null;
    }

    @Override
    public boolean hasAttributeNS( String namespaceURI, String localName ) throws DOMException {
        return getAttributeNodeNS(namespaceURI, localName) != null;
    }

    @Override
    public void setAttribute( String name, String value ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public void removeAttribute( String name ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public Attr setAttributeNode( Attr newAttr ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public Attr removeAttributeNode( Attr oldAttr ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public void setAttributeNS( String namespaceURI, String qualifiedName, String value ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public void removeAttributeNS( String namespaceURI, String localName ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public Attr setAttributeNodeNS( Attr newAttr ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public void setIdAttribute( String name, boolean isId ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public void setIdAttributeNS( String namespaceURI, String localName, boolean isId ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public void setIdAttributeNode( Attr idAttr, boolean isId ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public TypeInfo getSchemaTypeInfo() {
        // Stored nodes carry no schema type, so a shared constant is returned.
        return PDOMDocumentImpl.NO_TYPE_INFO;
    }

    // ==========================================================================
    //
    // Descendants
    //
    // ==========================================================================

    @Override
    public NodeList getElementsByTagName( String name ) {
        // Both descendant lists are rooted at this element. They differ only in the fourth
        // argument and the namespace: false with null here, and true with the caller's namespace
        // URI in the NS variant.
        return new PDOMDocumentImpl.ElementList(base, getElement(), false, false, null, name);
    }

    @Override
    public NodeList getElementsByTagNameNS( String namespaceURI, String localName ) throws DOMException {
        return new PDOMDocumentImpl.ElementList(base, getElement(), false, true, namespaceURI, localName);
    }
}
