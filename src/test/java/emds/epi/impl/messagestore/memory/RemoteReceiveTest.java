/*
 * Tests sending messages through their RemoteContent, the way a transport would, and receiving
 * them into memory or the database, as well as copying binary messages between the "MEM" and "DB"
 * factories. Each test gets its own store and a volatile runtime context. Afterwards the context
 * is committed, and it is closed and the store stopped in finally, so both happen even if the
 * commit throws. transfer copies the sender's properties, lets the content add its export
 * properties, writes the bytes and imports them with a RemoteMessageBuilder at the chosen quality
 * of service. binary builds plain or structured binary content from the same XML bytes.
 * assertSameBinary checks a copy byte by byte, along with its length and Charset property, and for
 * structured content the parsed value.
 */
package emds.epi.impl.messagestore.memory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.DelayeMessageParsingDescriptor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.RemoteContent;
import emds.epi.decl.server.message.RemoteMessageBuilder;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.message.StructuredBinaryMessageBuilder;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessagePropertiesImpl;
import emds.epi.impl.messagestore.MessageStoreImpl;
import emds.epi.impl.messagestore.StoreTestSupport;

/** Remote content received into memory and into the database; binary copies between factories. */
public class RemoteReceiveTest {

    private static final QName TYPE = new QName("urn:test", "remote");
    /**
     * The value 42 in this document is what structured copies are checked for after parsing.
     */
    private static final byte[] XML = "<r:doc xmlns:r=\"urn:remote\"><r:v>42</r:v></r:doc>".getBytes(StandardCharsets.UTF_8);

    private MessageStoreImpl store;
    /**
     * Runtime context in which all messages of a test are built and received.
     */
    private RuntimeContextHandle handle;

    @BeforeEach
    void start() throws Exception {
        store = StoreTestSupport.start();
        handle = StoreTestSupport.context(QualityOfService.VOLATILE);
    }

    @AfterEach
    void stop() throws Exception {
        try {
            // Commit comes first; the finally block still closes the context and stops the store
            // if it fails.
            handle.commit();
        } finally {
            handle.close();
            StoreTestSupport.stop(store);
        }
    }

    /** What the transport does: the sender's properties, prepareExport, exportTo, importFrom. */
    private Message transfer(Message message, QualityOfService qos) throws Exception {
        RemoteContent content = message.getContent(RemoteContent.class);
        MessagePropertiesImpl props = new MessagePropertiesImpl();
        // Copied into a modifiable property set because prepareExport writes into it.
        props.append(message.getProperties().getUnmodifieableMap());
        // prepareExport must come before exportTo, and the builder gets the properties afterwards,
        // so the receiver also sees what export added.
        content.prepareExport(props);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        content.exportTo(out);
        // The sender's content is closed once its bytes have been written out.
        content.close();
        RemoteMessageBuilder builder = store.getMessageBuilder(message.getMessageType(),
                new HashMap<String, String>(props.getUnmodifieableMap()), RemoteMessageBuilder.class, qos, false);
        // The import reads the bytes exportTo wrote, so the receiver sees exactly what the sender
        // produced.
        builder.importFrom(new ByteArrayInputStream(out.toByteArray()));
        Message received = builder.getMessage();
        builder.close();
        return received;
    }

    private Message binary(boolean structured) throws Exception {
        if (structured) {
            MessageSerializationConfig config = new MessageSerializationConfig();
            config.setSerializerTypeName("XML");
            // The serializer config goes into the descriptor that loadStructuredMessage receives;
            // a later DOM read giving 42 shows the content can still be parsed.
            config.setDefaultEncoding("ISO-8859-1");
            StructuredBinaryMessageBuilder builder = store.getMessageBuilder(TYPE, null,
                    StructuredBinaryMessageBuilder.class, false);
            builder.loadStructuredMessage("binary", new ByteArrayInputStream(XML),
                    new DelayeMessageParsingDescriptor("scenario", config));
            return builder.getMessage();
        }
        BinaryMessageBuilder builder = store.getMessageBuilder(TYPE, null, BinaryMessageBuilder.class, false);
        // Plain binary holds the same bytes as the structured variant, so both are checked against
        // XML.
        builder.setContent("text/plain", XML);
        return builder.getMessage();
    }

    private static void assertSameBinary(Message expected, Message actual) throws Exception {
        // The message ID is the failure text, so a failure shows which copy went wrong.
        assertTrue(actual.isBinary(), actual.getMessageID());
        assertEquals(expected.isStructured(), actual.isStructured(), actual.getMessageID());
        StreamRepresentation stream = actual.getContent(StreamRepresentation.class);
        assertArrayEquals(XML, stream.getStream().readAllBytes(), actual.getMessageID());
        assertEquals(XML.length, stream.getContentLength());
        // The Charset property must travel unchanged, whatever the sender held.
        assertEquals(expected.getProperties().get("Charset"), actual.getProperties().get("Charset"), actual.getMessageID());
        // The stream is closed before the DOM read on structured copies.
        stream.close();
        if (expected.isStructured()) {
            // Only structured copies can be parsed; the text of <r:v> must read 42.
            assertEquals("42", actual.getContent(DOMRepresentation.class).getDocument().getDocumentElement()
                    .getTextContent());
        }
    }

    /** J29: an XML message received into memory. */
    @Test
    void xmlMessageIsReceivedIntoMemory() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace-aware parsing, so isEqualNode compares namespaces too.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(XML));
        MessageDOMBuilder builder = store.getMessageBuilder(new QName("urn:remote", "doc"), null,
                MessageDOMBuilder.class, false);
        builder.buildMessageContentFromDOMSource(document);
        Message sent = builder.getMessage();

        Message received = transfer(sent, QualityOfService.VOLATILE);
        assertSame(QualityOfService.VOLATILE, received.getQualityOfService());
        assertFalse(received.isBinary());
        // Receiving creates a new message with its own ID, not the sender's.
        assertNotEquals(sent.getMessageID(), received.getMessageID());
        // Content received as XML comes back as an equal DOM, not as binary.
        assertTrue(document.isEqualNode(received.getContent(DOMRepresentation.class).getDocument()));
    }

    /** J29: binary content received into memory and the database stays binary, structured where it was. */
    @Test
    void binaryMessageIsReceivedIntoMemoryAndDatabase() throws Exception {
        // Both binary variants run through the same transfers.
        for (boolean structured : new boolean[] { false, true }) {
            Message sent = binary(structured);
            Message intoMemory = transfer(sent, QualityOfService.VOLATILE);
            // The same sent message is exported a second time, into the database.
            Message intoDatabase = transfer(sent, QualityOfService.PERSISTENT);
            assertSame(QualityOfService.VOLATILE, intoMemory.getQualityOfService());
            assertSame(QualityOfService.PERSISTENT, intoDatabase.getQualityOfService());
            assertSameBinary(sent, intoMemory);
            assertSameBinary(sent, intoDatabase);
            // A message received into the database can itself be sent on, back into memory.
            assertSameBinary(sent, transfer(intoDatabase, QualityOfService.VOLATILE));
        }
    }

    /** J29: a memory binary message made persistent and exported to another factory. */
    @Test
    void memoryBinaryIsMadePersistentAndExported() throws Exception {
        for (boolean structured : new boolean[] { false, true }) {
            Message memory = binary(structured);
            // makePersistent returns a persistent message with the same binary content.
            Message persistent = memory.makePersistent();
            assertSame(QualityOfService.PERSISTENT, persistent.getQualityOfService());
            assertSameBinary(memory, persistent);
            // The target factory sets the ID prefix, so the copy's ID starts with "MEM:".
            Message backToMemory = persistent.exportMessageTo(store.getMessageFactoryForPrefix("MEM"), true);
            assertTrue(backToMemory.getMessageID().startsWith("MEM:"));
            assertSameBinary(memory, backToMemory);
            // A memory message can also be exported straight into the database factory.
            Message exported = memory.exportMessageTo(store.getMessageFactoryForPrefix("DB"), false);
            assertTrue(exported.getMessageID().startsWith("DB:"));
            assertSameBinary(memory, exported);
        }
    }
}
