/*
 * Tests building an XML message one call at a time through ExtendedMessageConstructor, which the
 * volatile store serves as XMLMemoryMessageConstructor. Attributes, content and elements go to the
 * currently open element: the root at first, then an element opened by createElement until
 * closeElement returns to its parent. The results are checked on the message's DOM and, through
 * reparsed, on the text a receiver gets after export, where namespace prefixes are fixed.
 */
package emds.epi.impl.messagestore.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.ExtendedMessageConstructor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.RemoteContent;
import emds.epi.impl.messagestore.StoreTestCase;
import emds.mapping.type.BasicNamespaceContext;

/** J5: an in-memory XML message built call by call. */
public class XMLMemoryMessageConstructorTest extends StoreTestCase {

    /**
     * Namespace of the root element, also used as the default namespace of the namespace context.
     */
    private static final String NS = "urn:test";

    @BeforeEach
    public void setUp() throws Exception {
        start(QualityOfService.VOLATILE);
    }

    private ExtendedMessageConstructor constructor() throws Exception {
        ExtendedMessageConstructor constructor = store.getMessageBuilder(new QName(NS, "order"), null,
                ExtendedMessageConstructor.class, false);
        // Asserts which implementation the store picked for this interface.
        assertInstanceOf(XMLMemoryMessageConstructor.class, constructor);
        return constructor;
    }

    private static Document document(Message message) throws Exception {
        return message.getContent(DOMRepresentation.class).getDocument();
    }

    /** The message as text, parsed again: what a receiver of the serialised message sees. */
    private static Element reparsed(Message message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The serialised form, so prefixes produced on export can be seen.
        message.getContent(RemoteContent.class).exportTo(out);
        javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        // Namespace-aware, so namespace URIs and prefixes of the exported text can be checked.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(out.toString(StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
    }

    @Test
    public void theCallsDescribeTheDocument() throws Exception {
        ExtendedMessageConstructor constructor = constructor();
        // NS is the default namespace, and the x prefix is bound to urn:extra.
        BasicNamespaceContext namespaces = new BasicNamespaceContext(NS);
        namespaces.put("x", "urn:extra");
        constructor.setNamespaceContext(namespaces);
        // No element is open yet, so the attribute goes to the root; the int 42 is stored as the
        // text "42".
        constructor.setAttribute("id", 42);
        // Opens item; the next attribute and content calls apply to it until closeElement.
        constructor.createElement(new QName(NS, "item"), null);
        constructor.setAttribute(new QName("urn:extra", "code"), "A1");
        constructor.addContent("pen");
        constructor.closeElement();
        // Adds a child with text without leaving it open; it takes the x prefix bound above.
        constructor.addSimpleElement(new QName("urn:extra", "note"), "fragile");
        // Added to the root after the note, and checked as the root's last child.
        constructor.addCDATASection("<raw>");
        Message message = constructor.getMessage();
        constructor.close();

        Element root = document(message).getDocumentElement();
        assertEquals(NS, root.getNamespaceURI());
        assertEquals("order", root.getLocalName());
        assertEquals("42", root.getAttribute("id"));
        Element item = (Element) root.getElementsByTagNameNS(NS, "item").item(0);
        assertEquals("A1", item.getAttributeNS("urn:extra", "code"));
        assertEquals("pen", item.getTextContent());
        assertEquals("x:note", root.getElementsByTagNameNS("urn:extra", "note").item(0).getNodeName());
        assertEquals("<raw>", ((CDATASection) root.getLastChild()).getData());
    }

    @Test
    public void anElementOfAnUndeclaredNamespaceKeepsItsName() throws Exception {
        ExtendedMessageConstructor constructor = constructor();
        // No prefix is bound to urn:unknown.
        constructor.addSimpleElement(new QName("urn:unknown", "note"), "n");
        Message message = constructor.getMessage();
        // the root keeps its default namespace declaration
        assertEquals(NS, document(message).getDocumentElement().getAttribute("xmlns"));
        // The first child of the root is the note element itself, with no whitespace node before
        // it.
        Element note = (Element) reparsed(message).getFirstChild();
        assertEquals("urn:unknown", note.getNamespaceURI());
        // After export the element keeps its namespace under the generated prefix ns1.
        assertEquals("ns1:note", note.getNodeName());
    }

    @Test
    public void contentAsTheFirstCallGoesIntoTheRoot() throws Exception {
        ExtendedMessageConstructor constructor = constructor();
        // Content given before any element goes into the root's text.
        constructor.addContent("text");
        assertEquals("text", document(constructor.getMessage()).getDocumentElement().getTextContent());
        // A fresh constructor, so the CDATA case also starts with only the root.
        constructor = constructor();
        constructor.addCDATASection("<raw>");
        assertEquals("<raw>", document(constructor.getMessage()).getDocumentElement().getTextContent());
    }
}
