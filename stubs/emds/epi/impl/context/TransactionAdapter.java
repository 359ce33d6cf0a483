// Stand-in for the server platform's class emds.epi.impl.context.TransactionAdapter.
package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * A member of a runtime context's transaction. The context calls voteCommit() before it commits,
 * rollback() when it rolls back and close() when the context ends. Every callback does nothing
 * here; members override what they need.
 */
public class TransactionAdapter {

    /** Protocol state while the transaction is open. */
    static final int STATE_OPEN = 0;

    /** Protocol state after the transaction was committed. */
    static final int STATE_COMMITTED = 1;

    /** Protocol state after the transaction was rolled back. */
    static final int STATE_ROLLED_BACK = 2;

    private volatile int protocollState = STATE_OPEN;

    /** Called before the commit; an exception makes the context roll back instead. */
    public void voteCommit() throws EpiBaseException {
    }

    public void rollback() {
    }

    public void close() {
    }

    /** 0 while open, 1 after commit, 2 after rollback. */
    public int getProtocollState() {
        return protocollState;
    }

    void setProtocollState(int protocollState) {
        this.protocollState = protocollState;
    }
}
