// Stand-in for the server platform's class emds.mapping.data.NodeIterator.
package emds.mapping.data;

/**
 * Walks a sequence of structured nodes. next() is called only after hasNext() answered true.
 */
public interface NodeIterator {

    boolean hasNext() throws Exception;

    StructuredNode next() throws Exception;

    void close() throws Exception;
}
