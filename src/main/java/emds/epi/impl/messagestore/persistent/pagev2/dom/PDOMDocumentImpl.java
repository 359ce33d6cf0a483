package emds.epi.impl.messagestore.persistent.pagev2.dom;

import emds.epi.impl.messagestore.persistent.pagev2.DocumentReader;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageAttribute;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageElement;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageNode;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageText;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * Read-only, lazily loaded DOM document over a paged message. Its only child is the root element
 * (node id 0); all other nodes are read through the DocumentReader when they are navigated to and
 * are wrapped anew on each access (createFromDBNode). The reader shares one stream, so the
 * document must be used by one thread at a time.
 */
public class PDOMDocumentImpl implements Document {

    /**
     * Type information of nodes that carry none (no schema is known).
     */
    static final TypeInfo NO_TYPE_INFO = new TypeInfo() {

        @Override
        public String getTypeName() {
            return null;
        }

        @Override
        public String getTypeNamespace() {
            return null;
        }

        @Override
        public boolean isDerivedFrom( String typeNamespaceArg, String typeNameArg, int derivationMethod ) {
            return false;
        }
    };

    /**
     * Claims DOM Level 1 and 2 core: the JDK's importNode asks for "XML" "2.0" to copy names with
     * their namespaces. Level 3 is not claimed, since several Level 3 methods are not supported.
     */
    private static final DOMImplementation IMPLEMENTATION = new DOMImplementation() {

        @Override
        public boolean hasFeature( String feature, String version ) {
            if (feature == null) {
                return false;
            }
            String name = feature.startsWith("+") ? feature.substring(1) : feature;
            if (!name.equalsIgnoreCase("XML") && !name.equalsIgnoreCase("Core")) {
                return false;
            }
            return version == null || version.length() == 0 || version.equals("1.0") || version.equals("2.0");
        }

        @Override
        public DocumentType createDocumentType( String qualifiedName, String publicId, String systemId ) throws DOMException {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
        }

        @Override
        public Document createDocument( String namespaceURI, String qualifiedName, DocumentType doctype ) throws DOMException {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
        }

        @Override
        public Object getFeature( String feature, String version ) {
            return hasFeature(feature, version) ? this : null;
        }
    };

    private DocumentReader documentReader;

    /**
     * The document element; the root always has node id 0.
     */
    private PageElement root;

    private String documentURI;

    private boolean strictErrorChecking = true;

    public PDOMDocumentImpl(DocumentReader _documentReader) throws IOException {
        documentReader = _documentReader;
        PageNode rootNode = documentReader.readNodeWithId(0);
        if (!(rootNode instanceof PageElement)) {
            throw new IOException("Failed to read the root element of the paged document");
        }
        root = (PageElement) rootNode;
    }

    public DocumentReader getDocumentReader() {
        return documentReader;
    }

    /**
     * Wraps a page node in the DOM node of its kind: PageText gives a Text, PageElement an Element,
     * PageAttribute an Attr. null gives null.
     */
    public Node createFromDBNode(PageNode pageNode) {
        if (pageNode == null) {
            return null;
        }
        if (pageNode instanceof PageText) {
            return new PDOMTextNode(pageNode, this);
        }
        if (pageNode instanceof PageElement) {
            return new PDOMElementNode(pageNode, this);
        }
        if (pageNode instanceof PageAttribute) {
            return new PDOMAttributeNode(pageNode, this);
        }
        throw new IllegalArgumentException("Unknown page node type " + pageNode.getNodeType());
    }

    // ==========================================================================
    //
    // Name helpers shared by the element and attribute nodes
    //
    // ==========================================================================

    /**
     * A stored name without namespace whose local part holds a ':' comes from a node created
     * without namespace support (DOM Level 1): such a node has no local name and no prefix.
     */
    static boolean isLevel1Name(QName name) {
        return name.getNamespaceURI().length() == 0 && name.getPrefix().length() == 0
                && name.getLocalPart().indexOf(':') >= 0;
    }

    /**
     * The prefix of a stored name, or null. The dictionary keeps prefixes only when a namespace
     * context was given; the reserved prefixes of the xmlns and xml namespaces are restored, so that
     * namespace declarations stored as attributes keep their DOM names ("xmlns:a", "xml:lang").
     */
    static String getPrefix(QName name) {
        String prefix = name.getPrefix();
        if (prefix.length() > 0) {
            return prefix;
        }
        String namespace = name.getNamespaceURI();
        if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespace)
                && !XMLConstants.XMLNS_ATTRIBUTE.equals(name.getLocalPart())) {
            return XMLConstants.XMLNS_ATTRIBUTE;
        }
        if (XMLConstants.XML_NS_URI.equals(namespace)) {
            return XMLConstants.XML_NS_PREFIX;
        }
        return null;
    }

    /**
     * The prefix the element or attribute node is shown with: the stored (or reserved) prefix;
     * failing that, for a name in a namespace, the prefix a namespace declaration stored as an
     * attribute binds to that namespace on the element or its ancestors (a DOM source keeps its
     * xmlns attributes, while the dictionary drops prefixes without a namespace context). null
     * when there is none, or when the element is in the declared default namespace.
     */
    String resolvePrefix(PageNode pageNode, QName name) throws IOException {
        String prefix = getPrefix(name);
        if (prefix != null || name.getNamespaceURI().length() == 0) {
            return prefix;
        }
        if (pageNode instanceof PageElement) {
            return findDeclaredPrefix((PageElement) pageNode, name.getNamespaceURI(), true);
        }
        PageNode owner = documentReader.readNodeWithId(pageNode.getParent());
        if (!(owner instanceof PageElement)) {
            return null;
        }
        return findDeclaredPrefix((PageElement) owner, name.getNamespaceURI(), false);
    }

    /**
     * Walks from start to the root through the xmlns attributes; a declaration closer to start
     * hides one of the same prefix further up. An element takes no prefix when the default
     * namespace in scope is namespace; an attribute needs a prefix.
     */
    private String findDeclaredPrefix(PageElement start, String namespace, boolean allowDefault)
            throws IOException {
        Set<String> declared = new HashSet<String>();
        String candidate = null;
        PageElement current = start;
        while (current != null) {
            for (int i = 0; i < current.getAttributeCount(); i++) {
                PageAttribute attribute = documentReader.getAttribute(current, i);
                QName attName = documentReader.getTagName(attribute);
                if (attName == null || !XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attName.getNamespaceURI())) {
                    continue;
                }
                String declaredPrefix = XMLConstants.XMLNS_ATTRIBUTE.equals(attName.getLocalPart())
                        ? "" : attName.getLocalPart();
                if (!declared.add(declaredPrefix) || !namespace.equals(attribute.getValue())) {
                    continue;
                }
                if (declaredPrefix.length() == 0) {
                    if (allowDefault) {
                        return null;
                    }
                } else if (candidate == null) {
                    candidate = declaredPrefix;
                }
            }
            // Once the nearest default declaration is known, only the prefix candidate is left.
            if (candidate != null && (!allowDefault || declared.contains(""))) {
                return candidate;
            }
            PageNode parent = documentReader.readNodeWithId(current.getParent());
            current = parent instanceof PageElement ? (PageElement) parent : null;
        }
        return candidate;
    }

    /**
     * The qualified name (prefix:local, or local without prefix) of an element or attribute.
     */
    String getQualifiedName(PageNode pageNode, QName name) throws IOException {
        String prefix = resolvePrefix(pageNode, name);
        if (prefix == null) {
            return name.getLocalPart();
        }
        return prefix + ":" + name.getLocalPart();
    }

    /**
     * The namespace URI, null for the empty namespace.
     */
    static String getNamespaceURI(QName name) {
        String namespace = name.getNamespaceURI();
        return namespace.length() == 0 ? null : namespace;
    }

    /**
     * Concatenates the text of every descendant text node of element in document order.
     */
    String collectText(PageElement element) throws IOException {
        StringBuilder builder = new StringBuilder();
        Deque<int[]> positions = new ArrayDeque<int[]>();
        Deque<PageElement> parents = new ArrayDeque<PageElement>();
        parents.push(element);
        positions.push(new int[] {0});
        while (!parents.isEmpty()) {
            PageElement parent = parents.peek();
            int[] pos = positions.peek();
            if (pos[0] >= parent.getChildCount()) {
                parents.pop();
                positions.pop();
                continue;
            }
            PageNode child = documentReader.getChild(parent, pos[0]++);
            if (child instanceof PageText) {
                String value = ((PageText) child).getValue();
                if (value != null) {
                    builder.append(value);
                }
            } else if (child instanceof PageElement && ((PageElement) child).getChildCount() > 0) {
                parents.push((PageElement) child);
                positions.push(new int[] {0});
            }
        }
        return builder.toString();
    }

    /**
     * Elements below start (and start itself when includeStart is set) in document order that match
     * a tag name ("*" matches all) or, when byNamespace is set, a namespace URI and a local name
     * (each "*" for any). The tree is walked only as far as the requested index; the document is
     * read-only, so the list never changes.
     */
    static class ElementList implements NodeList {

        private final PDOMDocumentImpl document;
        private final boolean byNamespace;
        private final String namespaceURI;
        private final String name;

        private final List<PageElement> found = new ArrayList<PageElement>();
        private final Deque<PageElement> parents = new ArrayDeque<PageElement>();
        private final Deque<int[]> positions = new ArrayDeque<int[]>();

        ElementList(PDOMDocumentImpl _document, PageElement start, boolean includeStart,
                boolean _byNamespace, String _namespaceURI, String _name) {
            document = _document;
            byNamespace = _byNamespace;
            namespaceURI = _namespaceURI;
            name = _name;
            if (includeStart && matches(start)) {
                found.add(start);
            }
            parents.push(start);
            positions.push(new int[] {0});
        }

        private boolean matches(PageElement element) {
            QName tag = document.getDocumentReader().getTagName(element);
            if (tag == null || name == null) {
                return false;
            }
            if (!byNamespace) {
                if ("*".equals(name)) {
                    return true;
                }
                // The local part must match before the prefix is worth resolving.
                if (!name.endsWith(tag.getLocalPart())) {
                    return false;
                }
                try {
                    return document.getQualifiedName(element, tag).equals(name);
                } catch (IOException ex) {
                    throw new RuntimeException("Error during load of element", ex);
                }
            }
            if (!"*".equals(namespaceURI)) {
                String wanted = namespaceURI == null ? "" : namespaceURI;
                if (!wanted.equals(tag.getNamespaceURI())) {
                    return false;
                }
            }
            return "*".equals(name) || tag.getLocalPart().equals(name);
        }

        /**
         * Walks on until one more matching element is found; false at the end of the tree.
         */
        private boolean advance() {
            try {
                while (!parents.isEmpty()) {
                    PageElement parent = parents.peek();
                    int[] pos = positions.peek();
                    if (pos[0] >= parent.getChildCount()) {
                        parents.pop();
                        positions.pop();
                        continue;
                    }
                    PageNode child = document.getDocumentReader().getChild(parent, pos[0]++);
                    if (child instanceof PageElement) {
                        PageElement element = (PageElement) child;
                        if (element.getChildCount() > 0) {
                            parents.push(element);
                            positions.push(new int[] {0});
                        }
                        if (matches(element)) {
                            found.add(element);
                            return true;
                        }
                    }
                }
                return false;
            } catch (IOException ex) {
                throw new RuntimeException("Error during load of element", ex);
            }
        }

        @Override
        public Node item( int index ) {
            if (index < 0) {
                return null;
            }
            while (found.size() <= index && advance()) {
                // walk on until the index is reached
            }
            if (index >= found.size()) {
                return null;
            }
            return document.createFromDBNode(found.get(index));
        }

        @Override
        public int getLength() {
            while (advance()) {
                // walk the whole tree
            }
            return found.size();
        }
    }

    // ==========================================================================
    //
    // Document
    //
    // ==========================================================================

    @Override
    public DocumentType getDoctype() {
        return null;
    }

    @Override
    public DOMImplementation getImplementation() {
        return IMPLEMENTATION;
    }

    @Override
    public Element getDocumentElement() {
        return (Element) createFromDBNode(root);
    }

    @Override
    public NodeList getElementsByTagName( String tagname ) {
        return new ElementList(this, root, true, false, null, tagname);
    }

    @Override
    public NodeList getElementsByTagNameNS( String namespaceURI, String localName ) {
        return new ElementList(this, root, true, true, namespaceURI, localName);
    }

    /**
     * No attribute is known to be of type ID, so no element is found.
     */
    @Override
    public Element getElementById( String elementId ) {
        return null;
    }

    @Override
    public String getInputEncoding() {
        return null;
    }

    @Override
    public String getXmlEncoding() {
        return null;
    }

    @Override
    public boolean getXmlStandalone() {
        return false;
    }

    @Override
    public String getXmlVersion() {
        return "1.0";
    }

    @Override
    public boolean getStrictErrorChecking() {
        return strictErrorChecking;
    }

    @Override
    public void setStrictErrorChecking( boolean strictErrorChecking ) {
        this.strictErrorChecking = strictErrorChecking;
    }

    @Override
    public String getDocumentURI() {
        return documentURI;
    }

    @Override
    public void setDocumentURI( String documentURI ) {
        this.documentURI = documentURI;
    }

    @Override
    public DOMConfiguration getDomConfig() {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    @Override
    public void setXmlStandalone( boolean xmlStandalone ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public void setXmlVersion( String xmlVersion ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public Element createElement( String tagName ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    @Override
    public Element createElementNS( String namespaceURI, String qualifiedName ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    @Override
    public DocumentFragment createDocumentFragment() {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    @Override
    public Text createTextNode( String data ) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    @Override
    public Comment createComment( String data ) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    @Override
    public CDATASection createCDATASection( String data ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    @Override
    public ProcessingInstruction createProcessingInstruction( String target, String data ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    @Override
    public Attr createAttribute( String name ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    @Override
    public Attr createAttributeNS( String namespaceURI, String qualifiedName ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    @Override
    public EntityReference createEntityReference( String name ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    @Override
    public Node importNode( Node importedNode, boolean deep ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    @Override
    public Node adoptNode( Node source ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public Node renameNode( Node n, String namespaceURI, String qualifiedName ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public void normalizeDocument() {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    // ==========================================================================
    //
    // Node
    //
    // ==========================================================================

    @Override
    public String getNodeName() {
        return "#document";
    }

    @Override
    public String getNodeValue() throws DOMException {
        return null;
    }

    /**
     * The node value of a document is null; setting it has no effect.
     */
    @Override
    public void setNodeValue( String nodeValue ) throws DOMException {
    }

    @Override
    public short getNodeType() {
        return DOCUMENT_NODE;
    }

    @Override
    public Node getParentNode() {
        return null;
    }

    /**
     * The document element is the only child.
     */
    @Override
    public NodeList getChildNodes() {
        return new NodeList() {

            @Override
            public Node item( int index ) {
                return index == 0 ? getDocumentElement() : null;
            }

            @Override
            public int getLength() {
                return 1;
            }
        };
    }

    @Override
    public Node getFirstChild() {
        return getDocumentElement();
    }

    @Override
    public Node getLastChild() {
        return getDocumentElement();
    }

    @Override
    public Node getPreviousSibling() {
        return null;
    }

    @Override
    public Node getNextSibling() {
        return null;
    }

    @Override
    public NamedNodeMap getAttributes() {
        return null;
    }

    @Override
    public Document getOwnerDocument() {
        return null;
    }

    @Override
    public Node insertBefore( Node newChild, Node refChild ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public Node replaceChild( Node newChild, Node oldChild ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public Node removeChild( Node oldChild ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public Node appendChild( Node newChild ) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public boolean hasChildNodes() {
        return true;
    }

    @Override
    public Node cloneNode( boolean deep ) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    @Override
    public void normalize() {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Document is read-only");
    }

    @Override
    public boolean isSupported( String feature, String version ) {
        return IMPLEMENTATION.hasFeature(feature, version);
    }

    @Override
    public String getNamespaceURI() {
        return null;
    }

    @Override
    public String getPrefix() {
        return null;
    }

    /**
     * A document has no prefix; setting it has no effect.
     */
    @Override
    public void setPrefix( String prefix ) throws DOMException {
    }

    @Override
    public String getLocalName() {
        return null;
    }

    @Override
    public boolean hasAttributes() {
        return false;
    }

    @Override
    public String getBaseURI() {
        return documentURI;
    }

    @Override
    public short compareDocumentPosition( Node other ) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
    }

    /**
     * The text content of a document is null.
     */
    @Override
    public String getTextContent() throws DOMException {
        return null;
    }

    /**
     * The text content of a document is null; setting it has no effect.
     */
    @Override
    public void setTextContent( String textContent ) throws DOMException {
    }

    @Override
    public boolean isSameNode( Node other ) {
        return other == this;
    }

    @Override
    public String lookupPrefix( String namespaceURI ) {
        return getDocumentElement().lookupPrefix(namespaceURI);
    }

    @Override
    public boolean isDefaultNamespace( String namespaceURI ) {
        return getDocumentElement().isDefaultNamespace(namespaceURI);
    }

    @Override
    public String lookupNamespaceURI( String prefix ) {
        return getDocumentElement().lookupNamespaceURI(prefix);
    }

    /**
     * Same as isSameNode, like the other nodes of this document.
     */
    @Override
    public boolean isEqualNode( Node arg ) {
        return isSameNode(arg);
    }

    @Override
    public Object getFeature( String feature, String version ) {
        return isSupported(feature, version) ? this : null;
    }

    /**
     * User data is not kept, like on the other nodes of this document.
     */
    @Override
    public Object setUserData( String key, Object data, UserDataHandler handler ) {
        return null;
    }

    @Override
    public Object getUserData( String key ) {
        return null;
    }
}
