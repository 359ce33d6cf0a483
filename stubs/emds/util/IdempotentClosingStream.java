// Stand-in for the server platform's class emds.util.IdempotentClosingStream.
package emds.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Closes the wrapped stream on the first close() only; later calls do nothing.
 */
public class IdempotentClosingStream extends FilterInputStream {

    private boolean closed;

    public IdempotentClosingStream(InputStream in) {
        super(in);
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        super.close();
    }
}
