/*
 * Tests the volatile message list factory against a store whose configuration names
 * VolatileMessageListFactory in place of the configured class. The tests create named, system and
 * anonymous lists and fill them with small XML messages. They check the list operations, property
 * search, rollback of list and factory changes, and freeing on undeploy. Each test instance uses
 * its own random scenario namespace for list names, and undeploy frees lists by that namespace.
 */
package emds.epi.impl.messagestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import emds.epi.decl.common.OrcIterator;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.CompoundPredicate;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.PropEmpty;
import emds.epi.decl.server.message.PropertyPredicate;
import emds.epi.impl.serverstate.DeploymentManager;

class VolatileMessageListFactoryTest extends StoreTestCase {

    private MessageListFactory factory;
    /**
     * Random for each test instance, so the names of one test's lists never match another test's,
     * and undeploying this namespace touches only lists named in it.
     */
    private final String scenario = "urn:scenario:" + UUID.randomUUID();

    @BeforeEach
    void setUp() throws Exception {
        org.w3c.dom.Document config = StoreTestSupport.configDocument();
        // Changes only the parsed copy of config/messagestore.xml; the file on disk stays as it
        // is.
        StoreTestSupport.element(config, "MessageListFactory").setAttribute("class",
                VolatileMessageListFactory.class.getName());
        start(config, QualityOfService.VOLATILE);
        factory = store.getMessageListFactory();
    }

    static Message message(MessageStoreImpl store, String xml) throws Exception {
        return StoreTestSupport.xmlMessage(store, new QName("urn:t", "doc"), xml);
    }

    /**
     * Pairs consecutive arguments as key and value, e.g. props("state", "open", "no", "2") gives
     * {state=open, no=2}; an odd count fails on the last key with an index out of bounds.
     */
    private static Map<String, String> props(String... keyValues) {
        Map<String, String> props = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put(keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    /** J7: named and anonymous lists, the list operations, search, rollback and undeploy. */
    @Test
    void namedListsAndTheirEntries() throws Exception {
        QName name = new QName(scenario, "orders");
        // A plain list and a system list share one name; the two lookups show the boolean keeps
        // them apart.
        MessageList list = factory.createMessageList(false, name);
        MessageList system = factory.createMessageList(true, name);
        assertSame(list, factory.getMessageList(false, name));
        assertSame(system, factory.getMessageList(true, name));
        assertNotNull(factory.createAnonymousMessageList());
        // An anonymous list is not found under a named list's name.
        assertNull(factory.getAnonymousMessageList(name));
        handle.commit();

        Message a = message(store, "<a/>");
        Message b = message(store, "<b/>");
        Message c = message(store, "<c/>");
        assertTrue(list.isEmpty());
        list.add(a);
        list.add(b, props("state", "open", "no", "2"));
        // The search finds only b's entry (state=open), so addAll appends b again with its
        // properties, giving a, b, b.
        list.addAll(List.of(list.searchAll(new PropertyPredicate("state", "open")).get(0)));
        // Puts no=1 on entry 0, which is a, while both b entries keep no=2.
        list.addProperty(0, "no", "1");
        assertEquals(3, list.size());
        assertSame(b, list.get(2));
        assertEquals("1", list.getProperties(0).get("no"));
        // indexOf returns the first match; b sits at both 1 and 2.
        assertEquals(1, list.indexOf(b));
        assertEquals(0, list.indexOf("no", "1"));
        assertEquals(-1, list.indexOf(c));
        assertTrue(((MessageListImpl) list).containsMessage(b.getMessageID()));
        assertTrue(factory.isReferenced(a.getMessageID()));
        // Only entry a has no=1 and an empty state, so exactly one entry matches.
        assertEquals(1, list.searchAll(new CompoundPredicate(new PropEmpty("state"),
                CompoundPredicate.AND, new PropertyPredicate("no", "1"))).size());
        handle.commit();

        // changes undone by a rollback
        list.add(c);
        // Both this delete and the add of c are undone by the rollback, leaving the three
        // committed entries.
        list.deleteEntry(0);
        handle.rollback();
        assertEquals(3, list.size());
        assertEquals(-1, list.indexOf(c));

        // Removes both b entries, leaving a alone, as the iterator check confirms.
        list.deleteAll(list.searchAll(new PropertyPredicate("state", "open")));
        OrcIterator<MessageListEntry> entries = list.getEntries();
        assertTrue(entries.hasNext());
        assertEquals(a.getMessageID(), entries.next().getMessageIdentifier());
        assertFalse(entries.hasNext());
        handle.commit();

        // The system list is freed directly; the plain list is left for onUnDeploy of the scenario
        // namespace to free.
        factory.free(true, name);
        assertNull(factory.getMessageList(true, name));
        store.onUnDeploy(scenario, new DeploymentManager());
        assertNull(factory.getMessageList(false, name));
    }

    /** A named list knows its name and kind; an anonymous one has no name. */
    @Test
    void namedListsCarryTheirIdentity() throws Exception {
        QName name = new QName(scenario, "sys");
        MessageList list = factory.createMessageList(true, name);
        assertFalse(list.isAnonymous());
        assertTrue(list.isSystem());
        assertEquals(name, list.getMsgListIdentifier());
        MessageList anonymous = factory.createAnonymousMessageList();
        assertTrue(anonymous.isAnonymous());
        assertNull(anonymous.getMsgListIdentifier());
    }

    /** addAll and deleteAll are undone by a rollback, as add and deleteEntry are. */
    @Test
    void addAllAndDeleteAllRollBack() throws Exception {
        MessageList list = factory.createAnonymousMessageList();
        list.add(message(store, "<a/>"), props("k", "v"));
        handle.commit();
        // searchAll(null) returns every entry, so addAll doubles the single entry to two.
        list.addAll(list.searchAll(null));
        assertEquals(2, list.size());
        handle.rollback();
        assertEquals(1, list.size());
        list.deleteAll(list.searchAll(null));
        assertTrue(list.isEmpty());
        handle.rollback();
        // The entry restored by the rollback still carries its properties.
        assertEquals("v", list.getProperties(0).get("k"));
    }

    /** Create (also over an existing list) and free are undone by a rollback; undeploy frees only that scenario's lists. */
    @Test
    void factoryRules() throws Exception {
        QName name = new QName(scenario, "l");
        QName other = new QName(scenario + "x", "l");
        MessageList created = factory.createMessageList(false, name);
        // Rolling back undoes the create, so the name is unknown again.
        handle.rollback();
        assertNull(factory.getMessageList(false, name));
        // A QName without a namespace URI is rejected.
        assertThrows(TechnicalException.class, () -> factory.createMessageList(false, new QName("l")));

        created = factory.createMessageList(false, name);
        // A system list of the same name and a list in another namespace let the undeploy check
        // below see what it leaves alone.
        factory.createMessageList(true, name);
        factory.createMessageList(false, other);
        handle.commit();
        // The rolled-back free leaves the very same list object in place.
        factory.free(false, name);
        handle.rollback();
        assertSame(created, factory.getMessageList(false, name));
        // Creating over an existing name and then rolling back keeps the earlier list.
        factory.createMessageList(false, name);
        handle.rollback();
        assertSame(created, factory.getMessageList(false, name));

        // Undeploy frees only the non-system list in this namespace; the system list and the one
        // in the other namespace remain until freed below.
        store.onUnDeploy(scenario, new DeploymentManager());
        assertNull(factory.getMessageList(false, name));
        assertNotNull(factory.getMessageList(true, name));
        assertNotNull(factory.getMessageList(false, other));
        factory.free(true, name);
        factory.free(false, other);
        handle.commit();
    }
}
