/*
 * Tests binary and structured binary messages built through builders taken from the store, once
 * per quality of service. Each test starts the store from the unchanged configuration and opens
 * its own runtime contexts, committing and closing each. Content is read back through the stream
 * representation and, for structured content, through DOM and structured views that are parsed
 * only on first request. The checks cover bytes, length, content type, encoding and fingerprint,
 * lookup by reference in a new context, type detection for generic binary, and the quality of
 * service left after a failed parse.
 */
package emds.epi.impl.messagestore.binary;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.DelayeMessageParsingDescriptor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.message.StructuredBinaryMessageBuilder;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessageStoreImpl;
import emds.epi.impl.messagestore.StoreTestSupport;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;

/** Binary and structured binary messages in the memory and the database factory. */
public class BinaryMessageTest {

    private static final QName TYPE = new QName("urn:test", "binary");
    /**
     * Volatile comes first, so a loop over this array ends with the persistent pass.
     */
    private static final QualityOfService[] BOTH = { QualityOfService.VOLATILE, QualityOfService.PERSISTENT };

    private MessageStoreImpl store;

    @BeforeEach
    void start() throws Exception {
        store = StoreTestSupport.start();
    }

    @AfterEach
    void stop() {
        StoreTestSupport.stop(store);
    }

    private Message load(QualityOfService qos, String contentType, byte[] data) throws Exception {
        // Takes the quality of service explicitly, whereas the builders in the first test use the
        // current context's.
        BinaryMessageBuilder builder = store.getMessageBuilder(TYPE, null, BinaryMessageBuilder.class, qos, false);
        builder.loadBinaryMessage(contentType, new ByteArrayInputStream(data));
        Message message = builder.getMessage();
        builder.close();
        return message;
    }

    static Message loadStructured(MessageStoreImpl store, QualityOfService qos, String type, byte[] data)
            throws Exception {
        // The serializer name picks the parser (the tests pass "XML"), and ISO-8859-1 is used for
        // content that declares no encoding, as the Latin-1 case below shows.
        MessageSerializationConfig config = new MessageSerializationConfig();
        config.setSerializerTypeName(type);
        config.setDefaultEncoding("ISO-8859-1");
        StructuredBinaryMessageBuilder builder = store.getMessageBuilder(TYPE, null,
                StructuredBinaryMessageBuilder.class, qos, false);
        // The content type "binary" is kept on the stream; the descriptor defers parsing until DOM
        // or structured content is asked for.
        builder.loadStructuredMessage("binary", new ByteArrayInputStream(data),
                new DelayeMessageParsingDescriptor("scenario", config));
        Message message = builder.getMessage();
        builder.close();
        return message;
    }

    /**
     * Reads the whole stream and closes it in finally, so a failed assertion does not leave it
     * open; the message ID labels a byte mismatch.
     */
    static void assertStream(Message message, byte[] data, String contentType, String encoding) throws Exception {
        StreamRepresentation stream = message.getContent(StreamRepresentation.class);
        try {
            assertArrayEquals(data, stream.getStream().readAllBytes(), message.getMessageID());
            assertEquals(data.length, stream.getContentLength());
            assertEquals(contentType, stream.getContentType());
            assertEquals(encoding, stream.getEncoding());
        } finally {
            stream.close();
        }
    }

    /** J27 */
    @Test
    void binaryMessageFromBytesAndStreamInMemoryAndDatabase() throws Exception {
        byte[] data = "binary content \u00e4\u00f6".getBytes(StandardCharsets.ISO_8859_1);
        // Expected fingerprint computed here apart from the store: the Base64 text of the MD5
        // digest of the raw bytes.
        String fingerprint = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        // After the loop this holds the ID of the persistent message built from the stream, looked
        // up once all contexts are closed.
        String reference = null;
        for (QualityOfService qos : BOTH) {
            RuntimeContextHandle handle = StoreTestSupport.context(qos);
            try {
                Map<String, String> props = new HashMap<String, String>();
                // The Charset property becomes the stream's encoding that assertStream checks.
                props.put("Charset", "ISO-8859-1");
                BinaryMessageBuilder builder = store.getMessageBuilder(TYPE, props, BinaryMessageBuilder.class, false);
                builder.setContent("text/plain", data);
                Message fromBytes = builder.getMessage();
                builder.close();
                builder = store.getMessageBuilder(TYPE, new HashMap<String, String>(props), BinaryMessageBuilder.class, false);
                builder.loadBinaryMessage("text/plain", new ByteArrayInputStream(data));
                Message fromStream = builder.getMessage();
                builder.close();
                for (Message message : new Message[] { fromBytes, fromStream }) {
                    assertSame(qos, message.getQualityOfService());
                    assertTrue(message.isBinary());
                    assertFalse(message.isStructured());
                    assertStream(message, data, "text/plain", "ISO-8859-1");
                    assertEquals(fingerprint, message.getFingerPrint());
                }
                reference = fromStream.getMessageID();
                // Commit before close keeps the messages; the persistent one is read back below in
                // a fresh context.
                handle.commit();
            } finally {
                handle.close();
            }
        }
        // A volatile context is enough to look up the persistent message by its reference.
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            Message found = store.getMessageByReference(reference);
            assertTrue(found.isBinary());
            assertStream(found, data, "text/plain", "ISO-8859-1");
            assertEquals(fingerprint, found.getFingerPrint());
        } finally {
            handle.close();
        }
    }

    /** J27: the content type is taken from the head of generic binary content; empty content has length 0. */
    @Test
    void contentTypeIsSniffedFromGenericBinary() throws Exception {
        // Each row holds the declared type, the content and the expected type. A generic declared
        // type (application/octet-stream or binary) is replaced by one detected from the head:
        // EDIFACT without charset, HL7 with ISO-8859-1, XML and HTML with the charset they
        // declare. PDF and empty content keep the declared type, and a specific declared type such
        // as text/plain is kept even for XML content.
        String[][] cases = {
                { "application/octet-stream", "UNB+UNOA:1+SENDER+RECEIVER'", "text/EDIFACT" },
                { "application/octet-stream", "MSH|^~\\&|APP|FAC", "text/hl7; charset=ISO-8859-1" },
                { "binary", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a/>", "text/xml; charset=ISO-8859-1" },
                { "application/octet-stream", "<html><head><meta charset=\"UTF-8\"></head></html>",
                        "text/html; charset=UTF-8" },
                { "application/octet-stream", "%PDF-1.4 data", "application/octet-stream" },
                { "text/plain", "<?xml version=\"1.0\"?><a/>", "text/plain" },
                { "application/octet-stream", "", "application/octet-stream" } };
        for (QualityOfService qos : BOTH) {
            RuntimeContextHandle handle = StoreTestSupport.context(qos);
            try {
                for (String[] c : cases) {
                    byte[] data = c[1].getBytes(StandardCharsets.ISO_8859_1);
                    Message message = load(qos, c[0], data);
                    // ContentLength is the byte count as decimal text, "0" for the empty case.
                    assertEquals(Integer.toString(data.length), message.getProperties().get("ContentLength"), c[1]);
                    // Encoding is expected null, since no Charset property is given here.
                    assertStream(message, data, c[2], null);
                }
                handle.commit();
            } finally {
                handle.close();
            }
        }
    }

    /** J28 */
    @Test
    void structuredBinaryIsParsedOnDemand() throws Exception {
        byte[] data = "<o:order xmlns:o=\"urn:order\"><o:id>7</o:id></o:order>".getBytes(StandardCharsets.UTF_8);
        for (QualityOfService qos : BOTH) {
            RuntimeContextHandle handle = StoreTestSupport.context(qos);
            try {
                Message message = loadStructured(store, qos, "XML", data);
                assertTrue(message.isStructured());
                // The raw stream stays as loaded, with the builder's content type and the
                // configuration's default encoding.
                assertStream(message, data, "binary", "ISO-8859-1");

                // getTextContent on the root joins all descendant text, here only the id 7.
                Element root = message.getContent(DOMRepresentation.class).getDocument().getDocumentElement();
                assertEquals("urn:order", root.getNamespaceURI());
                assertEquals("order", root.getLocalName());
                assertEquals("7", root.getTextContent());
                StructuredNode node = message.getContent(StructuredValue.class).getRoot();
                assertEquals(new QName("urn:order", "order"), node.getName());
                assertEquals("7", node.getChildValue(new QName("urn:order", "id"), null, null));
                // Parsing leaves the context's quality of service as it was.
                assertSame(qos, RuntimeContext.obtainContext().getQualityOfService());
                handle.commit();
            } finally {
                handle.close();
            }
        }
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            // content that declares no encoding is parsed in the configuration's default encoding
            byte[] latin = "<a>Gr\u00fc\u00dfe</a>".getBytes(StandardCharsets.ISO_8859_1);
            // Without an XML declaration the bytes are decoded as ISO-8859-1, the default set in
            // loadStructured, so the umlaut and sharp s survive.
            assertEquals("Gr\u00fc\u00dfe", loadStructured(store, QualityOfService.VOLATILE, "XML", latin)
                    .getContent(DOMRepresentation.class).getDocument().getDocumentElement().getTextContent());
        } finally {
            handle.close();
        }
    }

    /** Only structured content is parsed; a failing parse leaves the caller's quality of service. */
    @Test
    void plainBinaryHasNoDomAndFailedParseRestoresQualityOfService() throws Exception {
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            for (QualityOfService qos : BOTH) {
                // Plain binary gives null for the DOM representation rather than an exception.
                assertNull(load(qos, "binary", new byte[] { 1, 2, 3 }).getContent(DOMRepresentation.class));
                // Loading unclosed XML succeeds because parsing is deferred; the error appears
                // only when content is requested.
                Message broken = loadStructured(store, qos, "XML", "<open>".getBytes(StandardCharsets.UTF_8));
                assertThrows(TechnicalException.class, () -> broken.getContent(DOMRepresentation.class));
                // The context stays PERSISTENT after each failure, including the failed parse of
                // the volatile message.
                assertSame(QualityOfService.PERSISTENT, RuntimeContext.obtainContext().getQualityOfService());
            }
        } finally {
            handle.close();
        }
    }
}
