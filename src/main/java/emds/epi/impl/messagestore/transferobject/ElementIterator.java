/*
 * Presents one non-null object as an iteration of exactly one node, named by the requested child
 * name and with the owner as parent.
 */
package emds.epi.impl.messagestore.transferobject;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;

import javax.xml.namespace.QName;

public class ElementIterator implements NodeIterator {

    private ObjectStructuredNode owner;
    private ObjectStructuredNode element;
    private QName name;
    private boolean hasNext;

    public ElementIterator(QName name, ObjectStructuredNode owner, Object value) {
        this.owner = owner;
        this.name = name;
        this.hasNext = true;
        // The node is built eagerly, and its constructor calls getClass() on the value, so callers
        // pass an EmptyIterator for null values instead.
        element = new ObjectStructuredNode(name, owner, value);
    }

    public boolean hasNext() throws Exception {
        return hasNext;
    }

    public StructuredNode next() throws Exception {
        hasNext = false;
        return element;
    }

    public void close() throws Exception {
    }
}
