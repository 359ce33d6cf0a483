/*
 * Tests persistent XML messages built through the stream, SAX, DOM, DOMResult and call-by-call
 * builders. Some tests restart the store so that another builder class is served first. Each Build
 * runs inside buildAndReadBack, which commits in one context and then, in a new one, checks the
 * message class, type and ORIGINATOR. It then reads the DOM, stream, SAX, StructuredValue and
 * remote content and checks the fingerprint. The store field holds one store per test, and the
 * AfterEach stops it; a test that switches configuration stops its first store itself.
 */
package emds.epi.impl.messagestore.persistent.xml;

import static emds.epi.impl.messagestore.StoreTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageSAXBuilder;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.message.SAXRepresentation;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessageStoreImpl;
import emds.epi.impl.messagestore.persistent.PersistentRemoteContent;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.data.StructuredValue;
import emds.mapping.type.BasicNamespaceContext;

/** J12: persistent XML messages built in every way, found again and read in every representation. */
class PersistentXMLMessageTest {

    static final String NS = "urn:j12";
    static final QName TYPE = new QName(NS, "order");
    /** What the stream, SAX and DOM builders are handed; they take the real type from its root. */
    static final QName PROVISIONAL = new QName("urn:provisional", "unknown");
    /**
     * The three children are in three namespaces: item in urn:j12, note in urn:other, plain in
     * none.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order xmlns=\"urn:j12\"><item n=\"1\">a</item><note xmlns=\"urn:other\">x</note><plain xmlns=\"\">y</plain></order>";

    /**
     * A build step that receives the store and returns the built, not yet committed, message.
     */
    interface Build {
        Message run(MessageStoreImpl store) throws Exception;
    }

    /**
     * Replaced when a test restarts; tearDown only stops the store held here at the end.
     */
    private MessageStoreImpl store;

    @AfterEach
    void tearDown() {
        stop(store);
    }

    static Document parse(byte[] data) throws Exception {
        return XMLHelper.getDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    /**
     * Checks the root's namespace and local name, item's attribute and text, note's urn:other
     * namespace, and that plain has no namespace (null).
     */
    static void assertOrder(Document doc) {
        Element root = doc.getDocumentElement();
        assertEquals(NS, root.getNamespaceURI());
        assertEquals("order", root.getLocalName());
        Element item = XMLHelper.getFirstChildElement(root, "item");
        assertEquals(NS, item.getNamespaceURI());
        assertEquals("1", item.getAttribute("n"));
        assertEquals("a", item.getTextContent());
        Element note = XMLHelper.getNextSiblingElement(item, "note");
        assertEquals("urn:other", note.getNamespaceURI());
        assertNull(XMLHelper.getNextSiblingElement(note, "plain").getNamespaceURI());
    }

    /** Builds and commits in one context; finds the message in a new one and reads it every way. */
    void buildAndReadBack(Build build) throws Exception {
        String reference;
        RuntimeContextHandle handle = context(QualityOfService.PERSISTENT);
        try {
            reference = build.run(store).getMessageID();
            handle.commit();
        } finally {
            handle.close();
        }
        handle = context(QualityOfService.PERSISTENT);
        try {
            Message message = store.getMessageByReference(reference);
            assertTrue(message instanceof PersistentXMLMessage);
            assertEquals(TYPE, message.getMessageType());
            // The builders are given null properties (see builder), and the stored message still
            // reports ORIGINATOR as "Not known".
            assertEquals("Not known", message.getProperties().get("ORIGINATOR"));

            assertOrder(message.getContent(DOMRepresentation.class).getDocument());
            StreamRepresentation stream = message.getContent(StreamRepresentation.class);
            // The stream bytes are kept to compare with the exported bytes and the fingerprint.
            byte[] data = stream.getStream().readAllBytes();
            stream.close();
            assertOrder(parse(data));
            // A one-slot array so the anonymous handler can increment a counter held in an
            // effectively final local.
            int[] elements = new int[1];
            message.getContent(SAXRepresentation.class).processMessage(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    elements[0]++;
                }
            });
            // order, item, note and plain make four start tags.
            assertEquals(4, elements[0]);
            assertEquals(TYPE, message.getContent(StructuredValue.class).getRoot().getName());
            PersistentRemoteContent remote = message.getContent(PersistentRemoteContent.class);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            remote.exportTo(out);
            remote.close();
            // The remote export must be byte for byte the same as the stream view.
            assertArrayEquals(data, out.toByteArray());
            // The fingerprint must be the Base64 of the MD5 digest of the stream bytes.
            assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data)),
                    message.getFingerPrint());
            handle.commit();
        } finally {
            handle.close();
        }
    }

    /**
     * Passes null properties and false for the last flag.
     */
    static <T extends MessageBuilder> T builder(MessageStoreImpl store, QName type, Class<T> builderInterface) throws Exception {
        return store.getMessageBuilder(type, null, builderInterface, false);
    }

    /** The store with the builder class served first by the persistent factory. */
    static MessageStoreImpl startWithBuilderFirst(Class<?> builderClass) throws Exception {
        Document config = configDocument();
        Element writer = element(config, "contentWriter");
        Element builder = config.createElement("MessageBuilder");
        builder.setAttribute("class", builderClass.getName());
        // The new MessageBuilder element is inserted directly after the contentWriter element,
        // under the same parent.
        writer.getParentNode().insertBefore(builder, writer.getNextSibling());
        return start(config);
    }

    static Build fromStream(Class<?> builderClass) {
        return s -> {
            MessageStreamBuilder builder = builder(s, PROVISIONAL, MessageStreamBuilder.class);
            // Fails early if the configuration served a different builder class than the one under
            // test.
            assertInstanceOf(builderClass, builder);
            builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
            return builder.getMessage();
        };
    }

    /** namespaces: the caller's declarations, or null for none. */
    static Build callByCall(Class<?> builderClass, BasicNamespaceContext namespaces) {
        return s -> {
            // Gets the real TYPE because this builder starts from the type rather than a parsed
            // root.
            MessageConstructor builder = builder(s, TYPE, MessageConstructor.class);
            assertInstanceOf(builderClass, builder);
            if (namespaces != null) {
                builder.setNamespaceContext(namespaces);
            }
            builder.createElement(new QName(NS, "item"), null);
            // An unqualified attribute name, matching n="1" with no namespace in XML.
            builder.setAttribute("n", "1");
            builder.addContent("a");
            builder.closeElement();
            builder.addSimpleElement(new QName("urn:other", "note"), "x");
            // A namespace-less QName, so plain must come back with a null namespace.
            builder.addSimpleElement(new QName("plain"), "y");
            return builder.getMessage();
        };
    }

    @Test
    void builtFromStream() throws Exception {
        store = start();
        buildAndReadBack(fromStream(XMLDatabaseStreamBuilder.class));
        // Stops the first store before the field is replaced, since tearDown only sees the last
        // one.
        stop(store);
        store = startWithBuilderFirst(XMLDatabaseDecoratedStreamBuilder.class);
        buildAndReadBack(fromStream(XMLDatabaseDecoratedStreamBuilder.class));
    }

    @Test
    void builtFromSaxEvents() throws Exception {
        store = start();
        buildAndReadBack(s -> {
            MessageSAXBuilder builder = builder(s, PROVISIONAL, MessageSAXBuilder.class);
            XMLReader reader = XMLHelper.getParserFactory().newSAXParser().getXMLReader();
            // The builder acts as the reader's ContentHandler, so parsing XML feeds the SAX events
            // straight into it.
            reader.setContentHandler(builder);
            reader.parse(new InputSource(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))));
            return builder.getMessage();
        });
    }

    @Test
    void builtFromDomAndDomResult() throws Exception {
        store = start();
        buildAndReadBack(s -> {
            MessageDOMBuilder builder = builder(s, PROVISIONAL, MessageDOMBuilder.class);
            builder.buildMessageContentFromDOMSource(parse(XML.getBytes(StandardCharsets.UTF_8)));
            return builder.getMessage();
        });
        buildAndReadBack(s -> {
            MessageDOMBuilder builder = builder(s, PROVISIONAL, MessageDOMBuilder.class);
            builder.buildMessageFromDOMResult(new DOMResult(parse(XML.getBytes(StandardCharsets.UTF_8))));
            return builder.getMessage();
        });
    }

    @Test
    void builtCallByCall() throws Exception {
        store = start();
        buildAndReadBack(callByCall(XMLDatabaseMessageConstructor.class, null));
        // The second run declares NS as the default namespace and o for urn:other, and must still
        // read back the same as the run without declarations.
        BasicNamespaceContext namespaces = new BasicNamespaceContext(NS);
        namespaces.put("o", "urn:other");
        buildAndReadBack(callByCall(XMLDatabaseMessageConstructor.class, namespaces));
        stop(store);
        store = startWithBuilderFirst(XMLDatabaseMessageConstructorDOM.class);
        buildAndReadBack(callByCall(XMLDatabaseMessageConstructorDOM.class, null));
    }

    /** The DOM builder gives a child's unknown namespace a prefix of its own; the root stays out of it. */
    @Test
    void domBuilderKeepsTheRootOutOfAChildsNamespace() throws Exception {
        store = startWithBuilderFirst(XMLDatabaseMessageConstructorDOM.class);
        RuntimeContextHandle handle = context(QualityOfService.PERSISTENT);
        try {
            // The type order has no namespace, so the root is expected to get none, even though
            // its child is in urn:other.
            MessageConstructor builder = builder(store, new QName("order"), MessageConstructor.class);
            builder.addSimpleElement(new QName("urn:other", "note"), "x");
            // Reads in the building context; the handle is then closed without a commit.
            Element root = builder.getMessage().getContent(DOMRepresentation.class).getDocument().getDocumentElement();
            assertNull(root.getNamespaceURI());
            assertEquals("urn:other", XMLHelper.getFirstChildElement(root, "note").getNamespaceURI());
        } finally {
            handle.close();
        }
    }

    @Test
    void builtCallByCallWithVolatileTwin() throws Exception {
        store = startWithBuilderFirst(CachedMessageConstructor.class);
        buildAndReadBack(s -> {
            // The cast is needed to reach getCachedMessage.
            PersistentXMLMessage message = (PersistentXMLMessage) callByCall(CachedMessageConstructor.class, null).run(s);
            // read in the building context from the volatile twin
            assertTrue(message.getCachedMessage().startsWith("MEM:"));
            assertOrder(message.getContent(DOMRepresentation.class).getDocument());
            return message;
        });
    }
}
