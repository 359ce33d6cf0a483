/*
 * Tests how an external database message shows up as a structured tree, where each data entry's
 * query gives rows under the root and each row's columns become that row's children. The shared
 * tables are created once before all tests and dropped after them, and each test starts its own
 * volatile store. root builds a message from the given entries and returns the root of its
 * structured value. entry wraps a column list in a query on the orders table, selecting by ID. The
 * tests cover a row's lack of a value of its own, repeated column labels, an entry without rows,
 * and reading a row after the iterator has left it.
 */
package emds.epi.impl.messagestore.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.DataEntrySource;
import emds.epi.impl.messagestore.StoreTestCase;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.type.SimpleTypes;

class ExternalIteratorTest extends StoreTestCase {

    /**
     * Static because the class-level setup and teardown that create and drop the tables are
     * static; it holds this run's table names.
     */
    private static ExternalTestData data;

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
        // Runs before every test, so each test works on a freshly started volatile store.
        start(QualityOfService.VOLATILE);
    }

    private StructuredNode root(DataEntrySource... entries) throws Exception {
        // Builds the message through the shared helper and goes straight to the structured root,
        // whose children are the rows of all entries.
        return ExternalTestData.build(store, QualityOfService.VOLATILE, entries).getContent(StructuredValue.class).getRoot();
    }

    private DataEntrySource entry(String name, String select, int id) {
        // The ID is bound to the single placeholder, so callers only choose the column list and
        // the row.
        return new DataEntrySource(name, "SELECT " + select + " FROM " + data.orders + " WHERE ID = ?", List.of(id),
                null, null, null);
    }

    @Test
    void rowHasNoNodeOrAttributeValue() throws Exception {
        StructuredNode row = root(entry("ORDER", "ID", 1)).getChildren().next();
        // A row only groups its columns, so asking it for a node value or an attribute value
        // throws TechnicalException.
        assertThrows(TechnicalException.class, () -> row.getNodeValue(SimpleTypes.STRING, null));
        assertThrows(TechnicalException.class, () -> row.getAttrValue(new QName("ID"), SimpleTypes.STRING, null));
    }

    @Test
    void columnsWithTheSameLabelKeepTheirOwnValues() throws Exception {
        // Both columns carry the label V and come from order 1.
        NodeIterator columns = root(entry("ORDER", "ID AS V, NAME AS V", 1)).getChildren().next().getChildren();
        // Columns are taken in select order, so the second V gives NAME ("Anna"), not ID a second
        // time.
        assertEquals("1", columns.next().getNodeValue(SimpleTypes.STRING, null));
        assertEquals("Anna", columns.next().getNodeValue(SimpleTypes.STRING, null));
        assertFalse(columns.hasNext());
    }

    @Test
    void entriesFollowEachOtherAndAColumnIsSelectedFromTheCurrentEntry() throws Exception {
        // No order has ID 99 (the data holds 1 to 3), so EMPTY adds no row and the iterator goes
        // from A straight to B.
        NodeIterator rows = root(entry("A", "ID, NAME", 1), entry("EMPTY", "NAME", 99), entry("B", "NAME", 2)).getChildren();
        StructuredNode row = rows.next();
        assertEquals("A", row.getName().getLocalPart());
        // selectChildren matches column names within the current row only.
        assertTrue(row.selectChildren("NAME").hasNext());
        assertTrue(rows.hasNext());
        row = rows.next();
        assertEquals("B", row.getName().getLocalPart());
        // Order 2 is Bert, so entry B's single column reads "Bert".
        assertEquals("Bert", row.selectChildren("NAME").next().getNodeValue(SimpleTypes.STRING, null));
        assertFalse(rows.hasNext());
        // a row is read only until the iterator moves on
        StructuredNode last = row;
        // hasNext, which has already reported the end, counts as moving on, so reading B's NAME
        // now throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> last.getChildValue(new QName("NAME"), null, null));
    }
}
