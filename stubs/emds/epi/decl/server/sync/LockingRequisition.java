// Stand-in for the server platform's class emds.epi.decl.server.sync.LockingRequisition.
package emds.epi.decl.server.sync;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.context.TransactionAdapter;
import emds.util.Duration;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The locks of one runtime context (RuntimeContext.getContextObject(LockingRequisition.class)).
 * A lock taken here is held until the context ends; taking it again in the same context returns
 * at once.
 */
public class LockingRequisition extends TransactionAdapter {

    private final Set<LockingService.NamedLock> held = new LinkedHashSet<LockingService.NamedLock>();

    /**
     * Takes the lock, waiting up to the duration while another context holds it.
     *
     * @param exclusive the stand-in only has exclusive locks, so false is handled as true
     * @param wait false tries once without waiting
     * @throws TechnicalException if the lock was not free in time
     */
    public void aquireLock(String group, String name, Duration duration, boolean exclusive, boolean wait)
            throws TechnicalException {
        LockingService.NamedLock lock = LockingService.lockFor(group, name);
        synchronized (this) {
            if (held.contains(lock)) {
                return;
            }
        }
        long timeout = wait ? duration.toMillis() : 0;
        boolean acquired;
        try {
            acquired = lock.acquire(this, timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TechnicalException("interrupted while waiting for lock " + lock, e, false);
        }
        if (!acquired) {
            throw new TechnicalException("lock " + lock + " not acquired within " + timeout + " ms", false);
        }
        synchronized (this) {
            held.add(lock);
        }
    }

    /** The context ends: every lock of this requisition is released. */
    @Override
    public void close() {
        Set<LockingService.NamedLock> toRelease;
        synchronized (this) {
            toRelease = new LinkedHashSet<LockingService.NamedLock>(held);
            held.clear();
        }
        for (LockingService.NamedLock lock : toRelease) {
            lock.release(this);
        }
    }
}
