/*
 * Tests moving paged messages out and back in. One test exports remote content bytes and imports
 * them into a new paged message. One copies a message to a second factory under prefix PX, which
 * is a deep clone of the PG factory. One adds binary and remote builders to the PG factory. Each
 * test starts its own store, some with a rewritten configuration, and stops it in a finally.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.RemoteContent;
import emds.epi.decl.server.message.RemoteMessageBuilder;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessageStoreImpl;
import emds.epi.impl.messagestore.StoreTestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** J25: remote content, export to another paged factory, and the raw byte-stream channel. */
class PagedTransferTest {

    /**
     * Has an attribute, mixed text and an empty item; the later equality checks require all of
     * these to serialize back exactly.
     */
    static final String XML = "<order id=\"1\" xmlns=\"urn:t\"><item n=\"a\">x</item>y<item/></order>";

    @Test
    void remoteContentIsReceivedIntoAnotherPagedMessage() throws Exception {
        MessageStoreImpl store = StoreTestSupport.start();
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            // Stores in a context of its own, then fetches the message in this test's open
            // context.
            Message message = store.getMessageByReference(PagedStores.store(store, XML));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            RemoteContent remote = message.getContent(RemoteContent.class);
            remote.exportTo(out);
            remote.close();
            // the node directory page is always full; data and names go only as far as filled
            assertTrue(out.size() < 2 * PageManager.PAGE_SIZE, "exported bytes: " + out.size());
            RemoteMessageBuilder builder = store.getMessageBuilder(PagedStores.TYPE, null, RemoteMessageBuilder.class, true);
            // The exported bytes are the only input; the copy gets its own ID from this builder.
            builder.importFrom(new ByteArrayInputStream(out.toByteArray()));
            String copy = builder.getMessage().getMessageID();
            builder.close();
            handle.commit();
            // Reading happens in a new context after the commit, so the imported copy must have
            // been persisted.
            assertEquals(XML, PagedStores.read(store, copy));
        } finally {
            handle.close();
            StoreTestSupport.stop(store);
        }
    }

    /** Database pages are copied under the new id; the source's reader and the builder are closed. */
    @Test
    void exportToAnotherPagedFactoryCopiesTheDocument() throws Exception {
        // Uses CountingPageManager with THREADED set to true and the PageManagerTest.FILES content
        // provider.
        Document config = PagedStores.config("CountingPageManager", "true", PageManagerTest.FILES);
        // A deep clone of the PG factory, renamed PX and appended next to it, so the target has
        // the same settings as the source.
        Element target = (Element) PagedStores.pagedFactory(config).cloneNode(true);
        target.setAttribute("prefix", "PX");
        PagedStores.pagedFactory(config).getParentNode().appendChild(target);
        MessageStoreImpl store = StoreTestSupport.start(config);
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            Message message = store.getMessageByReference(PagedStores.store(store, XML));
            // Snapshot of the counter before the export; the next check requires the export to
            // leave it unchanged.
            int open = CountingPageManager.OPEN.get();
            Message copy = message.exportMessageTo(store.getMessageFactoryForPrefix("PX"), true);
            assertEquals(open, CountingPageManager.OPEN.get());
            // The copy is created by the PX factory, so its ID carries that prefix.
            assertTrue(copy.getMessageID().startsWith("PX:"));
            handle.commit();
            assertEquals(XML, PagedStores.read(store, copy.getMessageID()));
        } finally {
            handle.close();
            StoreTestSupport.stop(store);
        }
    }

    /** Binary content is read back after getMessage, and carried on as remote content. */
    @Test
    void binaryAndRemoteMessagesUseTheRawStreamOfAPagedFactory() throws Exception {
        Document config = StoreTestSupport.configDocument();
        Element factory = PagedStores.pagedFactory(config);
        // Each class is inserted before the factory's current first MessageBuilder, so the remote
        // builder ends up first, then the binary one, then the existing builders.
        for (String builderClass : new String[] {"emds.epi.impl.messagestore.binary.persistent.BinaryMessageBuilderImpl",
                "emds.epi.impl.messagestore.persistent.PersistentRemoteMessageBuilder"}) {
            Element builder = config.createElement("MessageBuilder");
            builder.setAttribute("class", builderClass);
            factory.insertBefore(builder, factory.getElementsByTagName("MessageBuilder").item(0));
        }
        MessageStoreImpl store = StoreTestSupport.start(config);
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            byte[] content = "plain bytes".getBytes(StandardCharsets.UTF_8);
            BinaryMessageBuilder builder = store.getMessageBuilder(PagedStores.TYPE, null, BinaryMessageBuilder.class, true);
            builder.setContent("text/plain", content);
            Message binary = builder.getMessage();
            // Read through the message before the builder is closed.
            assertArrayEquals(content, bytes(binary));
            builder.close();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            RemoteContent remote = binary.getContent(RemoteContent.class);
            remote.exportTo(out);
            remote.close();
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("isBinary", "true");
            // The length of the exported bytes is passed along with isBinary=true to the receiving
            // builder.
            properties.put("ContentLength", Integer.toString(out.size()));
            RemoteMessageBuilder receiver = store.getMessageBuilder(PagedStores.TYPE, properties, RemoteMessageBuilder.class, true);
            receiver.importFrom(new ByteArrayInputStream(out.toByteArray()));
            Message received = receiver.getMessage();
            // The received copy is stored in the PG factory, whose IDs start with PG:.
            assertTrue(received.getMessageID().startsWith("PG:"));
            assertArrayEquals(content, bytes(received));
            receiver.close();
            handle.commit();
        } finally {
            handle.close();
            StoreTestSupport.stop(store);
        }
    }

    /**
     * Reads all bytes from the stream view and closes the view in the finally even if reading
     * fails.
     */
    private static byte[] bytes(Message message) throws Exception {
        StreamRepresentation stream = message.getContent(StreamRepresentation.class);
        try {
            return stream.getStream().readAllBytes();
        } finally {
            stream.close();
        }
    }
}
