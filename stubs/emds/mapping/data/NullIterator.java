// Stand-in for the server platform's class emds.mapping.data.NullIterator.
package emds.mapping.data;

import java.util.NoSuchElementException;

/**
 * The empty NodeIterator.
 */
public class NullIterator implements NodeIterator {

    public NullIterator() {
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public StructuredNode next() {
        throw new NoSuchElementException("no more elements available");
    }

    @Override
    public void close() {
    }
}
