/*
 * Stores and reads message meta data with SQL statements taken from the statement repository,
 * running them on the JDBC connection held in the runtime context under "DATABASECONTEXT".
 * writeMetaData inserts one row; intLoadMetaData selects one, returning null when none exists,
 * which loadMetaData turns into an exception and isMessageAvailable into false. Properties are
 * loaded and saved through DurableMessageProperties. Statements and result sets are closed here,
 * but the connection itself is not.
 */
package emds.epi.impl.messagestore.persistent;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.message.ContentProvider;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;
import emds.util.jdbc.PreparedEnforcedStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.namespace.QName;

/**
 * default content provider for the database content writers/readers 
 * that implement provider access to the stored data
 * 
 */
public class DatabaseContentProvider implements ContentProvider,ConfigurableObject
{
	/** sql statement to select message meta data from database; */
	static final String SQL_SELECT_MESSAGE = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.databasecontentprovider.SQL_SELECT_MESSAGE");
	/** sql statement to insert message meta data into database */
	static final String SQL_CREATE_MESSAGE = SQLStatementRepository.get("emds.epi.impl.messagestore.persistent.databasecontentprovider.SQL_CREATE_MESSAGE");

	/**
	 * default constructor
	 * 
	 */
	public DatabaseContentProvider()
	{}
	

	@Override
	public MessageMetaData writeMetaData(String messageIdentifier, QName messageType, String className, Date date) throws EpiBaseException
	{
		Connection connection = null;
		PreparedStatement statement = null;
		try
		{
			connection =  RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",Connection.class);
			statement = connection.prepareStatement(SQL_CREATE_MESSAGE);
			statement.setString(1,messageIdentifier);
			statement.setString(2,messageType.toString());
			// The same instant is bound to parameters 3 and 5, so both timestamp columns of a new
			// row start out equal.
			statement.setTimestamp(3,new Timestamp(date.getTime()));
			statement.setString(4,className);
			statement.setTimestamp(5,new Timestamp(date.getTime()));
			statement.execute();
			// The result is built from the arguments rather than re-read from the row, so it
			// matches what was just inserted.
			return new MessageMetaData(messageIdentifier,messageType,className,date,null);
		}
		catch (Exception e)
		{
			throw new TechnicalException(e,true);
		}
		finally
		{
			ResourceHelper.close(statement);
		}
	}
	
	public MessageMetaData intLoadMetaData(String messageIdentifier) throws EpiBaseException
	{
		PreparedEnforcedStatement selStatement = null;
		ResultSet resSet = null;
		try
		{
		  Connection connection =  RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT",Connection.class);
		  selStatement = new PreparedEnforcedStatement(connection,SQL_SELECT_MESSAGE);
		  selStatement.setString(1,messageIdentifier);
		  resSet = selStatement.executeQueryWithNonEmptyData();
		  // no error it just means the message is not in the store
		  if (resSet == null)
			  return null;
		  
		  // Column 1 is not read, since the identifier comes from the argument. The type text is
		  // parsed back with QName.valueOf, which reverses the toString form written on insert,
		  // e.g. "{urn:a}Order" becomes namespace "urn:a" and local part "Order".
		  return new MessageMetaData(messageIdentifier,QName.valueOf(resSet.getString(2)),resSet.getString(3),resSet.getTimestamp(4), null);
		} catch (Exception e)
		{
			// Any failure, a SQL error or a bad stored type string alike, leaves as a
			// TechnicalException.
			throw new TechnicalException(e,true);
		}
		finally
		{
			// The result set is closed before the statement that produced it.
			ResourceHelper.close(resSet);
			ResourceHelper.close(selStatement);
		}
	}

	@Override
	public MessageMetaData loadMetaData(String messageIdentifier) throws EpiBaseException
	{
		MessageMetaData metaData = intLoadMetaData(messageIdentifier);
		if (metaData == null)
			throw new TechnicalException(LocalizedStringRepository.get("exception.message_{0}_not_found_in_message_store",new Object[]{messageIdentifier}),false);
		return metaData;
	}

	public void loadConfiguration(ConfigurationElement element)throws Exception
	{
		// currently no specific configuration needed
	}


	@Override
	public MessageProperties loadProperties(String messageIdentifier,QName messageType) throws EpiBaseException
	{
		return DurableMessageProperties.load(messageIdentifier,messageType);
	}

	@Override
	public void writeProperties(MessageMetaData metaData, MessageProperties messageProperties) throws EpiBaseException
	{
		DurableMessageProperties props = null;
		// Properties of another kind are copied, through their map, into durable properties so
		// that they can be saved.
		if (messageProperties instanceof DurableMessageProperties)
			props = (DurableMessageProperties)messageProperties;
		else
			props = new DurableMessageProperties(metaData.getMessageIdentifier(),messageProperties.getMessageType(),messageProperties.getUnmodifieableMap());
		// In both cases the identifier is set from the meta data, so the properties are saved
		// under the stored message's identifier whatever they held before.
		props.setMessageIdentifier(metaData.getMessageIdentifier());
		props.saveOnCreate();
	}

	@Override
	public boolean isMessageAvailable(String messageIdentifier) throws EpiBaseException
	{
		// An existence check runs the full meta data select and discards the row it finds.
		return intLoadMetaData(messageIdentifier) != null;
	}

	@Override
	public void removeMessage(MessageMetaData metaData) throws EpiBaseException
	{
		// Removal always throws here, whether by meta data or by identifier.
		throw new TechnicalException("currently not supported",false);		
		
	}

	@Override
	public void removeMessageForId(String messageID) throws EpiBaseException
	{
		throw new TechnicalException("currently not supported",false);		
	}
}
