/*
 * Tests MultiplexingConstructor, which forwards every construction call to two
 * MessageConstructors. One sequence of calls should yield two separate messages with identical
 * serialized content. getMessage on the multiplexer answers with the first constructor's message,
 * and the second message is taken from its own constructor.
 */
package emds.epi.impl.messagestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.mapping.type.BasicNamespaceContext;

class MultiplexingConstructorTest {

    /**
     * Serializes the stream representation and decodes it as UTF-8, so two messages can be
     * compared as plain text.
     */
    private static String text(Message message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.getContent(StreamRepresentation.class).writeTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** J10: one sequence of calls builds two messages alike. */
    @Test
    void feedsBothConstructors() throws Exception {
        MessageStoreImpl store = StoreTestSupport.start();
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        try {
            QName type = new QName("urn:o", "order");
            // Two independent constructors for the same type; each builds its own message and so
            // gets its own ID.
            MessageConstructor a = store.getMessageBuilder(type, null, MessageConstructor.class, false);
            MessageConstructor b = store.getMessageBuilder(type, null, MessageConstructor.class, false);
            MultiplexingConstructor both = new MultiplexingConstructor(a, b);
            both.setNamespaceContext(new BasicNamespaceContext("urn:o"));
            // The calls mix attributes, nested elements, text, a CDATA section and a simple
            // element with a numeric value, so each kind of call is shown to be forwarded.
            both.setAttribute("id", "7");
            both.createElement(new QName("urn:o", "item"), null);
            both.setAttribute(new QName("kind"), "book");
            both.addContent("text");
            both.addCDATASection("<raw>");
            both.closeElement();
            both.addSimpleElement(new QName("urn:o", "total"), 12);

            Message first = both.getMessage();
            Message second = b.getMessage();
            // Matching IDs show the multiplexer returns the first constructor's message, not a
            // copy.
            assertEquals(a.getMessage().getMessageID(), first.getMessageID());
            assertNotEquals(first.getMessageID(), second.getMessageID());
            // Differing IDs with equal text mean the content was built twice rather than shared.
            assertEquals(text(first), text(second));
            both.close();
        } finally {
            // The context is closed before the store is stopped.
            handle.close();
            StoreTestSupport.stop(store);
        }
    }
}
