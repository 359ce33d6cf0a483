/*
 * Tests paged mass-data messages in a single store that is started once for the class and stopped
 * after all tests run. Each test builds a message inside a persistent runtime context, takes its
 * ID, closes the builder and commits. It then opens a fresh context, fetches the message by that
 * reference and reads it through the DOM, SAX or StructuredValue view. The order matters: take the
 * ID before the builder is closed, and commit before the handle is closed. Two helpers drain
 * NodeIterators to count the nodes in a selection.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.ExtendedMessageConstructor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.SAXRepresentation;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessageStoreImpl;
import emds.epi.impl.messagestore.StoreTestSupport;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.type.SimpleTypes;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** J23: paged messages built call by call, from a DOM and from a stream, read as DOM, SAX and structured value. */
class PagedMessageTest {

    /**
     * Shared by every test in the class; because it is started in start() and stopped in stop(),
     * individual tests must not stop it.
     */
    private static MessageStoreImpl store;

    @BeforeAll
    static void start() throws Exception {
        store = StoreTestSupport.start();
    }

    @AfterAll
    static void stop() {
        StoreTestSupport.stop(store);
    }

    @Test
    void constructorMessageIsReadBackAsDomInANewContext() throws Exception {
        // Declared outside the try so the second context can look the message up after the first
        // context has been committed and closed.
        String reference;
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            // No createElement is called for the root, yet the expected XML begins with t:order,
            // so the root element comes from the type passed here, PagedStores.TYPE.
            ExtendedMessageConstructor builder = store.getMessageBuilder(PagedStores.TYPE, null,
                    ExtendedMessageConstructor.class, true);
            BasicNamespaceContext namespaces = new BasicNamespaceContext();
            // Because prefix t is declared here, the serialized form writes every urn:t name as
            // t:... and puts xmlns:t on the root.
            namespaces.put("t", "urn:t");
            builder.setNamespaceContext(namespaces);
            // This attribute is set before any child element is opened, so it lands on the root;
            // the int 7 reads back as the string "7" with no prefix.
            builder.setAttribute("id", 7);
            builder.createElement(new QName("urn:t", "item"), null);
            // This attribute is set while the first item is open, so it belongs to that item; it
            // is in urn:t and therefore serializes as t:n.
            builder.setAttribute(new QName("urn:t", "n"), "a");
            builder.addContent("x");
            builder.closeElement();
            builder.addSimpleElement(new QName("urn:t", "item"), "y");
            // The CDATA "<z>" is expected to be written out escaped as &lt;z&gt; and to show in
            // the DOM as a plain #text node holding "<z>".
            builder.addCDATASection("<z>");
            // The ID must be read before close(); it is the reference used in the second context.
            reference = builder.getMessage().getMessageID();
            builder.close();
            handle.commit();
        } finally {
            handle.close();
        }
        // IDs from the paged factory carry the prefix PG:.
        assertTrue(reference.startsWith("PG:"));
        handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            Message message = store.getMessageByReference(reference);
            assertTrue(message.isMassData());
            assertEquals("<t:order id=\"7\" xmlns:t=\"urn:t\"><t:item t:n=\"a\">x</t:item><t:item>y</t:item>&lt;z&gt;</t:order>",
                    PagedStores.xml(message));
            Element root = (Element) message.getContent(
                    emds.epi.decl.server.message.DOMRepresentation.class).getDocument().getDocumentElement();
            assertEquals("t:order", root.getTagName());
            assertEquals("urn:t", root.getNamespaceURI());
            assertEquals("7", root.getAttribute("id"));
            // The builder writes no whitespace, so the root's first child is the first item
            // element.
            Element item = (Element) root.getFirstChild();
            Attr n = item.getAttributeNodeNS("urn:t", "n");
            assertEquals("a", n.getValue());
            // Checks that the attribute node points back to the very item node it was read from,
            // not to a copy.
            assertTrue(n.getOwnerElement().isSameNode(item));
            assertEquals("x", item.getTextContent());
            Node text = root.getLastChild();
            assertEquals("#text", text.getNodeName());
            assertEquals("<z>", text.getNodeValue());
            // The last text node's previous sibling is the second item, and that item's parent
            // must be the same root node.
            assertTrue(text.getPreviousSibling().getParentNode().isSameNode(root));
            // Both items count because the one from addSimpleElement was also given the urn:t
            // name.
            assertEquals(2, root.getElementsByTagNameNS("urn:t", "item").getLength());
        } finally {
            handle.close();
        }
    }

    @Test
    void domAndStreamMessagesAreReadAsSaxAndStructuredValue() throws Exception {
        // Uses a default namespace and mixed content: a "text" node sits between the items, and
        // other is empty.
        String xml = "<order xmlns=\"urn:t\"><item n=\"1\">x</item>text<item>2</item><other/></order>";
        // Stores through the stream builder, in a context of its own.
        String fromStream = PagedStores.store(store, xml);
        String fromDom;
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            MessageDOMBuilder builder = store.getMessageBuilder(PagedStores.TYPE, null, MessageDOMBuilder.class, true);
            builder.buildMessageContentFromDOMSource(XMLHelper.getDocumentBuilder().parse(
                    new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
            fromDom = builder.getMessage().getMessageID();
            builder.close();
            handle.commit();
        } finally {
            handle.close();
        }
        // The DOM-built copy must serialize to exactly the source string, so the default namespace
        // and the empty other element come back unchanged.
        assertEquals(xml, PagedStores.read(store, fromDom));
        handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            Message message = store.getMessageByReference(fromStream);
            List<String> events = new ArrayList<String>();
            SAXRepresentation sax = message.getContent(SAXRepresentation.class);
            // Records localName plus attribute count for each start tag, and each characters
            // chunk; the expected list shows xmlns is not counted as an attribute of order.
            sax.processMessage(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) {
                    events.add("<" + localName + atts.getLength());
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    events.add(new String(ch, start, length));
                }
            });
            sax.close();
            assertEquals("[<order0, <item1, x, text, <item0, 2, <other0]", events.toString());

            StructuredValue value = message.getContent(StructuredValue.class);
            StructuredNode root = value.getRoot();
            QName item = new QName("urn:t", "item");
            assertEquals(PagedStores.TYPE, root.getName());
            assertTrue(root.getAttributeNames().isEmpty());
            // Returns the text of the first matching child, "x" from the first item; null is the
            // default used when nothing matches.
            assertEquals("x", root.getChildValue(item, SimpleTypes.STRING, null));
            NodeIterator children = root.getChildren();
            // Takes the first child from the iterator; the same iterator is counted further on, so
            // the two together cover all children.
            StructuredNode first = children.next();
            // The attribute n has no prefix, so it is looked up with a namespace-less QName; its
            // text "1" is read as INT 1.
            assertEquals(1, first.getAttrValue(new QName("n"), SimpleTypes.INT, null));
            assertEquals(List.of(new QName("n")), new ArrayList<QName>(first.getAttributeNames()));
            // With a null filter every following sibling is returned: item and other, 2 in all,
            // with item first.
            assertEquals(item, nextName(first.selectNextSiblings(null), 2));
            // Filtered to other, so exactly one sibling comes back.
            assertEquals(new QName("urn:t", "other"), nextName(first.selectNextSiblings(new QName("urn:t", "other")), 1));
            assertEquals(item, nextName(root.selectChildren(item), 2));
            // The first child was already taken, so 2 remain and 2 + 1 = 3; these are the three
            // elements, and the text "text" is not returned as a child.
            assertEquals(3, count(children) + 1);
            assertFalse(root.selectChildren(new QName("urn:t", "none")).hasNext());
            value.close();
        } finally {
            handle.close();
        }
    }

    /** The root's own name matches no text child (text used to be stored with the first name's id). */
    @Test
    void textChildrenDoNotMatchTheRootName() throws Exception {
        // Places text a and c around a child with the same name as the root.
        String reference = PagedStores.store(store, "<order xmlns=\"urn:t\">a<order>b</order>c</order>");
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            StructuredValue value = store.getMessageByReference(reference).getContent(StructuredValue.class);
            StructuredNode root = value.getRoot();
            // Only the inner order element matches the root's name, so its text "b" is returned; a
            // and c are not picked up.
            assertEquals("b", root.getChildValue(PagedStores.TYPE, SimpleTypes.STRING, null));
            assertEquals(1, count(root.selectChildren(PagedStores.TYPE)));
            // A name with no match returns the given default, null here and "d" on the next line.
            assertNull(root.getChildValue(new QName("urn:t", "none"), SimpleTypes.STRING, null));
            assertEquals("d", root.getChildValue(new QName("urn:t", "none"), SimpleTypes.STRING, "d"));
            value.close();
        } finally {
            handle.close();
        }
    }

    @Test
    void documentLargerThanAPageIsReadBackWhole() throws Exception {
        StringBuilder xml = new StringBuilder("<order xmlns=\"urn:t\">");
        // Each item holds its index followed by 1000 characters.
        String text = "0123456789".repeat(100);
        // 5000 items of more than 1000 characters each push the content far past one page, so
        // reading it back must follow the chain of pages.
        for (int i = 0; i < 5000; i++) {
            xml.append("<item>").append(i).append(text).append("</item>");
        }
        String reference = PagedStores.store(store, xml.append("</order>").toString());
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            Message message = store.getMessageByReference(reference);
            Element root = message.getContent(
                    emds.epi.decl.server.message.DOMRepresentation.class).getDocument().getDocumentElement();
            // Exactly 5000 children because no whitespace nodes are written between the items.
            assertEquals(5000, root.getChildNodes().getLength());
            assertEquals("4999" + text, root.getLastChild().getTextContent());
            // The total text length must exceed PAGE_SIZE, which shows the content really did span
            // more than one page.
            assertTrue(root.getTextContent().length() > PageManager.PAGE_SIZE);
            assertEquals(5000, count(message.getContent(StructuredValue.class).getRoot().getChildren()));
        } finally {
            handle.close();
        }
    }

    /**
     * Takes the first node, counts the rest, checks that the total equals expected and returns the
     * first node's name; the iterator is fully used up afterwards.
     */
    private static QName nextName(NodeIterator iterator, int expected) throws Exception {
        StructuredNode node = iterator.next();
        assertEquals(expected, count(iterator) + 1);
        return node.getName();
    }

    /**
     * Drains the iterator by calling next() until hasNext() is false, so it cannot be reused after
     * counting.
     */
    private static int count(NodeIterator iterator) throws Exception {
        int count = 0;
        while (iterator.hasNext()) {
            iterator.next();
            count++;
        }
        return count;
    }
}
