// Stand-in for the server platform's class emds.epi.decl.server.message.MessageLock.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.VariableContainer;

import java.sql.Connection;
import java.util.Set;

/**
 * Records which referrers (e.g. process instances) use which persistent messages and lists, so
 * that they are kept while referenced, and releases these references with a lease.
 */
public interface MessageLock {

    /** State of an unlock request that keeps the objects for a lease time. */
    String STATE_RECORD_ACQUIRE_LEASE = "A";

    /** State of an unlock request that releases the objects. */
    String STATE_RECORD_RELEASE = "R";

    /**
     * References every message and list held in the container; the references already written
     * in this request are collected in alreadyWritten (may be null).
     */
    void lockVariableContainer(String referrerIdentifier, int type, VariableContainer vars,
            Set<MessageReference> alreadyWritten) throws EpiBaseException;

    void lockMessage(String referrerIdentifier, int type, Message message,
            Set<MessageReference> alreadyWritten) throws EpiBaseException;

    void lockMessageList(String referrerIdentifier, int type, long identifier) throws EpiBaseException;

    /** Releases the references of the referrer; leaseTime &gt; 0 keeps the objects that long (ms). */
    void unlockMessage(int type, String identifier, long leaseTime) throws EpiBaseException;

    void unlockMessage(Connection connection, int type, String identifier, long leaseTime) throws EpiBaseException;

    /** Stops background work. */
    void shutdown();
}
