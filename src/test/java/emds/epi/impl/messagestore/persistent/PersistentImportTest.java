/*
 * Exercises the ways a message reaches the persistent "DB" factory. A volatile message is made
 * persistent and also exported, a persistent message is exported under a new identifier, and the
 * content of a stored message is exported as bytes and imported through a remote message builder.
 * Each test builds a message from XML with build, commits, and then checks the result in a fresh
 * persistent context with assertStored.
 */
package emds.epi.impl.messagestore.persistent;

import static emds.epi.impl.messagestore.StoreTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.message.RemoteContent;
import emds.epi.decl.server.message.RemoteMessageBuilder;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessageStoreImpl;
import emds.epi.impl.messagestore.persistent.xml.PersistentXMLMessage;

/** J15 and J16: messages made persistent, exported and imported, received from a remote node. */
class PersistentImportTest {

    /**
     * The namespace of XML's root element matches this type.
     */
    static final QName TYPE = new QName("urn:j15", "doc");
    /** Not a multiple of the copy buffer: the tail of the content stays in the writer's buffer. */
    static final String TEXT = "t".repeat(10_000);
    /**
     * With TEXT of 10,000 characters, the document is large enough that the writer's buffer tail
     * must be flushed on close.
     */
    static final String XML = "<doc xmlns=\"urn:j15\">" + TEXT + "</doc>";

    private MessageStoreImpl store;

    @BeforeEach
    void setUp() throws Exception {
        store = start();
    }

    @AfterEach
    void tearDown() {
        stop(store);
    }

    Message build(QualityOfService qualityOfService) throws Exception {
        // The builder is closed once getMessage returned; the message stays usable in the open
        // context.
        MessageStreamBuilder builder = store.getMessageBuilder(TYPE, null, MessageStreamBuilder.class, qualityOfService, false);
        builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
        Message message = builder.getMessage();
        builder.close();
        return message;
    }

    /** Asserts in a new context that the reference names a persistent message of TYPE holding XML. */
    void assertStored(String reference) throws Exception {
        // A separate context, so only what the earlier commit saved is seen.
        RuntimeContextHandle handle = context(QualityOfService.PERSISTENT);
        try {
            Message message = store.getMessageByReference(reference);
            assertInstanceOf(PersistentXMLMessage.class, message);
            assertEquals(TYPE, message.getMessageType());
            // The content is parsed to DOM and its root text compared with all 10,000 characters.
            assertEquals(TEXT, message.getContent(DOMRepresentation.class).getDocument().getDocumentElement().getTextContent());
        } finally {
            handle.close();
        }
    }

    @Test
    void memoryMessageMadePersistentAndExportedToTheDatabase() throws Exception {
        String persistent;
        String imported;
        String memory;
        // The "DB" prefix selects the persistent factory that imports and exports go to.
        PersistentMessageFactory database = (PersistentMessageFactory) store.getMessageFactoryForPrefix("DB");
        RuntimeContextHandle handle = context(QualityOfService.VOLATILE);
        try {
            Message message = build(QualityOfService.VOLATILE);
            memory = message.getMessageID();
            // A message that has not been exported yet is not reported as imported.
            assertFalse(database.isMessageImported(memory));
            persistent = message.makePersistent().getMessageID();
            // With false, the export keeps the identifier derived from the memory id.
            imported = message.exportMessageTo(database, false).getMessageID();
            handle.commit();
        } finally {
            handle.close();
        }
        assertStored(persistent);
        // The exported id is "DB:" plus the memory id after its first ':' plus "/imp"; an id whose
        // part after the colon is 42 gives "DB:42/imp".
        assertEquals("DB:" + memory.substring(memory.indexOf(':') + 1) + "/imp", imported);
        assertStored(imported);
        handle = context(QualityOfService.PERSISTENT);
        try {
            // After commit, the factory reports the memory id as imported.
            assertTrue(database.isMessageImported(memory));
        } finally {
            handle.close();
        }
    }

    @Test
    void persistentMessageExportedUnderANewIdentifier() throws Exception {
        String copy;
        RuntimeContextHandle handle = context(QualityOfService.PERSISTENT);
        try {
            Message message = build(QualityOfService.PERSISTENT);
            // With true, the export gets an identifier distinct from the source message's.
            copy = message.exportMessageTo(store.getMessageFactoryForPrefix("DB"), true).getMessageID();
            assertNotEquals(message.getMessageID(), copy);
            handle.commit();
        } finally {
            handle.close();
        }
        assertStored(copy);
    }

    @Test
    void remoteContentReceivedIntoTheDatabase() throws Exception {
        String original;
        String received;
        RuntimeContextHandle handle = context(QualityOfService.PERSISTENT);
        try {
            Message message = build(QualityOfService.PERSISTENT);
            original = message.getMessageID();
            handle.commit();
        } finally {
            handle.close();
        }
        handle = context(QualityOfService.PERSISTENT);
        try {
            // The content of the committed persistent message is taken in its remote form, whose
            // class must be PersistentRemoteContent.
            RemoteContent content = store.getMessageByReference(original).getContent(RemoteContent.class);
            assertInstanceOf(PersistentRemoteContent.class, content);
            Map<String, String> properties = new HashMap<String, String>();
            // prepareExport is given the properties map wrapped; the same map is passed to the
            // receiving builder below.
            content.prepareExport(new emds.epi.impl.messagestore.MessagePropertiesImpl(null, TYPE, properties));
            ByteArrayOutputStream exported = new ByteArrayOutputStream();
            content.exportTo(exported);
            // The exported bytes are fully in the buffer before the content is closed.
            content.close();

            RemoteMessageBuilder builder = store.getMessageBuilder(TYPE, properties, RemoteMessageBuilder.class, false);
            // Importing the bytes creates a new message, so its id differs from the original's.
            builder.importFrom(new ByteArrayInputStream(exported.toByteArray()));
            received = builder.getMessage().getMessageID();
            builder.close();
            handle.commit();
        } finally {
            handle.close();
        }
        assertNotEquals(original, received);
        assertStored(received);
    }
}
