/*
 * Tests the memory message factory's ring cache at several configured sizes, message removal
 * through the factory, its property lookup and its answer to isApplicable. start(String) writes
 * the given size into the configuration's cache element before starting a volatile store. build
 * makes a message of TYPE from a one-element XML stream, with or without properties. The ring
 * tests depend on the order of the builds, because the size decides how many of the newest
 * messages stay reachable.
 */
package emds.epi.impl.messagestore.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.message.XMLContentImportBuilder;
import emds.epi.impl.messagestore.StoreTestCase;
import emds.epi.impl.messagestore.StoreTestSupport;

/** J6: the memory factory's ring cache, removal and properties, and what the factory serves. */
public class MemoryMessageFactoryTest extends StoreTestCase {

    private static final QName TYPE = new QName("urn:test", "order");

    /**
     * The size goes in as a string because the configuration carries it as an XML attribute.
     */
    private void start(String cacheSize) throws Exception {
        Document config = StoreTestSupport.configDocument();
        StoreTestSupport.element(config, "cache").setAttribute("size", cacheSize);
        start(config, QualityOfService.VOLATILE);
    }

    private Message build(Map<String, String> props) throws Exception {
        MessageStreamBuilder builder = store.getMessageBuilder(TYPE, props, MessageStreamBuilder.class, false);
        builder.buildMessageContentFromXMLStream(
                new ByteArrayInputStream("<order xmlns='urn:test'/>".getBytes(StandardCharsets.UTF_8)));
        Message message = builder.getMessage();
        // The message is taken before the builder is closed.
        builder.close();
        return message;
    }

    @Test
    public void theRingKeepsTheNewestMessagesUntilRemoved() throws Exception {
        // A ring of two entries.
        start("2");
        Map<String, String> props = new HashMap<String, String>();
        props.put("k", "v");
        Message first = build(null);
        Message second = build(props);
        Message third = build(null);
        // The factory is looked up through the second message, and its properties and removal are
        // then used for that message.
        MessageFactory factory = store.getMessageFactory(second.getMessageID());

        // Three messages went into a ring of two, so the oldest was pushed out and lookup gives
        // null.
        assertNull(store.getMessageByReference(first.getMessageID()));
        // assertSame shows the store hands back the cached instance itself.
        assertSame(second, store.getMessageByReference(second.getMessageID()));
        assertEquals("v", factory.getMessageProperties(second.getMessageID()).get("k"));

        // Removal takes out only the named message: the second is gone while the third stays
        // available.
        factory.removeMessage(second.getMessageID());
        assertFalse(store.isMessageAvailable(second.getMessageID()));
        assertTrue(store.isMessageAvailable(third.getMessageID()));
    }

    @Test
    public void sizeZeroKeepsNothing() throws Exception {
        start("0");
        // With size zero even the message just built can no longer be found.
        assertNull(store.getMessageByReference(build(null).getMessageID()));
    }

    @Test
    public void aBuilderInterfaceItDoesNotServeIsNotApplicable() throws Exception {
        start("50");
        MessageFactory factory = store.getMessageFactory(build(null).getMessageID());
        // The factory accepts the builder interface it served, at volatile quality of service.
        assertTrue(factory.isApplicable(TYPE, MessageStreamBuilder.class, QualityOfService.VOLATILE, false));
        // A builder interface it does not serve is refused even with the same type and quality of
        // service.
        assertFalse(factory.isApplicable(TYPE, XMLContentImportBuilder.class, QualityOfService.VOLATILE, false));
        // Persistent quality of service is refused for the memory factory.
        assertFalse(factory.isApplicable(TYPE, MessageStreamBuilder.class, QualityOfService.PERSISTENT, false));
    }
}
