/*
 * Supplies what DatabaseDOM needs to build a document: the root element name from the message
 * type, a JDBC connection, and the top-level data entries whose statements run on that connection
 * in list order.
 */
package emds.epi.impl.messagestore.external;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.message.DataEntrySource;

import java.sql.Connection;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Defines a external database message
 */
public interface ExternalDatabaseMessage {

	public QName getMessageType();
	
	public Connection getDatabaseConnection()throws EpiBaseException;

	public List<DataEntrySource> getDataEntries()throws EpiBaseException;

	public Reference<DatabaseEnvironmentEntry> getDatabaseReference()throws EpiBaseException;
}
