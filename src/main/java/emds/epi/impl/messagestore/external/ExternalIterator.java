/*
 * Streams the rows of one or more data entry queries as a mapping tree, with a single object
 * serving as both the row iterator and the node for the current row. The constructor runs the
 * first entry's statement. hasNext advances the result set once per row, and when a query runs out
 * it closes that query and starts the next entry. Values are read by column label from the live
 * row. Children are either column nodes or nested iterators for child entries bound to this row,
 * and a returned node is valid only until the next hasNext.
 */
package emds.epi.impl.messagestore.external;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.DataEntrySource;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.NullIterator;
import emds.mapping.data.StructuredNode;
import emds.util.OrchestraFactoryLoader;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

/**
 * Represents a external database entry as a NodeIterator
 */
public class ExternalIterator implements NodeIterator,StructuredNode {

	private static Logger logger = Logger.getLogger("emds.runtime");

	private String namespace;
	private List<DataEntrySource> entries;
	/**
	 * Index of the next entry to run; incremented before that entry's query executes.
	 */
	private int entryIndex = 0;
	/**
	 * Source of JoinColumn values; a later entry binds its parameters when hasNext reaches it, so
	 * this result set must still stand on the matching row then.
	 */
	private ResultSet parentRecords;
	/**
	 * Column nodes built lazily for the current query and dropped when the next query starts.
	 */
	private List<ExternalColumn> columnList = null;
	

	private ResultSet resSet;
	private QName name;
	private StructuredNode parent;

	private DatatypeFactory factory = null;
	/**
	 * hasNext caches the outcome of resSet.next(); callNext is true when the next hasNext call
	 * must advance the row, so repeated hasNext calls don't skip rows.
	 */
	private boolean hasNext;
	private boolean callNext = true;

	private DataEntrySource dataEntry = null;
	
	private Connection connection = null;

	/**
	 * column row iterators, could be reset and restarted
	 */
	private Map<String, ExternalColumnIterator> colMap = new HashMap<String, ExternalColumnIterator>();
	/**
	 * mapping table from column name to column index, will be build after every
	 * SQL statement
	 */
	private Map<String, Integer> posMap = null;

	/**
	 * @param namespace
	 * @param parent
	 * @param connection
	 * @param parentRecords
	 * @param entries
	 * @throws SQLException
	 */
	public ExternalIterator(String namespace, StructuredNode parent, Connection connection, ResultSet parentRecords, List<DataEntrySource> entries, String elementName) throws SQLException {
		super();
		this.namespace = namespace;
		this.parent = parent;
		this.connection = connection;
		this.parentRecords = parentRecords;
		
		try {
			factory = OrchestraFactoryLoader.newXMLDatatypeFactory();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to create DatatypeFactory", e);
		}

		// With an element name, only entries of that name run; if none match, nothing is iterated.
		this.entries = filterEntries(entries, elementName);
		nextResultSet();
	}
	
	/**
	 * A null name returns the given list itself; otherwise matching entries are copied in order,
	 * so names [a, b, a] filtered by a yield both a entries.
	 */
	private static List<DataEntrySource> filterEntries(List<DataEntrySource> entries, String elementName) {
		if (elementName == null)
			return entries;
		List<DataEntrySource> filtered = new ArrayList<DataEntrySource>();
		for (DataEntrySource entry : entries) {
			if (elementName.equals(entry.getName()))
				filtered.add(entry);
		}
		return filtered;
	}

	/**
	 * setup the next statement for usage
	 * 
	 * @return
	 * @throws SQLException
	 */
	private boolean nextResultSet() throws SQLException {
		// callNext is cleared so that hasNext doesn't call next on the closed, nulled result set.
		if(entryIndex >= entries.size()) {
			callNext = false;
			return false;
		}

		dataEntry = entries.get(entryIndex++);
		name = new QName(namespace, dataEntry.getName());
		
		
		PreparedStatement statement = DatabaseEntryHelper.getStatement(dataEntry, connection, parentRecords);
		
		resSet = statement.executeQuery();
		// The new result set stands before its first row, so the next hasNext must advance it.
		callNext = true;
		// Columns differ per statement, so the cached child list and column iterators are dropped.
		this.columnList = null;
		colMap.clear();
		// Maps each column label to its 1-based index; a query returning ID, NAME maps ID to 1 and
		// NAME to 2, and with duplicate labels the later column wins.
		posMap = new HashMap<String, Integer>();
		ResultSetMetaData meta = resSet.getMetaData();
		for (int i=0;i<meta.getColumnCount();i++)
			posMap.put(meta.getColumnLabel(i+1), i+1);
		return true;
	}
	
	@Override
	public String toString() {
		// name stays null when no entry matched.
		return "ExternalIterator on " + (name != null ? name.getLocalPart() : null);
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.NodeIterator#hasNext()
	 */
	public boolean hasNext() throws Exception {
		// advance the result set only once until next() has consumed the row
		if (callNext) {
			hasNext = resSet.next();
			callNext = false;
		}
		// A query that has run out is closed and the next entry started; the recursion steps past
		// entries with no rows, so three empty entries followed by one with rows still yield that
		// row.
		if (!hasNext) {
			close();
			if (nextResultSet())
				return hasNext();
		}
		return hasNext;
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.NodeIterator#next()
	 */
	public StructuredNode next() throws Exception {
		// Calling next() without a prior hasNext() advances through hasNext(), so it also moves on to
		// the next entry.
		if (callNext) {
			hasNext();
		}
		if (!hasNext)
			throw new NoSuchElementException("no more elements available");
		// Marks the row consumed: the next hasNext advances, and callNext being true is what keeps
		// getChildValue usable on the returned node.
		hasNext=false;
		callNext = true;
		// The same instance is returned for every row, so callers must read values before calling
		// hasNext again.
		return this;
	}

	/**
	 * Clearing callNext keeps a later hasNext from calling next on the released result set until
	 * nextResultSet opens another.
	 */
	public void close() throws Exception {
		hasNext = false;
		callNext = false;
		ResourceHelper.close(resSet);
		resSet = null;
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredNode#getName()
	 */
	public QName getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredNode#getNodeValue(emds.util.type.SimpleType, java.lang.Object)
	 */
	public Object getNodeValue(SimpleType valueType, Object defaultValue) throws Exception {
		// A row has no value of its own; its values are read per column through getChildValue or
		// getChildren.
		throw new TechnicalException("getNodeValue is not supported",false);
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredNode#getParent()
	 */
	public StructuredNode getParent() throws Exception {
		return parent;
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredNode#hasChildren()
	 */
	public boolean hasChildren() {
		return true;
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredNode#getAttributeNames()
	 */
	@SuppressWarnings("unchecked")
	public Collection<QName> getAttributeNames() {
		return Collections.EMPTY_LIST;
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredNode#getAttrValue(javax.xml.namespace.QName, emds.util.type.SimpleType, java.lang.Object)
	 */
	public Object getAttrValue(QName attrName, SimpleType valueType, Object defaultValue) throws Exception{
		throw new TechnicalException("getAttrValue is not supported",false);
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredNode#getChildValue(javax.xml.namespace.QName, emds.util.type.SimpleType, java.lang.Object)
	 */
	public Object getChildValue(QName elementName, SimpleType valueType, Object defaultValue) throws Exception {
		// Only the local part is used; the namespace of the requested name is ignored.
		return getChildValue(elementName.getLocalPart(), valueType, defaultValue);
	}
	
	private Object getChildValue(String label, SimpleType valueType, Object defaultValue) throws Exception {
		// callNext is false between hasNext and next, when resSet may already stand on a later row
		// than the node the caller holds, so a read then would return another row's values.
		if (!callNext)
			throw new IllegalStateException("after call of hasNext the StructuredNode returned from ExternalIterator is invalid");
		// Labels the current query lacks yield the default, for example CITY when the query
		// returns only ID and NAME.
		Integer position = posMap.get(label);
		if (position == null)
			return defaultValue;
		
		// Conversions follow ExternalColumn.getNodeValue, but the column is located by label
		// rather than by a fixed index.
		if (valueType == null || valueType == SimpleTypes.STRING) {
			String result = resSet.getString(position);
			if (defaultValue != null && (result == null || result.length()==0))
				return defaultValue;
			return result;
		} else if (valueType == SimpleTypes.DECIMAL)
			return resSet.getBigDecimal(position);
		else if (valueType == SimpleTypes.INTEGER) {
			BigDecimal value = resSet.getBigDecimal(position);
			if (value == null) return null;
			return value.toBigInteger();
		} else if (valueType == SimpleTypes.LONG)
			return resSet.getLong(position);
		else if (valueType == SimpleTypes.INT)
			return resSet.getInt(position);
		else if (valueType == SimpleTypes.DOUBLE)
			return resSet.getDouble(position);
		else if (valueType == SimpleTypes.FLOAT)
			return resSet.getFloat(position);
		else if (valueType == SimpleTypes.BOOLEAN)
			return resSet.getBoolean(position);
		else if (valueType == SimpleTypes.DATE) {
			Date date = resSet.getDate(position);
			if (date == null) return null;
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(date);
			return factory.newXMLGregorianCalendarDate(cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH) + 1, cal.get(GregorianCalendar.DAY_OF_MONTH), DatatypeConstants.FIELD_UNDEFINED);
		} else if (valueType == SimpleTypes.DATETIME) {
			Timestamp date = resSet.getTimestamp(position);
			if (date == null) return null;
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(date);
			return factory.newXMLGregorianCalendar(
					cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH) + 1, cal.get(GregorianCalendar.DAY_OF_MONTH),
					cal.get(GregorianCalendar.HOUR_OF_DAY), cal.get(GregorianCalendar.MINUTE), cal.get(GregorianCalendar.SECOND), cal.get(GregorianCalendar.MILLISECOND), DatatypeConstants.FIELD_UNDEFINED);
		} else if (valueType == SimpleTypes.TIME) {
			Time date = resSet.getTime(position);
			if (date == null) return null;
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(date);
			return factory.newXMLGregorianCalendarTime(cal.get(GregorianCalendar.HOUR_OF_DAY), cal.get(GregorianCalendar.MINUTE), cal.get(GregorianCalendar.SECOND), cal.get(GregorianCalendar.MILLISECOND), DatatypeConstants.FIELD_UNDEFINED);			
		} else if (valueType == SimpleTypes.DURATION) {
			return factory.newDuration(resSet.getLong(position));
		} else
			throw new TechnicalException("Invalid type format received",false);
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredNode#getChildren()
	 */
	public NodeIterator getChildren() throws EpiBaseException {
		// Built once per query and reused for every row, since the column nodes read resSet at
		// fixed indexes rather than holding values.
		if (columnList == null) {
			try {
				columnList = new ArrayList<ExternalColumn>();
				ResultSetMetaData metaData = resSet.getMetaData();
				for (int i=1; i<= metaData.getColumnCount(); i++) {
					// Each column node takes its label in this entry's namespace and has this row
					// as its parent.
					columnList.add(new ExternalColumn(this, new QName(name.getNamespaceURI(), metaData.getColumnLabel(i)), resSet, i));
				}
			} catch (SQLException e) {
				throw new TechnicalException("Faild to get column list",e,true);
			}
		}
		return new ChildIterator(this.columnList);
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredNode#selectNextSiblings(javax.xml.namespace.QName)
	 */
	public NodeIterator selectNextSiblings(QName elementName) throws TechnicalException {
		return new NullIterator();
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredNode#selectChildren(javax.xml.namespace.QName)
	 */
	public NodeIterator selectChildren(QName elementName) throws TechnicalException {
		return selectChildren(elementName.getLocalPart());
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredNode#selectChildren(java.lang.String)
	 */
	public NodeIterator selectChildren(String elementName) throws TechnicalException {
		// Child entries named elementName win over a column of the same name: a child entry ORDERS
		// runs its own query against this row, and without one ORDERS is looked up as a column.
		List<DataEntrySource> filteredChildEntries = filterEntries(dataEntry.getChilds(), elementName);
		if (!filteredChildEntries.isEmpty()) {
			// The nested iterator takes resSet as its parent records, so its JoinColumn values
			// come from this row, and it must be read before this iterator advances.
			try {
				// there are defined child statements
				// make a new statement, replace the actual
				return new ExternalIterator(namespace, this, connection, resSet, filteredChildEntries, elementName);
			} catch (SQLException sqle) {
				throw new TechnicalException("failed to select children",sqle,true);
			}
		} else {
			// this is a element replacement
			ExternalColumnIterator it = colMap.get(elementName);
			// A cached column iterator is reused unless it has been consumed, in which case a
			// fresh one replaces it; either way reset gives the caller one pass.
			if (it == null || it.isOnEnd()) {
				try {
					// findColumn resolves the label to its 1-based index and throws SQLException
					// for an unknown column, which is rethrown as a TechnicalException.
					it = new ExternalColumnIterator(this, new QName(name.getNamespaceURI(), elementName), resSet, resSet.findColumn(elementName));
				} catch (SQLException sqle) {
					throw new TechnicalException("failed to select children",sqle,true);
				}
				colMap.put(elementName, it);
			}
			it.reset();
			return it;
		}
	}

}
