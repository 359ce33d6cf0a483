/*
 * Tests MessageStoreImpl as started for VOLATILE before each test. It covers three areas: startup,
 * which rejects a configuration missing a mandatory element or naming an unloadable class;
 * getMessageBuilder, which picks a factory by quality of service and fills in message properties;
 * and the routing of a message reference to its factory by the text before the reference's last
 * colon.
 */
package emds.epi.impl.messagestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.impl.messagestore.memory.MemoryMessageFactory;
import emds.epi.impl.messagestore.memory.XMLBuilderInMemory;

/** J1 to J3: start and stop, choosing a factory for a builder, and routing references by prefix. */
public class MessageStoreImplTest extends StoreTestCase {

    /**
     * The single message type asked for by every builder in these tests.
     */
    private static final QName TYPE = new QName("urn:test", "order");

    @BeforeEach
    public void setUp() throws Exception {
        // Each test gets a newly started store whose runtime context defaults to VOLATILE.
        start(QualityOfService.VOLATILE);
    }

    private Message buildMemoryMessage() throws Exception {
        return xmlMessage(TYPE, "<order xmlns='urn:test'/>");
    }

    @Test
    public void startsFromTheConfigurationAndRefusesOneWithoutLockOrListFactory() throws Exception {
        assertNotNull(store.getMessageLock());
        assertNotNull(store.getMessageListFactory());
        // Each mandatory element is removed from its own fresh configuration document, so each
        // missing element is tested alone; reusing one document would leave the first element
        // missing in the second round.
        for (String mandatory : new String[] {"MessageLock", "MessageListFactory"}) {
            Document config = StoreTestSupport.configDocument();
            Element element = StoreTestSupport.element(config, mandatory);
            element.getParentNode().removeChild(element);
            assertThrows(ConfigurationException.class, () -> StoreTestSupport.start(config));
        }
        Document config = StoreTestSupport.configDocument();
        // An unloadable Service class comes out as ClassNotFoundException itself, not as a
        // ConfigurationException.
        StoreTestSupport.element(config, "Service").setAttribute("class", "no.such.Class");
        assertThrows(ClassNotFoundException.class, () -> StoreTestSupport.start(config));
    }

    @Test
    public void getMessageBuilderPicksTheFirstApplicableFactoryAndFillsTheProperties() throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        // No quality of service is passed, and the result is the in-memory builder, matching the
        // VOLATILE start.
        MessageStreamBuilder volatileBuilder = store.getMessageBuilder(TYPE, props, MessageStreamBuilder.class, false);
        assertInstanceOf(XMLBuilderInMemory.class, volatileBuilder);
        assertNotNull(props.get("CREATIONDATE"));
        // Only the shape is checked: four digits, dash, two digits, dash, two digits, then "T".
        assertTrue(props.get("CREATIONDATETIME").matches("\\d{4}-\\d\\d-\\d\\dT.*"));
        // When a properties map is passed in, ORIGINATOR stays unset;
        // theOriginatorIsSetWhenNoPropertiesAreGiven covers the opposite case.
        assertNull(props.get("ORIGINATOR"));

        MessageStreamBuilder persistentBuilder = store.getMessageBuilder(TYPE, null, MessageStreamBuilder.class,
                QualityOfService.PERSISTENT, false);
        // The persistent builder is recognised only by a package name containing ".persistent.".
        // It is closed without a message ever being taken from it.
        assertTrue(persistentBuilder.getClass().getName().contains(".persistent."));
        persistentBuilder.close();

        // No factory applies to UNDEFINED, so the result is null rather than an exception.
        assertNull(store.getMessageBuilder(TYPE, null, MessageStreamBuilder.class, QualityOfService.UNDEFINED, false));
    }

    @Test
    public void theOriginatorIsSetWhenNoPropertiesAreGiven() throws Exception {
        Message message = buildMemoryMessage();
        assertEquals("Not known", message.getProperties().get("ORIGINATOR"));
    }

    @Test
    public void referencesAreRoutedByTheirPrefix() throws Exception {
        Message message = buildMemoryMessage();
        String reference = message.getMessageID();
        // The prefix is everything before the last colon; for example, a reference "A:B:42" would
        // give the prefix "A:B".
        String prefix = reference.substring(0, reference.lastIndexOf(':'));

        assertSame(message, store.getMessageByReference(reference));
        assertTrue(store.isMessageAvailable(reference));
        assertInstanceOf(MemoryMessageFactory.class, store.getMessageFactory(reference));
        // Looking up by the full reference and looking up by its prefix must yield the very same
        // factory object.
        assertSame(store.getMessageFactory(reference), store.getMessageFactoryForPrefix(prefix));

        // This reference keeps the same trailing id but has an unregistered prefix. Every lookup
        // must then answer null or false instead of throwing.
        String unknown = "NOSUCHPREFIX:" + reference.substring(reference.lastIndexOf(':') + 1);
        assertNull(store.getMessageByReference(unknown));
        assertFalse(store.isMessageAvailable(unknown));
        assertNull(store.getMessageFactory(unknown));
        assertNull(store.getMessageFactoryForPrefix("NOSUCHPREFIX"));
    }
}
