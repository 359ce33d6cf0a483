// Stand-in for the server platform's class emds.epi.impl.context.RuntimeContextHandle.
package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * The owner's handle of a context opened with RuntimeContext.createContext: it commits, rolls
 * back and ends the context. close() without a commit rolls back what was done since the last
 * commit or rollback.
 */
public class RuntimeContextHandle {

    private final RuntimeContext context;

    RuntimeContextHandle(RuntimeContext context) {
        this.context = context;
    }

    /** Votes, commits the database connection and marks the members committed. */
    public void commit() throws EpiBaseException {
        context.commit();
    }

    public void rollback() {
        context.rollback();
    }

    /** Ends the context; the context that was current before it becomes current again. */
    public void close() {
        context.close();
    }
}
