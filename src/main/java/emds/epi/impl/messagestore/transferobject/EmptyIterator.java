/*
 * Iteration with no nodes, returned where a selected field or map value is null; next() returns
 * null rather than throwing.
 */
package emds.epi.impl.messagestore.transferobject;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;

public class EmptyIterator implements NodeIterator {
    public boolean hasNext() throws Exception {
        return false;
    }

    public StructuredNode next() throws Exception {
        return null;
    }

    public void close() throws Exception {
    }
}
