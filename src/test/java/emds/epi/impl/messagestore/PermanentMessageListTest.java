/*
 * Tests PermanentMessageList against a store shared by the class. It covers adding, reading,
 * property updates, searches, deletion, rollback and error reporting. Most tests create and commit
 * a list with listWith, then reopen it in later runtime contexts so the results come from the
 * database. keys reduces a search result to the set of its "k" values, so the assertions do not
 * depend on entry order.
 */
package emds.epi.impl.messagestore;

import static emds.epi.impl.messagestore.PermanentMessageListFactoryTest.persistentMessage;
import static emds.epi.impl.messagestore.PermanentMessageListFactoryTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import emds.epi.decl.common.OrcIterator;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.ComparePredicate;
import emds.epi.decl.server.message.CompoundPredicate;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.message.PropEmpty;
import emds.epi.decl.server.message.PropertyPredicate;
import emds.epi.decl.server.message.RangePredicate;
import emds.epi.decl.server.message.SearchPredicate;
import emds.epi.decl.server.message.StartsWithPredicate;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

/** J19: operations on a PermanentMessageList across runtime contexts. */
class PermanentMessageListTest {

    private static MessageStoreImpl store;

    @BeforeAll
    static void startStore() throws Exception {
        store = StoreTestSupport.start();
    }

    @AfterAll
    static void stopStore() {
        StoreTestSupport.stop(store);
    }

    /**
     * Builds a volatile message, which shows that adding it to a persistent list still stores it
     * persistently.
     */
    private static Message volatileMessage(String xml) throws Exception {
        MessageStreamBuilder builder = store.getMessageBuilder(new QName("urn:list-test", "doc"), null,
                MessageStreamBuilder.class, QualityOfService.VOLATILE, false);
        builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Message message = builder.getMessage();
        builder.close();
        return message;
    }

    /** A committed named list holding persistent messages "<m0/>".."<m(n-1)/>" with k=v0..v(n-1). */
    private static QName listWith(int entries) throws Exception {
        // A unique local name gives each test its own list in the shared store.
        QName name = new QName("urn:list-test", unique("list"));
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            MessageList list = store.getMessageListFactory().createMessageList(false, name);
            for (int i = 0; i < entries; i++) {
                // Entry i holds message "<mi/>" with property k = "vi"; for example, listWith(4)
                // yields v0, v1, v2 and v3 at indexes 0 to 3.
                list.add(persistentMessage(store, "<m" + i + "/>"), Map.of("k", "v" + i));
            }
            handle.commit();
        } finally {
            handle.close();
        }
        return name;
    }

    private static String root(Message message) throws Exception {
        return message.getContent(DOMRepresentation.class).getDocument()
                .getDocumentElement().getLocalName();
    }

    /**
     * The TreeSet drops both order and duplicates, so a result is compared as a sorted set of "k"
     * values.
     */
    private static TreeSet<String> keys(MessageList list, SearchPredicate predicate) throws Exception {
        TreeSet<String> values = new TreeSet<String>();
        for (MessageListEntry entry : list.searchAll(predicate)) {
            values.add(entry.getProperties().get("k"));
        }
        return values;
    }

    @Test
    void listOperationsWorkAcrossContexts() throws Exception {
        QName name = listWith(1);
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            MessageList list = store.getMessageListFactory().getMessageList(false, name);
            assertEquals("m0", root(list.get(0)));
            list.add(volatileMessage("<m1/>"));
            MessageListImpl source = new MessageListImpl();
            source.add(volatileMessage("<m2/>"), Map.of("k", "v2", "extra", "x"));
            // addAll copies each source entry with all of its properties, including "extra", which
            // is why m2 counts two properties further down.
            list.addAll(source.searchAll(null));
            assertEquals(3, list.size());
            // The volatile message added at index 1 comes back as PERSISTENT.
            assertEquals(QualityOfService.PERSISTENT, list.get(1).getQualityOfService());
            assertEquals("m2", root(list.get(2)));
            // A second addProperty on the same key replaces the value, and a null value is stored
            // as the empty string, as the map below shows.
            list.addProperty(1, "k", "x");
            list.addProperty(1, "k", "v1");
            list.addProperty(1, "none", null);
            assertEquals(Map.of("k", "v1", "none", ""), list.getProperties(1));
            handle.commit();
        } finally {
            handle.close();
        }

        // A new context reads the committed list again, so these checks run against what was
        // stored.
        handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            MessageList list = store.getMessageListFactory().getMessageList(false, name);
            assertEquals(2, list.indexOf("k", "v2"));
            assertEquals(-1, list.indexOf("k", "none"));
            // Finding the message again through the store still gives its position, 1.
            assertEquals(1, list.indexOf(store.getMessageByReference(list.get(1).getMessageID())));
            List<String> iterated = new ArrayList<String>();
            OrcIterator<MessageListEntry> entries = list.getEntries();
            while (entries.hasNext()) {
                MessageListEntry entry = entries.next();
                iterated.add(root(entry.getMessage()) + entry.getProperties().get("k") + entry.getProperties().size());
            }
            // getEntries yields the newest entry first. Each item is root, k value and property
            // count; for example, "m2v22" is m2 with k=v2 and two properties, while m0 has only k,
            // hence "m0v01".
            assertEquals(List.of("m2v22", "m1v12", "m0v01"), iterated);
            // Index positions follow insertion order even though iteration runs backwards, so
            // deleting index 0 removes m0 and moves m1 to index 0.
            list.deleteEntry(0);
            assertEquals("m1", root(list.get(0)));
            // deleteAll takes the entries returned by a search; removing the one with k=v2 leaves
            // only m1.
            list.deleteAll(list.searchAll(new PropertyPredicate("k", "v2")));
            assertEquals(1, list.size());
            handle.commit();
        } finally {
            handle.close();
        }
    }

    @Test
    void searchAllPushesOneTermIntoSqlAndEvaluatesTheRest() throws Exception {
        QName name = listWith(4);
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            MessageList list = store.getMessageListFactory().getMessageList(false, name);
            // Only entry 3, with k=v3, gets a flag property.
            list.addProperty(3, "flag", "set");
            assertEquals(new TreeSet<String>(List.of("v0", "v1", "v2", "v3")), keys(list, null));
            assertEquals(new TreeSet<String>(List.of("v2")), keys(list, new PropertyPredicate("k", "v2")));
            assertEquals(new TreeSet<String>(List.of("v1")), keys(list, new StartsWithPredicate("k", "v1")));
            assertEquals(new TreeSet<String>(List.of("v1", "v2")), keys(list, new RangePredicate("k", "v1", "v2")));
            // The values compare as strings, so "v2" and "v3" sort after "v1" and "v0" does not.
            assertEquals(new TreeSet<String>(List.of("v2", "v3")), keys(list, new ComparePredicate("k", ">", "v1")));
            // PropEmpty matches entries that lack the property, which is every entry except v3.
            assertEquals(new TreeSet<String>(List.of("v0", "v1", "v2")), keys(list, new PropEmpty("flag")));
            // A nested AND with the PropEmpty term first. v3 fails because it has a flag, v0 fails
            // the >= v1 comparison, and v1 and v2 pass all three terms.
            SearchPredicate inMemoryFirst = new CompoundPredicate(new PropEmpty("flag"), CompoundPredicate.AND,
                    new CompoundPredicate(new ComparePredicate("k", ">=", "v1"), CompoundPredicate.AND,
                            new StartsWithPredicate("k", "v")));
            assertEquals(new TreeSet<String>(List.of("v1", "v2")), keys(list, inMemoryFirst));
            SearchPredicate notAnd = new CompoundPredicate(new PropertyPredicate("k", "v1"), "OR",
                    new PropertyPredicate("k", "v2"));
            // With "OR" as the operator nothing matches, even though v1 and v2 each satisfy one
            // side.
            assertEquals(new TreeSet<String>(), keys(list, notAnd));
        } finally {
            handle.close();
        }
    }

    @Test
    void rollbackLeavesTheListAndItsPositionsAsTheyWere() throws Exception {
        QName name = listWith(1);
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        MessageList list;
        try {
            list = store.getMessageListFactory().getMessageList(false, name);
            list.add(persistentMessage(store, "<rolledBack/>"));
            assertEquals("rolledBack", root(list.get(1)));
            // After the rollback the same list object reports one entry, and the next add takes
            // index 1 again, so the object's cached positions were reset along with the database.
            handle.rollback();
            assertEquals(1, list.size());
            list.add(persistentMessage(store, "<kept/>"));
            assertEquals("kept", root(list.get(1)));
            handle.commit();
        } finally {
            handle.close();
        }

        // The delete in this context is not committed: the next context still sees two entries
        // with m0 first.
        handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            list.deleteEntry(0);
            assertEquals("kept", root(list.get(0)));
        } finally {
            handle.close();
        }
        handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            assertEquals(2, list.size());
            assertEquals("m0", root(list.get(0)));
            handle.commit();
        } finally {
            handle.close();
        }
        // another list object removes the first entry; the positions the first one cached are stale
        handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            // A separate list object, fetched anew, deletes m0 and commits.
            store.getMessageListFactory().getMessageList(false, name).deleteEntry(0);
            handle.commit();
        } finally {
            handle.close();
        }
        handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            // In a new context, the original object finds "kept" at index 0, so it reads current
            // positions instead of relying on its old ones.
            assertEquals("kept", root(list.get(0)));
        } finally {
            handle.close();
        }
    }

    @Test
    void failuresAreReportedAsTechnicalExceptions() throws Exception {
        QName name = listWith(1);
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            MessageList list = store.getMessageListFactory().getMessageList(false, name);
            // Both a negative index and an index equal to the size are reported as
            // TechnicalException, not as an index exception.
            assertThrows(TechnicalException.class, () -> list.get(-1));
            assertThrows(TechnicalException.class, () -> list.get(1));
            // the list is locked in this context now, so the next call goes straight to the query
            RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class).close();
            // With the context's connection closed, the query fails, and that failure too comes
            // out as TechnicalException.
            assertThrows(TechnicalException.class, () -> list.getProperties(0));
        } finally {
            handle.close();
        }

        MessageList freed;
        handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            // This list object is taken before the list is freed, then used again in a later
            // context.
            freed = store.getMessageListFactory().getMessageList(false, name);
            store.getMessageListFactory().free(false, name);
            handle.commit();
        } finally {
            handle.close();
        }
        handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            // Once the list has been freed and committed, even size fails with TechnicalException.
            assertThrows(TechnicalException.class, freed::size);
        } finally {
            handle.close();
        }
    }
}
