/*
 * Adapts a map to node iteration, turning each entry into an ObjectMapNode that exposes the
 * entry's key and value as children.
 */
package emds.epi.impl.messagestore.transferobject;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

public class MapIterator implements NodeIterator {

    private Map map;
    private Iterator<Map.Entry> it;
    private ObjectStructuredNode owner;
    private QName name;

    public MapIterator(QName name, ObjectStructuredNode owner, Map map) {
        this.owner = owner;
        this.name = name;

        this.map = map;
        this.it = map.entrySet().iterator();
    }

    public boolean hasNext() throws Exception {
        return it.hasNext();
    }

    public StructuredNode next() throws Exception {
        // Entry nodes take their name from the owner, not from the name given to this iterator.
        return new ObjectMapNode(owner, it.next());
    }

    public void close() throws Exception {
    }
}
