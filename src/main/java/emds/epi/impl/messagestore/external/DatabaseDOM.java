package emds.epi.impl.messagestore.external;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.DataEntrySource;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.TypeAdjustmentHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents database result entries as DOM Document
 */
public class DatabaseDOM implements DOMRepresentation {

	/**
	 * Null until createFromDatabase runs, so getDocument returns null before then and
	 * getDocumentClone throws a NullPointerException.
	 */
	Document doc;
	TypeAdjustmentHelper typeHelper = new TypeAdjustmentHelper();

	/**
	 * Builds database result entries as DOM Document from a external database message in DOM
	 * @param extMessage external database message
	 * @throws SQLException
	 * @throws EpiBaseException
	 */
	public void createFromDatabase(ExternalDatabaseMessage extMessage) throws SQLException, EpiBaseException {
		// The finally block calls relaseAll on every entry even when a query or the DOM building
		// fails.
		try {
			Connection connection = extMessage.getDatabaseConnection();

			doc = XMLHelper.newDocument();
			// Only the root element carries the message type's namespace; row elements below it
			// are created without one.
			Element rootElement = doc.createElementNS(extMessage.getMessageType().getNamespaceURI(), extMessage.getMessageType().getLocalPart());
			doc.appendChild(rootElement);

			for (DataEntrySource dataEntry : extMessage.getDataEntries())
				createEntry(connection, dataEntry, null, rootElement);
		} finally {
			for (DataEntrySource dataEntry : extMessage.getDataEntries())
				dataEntry.relaseAll();
		}
	}
	
	/**
	 * Creates a database result entry
	 * @param connection
	 * @param dataEntry
	 * @param resSetParent
	 * @param parent
	 * @throws DOMException
	 * @throws SQLException
	 */
	private void createEntry(Connection connection, DataEntrySource dataEntry, ResultSet resSetParent, Element parent)
	throws DOMException, SQLException {

		PreparedStatement statement = null;
		ResultSet resSetChild = null;

		try {

			// Child entries receive the parent's current row so their join columns bind to it;
			// top-level entries pass null.
			statement = DatabaseEntryHelper.getStatement(dataEntry, connection, resSetParent);

			resSetChild = statement.executeQuery();

			// Each row becomes one element named after the entry. Child entries are queried once
			// per parent row and nested inside it before the row is appended.
			while (resSetChild.next()) {
				Element rowElement = doc.createElement(dataEntry.getName());

				interateOverResultset(rowElement, resSetChild);

				for (DataEntrySource dataEntryChild : dataEntry.getChilds())
					createEntry(connection, dataEntryChild, resSetChild, rowElement);

				parent.appendChild(rowElement);
			}

		} finally {
			// Only the result set is closed; the statement stays cached on the entry for reuse.
			ResourceHelper.close(resSetChild);
		}

	}
	
	/**
	 * Checks if a column name is a valid XML tag name
	 * @param column
	 * @param data
	 * @return valid tagName
	 */
	private String makeXMLName(int column, String data) {
		// A label starting with a digit gets an underscore, e.g. "2nd" becomes "_2nd", because an
		// XML name cannot start with a digit. No other characters are checked, and an empty label
		// makes charAt throw.
		char c = data.charAt(0);
		if( c >= '0' && c <= '9') {
			return "_" + data;
		} else {
			return data;
		}
	}
	
	/**
	 * Iterates over the columns of the current row and adds each value as child element.
	 * @param parent
	 * @param resSet
	 * @throws SQLException
	 */
	private void interateOverResultset(Element parent, ResultSet resSet) throws SQLException {
		
		ResultSetMetaData resMeta = resSet.getMetaData();
		for (int i=1; i<=resMeta.getColumnCount(); i++) {
			
			// JDBC columns are 1-based. A null value becomes an empty element, so null and an
			// empty string give the same output.
			Object objData = typeHelper.adjustDatbaseObject(resSet.getObject(i));

			String column = makeXMLName(i, resMeta.getColumnLabel(i));
			
			XMLHelper.createChildElementAndContent(doc, parent, column, objData  != null ? objData.toString() : "");
		}
	}
	
	/* (non-Javadoc)
	 * @see emds.epi.decl.server.message.DOMRepresentation#getDocument()
	 */
	public Document getDocument(){
		return doc;
	}

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.message.DOMRepresentation#getDocumentClone()
	 */
	public Document getDocumentClone()throws EpiBaseException{
		return (Document)doc.cloneNode(true);
	}

	@Override
	public void close() throws EpiBaseException {
	}
	
	public String getRepresentationName() {
		return "DOMRepresentation.DatabaseDOM";
	}
}
