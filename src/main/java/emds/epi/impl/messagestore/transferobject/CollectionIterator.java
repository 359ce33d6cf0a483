/*
 * Adapts a Java collection to node iteration: each element becomes an ObjectStructuredNode that
 * carries the requested child name and has the owning node as parent.
 */
package emds.epi.impl.messagestore.transferobject;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;

import java.util.Collection;
import java.util.Iterator;

import javax.xml.namespace.QName;

public class CollectionIterator implements NodeIterator {

    private Collection collection;
    private Iterator it;
    private ObjectStructuredNode owner;
    private QName name;

    public CollectionIterator(QName name, ObjectStructuredNode owner, Collection collection) {
        this.owner = owner;
        this.name = name;

        this.collection = collection;
        // The collection's iterator is taken once here, so this iteration can be walked only once;
        // calling next() past the end throws as that iterator does.
        this.it = collection.iterator();
    }

    public boolean hasNext() throws Exception {
        return it.hasNext();
    }

    public StructuredNode next() throws Exception {
        return new ObjectStructuredNode(name, owner, it.next());
    }

    public void close() throws Exception {
    }
}
