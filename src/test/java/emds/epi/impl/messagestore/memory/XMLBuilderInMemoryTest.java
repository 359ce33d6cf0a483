/*
 * Tests in-memory XML messages built from an XML stream, a DOM and a DOMResult, read back through
 * the DOM, SAX, stream, structured value and remote export representations, and compared by
 * fingerprint. Each test starts a volatile store. fromStream asks for the placeholder type
 * {urn:other}x, and the tests show that the message type is taken from the document's root element
 * instead. The trailing text option decides whether text after the root element makes building
 * fail.
 */
package emds.epi.impl.messagestore.memory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMResult;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.message.RemoteContent;
import emds.epi.decl.server.message.SAXRepresentation;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.messagestore.MessagePropertiesImpl;
import emds.epi.impl.messagestore.StoreTestCase;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.type.SimpleTypes;

/** J4: an in-memory XML message built from a stream, a DOM and a DOMResult, read back in every representation. */
public class XMLBuilderInMemoryTest extends StoreTestCase {

    /**
     * A prefixed namespace, an attribute, a comment and one child element: id 7 and the text "pen"
     * are what the tests read back.
     */
    private static final String XML = "<o:order xmlns:o='urn:test' id='7'><!--c--><o:item>pen</o:item></o:order>";
    private static final QName TYPE = new QName("urn:test", "order");

    @BeforeEach
    public void setUp() throws Exception {
        start(QualityOfService.VOLATILE);
    }

    private Message fromStream(String xml, boolean ignoreTrailingText, Map<String, String> props) throws EpiBaseException {
        // The requested type is replaced by the root element's name, {urn:test}order.
        MessageStreamBuilder builder = store.getMessageBuilder(new QName("urn:other", "x"), props,
                MessageStreamBuilder.class, false);
        // Set before building, because building is where text after the root element is either
        // refused or skipped.
        builder.setIgnoreTrailingText(ignoreTrailingText);
        builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Message message = builder.getMessage();
        // The message is taken before the builder is closed.
        builder.close();
        return message;
    }

    @Test
    public void aStreamBuiltMessageReadsBackInEveryRepresentation() throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        props.put("customer", "c1");
        Message message = fromStream(XML, false, props);
        assertEquals(TYPE, message.getMessageType());
        assertEquals("c1", message.getProperties().get("customer"));

        DOMRepresentation dom = message.getContent(DOMRepresentation.class);
        Document document = dom.getDocument();
        assertEquals("pen", document.getDocumentElement().getTextContent());
        Document clone = dom.getDocumentClone();
        // getDocumentClone gives a separate document, not the one getDocument returns.
        assertNotSame(document, clone);
        assertEquals("7", clone.getDocumentElement().getAttribute("id"));

        StringBuilder seen = new StringBuilder();
        // The handler notes each element as {uri}local and appends character data; DefaultHandler
        // has no comment callback, so the comment never shows up.
        message.getContent(SAXRepresentation.class).processMessage(new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                seen.append('{').append(uri).append('}').append(localName).append(' ');
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                seen.append(ch, start, length);
            }
        });
        // trim drops the space left after the last element name.
        assertEquals("{urn:test}order {urn:test}item pen", seen.toString().trim());

        StreamRepresentation stream = message.getContent(StreamRepresentation.class);
        byte[] bytes = stream.getStream().readAllBytes();
        assertEquals("text/xml", stream.getContentType());
        // Compared in upper case, so the casing of the reported encoding does not matter.
        assertEquals("UTF-8", stream.getEncoding().toUpperCase());
        assertTrue(new String(bytes, StandardCharsets.UTF_8).contains("<o:item>pen</o:item>"));
        // An encoding declared in the XML declaration is kept as the stream's encoding.
        assertEquals("ISO-8859-1", fromStream("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + XML, false, null)
                .getContent(StreamRepresentation.class).getEncoding());

        StructuredNode root = message.getContent(StructuredValue.class).getRoot();
        assertEquals(TYPE, root.getName());
        assertEquals("pen", root.getChildValue(new QName("urn:test", "item"), SimpleTypes.STRING, null));
        // An attribute read as INTEGER comes back as a Number, here 7.
        assertEquals(7, ((Number) root.getAttrValue(new QName("id"), SimpleTypes.INTEGER, null)).intValue());

        RemoteContent remote = message.getContent(RemoteContent.class);
        MessagePropertiesImpl exported = new MessagePropertiesImpl();
        // prepareExport writes the content type into the given property set.
        remote.prepareExport(exported);
        assertEquals("text/xml", exported.get("Content-Type"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        remote.exportTo(out);
        // The source used id='7' and the export holds id="7", so the exported text is serialised
        // again, not the input copied.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("id=\"7\""));

        String fingerprint = message.getFingerPrint();
        // This message has no properties but the same content, and its fingerprint is equal, so
        // properties do not affect it.
        assertEquals(fingerprint, fromStream(XML, false, null).getFingerPrint());
        // Changing only the item text changes the fingerprint.
        assertNotEquals(fingerprint, fromStream(XML.replace("pen", "ink"), false, null).getFingerPrint());
    }

    @Test
    public void trailingTextIsRefusedUnlessIgnored() throws Exception {
        String withTrailer = XML + "trailing garbage";
        // By default any text after the root element makes building throw.
        assertThrows(EpiBaseException.class, () -> fromStream(withTrailer, false, null));
        Message message = fromStream(withTrailer, true, null);
        // With trailing text ignored, the document before it is kept in full.
        assertEquals("pen", message.getContent(DOMRepresentation.class).getDocument().getDocumentElement().getTextContent());
    }

    @Test
    public void aDomOrADomResultGivesTheMessageItsDocumentAndType() throws Exception {
        // A detached copy of a parsed document is the input for both builds.
        Document source = fromStream(XML, false, null).getContent(DOMRepresentation.class).getDocumentClone();

        // The requested type x is again replaced by the document's root name.
        MessageDOMBuilder builder = store.getMessageBuilder(new QName("x"), null, MessageDOMBuilder.class, false);
        builder.buildMessageContentFromDOMSource(source);
        Message fromDom = builder.getMessage();
        assertEquals(TYPE, fromDom.getMessageType());
        assertEquals("pen", fromDom.getContent(DOMRepresentation.class).getDocument().getDocumentElement().getTextContent());

        builder = store.getMessageBuilder(new QName("x"), null, MessageDOMBuilder.class, false);
        // A DOMResult wrapping the same document gives the same message as the DOM source.
        builder.buildMessageFromDOMResult(new DOMResult(source));
        Message fromResult = builder.getMessage();
        assertEquals(TYPE, fromResult.getMessageType());
        // Both ways yield byte-equal fingerprints for the same document.
        assertArrayEquals(fromDom.getFingerPrint().getBytes(), fromResult.getFingerPrint().getBytes());
    }
}
