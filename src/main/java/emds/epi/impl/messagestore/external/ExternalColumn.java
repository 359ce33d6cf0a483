/*
 * Exposes one column of a JDBC result set's current row as a leaf node of the mapping data tree.
 * Values are read live from the shared result set at a fixed column index, so the node shows
 * whichever row the result set is on when getNodeValue is called, not the row it was on at
 * construction. The long, int, double, float and boolean reads return JDBC's zero or false for SQL
 * NULL rather than null. The node has no attributes or children: attribute and child lookups
 * return the caller's default, and every selection returns an empty iterator.
 */
package emds.epi.impl.messagestore.external;

import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.NullIterator;
import emds.mapping.data.StructuredNode;
import emds.util.OrchestraFactoryLoader;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

/**
 * Represents a external column as a StructuredNode
 */
public class ExternalColumn implements StructuredNode {

	private static Logger logger = Logger.getLogger("emds.runtime");

	private ResultSet resSet;
	private QName name;
	private StructuredNode parent;

	/**
	 * Stays null if loading fails, since the constructor only logs that error; only the date, time
	 * and duration conversions use it.
	 */
	private DatatypeFactory factory = null;
	
	/**
	 * 1-based JDBC column index into resSet.
	 */
	private int index;

	/**
	 * @param parent
	 * @param name
	 * @param resSet
	 * @param index
	 */
	public ExternalColumn(StructuredNode parent, QName name, ResultSet resSet, int index) {
		this.name = name;
		this.parent = parent;
		this.resSet = resSet;
		this.index = index;

		// A failure to load the factory is logged and swallowed, so it never stops construction.
		try {
			factory = OrchestraFactoryLoader.newXMLDatatypeFactory();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to create DatatypeFactory", e);
		}
		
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
		// A null type is read as a string. With a non-null default, both SQL NULL and an empty
		// string return the default; with a null default, the raw string, possibly null, is
		// returned.
		if (valueType == null || valueType == SimpleTypes.STRING) {
			String result = resSet.getString(index);
			if (defaultValue != null && (result == null || result.length()==0))
				return defaultValue;
			return result;
		} else if (valueType == SimpleTypes.DECIMAL)
			return resSet.getBigDecimal(index);
		else if (valueType == SimpleTypes.INTEGER) {
			// Read as BigDecimal and truncated toward zero, so 12.9 becomes 12 and -12.9 becomes
			// -12; SQL NULL stays null.
			BigDecimal value = resSet.getBigDecimal(index);
			if (value == null) return null;
			return value.toBigInteger();
		} else if (valueType == SimpleTypes.LONG)
			return resSet.getLong(index);
		else if (valueType == SimpleTypes.INT)
			return resSet.getInt(index);
		else if (valueType == SimpleTypes.DOUBLE)
			return resSet.getDouble(index);
		else if (valueType == SimpleTypes.FLOAT)
			return resSet.getFloat(index);
		else if (valueType == SimpleTypes.BOOLEAN)
			return resSet.getBoolean(index);
		else if (valueType == SimpleTypes.DATE) {
			Date date = resSet.getDate(index);
			if (date == null) return null;
			// Fields are taken in the JVM default time zone, and GregorianCalendar months start at
			// 0, so March (2) becomes XML month 3; the time zone is left undefined.
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(date);
			return factory.newXMLGregorianCalendarDate(cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH) + 1, cal.get(GregorianCalendar.DAY_OF_MONTH), DatatypeConstants.FIELD_UNDEFINED);
		} else if (valueType == SimpleTypes.DATETIME) {
			Timestamp date = resSet.getTimestamp(index);
			if (date == null) return null;
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(date);
			// Seconds and milliseconds are passed separately, so 12:30:05.250 gives second 5 and
			// millisecond 250.
			return factory.newXMLGregorianCalendar(
					cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH) + 1, cal.get(GregorianCalendar.DAY_OF_MONTH),
					cal.get(GregorianCalendar.HOUR_OF_DAY), cal.get(GregorianCalendar.MINUTE), cal.get(GregorianCalendar.SECOND), cal.get(GregorianCalendar.MILLISECOND), DatatypeConstants.FIELD_UNDEFINED);
		} else if (valueType == SimpleTypes.TIME) {
			Time date = resSet.getTime(index);
			if (date == null) return null;
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(date);
			// Only the time-of-day fields are kept; any date part of the value is dropped.
			return factory.newXMLGregorianCalendarTime(cal.get(GregorianCalendar.HOUR_OF_DAY), cal.get(GregorianCalendar.MINUTE), cal.get(GregorianCalendar.SECOND), cal.get(GregorianCalendar.MILLISECOND), DatatypeConstants.FIELD_UNDEFINED);			
		} else if (valueType == SimpleTypes.DURATION) {			
			// The column is read as a long and taken as milliseconds, so 90000 gives a 90-second
			// duration; SQL NULL reads as 0.
			return factory.newDuration(resSet.getLong(index));
		} else
			throw new TechnicalException("Invalid type format received",false);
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
		// A column is always a leaf, which matches the empty iterators returned by the selection
		// methods.
		return false;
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
	public Object getAttrValue(QName attrName, SimpleType valueType, Object defaultValue){
		return defaultValue;
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredNode#getChildValue(javax.xml.namespace.QName, emds.util.type.SimpleType, java.lang.Object)
	 */
	public Object getChildValue(QName elementName, SimpleType valueType, Object defaultValue) {
		return defaultValue;
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredNode#getChildren()
	 */
	public NodeIterator getChildren() {
		return new NullIterator();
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
		return new NullIterator();
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredNode#selectChildren(java.lang.String)
	 */
	public NodeIterator selectChildren(String elementName) throws TechnicalException {
		return new NullIterator();
	}
}
