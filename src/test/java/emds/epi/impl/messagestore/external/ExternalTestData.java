/*
 * Creates two tables with run-unique names in the database named by the test configuration, fills
 * them with sample orders and positions, and builds database messages whose entries query them.
 * create must run before build, because the entries refer to those tables, and drop removes both
 * tables again. execute opens a new JDBC connection for every call, using the url, user and
 * password of the configured Database element. build asks the store for a DBMessageBuilder of
 * TYPE, points it at the configured database and adds the entries in the order given. shape turns
 * a DOM tree into a short string that assertions can compare.
 */
package emds.epi.impl.messagestore.external;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.message.DBMessageBuilder;
import emds.epi.decl.server.message.DataEntrySource;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.messagestore.MessageStoreImpl;
import emds.epi.impl.messagestore.StoreTestSupport;

/**
 * Tables of their own in the configured database (orders and their positions) and external
 * database messages over them.
 */
final class ExternalTestData {

    /**
     * Message type given to every message built here.
     */
    static final QName TYPE = new QName("urn:test:external", "orders");

    /** Table names unique to this run. */
    final String orders;
    final String positions;

    ExternalTestData() {
        // The dashes are removed before cutting, so the suffix is always 12 hex digits of a random
        // UUID.
        String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        orders = "EXT_ORD_" + suffix;
        positions = "EXT_POS_" + suffix;
    }

    static Element database() throws Exception {
        // Reads the Database element from a fresh copy of the shared test configuration on every
        // call.
        return StoreTestSupport.element(StoreTestSupport.configDocument(), "Database");
    }

    /** The reference the landscape resolves to the configured database. */
    static Reference<DatabaseEnvironmentEntry> reference() throws Exception {
        // The name attribute of the Database element is what the reference carries.
        return new Reference<DatabaseEnvironmentEntry>(database().getAttribute("name"));
    }

    void execute(String... sql) throws Exception {
        Element db = database();
        // Connection and statement are closed by try-with-resources, and the statements run in the
        // given order, so the first failing one stops the rest and its exception propagates.
        try (Connection connection = DriverManager.getConnection(db.getAttribute("url"), db.getAttribute("user"),
                db.getAttribute("password")); Statement statement = connection.createStatement()) {
            for (String s : sql) {
                statement.execute(s);
            }
        }
    }

    ExternalTestData create() throws Exception {
        // Order 1 fills every column, order 2 leaves all but ID and NAME NULL, and order 3 holds
        // minimal values such as midnight. QTY 10000000000 is past the int range, hence BIGINT,
        // and DATETIME(3) keeps the .250 milliseconds.
        execute("CREATE TABLE " + orders + " (ID INT, NAME VARCHAR(20), AMOUNT DECIMAL(10,2), QTY BIGINT,"
                + " RATE DOUBLE, PAID BOOLEAN, DAY DATE, STAMP DATETIME(3), AT TIME)",
                "CREATE TABLE " + positions + " (OID INT, POS INT, ITEM VARCHAR(20))",
                "INSERT INTO " + orders + " VALUES (1, 'Anna', 12.50, 10000000000, 0.25, TRUE, '2024-03-01',"
                        + " '2024-03-01 09:15:30.250', '09:15:30'),"
                        + " (2, 'Bert', NULL, NULL, NULL, NULL, NULL, NULL, NULL),"
                        + " (3, 'Cleo', 1, 1, 1, FALSE, '2024-01-01', '2024-01-01 00:00:00', '00:00:00')",
                "INSERT INTO " + positions + " VALUES (1, 1, 'pen'), (1, 2, 'ink'), (2, 1, 'pad')");
        // Returning this lets construction and creation be chained in one expression.
        return this;
    }

    void drop() throws Exception {
        // IF EXISTS lets drop run even when create stopped partway.
        execute("DROP TABLE IF EXISTS " + orders, "DROP TABLE IF EXISTS " + positions);
    }

    static Message build(MessageStoreImpl store, QualityOfService qos, DataEntrySource... entries) throws Exception {
        DBMessageBuilder builder = store.getMessageBuilder(TYPE, null, DBMessageBuilder.class, qos, false);
        // Every message is tied to the database the configuration names, the same one create wrote
        // to.
        builder.setDatbase(reference());
        for (DataEntrySource entry : entries) {
            builder.addDataEntry(entry);
        }
        // The message is taken before the builder is closed.
        Message message = builder.getMessage();
        builder.close();
        return message;
    }

    /** Compact form of a DOM tree: name[children] for elements with element children, else name=text. */
    static String shape(Node node) {
        // Namespace-aware nodes give their local name; others fall back to the node name.
        StringBuilder text = new StringBuilder(node.getLocalName() != null ? node.getLocalName() : node.getNodeName());
        Node child = node.getFirstChild();
        // Only the first child is checked, so <a>x</a> gives "a=x" and an empty <a/> gives "a=".
        if (child == null || child.getNodeType() == Node.TEXT_NODE) {
            return text.append('=').append(node.getTextContent()).toString();
        }
        text.append('[');
        for (; child != null; child = child.getNextSibling()) {
            // The separator is added only when a sibling follows, so <r><a>1</a><b/></r> gives
            // "r[a=1,b=]".
            text.append(shape(child)).append(child.getNextSibling() != null ? "," : "");
        }
        return text.append(']').toString();
    }
}
