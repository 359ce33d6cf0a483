package emds.epi.impl.messagestore.persistent.pagev2.dom;

import emds.epi.impl.messagestore.persistent.pagev2.node.PageElement;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageNode;

import javax.xml.namespace.QName;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * Read-only DOM node backed by a PageNode and loaded through the owning document's DocumentReader.
 * Every mutating method throws NOT_SUPPORTED_ERR. Subclasses supply the node type and value.
 */
public abstract class PDOMNode  implements Node {

    protected PDOMDocumentImpl base; 
    /**
     * The wrapped page node. Its offset is this node's identity within the document.
     */
    protected PageNode node;
    
    public PDOMNode(PageNode _node, PDOMDocumentImpl _base) {
        base = _base;
        node = _node;        
    }
    
    /**
     * This is the value isSameNode compares, so two wrappers of one page node return the same
     * ident.
     */
    public long getNodeIdent() {
    	return node.getNodeOffset();
    }
    
    /**
     * Returns the child at zero-based pos, or null when there is none. Checked exceptions from the
     * reader are wrapped in RuntimeException because Node methods cannot declare them.
     */
    public Node getChild(int pos){
        try {
            // This check must come first: hasChildNodes is true only for a PageElement, which
            // makes the cast below valid.
            if (!hasChildNodes()) {
                return null;
            }
            PageNode pageNode = base.getDocumentReader().getChild((PageElement)node, pos);
            if (pageNode == null){
                return null;                
            }
            return base.createFromDBNode(pageNode);
        } catch (Exception ex) {
            throw new RuntimeException("Error during load of child", ex);
        }
    }
    
    /**
     * Not supported; the document is read-only.
     */
    @Override
    public Node appendChild( Node newChild ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    /**
     * Not supported; always throws.
     */
    @Override
    public Node cloneNode( boolean deep ) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    /**
     * Not supported; always throws.
     */
    @Override
    public short compareDocumentPosition( Node other ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    /**
     * Returns an attribute-map of this node.
     * <p>
     * Note: Base class returns an empty map.
     */
    @Override
    public NamedNodeMap getAttributes() {
        // Builds a fresh, always-empty map on each call. Set and remove calls store nothing and
        // return null.
        return new NamedNodeMap() {

            @Override
            public int getLength() {
                return 0;
            }

            @Override
            public Node getNamedItem( String name ) {
                return null;
            }

            @Override
            public Node getNamedItemNS( String namespaceURI, String localName ) throws DOMException {
                return null;
            }

            @Override
            public Node item( int index ) {
                return null;
            }

            @Override
            public Node removeNamedItem( String name ) throws DOMException {
                return null;
            }

            @Override
            public Node removeNamedItemNS( String namespaceURI, String localName ) throws DOMException {
                return null;
            }

            @Override
            public Node setNamedItem( Node item ) throws DOMException {
                return null;
            }

            @Override
            public Node setNamedItemNS( Node item ) throws DOMException {
                return null;
            }
        };
    }

    /**
     * Fetches the absolute base URI of node as a string or null.
     * <p>
     * Note: Base class always returns null.
     */
    @Override
    public String getBaseURI() {
        return null;
    }

    @Override
    public Object getFeature( String feature, String version ) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    /**
     * Returns the first child of this node, or null.
     */
    @Override
    public Node getFirstChild() {
        // Gives null for non-elements and childless elements, through the guard in getChild.
        return getChild(0);
    }

    /**
     * Returns the last child of this node, or null.
     */
    @Override
    public Node getLastChild() {
        // Needed before the cast and the index arithmetic, since with no children the index would
        // be -1. With three children the last one is at index 2.
        if (!hasChildNodes()) {
            return null;
        }
        return getChild(((PageElement)node).getChildCount()-1);
    }

    /**
     * Returns a NodeList containing all child nodes.
     * <p>
     * This list is live!
     */
    @Override
    public NodeList getChildNodes() {
        // Non-elements get an empty list rather than null. The element list reads the child count
        // on every call, so it stays live.
        if (node instanceof PageElement) {
            return new PDOMNodeList((PageElement)node, base);
        } else {
            return new NodeList() {

                @Override
                public int getLength() {
                    return 0;
                }

                @Override
                public Node item( int index ) {
                    return null;
                }
            };
        }
    }

    /**
     * The local part of the qualified name of this node, or null.
     */
    @Override
    public String getLocalName() {
    	// getTagName may return null, and then this method returns null as well.
    	QName value = base.getDocumentReader().getTagName(node);
    	if (value != null) {
    		return value.getLocalPart();
    	}
        return null;
    }

    /**
     * The namespace URI of this node, or null if it is unspecified.
     */
    @Override
    public String getNamespaceURI() {
    	QName value = base.getDocumentReader().getTagName(node);
    	if (value != null) {
    		return value.getNamespaceURI();
    	}
        return null;
    }

    /**
     * Returns the node immediately following this node.
     */
    @Override
    public Node getNextSibling() {
        // Gives null at the end of the sibling chain. Reader failures surface as unchecked
        // exceptions.
        try {        
					PageNode pageNode = base.getDocumentReader().getNextSibling(node);
	        if (pageNode == null) {
	            return null;             
	        }
	        return base.createFromDBNode(pageNode);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } 
    }

    /**
     * Returns the node immediately preceding this node.
     */
    @Override
    public Node getPreviousSibling() {
        try {        
					PageNode pageNode = base.getDocumentReader().getPrevSibling(node);
	        if (pageNode == null) {
	            return null;           
	        }
	        return base.createFromDBNode(pageNode);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } 
    }

   

    /**
     * Returns the local part of the tag name of this node.
     */
    @Override
    public String getNodeName() {
        // Used by element and attribute nodes only: text nodes override it, since getTagName gives
        // null for them.
        return base.getDocumentReader().getTagName(node).getLocalPart();
    }

    /**
     * An enumerated value representing the type of the node.
     */
    @Override
    public abstract short getNodeType();
    
    /**
     * Returns the value of this node, depending on its type.
     */
    @Override
    public abstract String getNodeValue();

    /**
     * The Document this node belongs to.
     */
    @Override
    public Document getOwnerDocument() {
        return base;
    }

    /**
     * Returns the parent of this node, or null if it cannot be found in the
     * database.
     */
    @Override
    public Node getParentNode() {
        try {        

	        // node.getParent() is an id that is read again through the reader on every call.
	        // Nothing is cached.
	        PageNode pageNode = base.getDocumentReader().readNodeWithId(node.getParent());
	        if (pageNode == null) {
	            return null;           
	        }
        return base.createFromDBNode(pageNode);
        } catch (Exception ex) {
            throw new RuntimeException("Error during load of child");
        } 
    }

    /**
     * The namespace prefix of this node, or null if it is unspecified.
     * <p>
     * Note: Base class always returns null.
     */
    @Override
    public String getPrefix() {
        return null;
    }

    /**
     * The text content of this node and its descendants.
     * <p>
     * Note: Base class returns an empty string.
     */
    @Override
    public String getTextContent() {
        return "";
    }

    /**
     * Retrieves the object associated to a key on a this node.
     * <p>
     * Note: Base class does not support user data. Returns null always.
     */
    @Override
    public Object getUserData( String key ) {
        return null;
    }

    /**
     * Returns whether this node has any attributes.
     * <p>
     * Note: Base class always returns false.
     */
    @Override
    public boolean hasAttributes() {
        return false;
    }

    /**
     * Returns whether this node has any child nodes.
     * <p>
     * Only and every element can have children.
     */
    @Override
    public boolean hasChildNodes() {
        // Only elements report children. getChild and getLastChild rely on this to cast to
        // PageElement.
        if (node instanceof PageElement) {
        		return ((PageElement)node).getChildCount()>0;
        } else {
            return false;
        }
    }

    /**
     * Not supported; the document is read-only.
     */
    @Override
    public Node insertBefore( Node newChild, Node refChild ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    /**
     * Checks whether the given namespace is the default namespace.
     * <p>
     * Note: Base class always returns false.
     */
    @Override
    public boolean isDefaultNamespace( String namespaceURI ) {
        return false;
    }

    /**
     * Tests whether two nodes are equal; delegates to {@link #isSameNode(Node)}.
     */
    @Override
    public boolean isEqualNode( Node arg ) {
        // This is identity, not DOM structural equality: distinct nodes with equal content compare
        // unequal.
        return isSameNode(arg);
    }

    /**
     * Returns whether this node is the same node as the given one.
     * <p>
     * Two nodes are the same, if they refer to the same node offset.
     *
     * @param other The second node to be compared against this one.
     */
    @Override
    public boolean isSameNode( Node other ) {
        // Also false for null and for nodes from other DOM implementations.
        if (! (other instanceof PDOMNode)) {
            return false;
        }
        PDOMNode arg = (PDOMNode)other;
        // Offsets are compared rather than references, so separate wrappers created for one page
        // node count as the same node.
        return arg.node.getNodeOffset() == node.getNodeOffset();        
    }

    /**
     * Returns whether the DOM implementation implements a specific feature
     * and that feature is supported by this node.
     * <p>
     * Note: Base class always returns false.
     *
     * @param feature The package name of the feature to test.
     * @param version Version of the feature to test.
     */
    @Override
    public boolean isSupported( String feature, String version ) {
        return false;
    }

    /**
     * Returns the namespace URI that is bound to the given prefix.
     * <p>
     * Note: Base class always returns null.
     *
     * @param prefix The prefix to look up
     */
    @Override
    public String lookupNamespaceURI( String prefix ) {
        return null;
    }

    /**
     * Returns the prefix that is bound to the given namespace.
     * <p>
     * Note: Base class always returns null.
     *
     * @param namespaceURI The namespace bound to the prefix
     */
    @Override
    public String lookupPrefix( String namespaceURI ) {
        return null;
    }

    /**
     * Not supported; always throws.
     */
    @Override
    public void normalize() {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    /**
     * Not supported; the document is read-only.
     */
    @Override
    public Node removeChild( Node oldChild ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    /**
     * Not supported; the document is read-only.
     */
    @Override
    public Node replaceChild( Node newChild, Node oldChild ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    /**
     * Not supported; the document is read-only.
     */
    @Override
    public void setNodeValue( String nodeValue ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    /**
     * Not supported; the document is read-only.
     */
    @Override
    public void setPrefix( String prefix ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    /**
     * Not supported; the document is read-only.
     */
    @Override
    public void setTextContent( String textContent ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    /**
     * Associates an object to a key on this node.
     * <p>
     * Note: Base class does nothing and returns null.
     */
    @Override
    public Object setUserData( String key, Object data, UserDataHandler handler ) {
        // The data is discarded, so getUserData never returns it.
        return null;
    }
    
  
}
