package emds.epi.impl.messagestore.persistent.pagev2.dom;

import emds.epi.impl.messagestore.persistent.pagev2.node.PageNode;

import java.io.IOException;

import javax.xml.namespace.QName;

/**
 * Naming shared by element and attribute nodes: the stored name, its namespace and the prefix in
 * scope.
 */
public abstract class PDOMNamedNode extends PDOMNode {

    private String prefix;

    private boolean prefixResolved;

    public PDOMNamedNode(PageNode _node, PDOMDocumentImpl base) {
        super(_node, base);
    }

    QName getQName() {
        return base.getDocumentReader().getTagName(node);
    }

    /**
     * The qualified name, prefix and all.
     */
    @Override
    public String getNodeName() {
        String shownPrefix = getPrefix();
        String localPart = getQName().getLocalPart();
        return shownPrefix == null ? localPart : shownPrefix + ":" + localPart;
    }

    @Override
    public String getNamespaceURI() {
        return PDOMDocumentImpl.getNamespaceURI(getQName());
    }

    /**
     * Resolved once per wrapper, since it may read the namespace declarations in scope.
     */
    @Override
    public String getPrefix() {
        if (!prefixResolved) {
            try {
                prefix = base.resolvePrefix(node, getQName());
            } catch (IOException ex) {
                throw new RuntimeException("Error during load of namespace declarations", ex);
            }
            prefixResolved = true;
        }
        return prefix;
    }
}
