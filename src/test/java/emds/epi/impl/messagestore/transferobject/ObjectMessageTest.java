package emds.epi.impl.messagestore.transferobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.messagestore.MessageStoreImpl;
import emds.epi.impl.messagestore.StoreTestSupport;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.type.SimpleTypes;

class ObjectMessageTest {

    private static final String J = "urn:emds:java";

    public static class Customer {
        private String name = "Ann";
        public String getName() {
            return name;
        }
    }

    public static class Order {
        private int number = 42;
        private String state = "open";
        private List<String> items = new ArrayList<String>(List.of("pen", "ink"));
        private Map<String, Integer> stock = new LinkedHashMap<String, Integer>(Map.of("pen", 3));
        private Customer customer = new Customer();
        public int getNumber() {
            return number;
        }
        public String getState() {
            return state;
        }
        public List<String> getItems() {
            return items;
        }
        public Map<String, Integer> getStock() {
            return stock;
        }
        public Customer getCustomer() {
            return customer;
        }
    }

    private static StructuredNode only(NodeIterator it) throws Exception {
        assertTrue(it.hasNext());
        StructuredNode node = it.next();
        assertFalse(it.hasNext());
        return node;
    }

    /** J11: a Java object read as structured value and as DOM. */
    @Test
    void readsObjectAsStructuredValueAndDom() throws Exception {
        MessageStoreImpl store = StoreTestSupport.start();
        RuntimeContextHandle handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        Message message;
        try {
            // held in a list of the store, as a process keeps it in a variable
            MessageList list = store.getMessageListFactory().createAnonymousMessageList();
            list.add(new ObjectMessage("OBJ:1", new Order()));
            message = list.get(0);
        } finally {
            handle.close();
            StoreTestSupport.stop(store);
        }
        assertEquals(new QName(J, "Order"), message.getMessageType());

        StructuredNode root = message.getContent(StructuredValue.class).getRoot();
        assertEquals(message.getMessageType(), root.getName());
        assertTrue(root.hasChildren());
        assertEquals(42, root.getChildValue(new QName("number"), SimpleTypes.INT, null));
        StructuredNode state = only(root.selectChildren(new QName("state")));
        assertFalse(state.hasChildren());
        assertEquals("open", state.getNodeValue(SimpleTypes.STRING, null));
        assertEquals(root, state.getParent());
        NodeIterator items = root.selectChildren(new QName("items"));
        assertEquals("pen", items.next().getNodeValue(SimpleTypes.STRING, null));
        assertEquals("ink", items.next().getNodeValue(SimpleTypes.STRING, null));
        assertFalse(items.hasNext());
        StructuredNode entry = only(root.selectChildren(new QName("stock")));
        assertEquals("pen", entry.getChildValue(new QName("key"), SimpleTypes.STRING, null));
        assertEquals(3L, entry.getChildValue(new QName("value"), SimpleTypes.LONG, null));
        StructuredNode customer = only(root.selectChildren(new QName("customer")));
        assertEquals("Ann", customer.getChildValue(new QName("name"), SimpleTypes.STRING, null));
        assertEquals("x", root.getChildValue(new QName("absent"), SimpleTypes.STRING, "x"));

        Element dom = message.getContent(DOMRepresentation.class).getDocument().getDocumentElement();
        assertEquals(J, dom.getNamespaceURI());
        assertEquals(Order.class.getName().replace('$', '_'), dom.getLocalName());
        assertEquals("42", dom.getElementsByTagNameNS(J, "number").item(0).getTextContent());
        assertEquals(2, dom.getElementsByTagNameNS(J, "items").getLength());
        assertEquals("Ann", dom.getElementsByTagNameNS(J, "name").item(0).getTextContent());
        assertEquals("3", dom.getElementsByTagNameNS(J, "value").item(0).getTextContent());
    }
}
