package emds.epi.impl.messagestore.scriptlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessageStoreImpl;
import emds.epi.impl.messagestore.PermanentMessageList;
import emds.epi.impl.messagestore.StoreTestSupport;

/** J22: a split in a persistent context fills an anonymous database list. */
class PersistentSplitTest {

    private static String xml(Message message) throws Exception {
        DOMRepresentation content = message.getContent(DOMRepresentation.class);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(content.getDocument()), new StreamResult(out));
        content.close();
        return out.toString();
    }

    private static void assertPersistentList(String expected, MessageList list) throws Exception {
        assertTrue(list instanceof PermanentMessageList && list.isAnonymous());
        StringBuilder actual = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            assertEquals(QualityOfService.PERSISTENT, list.get(i).getQualityOfService());
            actual.append(xml(list.get(i))).append('|');
        }
        assertEquals(expected, actual.toString());
    }

    @Test
    void splitMessagesArePersistentEntriesOfAnAnonymousDatabaseList() throws Exception {
        MessageStoreImpl store = StoreTestSupport.start();
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.PERSISTENT);
        try {
            MessageStreamBuilder builder = store.getMessageBuilder(new QName("doc"), null,
                    MessageStreamBuilder.class, false);
            builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(
                    "<doc><head/><records><r><a>1</a></r><r><a>2</a></r></records></doc>"
                            .getBytes(StandardCharsets.UTF_8)));
            Message message = builder.getMessage();
            builder.close();

            assertPersistentList("<head/>|<records><r><a>1</a></r><r><a>2</a></r></records>|",
                    MessageSplit.splitMessage(message, false));
            handle.commit();
        } finally {
            handle.close();
            StoreTestSupport.stop(store);
        }
    }
}
