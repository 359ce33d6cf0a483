/*
 * Holds the state shared by database message builders: the message type, the quality of service,
 * the identifier, the target database reference and an ordered list of data entry sources for
 * subclasses to turn into a message. Initialization keeps only the type, the quality of service
 * and the identifier; the factory, properties and date arguments are not stored. The type can be
 * replaced later through setMessageType.
 */
package emds.epi.impl.messagestore.external;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.DBMessageBuilder;
import emds.epi.decl.server.message.DataEntrySource;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public abstract class DBMessageBuilderBase implements DBMessageBuilder, MessageBuilder {
	protected QName messageType;
	protected Reference<DatabaseEnvironmentEntry> database;
	protected QualityOfService qos;
	/**
	 * Filled by addDataEntry in call order; duplicates are kept and nothing here removes entries.
	 */
	protected List<DataEntrySource> entries = new ArrayList<DataEntrySource>();
	protected String messageIdentifier = null;
	protected MessageProperties messageProperties = null;
	
	
	public void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentifier, QName messageType, Map<String, String> properties,	QualityOfService qos, Date date) throws EpiBaseException {		
		this.messageType = messageType;
		this.qos = qos;
		this.messageIdentifier = messageIdentifier;
	}


	public void addDataEntry(DataEntrySource entry) {
		entries.add(entry);
	}
	
	public void setDatbase(Reference<DatabaseEnvironmentEntry> database) {
		this.database = database;
	}

	
	/**
	 * Fixed text, the same for every subclass.
	 */
	public String getBuilderName() {
		return "DBMessageBuilderImpl";
	}
	
	public void setMessageType(QName messageType) throws EpiBaseException {
		this.messageType = messageType;
	}
	public void close() throws EpiBaseException {
	}
	
}
