/*
 * Runs a real message store against its database and checks the rows a configured MessageLockImpl
 * writes to ORC_MESSAGE_REFERERS and ORC_MESSAGE_REFERERS_UNLOCK. It also checks that configuring
 * MessageLockNOP leaves both tables untouched. Each test starts a store, opens a persistent
 * runtime context, and closes both in finally. Referrer ids come from unique so that rows from
 * other runs do not affect the counts. MessageLockManagerTest reuses the static referrers and
 * unlockRequest helpers.
 */
package emds.epi.impl.messagestore;

import static emds.epi.impl.messagestore.PermanentMessageListFactoryTest.persistentMessage;
import static emds.epi.impl.messagestore.PermanentMessageListFactoryTest.query;
import static emds.epi.impl.messagestore.PermanentMessageListFactoryTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageReference;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

/** J20: referrer rows written by MessageLockImpl, and MessageLockNOP when configured. */
class MessageLockImplTest {

    /** "objectType:count" of the referrer's rows in ORC_MESSAGE_REFERERS, e.g. "0:2 1:1". */
    static String referrers(String referrer) throws Exception {
        // Only rows with flag 'N' are counted, grouped by object type. Two type-0 rows and one
        // type-1 row give "0:2 1:1". When the referrer has no rows, GROUP_CONCAT yields null.
        Object rows = query("SELECT GROUP_CONCAT(CONCAT(T, ':', N) ORDER BY T SEPARATOR ' ') FROM (SELECT MRE_OBJECT_TYPE T,"
                + " COUNT(*) N FROM ORC_MESSAGE_REFERERS WHERE MRE_REFERRER_ID = ? AND MRE_FLAG = 'N'"
                + " GROUP BY MRE_OBJECT_TYPE) C", referrer);
        // A null result is mapped to "", so callers can test for "no rows" with isEmpty.
        return rows == null ? "" : rows.toString();
    }

    /** "flag:lease" of the referrer's unlock request, null without one. */
    static Object unlockRequest(String referrer) throws Exception {
        return query("SELECT CONCAT(MRE_FLAG, ':', MRE_LEASE_TIME) FROM ORC_MESSAGE_REFERERS_UNLOCK"
                + " WHERE MRE_REFERRER_ID = ?", referrer);
    }

    @Test
    void locksAreWrittenAsReferrerRowsAndUnlocksAsRequests() throws Exception {
        MessageStoreImpl store = StoreTestSupport.start();
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            MessageLock lock = store.getMessageLock();
            String process = unique("process");
            Message held = persistentMessage(store, "<held/>");
            Message inError = persistentMessage(store, "<inError/>");
            Message inList = persistentMessage(store, "<inList/>");
            // Builds a volatile message and places it beside persistent ones in the variables and
            // in plain, so the locks run on a mix of qualities of service.
            MessageStreamBuilder builder = store.getMessageBuilder(new QName("urn:lock-test", "doc"), null,
                    MessageStreamBuilder.class, QualityOfService.VOLATILE, false);
            builder.buildMessageContentFromXMLStream(new ByteArrayInputStream("<v/>".getBytes(StandardCharsets.UTF_8)));
            Message volatileMessage = builder.getMessage();
            builder.close();
            MessageList anonymous = store.getMessageListFactory().createAnonymousMessageList();
            MessageList named = store.getMessageListFactory().createMessageList(false,
                    new QName("urn:lock-test", unique("named")));
            // A plain in-memory list holding one persistent and one volatile message.
            MessageListImpl plain = new MessageListImpl();
            plain.add(inList);
            plain.add(volatileMessage);

            Set<MessageReference> written = new HashSet<MessageReference>();
            // The same written set is passed to both lock calls and is expected to hold three
            // references afterwards.
            lock.lockMessage(process, 2, held, written);
            Map<String, Object> variables = new HashMap<String, Object>();
            variables.put("held", held);
            variables.put("volatile", volatileMessage);
            // ErrorObject is implemented as a lambda that returns inError, so the lock has to
            // reach a message wrapped inside an error object.
            variables.put("error", (ErrorObject) () -> inError);
            variables.put("anonymous", anonymous);
            variables.put("named", named);
            variables.put("plain", plain);
            lock.lockVariableContainer(process, 2, () -> variables, written);
            // Expects three type-0 rows and one type-1 row for this referrer after the two calls.
            assertEquals("0:3 1:1", referrers(process));
            assertEquals(3, written.size());

            lock.lockMessageList(process, 2, ((PermanentMessageList) named).getIdentifier());
            // A minimal ProcessInstance that supplies only the process id, for the onDataAssigned
            // calls below.
            ProcessInstance instance = new ProcessInstance() {
                public String getProcessIdentifier() {
                    return process;
                }

                public Set<MessageReference> getReferencedMessages() {
                    return null;
                }
            };
            ((PermanentMessageList) anonymous).onDataAssigned(anonymous, (ProcessToken) () -> instance);
            ((PermanentMessageList) named).onDataAssigned(named, (ProcessToken) () -> instance);
            // Locking the named list by id and assigning both lists to the process raises the
            // type-1 count from one to three.
            assertEquals("0:3 1:3", referrers(process));

            // An unlock with a 60000 ms lease is recorded as a request with flag A and that lease.
            lock.unlockMessage(2, process, 60000);
            assertEquals("A:60000", unlockRequest(process));
            String other = unique("other");
            lock.lockMessage(other, 1, held, null);
            // This overload takes an explicit Connection, here the runtime context's
            // DATABASECONTEXT. With lease 0, the request is recorded as R:0.
            lock.unlockMessage(RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class),
                    1, other, 0);
            assertEquals("R:0", unlockRequest(other));
            String none = unique("none");
            // A referrer that holds no locks gets no unlock request row.
            lock.unlockMessage(2, none, 60000);
            assertEquals(null, unlockRequest(none));
        } finally {
            handle.close();
            StoreTestSupport.stop(store);
        }
    }

    @Test
    void theNopLockWritesNothing() throws Exception {
        Document config = StoreTestSupport.configDocument();
        // Replaces the MessageLock class in the configuration before the store starts, so
        // getMessageLock returns the NOP implementation.
        StoreTestSupport.element(config, "MessageLock").setAttribute("class", MessageLockNOP.class.getName());
        MessageStoreImpl store = StoreTestSupport.start(config);
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            MessageLock lock = store.getMessageLock();
            assertInstanceOf(MessageLockNOP.class, lock);
            String process = unique("nop");
            lock.lockMessage(process, 2, persistentMessage(store, "<nop/>"), null);
            lock.unlockMessage(2, process, 60000);
            // An empty string means no referrer rows at all.
            assertEquals("", referrers(process));
            assertEquals(null, unlockRequest(process));
        } finally {
            handle.close();
            StoreTestSupport.stop(store);
        }
    }
}
