/*
 * Tests MessageUnion.combineMessage. It puts the document element of each given message, in order,
 * under a new root of the requested type, and registers the resulting message with the store. A
 * store is started before each test and stopped after it.
 */
package emds.epi.impl.messagestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.XMLHelper;

class MessageUnionTest {

    private MessageStoreImpl store;

    @BeforeEach
    void setUp() throws Exception {
        store = StoreTestSupport.start();
    }

    @AfterEach
    void tearDown() {
        StoreTestSupport.stop(store);
    }

    /** J8: the messages' document elements, in order, under a new root. */
    @Test
    void combinesMessagesUnderNewRoot() throws Exception {
        // The union is built inside a volatile runtime context. The context is closed in finally,
        // so a failed assertion does not leave it open.
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            // The first part is namespaced and has child text, which shows that namespaces and
            // content survive the copy; the three distinct roots show that order is kept.
            Message[] parts = {
                VolatileMessageListFactoryTest.message(store, "<a xmlns='urn:a'><x>1</x></a>"),
                VolatileMessageListFactoryTest.message(store, "<b/>"),
                VolatileMessageListFactoryTest.message(store, "<c/>")};
            Message union = MessageUnion.combineMessage(new QName("urn:u", "all"), parts, false);

            assertEquals(new QName("urn:u", "all"), union.getMessageType());
            Element root = union.getContent(DOMRepresentation.class).getDocument().getDocumentElement();
            assertEquals(new QName("urn:u", "all"), XMLHelper.getQName(root));
            Element a = XMLHelper.getFirstChildElement(root, "*");
            assertEquals(new QName("urn:a", "a"), XMLHelper.getQName(a));
            assertEquals("1", a.getTextContent());
            // The second sibling after "a" is "c", so "b" lies between them and no part is dropped
            // or reordered.
            assertEquals("c", XMLHelper.getNextSiblingElement(XMLHelper.getNextSiblingElement(a, "*"), "*").getLocalName());
            // The union must be reachable through the store by its own ID, so combineMessage
            // registers what it builds.
            assertEquals(union.getMessageID(), store.getMessageByReference(union.getMessageID()).getMessageID());
        } finally {
            handle.close();
        }
    }

    /** A failure to get a builder comes out as itself, not as a NullPointerException from the cleanup. */
    @Test
    void builderFailureIsNotHidden() {
        // Unlike the previous test, this one opens no runtime context and passes no parts. The
        // IllegalStateException must reach the caller unchanged.
        assertThrows(IllegalStateException.class,
                () -> MessageUnion.combineMessage(new QName("urn:u", "all"), new Message[0], false));
    }
}
