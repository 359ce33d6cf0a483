package emds.epi.impl.messagestore.scriptlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.impl.messagestore.StoreTestCase;
import emds.epi.impl.util.XMLHelper;

class MessageSplitTest extends StoreTestCase {

    private static final String RECORDS = "<document xmlns='urn:d'><header>h</header>"
            + "<records><record n='1'><f/></record><record n='2'><f/></record><record n='3'><f/></record></records>"
            + "<trailer/></document>";

    @BeforeEach
    void setUp() throws Exception {
        start(QualityOfService.VOLATILE);
    }

    private Message message(String xml) throws Exception {
        return xmlMessage(new QName("urn:t", "doc"), xml);
    }

    private static Element root(MessageList list, int index) throws Exception {
        return list.get(index).getContent(DOMRepresentation.class).getDocument().getDocumentElement();
    }

    /** J9: MessageSplit with and without the envelope; volatile messages in an anonymous list. */
    @Test
    void splitsIntoChildren() throws Exception {
        Message message = message("<document xmlns='urn:d' id='7'><m n='1'><x/></m>text<m n='2'/></document>");
        MessageList list = MessageSplit.splitMessage(message, false);
        assertTrue(list.isAnonymous());
        assertEquals(2, list.size());
        assertEquals(QualityOfService.VOLATILE, list.get(1).getQualityOfService());
        assertEquals(new QName("urn:d", "m"), list.get(1).getMessageType());
        assertEquals("2", root(list, 1).getAttribute("n"));

        list = MessageSplit.splitMessage(message, false, true);
        assertEquals(2, list.size());
        assertEquals(new QName("urn:d", "document"), list.get(0).getMessageType());
        Element root = root(list, 0);
        assertEquals("7", root.getAttribute("id"));
        Element child = XMLHelper.getFirstChildElement(root, "*");
        assertEquals("1", child.getAttribute("n"));
        assertNull(XMLHelper.getNextSiblingElement(child, "*"));
    }

    /** J9: MessageSplit2 by depth, and by depth in batches with the header elements copied. */
    @Test
    void splitsRecords() throws Exception {
        Message message = message(RECORDS);
        MessageList list = MessageSplit2.splitMessage(message, false, 2);
        assertEquals(3, list.size());
        assertEquals(new QName("urn:d", "record"), list.get(2).getMessageType());
        assertEquals("3", root(list, 2).getAttribute("n"));

        list = MessageSplit2.splitMessage(message, false, 2, 2);
        assertEquals(2, list.size());
        assertEquals(new QName("urn:d", "document"), list.get(1).getMessageType());
        for (int i = 0; i < 2; i++) {
            Element header = XMLHelper.getFirstChildElement(root(list, i), "*");
            assertEquals("h", header.getTextContent());
            Element records = XMLHelper.getNextSiblingElement(header, "*");
            assertEquals("records", records.getLocalName());
            assertNull(XMLHelper.getNextSiblingElement(records, "*"));
            assertEquals(2 - i, records.getElementsByTagNameNS("urn:d", "record").getLength());
            assertEquals(String.valueOf(2 * i + 1), XMLHelper.getFirstChildElement(records, "*").getAttribute("n"));
        }
    }

    /** A root without child elements gives an empty list; recordCount 0 puts all records in one message. */
    @Test
    void edgeCases() throws Exception {
        assertTrue(MessageSplit.splitMessage(message("<document>text</document>"), false).isEmpty());
        MessageList list = MessageSplit2.splitMessage(message(RECORDS), false, 2, 0);
        assertEquals(1, list.size());
        assertEquals(3, root(list, 0).getElementsByTagNameNS("urn:d", "record").getLength());
    }
}
