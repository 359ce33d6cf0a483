/*
 * Tests the database message lists produced by the store's configured MessageListFactory. It
 * covers named scenario and system lists, anonymous persistent lists, undeploy cleanup and name
 * validation. One store serves the whole class, so each test makes its names unique with a
 * nanoTime suffix to avoid clashing with other tests and earlier runs. Work is done in runtime
 * contexts, and a context is committed when a later context must see its changes.
 * persistentMessage, query and unique are reused by PermanentMessageListTest.
 */
package emds.epi.impl.messagestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

/** J18: database message lists through PermanentMessageListFactory as configured. */
class PermanentMessageListFactoryTest {

    /**
     * Shared by every test in the class: started once in startStore and stopped in stopStore.
     */
    private static MessageStoreImpl store;

    private static MessageListFactory factory;

    @BeforeAll
    static void startStore() throws Exception {
        store = StoreTestSupport.start();
        factory = store.getMessageListFactory();
    }

    @AfterAll
    static void stopStore() {
        StoreTestSupport.stop(store);
    }

    /** A persistent XML message built in the current context. */
    static Message persistentMessage(MessageStoreImpl store, String xml) throws Exception {
        // PERSISTENT is requested explicitly, so the message is persistent whatever the current
        // context's default is. The builder is closed once its message has been taken.
        MessageStreamBuilder builder = store.getMessageBuilder(new QName("urn:list-test", "doc"), null,
                MessageStreamBuilder.class, QualityOfService.PERSISTENT, false);
        builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Message message = builder.getMessage();
        builder.close();
        return message;
    }

    /** The first column of the first row of a query in the current context, null without a row. */
    static Object query(String sql, Object... parameters) throws Exception {
        // The connection comes from the current runtime context, so queries run on that context's
        // own connection and see its uncommitted changes.
        Connection connection = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameter positions start at 1, so array index i binds to position i + 1.
                statement.setObject(i + 1, parameters[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getObject(1) : null;
            }
        }
    }

    static String unique(String prefix) {
        // Appends the current nanoTime, which gives a name such as "list" followed by a long run
        // of digits that differs between calls and runs.
        return prefix + System.nanoTime();
    }

    @Test
    void namedListsAreCreatedFoundInANewContextAndFreed() throws Exception {
        QName name = new QName("urn:" + unique("scenario"), "orders");
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            MessageList scenario = factory.createMessageList(false, name);
            MessageList system = factory.createMessageList(true, name);
            // The identifier must exceed Integer.MAX_VALUE, so it has to be held in a type wider
            // than int.
            assertTrue(((PermanentMessageList) scenario).getIdentifier() > Integer.MAX_VALUE);
            assertFalse(scenario.isSystem());
            assertTrue(system.isSystem());
            // The lists are committed so the second context can find them.
            handle.commit();
        } finally {
            handle.close();
        }

        // In a fresh context, the lists are looked up from the database instead of reused from the
        // first context.
        handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            MessageList found = factory.getMessageList(false, name);
            assertNotNull(found);
            assertEquals(name, found.getMsgListIdentifier());
            assertTrue(factory.getMessageList(true, name).isSystem());
            // An unknown local name in an existing namespace gives null, not an exception.
            assertNull(factory.getMessageList(false, new QName(name.getNamespaceURI(), "absent")));
            // Freeing the scenario list leaves the system list of the same name in place, and the
            // query confirms that its database row is gone.
            factory.free(false, name);
            assertNull(factory.getMessageList(false, name));
            assertNotNull(factory.getMessageList(true, name));
            assertNull(query("SELECT MLI_ID FROM ORC_MESSAGE_LIST WHERE MLI_ID = ?",
                    ((PermanentMessageList) found).getIdentifier()));
            handle.commit();
        } finally {
            handle.close();
        }
    }

    @Test
    void anonymousPersistentListIsADatabaseListUntilFreed() throws Exception {
        // With PERSISTENT as the context default, the no-argument createAnonymousMessageList
        // yields a database list, while passing VOLATILE explicitly gives the in-memory
        // MessageListImpl.
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            assertInstanceOf(MessageListImpl.class, factory.createAnonymousMessageList(QualityOfService.VOLATILE));
            MessageList list = factory.createAnonymousMessageList();
            assertInstanceOf(PermanentMessageList.class, list);
            assertTrue(list.isAnonymous());
            // Anonymous lists are named in the "ANONYMOUS" namespace, which is how the factory
            // tells them apart from named lists.
            assertEquals("ANONYMOUS", list.getMsgListIdentifier().getNamespaceURI());
            Message message = persistentMessage(store, "<anonymous/>");
            list.add(message);
            // isReferenced reports true while a list holds the message and false once that list is
            // freed.
            assertTrue(factory.isReferenced(message.getMessageID()));

            // A lookup by the list's identifier yields a list that already contains the entry
            // added above.
            MessageList again = factory.getAnonymousMessageList(list.getMsgListIdentifier());
            assertEquals(1, again.size());
            factory.freeAnonymousMessageList(list.getMsgListIdentifier());
            assertNull(factory.getAnonymousMessageList(list.getMsgListIdentifier()));
            assertFalse(factory.isReferenced(message.getMessageID()));
            handle.commit();
        } finally {
            handle.close();
        }
    }

    @Test
    void undeployFreesTheScenarioListsOfItsNamespaceOnly() throws Exception {
        String scenario = "urn:" + unique("undeploy");
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            factory.createMessageList(false, new QName(scenario, "a"));
            factory.createMessageList(false, new QName(scenario, "b"));
            factory.createMessageList(true, new QName(scenario, "a"));
            // This namespace only starts with the scenario's namespace, and it must survive the
            // undeploy, so matching is exact and not by prefix.
            factory.createMessageList(false, new QName(scenario + "-other", "a"));
            handle.commit();
        } finally {
            handle.close();
        }

        handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            // Undeploying the scenario namespace frees its scenario lists, "a" and "b", but keeps
            // its system list.
            store.onUnDeploy(scenario, null);
            assertNull(factory.getMessageList(false, new QName(scenario, "a")));
            assertNull(factory.getMessageList(false, new QName(scenario, "b")));
            assertNotNull(factory.getMessageList(true, new QName(scenario, "a")));
            assertNotNull(factory.getMessageList(false, new QName(scenario + "-other", "a")));
            handle.commit();
        } finally {
            handle.close();
        }
    }

    @Test
    void invalidOrDuplicateNamesAreRejected() throws Exception {
        QName name = new QName("urn:" + unique("dup"), "list");
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            // Both an empty namespace and an empty local name are refused, as is a second list
            // with an existing name. Nothing here is committed.
            assertThrows(TechnicalException.class, () -> factory.createMessageList(false, new QName("", "x")));
            assertThrows(TechnicalException.class, () -> factory.createMessageList(false, new QName("urn:x", "")));
            factory.createMessageList(false, name);
            assertThrows(TechnicalException.class, () -> factory.createMessageList(false, name));
        } finally {
            handle.close();
        }
    }
}
