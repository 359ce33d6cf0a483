// Stand-in for the server platform's class emds.epi.decl.server.sync.LockingService.
package emds.epi.decl.server.sync;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Named locks (group + name) of this server. A lock is taken through the runtime context's
 * LockingRequisition and held by that context until it ends. The lock table is one per JVM.
 */
public class LockingService {

    private static final Map<String, NamedLock> LOCKS = new ConcurrentHashMap<String, NamedLock>();

    /** Makes sure the lock exists; locks are also created on first use. */
    public void prepareLock(String group, String name) {
        lockFor(group, name);
    }

    static NamedLock lockFor(String group, String name) {
        if (group == null || name == null) {
            throw new IllegalArgumentException("lock group and name are required");
        }
        return LOCKS.computeIfAbsent(group + '\u0000' + name, key -> new NamedLock(group, name));
    }

    /** An exclusive lock owned by one requisition at a time. */
    static final class NamedLock {

        private final String group;

        private final String name;

        private Object owner;

        NamedLock(String group, String name) {
            this.group = group;
            this.name = name;
        }

        /** Waits up to timeoutMillis for the lock; true when the owner holds it. */
        synchronized boolean acquire(Object requester, long timeoutMillis) throws InterruptedException {
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, timeoutMillis));
            while (owner != null && owner != requester) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(this, remaining);
            }
            owner = requester;
            return true;
        }

        synchronized void release(Object requester) {
            if (owner == requester) {
                owner = null;
                notifyAll();
            }
        }

        @Override
        public String toString() {
            return group + "/" + name;
        }
    }
}
