/*
 * Tests messages whose content is read from database tables on request: each holds a database
 * reference and a tree of data entry sources, where the POS query runs for each ORDER row with its
 * ? bound from that row's ID. ExternalTestData creates the tables once for the class and drops
 * them after all tests, while each test gets a store and a volatile context from the base class.
 * The tests check the DOM and structured views, lookup by reference after commit, makePersistent,
 * a changed type, a failing child query, and import and export between the DB and MEM factories.
 */
package emds.epi.impl.messagestore.external;

import static emds.epi.impl.messagestore.external.ExternalTestData.shape;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.DBMessageBuilder;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.DataEntrySource;
import emds.epi.decl.server.message.JoinColumn;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.messagestore.StoreTestCase;
import emds.epi.impl.messagestore.StoreTestSupport;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.type.SimpleTypes;

class ExternalDatabaseMessageTest extends StoreTestCase {

    /**
     * Created once for the whole class, so every test reads the same rows.
     */
    private static ExternalTestData data;

    /** Orders with ID < 3 as rows "ORDER", their positions nested as "POS". */
    private static final String ORDERS = "orders[ORDER[ID=1,NAME=Anna,AMOUNT=12.50,POS[POS=1,ITEM=pen],POS[POS=2,ITEM=ink]],"
            + "ORDER[ID=2,NAME=Bert,AMOUNT=,POS[POS=1,ITEM=pad]]]";

    @BeforeAll
    static void createTables() throws Exception {
        data = new ExternalTestData().create();
    }

    @AfterAll
    static void dropTables() throws Exception {
        data.drop();
    }

    @BeforeEach
    void setUp() throws Exception {
        start(QualityOfService.VOLATILE);
    }

    /**
     * The literal 3 binds the ORDER query's ? (ID < 3 gives orders 1 and 2); the POS query's ? is
     * bound from the ID column of each order row, giving each order its positions sorted by POS.
     * columns picks the order columns, e.g. "*" for all of them.
     */
    private static DataEntrySource orders(String columns) {
        DataEntrySource positions = new DataEntrySource("POS", "SELECT POS, ITEM FROM " + data.positions
                + " WHERE OID = ? ORDER BY POS", List.of(new JoinColumn("ID")), null, null, null);
        return new DataEntrySource("ORDER", "SELECT " + columns + " FROM " + data.orders + " WHERE ID < ? ORDER BY ID",
                List.of(3), List.of(positions), null, null);
    }

    /**
     * shape from ExternalTestData renders the root element in the compact form of ORDERS.
     */
    private static String dom(Message message) throws Exception {
        return shape(message.getContent(DOMRepresentation.class).getDocument().getDocumentElement());
    }

    @Test
    void readsMemoryAndPersistentMessageAsDom() throws Exception {
        for (QualityOfService qos : new QualityOfService[] {QualityOfService.VOLATILE, QualityOfService.PERSISTENT}) {
            Message message = ExternalTestData.build(store, qos, orders("ID, NAME, AMOUNT"));
            // The ID prefix shows which factory holds the message: MEM: for volatile, DB: for
            // persistent.
            assertTrue(message.getMessageID().startsWith(qos == QualityOfService.VOLATILE ? "MEM:" : "DB:"));
            assertEquals(ExternalTestData.TYPE.getNamespaceURI(), message.getContent(DOMRepresentation.class)
                    .getDocument().getDocumentElement().getNamespaceURI());
            // Order 2 appears with AMOUNT= and nothing after it, so its amount has no value.
            assertEquals(ORDERS, dom(message));
        }
    }

    @Test
    void readsRowsAsStructuredValue() throws Exception {
        // Selecting every column makes the typed columns QTY, RATE, PAID, DAY, STAMP and AT
        // readable below.
        Message message = ExternalTestData.build(store, QualityOfService.VOLATILE, orders("*"));
        StructuredValue value = message.getContent(StructuredValue.class);
        StructuredNode root = value.getRoot();
        assertEquals(ExternalTestData.TYPE, root.getName());
        // selectChildren takes the local name, yet the row's QName carries the message type's
        // namespace, as the next assertion shows.
        NodeIterator rows = root.selectChildren("ORDER");
        assertTrue(rows.hasNext());
        StructuredNode row = rows.next();
        assertEquals(new QName(ExternalTestData.TYPE.getNamespaceURI(), "ORDER"), row.getName());
        // Column children are named without a namespace; the SimpleTypes argument picks the
        // returned Java type, e.g. DECIMAL gives BigDecimal 12.50 and INTEGER gives BigInteger 1.
        assertEquals("Anna", row.getChildValue(new QName("NAME"), SimpleTypes.STRING, null));
        assertEquals(new BigDecimal("12.50"), row.getChildValue(new QName("AMOUNT"), SimpleTypes.DECIMAL, null));
        assertEquals(BigInteger.ONE, row.getChildValue(new QName("ID"), SimpleTypes.INTEGER, null));
        // The value is beyond int range, so it must come back as a long.
        assertEquals(10000000000L, row.getChildValue(new QName("QTY"), SimpleTypes.LONG, null));
        assertEquals(0.25, row.getChildValue(new QName("RATE"), SimpleTypes.DOUBLE, null));
        assertEquals(true, row.getChildValue(new QName("PAID"), SimpleTypes.BOOLEAN, null));
        assertEquals("2024-03-01", calendar(row.getChildValue(new QName("DAY"), SimpleTypes.DATE, null)));
        assertEquals("2024-03-01T09:15:30.250", calendar(row.getChildValue(new QName("STAMP"), SimpleTypes.DATETIME, null)));
        assertEquals("09:15:30.000", calendar(row.getChildValue(new QName("AT"), SimpleTypes.TIME, null)));
        // The last argument is the default returned for a column the row does not have.
        assertEquals("none", row.getChildValue(new QName("MISSING"), SimpleTypes.STRING, "none"));
        // a column selected as child node, read in its own type
        assertEquals("09:15:30.000", calendar(row.selectChildren("AT").next().getNodeValue(SimpleTypes.TIME, null)));
        assertEquals("pen,ink", items(row.selectChildren("POS")));

        row = rows.next();
        assertEquals("Bert", row.getChildValue(new QName("NAME"), SimpleTypes.STRING, null));
        // Order 2 has no amount, so the default "-" comes back.
        assertEquals("-", row.getChildValue(new QName("AMOUNT"), SimpleTypes.STRING, "-"));
        assertEquals("pad", items(row.selectChildren("POS")));
        assertFalse(rows.hasNext());
        value.close();
    }

    /**
     * toXMLFormat gives the lexical form, which is why the expected strings carry fractional
     * seconds such as .250.
     */
    private static String calendar(Object value) {
        return ((XMLGregorianCalendar) value).toXMLFormat();
    }

    /**
     * Joins the ITEM values with commas, e.g. "pen,ink" for order 1.
     */
    private static String items(NodeIterator positions) throws Exception {
        StringBuilder items = new StringBuilder();
        while (positions.hasNext()) {
            StructuredNode position = positions.next();
            items.append(items.length() > 0 ? "," : "").append(position.getChildValue(new QName("ITEM"), null, null));
        }
        return items.toString();
    }

    @Test
    void findsPersistentMessageAgainAndMakesMemoryOnePersistent() throws Exception {
        Message persistent = ExternalTestData.build(store, QualityOfService.PERSISTENT, orders("ID, NAME, AMOUNT"));
        Message memory = ExternalTestData.build(store, QualityOfService.VOLATILE, orders("ID, NAME, AMOUNT"));
        // Yields a separate DB: message; memory keeps its own ID, and its fingerprint is compared
        // with both messages found below.
        Message madePersistent = memory.makePersistent();
        assertTrue(madePersistent.getMessageID().startsWith("DB:"));
        String fingerprint = memory.getFingerPrint();
        handle.commit();
        handle.close();
        // The field is reassigned so that stopStore closes this new context, and lookups below
        // cannot lean on the committed one.
        handle = StoreTestSupport.context(QualityOfService.VOLATILE);

        for (String id : new String[] {persistent.getMessageID(), madePersistent.getMessageID()}) {
            ExternalDatabaseMessage found = (ExternalDatabaseMessage) store.getMessageByReference(id);
            // The found message keeps the database reference and the whole source tree, including
            // the bound 3 and the POS child.
            assertEquals(ExternalTestData.reference(), found.getDatabaseReference());
            DataEntrySource entry = found.getDataEntries().get(0);
            assertEquals("ORDER", entry.getName());
            assertEquals(List.of(3), entry.getExpressions());
            assertEquals("POS", entry.getChilds().get(0).getName());
            assertEquals(ORDERS, dom((Message) found));
            assertEquals(fingerprint, ((Message) found).getFingerPrint());
        }
    }

    @Test
    void aTypeSetOnThePersistentBuilderIsStored() throws Exception {
        QName renamed = new QName("urn:test", "renamed");
        DBMessageBuilder builder = store.getMessageBuilder(ExternalTestData.TYPE, null, DBMessageBuilder.class,
                QualityOfService.PERSISTENT, false);
        builder.setDatbase(ExternalTestData.reference());
        builder.addDataEntry(orders("ID"));
        // Set after the data entry; the lookup below shows the stored message carries this type
        // instead of TYPE.
        builder.setMessageType(renamed);
        String id = builder.getMessage().getMessageID();
        builder.close();
        handle.commit();
        handle.close();
        handle = StoreTestSupport.context(QualityOfService.VOLATILE);
        assertEquals(renamed, store.getMessageByReference(id).getMessageType());
    }

    @Test
    void failingQueryIsReportedWithMessageIdAndStatementsAreReleased() throws Exception {
        // NOPE is not a column of the positions table, so the child query fails when content is
        // first read.
        DataEntrySource broken = new DataEntrySource("POS", "SELECT NOPE FROM " + data.positions, null, null, null, null);
        DataEntrySource top = new DataEntrySource("ORDER", "SELECT ID FROM " + data.orders, null, List.of(broken), null, null);
        Message message = ExternalTestData.build(store, QualityOfService.VOLATILE, top);
        TechnicalException failure = assertThrows(TechnicalException.class, () -> message.getContent(DOMRepresentation.class));
        assertTrue(failure.getMessage().contains(message.getMessageID()));
        assertInstanceOf(SQLException.class, failure.getCause());
        // After the failure the top source holds no statement.
        assertNull(top.getStatement());
    }

    @Test
    void exportsBetweenMemoryAndPersistentStore() throws Exception {
        Message memory = ExternalTestData.build(store, QualityOfService.VOLATILE, orders("ID, NAME, AMOUNT"));
        // Copies the memory message into the DB factory and returns the new reference, which
        // resolves to the same content.
        String imported = store.getMessageFactoryForPrefix("DB").importMessage(memory);
        Message persistent = store.getMessageByReference(imported);
        assertEquals(ORDERS, dom(persistent));
        // Exporting to the MEM factory gives a new MEM: message with unchanged content.
        Message exported = persistent.exportMessageTo(store.getMessageFactoryForPrefix("MEM"), true);
        assertTrue(exported.getMessageID().startsWith("MEM:"));
        assertEquals(ORDERS, dom(exported));
    }
}
