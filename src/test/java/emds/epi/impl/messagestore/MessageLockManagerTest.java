/*
 * Starts a store and follows its background MessageLockManager thread through one cycle. It checks
 * three things. First, starting the store adds exactly one such thread. Second, committed unlock
 * requests for a leased referrer and a released referrer are processed, the leased message and
 * list get a lease about an hour ahead, and rows backdated by two days get a touch time. Third,
 * the thread has ended once the store is stopped. Because the cycle runs asynchronously,
 * awaitCleanup polls the database until the requests are gone.
 */
package emds.epi.impl.messagestore;

import static emds.epi.impl.messagestore.MessageLockImplTest.referrers;
import static emds.epi.impl.messagestore.MessageLockImplTest.unlockRequest;
import static emds.epi.impl.messagestore.PermanentMessageListFactoryTest.persistentMessage;
import static emds.epi.impl.messagestore.PermanentMessageListFactoryTest.query;
import static emds.epi.impl.messagestore.PermanentMessageListFactoryTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

/**
 * J21: the MessageLockManager thread of the configured MessageLockImpl. A committed unlock wakes
 * it at its next 10 s check.
 */
class MessageLockManagerTest {

    private static final long HOUR = 3600000L;

    /**
     * Finds manager threads by type among all live threads. Comparing the sets taken before and
     * after startup isolates the one this store created.
     */
    private static Set<Thread> managers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof MessageLockManager)
                .collect(Collectors.toSet());
    }

    private static void setOld(String sql, Object key) throws Exception {
        Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Moves the lease time 48 hours into the past. Asserting exactly one updated row
            // catches a key that matches nothing.
            statement.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 48 * HOUR));
            statement.setObject(2, key);
            assertEquals(1, statement.executeUpdate());
        }
    }

    /** Waits (up to 40 s) until the referrer has neither referrer rows nor an unlock request. */
    private static void awaitCleanup(String referrer) throws Exception {
        // The 40 s deadline spans several of the manager's 10 s checks. Each poll opens and closes
        // its own volatile context, because the test's persistent context is already closed by
        // then.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.VOLATILE);
            try {
                if (referrers(referrer).isEmpty() && unlockRequest(referrer) == null) {
                    return;
                }
            } finally {
                handle.close();
            }
            Thread.sleep(500);
        }
        fail("no clean-up cycle for " + referrer);
    }

    private static Timestamp timestamp(String sql, Object key) throws Exception {
        return (Timestamp) query(sql, key);
    }

    @Test
    void aCycleReleasesLeasesTouchesOldRowsAndTheThreadStopsWithTheStore() throws Exception {
        Set<Thread> before = managers();
        MessageStoreImpl store = StoreTestSupport.start();
        Set<Thread> started = managers();
        started.removeAll(before);
        assertEquals(1, started.size());
        String leased = unique("leased");
        String released = unique("released");
        Message leasedMessage;
        Message oldMessage;
        PermanentMessageList leasedList;
        PermanentMessageList oldList;
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            MessageLock lock = store.getMessageLock();
            leasedMessage = persistentMessage(store, "<leased/>");
            leasedList = (PermanentMessageList) store.getMessageListFactory().createAnonymousMessageList();
            lock.lockMessage(leased, 2, leasedMessage, null);
            lock.lockMessageList(leased, 2, leasedList.getIdentifier());
            lock.lockMessage(released, 1, persistentMessage(store, "<released/>"), null);
            oldMessage = persistentMessage(store, "<old/>");
            oldList = (PermanentMessageList) store.getMessageListFactory().createAnonymousMessageList();
            setOld("UPDATE ORC_MESSAGE SET MES_LEASE_TIME = ? WHERE MES_MESSAGE_ID = ?", oldMessage.getMessageID());
            setOld("UPDATE ORC_MESSAGE_LIST SET MLI_LEASE_TIME = ? WHERE MLI_ID = ?", oldList.getIdentifier());
            // The leased referrer gets a one-hour lease and the released one gets 0. The commit
            // that follows is needed for the manager to act on these requests.
            lock.unlockMessage(2, leased, HOUR);
            lock.unlockMessage(1, released, 0);
            handle.commit();
        } finally {
            handle.close();
        }

        try {
            awaitCleanup(leased);
            awaitCleanup(released);
            handle = StoreTestSupport.context(QualityOfService.VOLATILE);
            try {
                // soon is now plus 30 minutes. Leases at or beyond it show that the one-hour lease
                // was applied, not the older lease time.
                long soon = System.currentTimeMillis() + HOUR / 2;
                assertTrue(timestamp("SELECT MES_LEASE_TIME FROM ORC_MESSAGE WHERE MES_MESSAGE_ID = ?",
                        leasedMessage.getMessageID()).getTime() > soon);
                assertTrue(timestamp("SELECT MLI_LEASE_TIME FROM ORC_MESSAGE_LIST WHERE MLI_ID = ?",
                        leasedList.getIdentifier()).getTime() > soon);
                // The leased message gets no touch time, while the message and list backdated by
                // 48 hours must both have one.
                assertNull(query("SELECT MES_TOUCH_TIME FROM ORC_MESSAGE WHERE MES_MESSAGE_ID = ?",
                        leasedMessage.getMessageID()));
                assertNotNull(query("SELECT MES_TOUCH_TIME FROM ORC_MESSAGE WHERE MES_MESSAGE_ID = ?",
                        oldMessage.getMessageID()));
                assertNotNull(query("SELECT MLI_TOUCH_TIME FROM ORC_MESSAGE_LIST WHERE MLI_ID = ?",
                        oldList.getIdentifier()));
            } finally {
                handle.close();
            }
        } finally {
            StoreTestSupport.stop(store);
        }
        // The check runs right after stop without waiting, so stop must have ended the thread by
        // the time it returns.
        assertFalse(started.iterator().next().isAlive());
    }
}
