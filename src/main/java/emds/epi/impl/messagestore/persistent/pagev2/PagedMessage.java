/*
 * Represents a stored paged message by its identifier, type and properties only, and opens content
 * on demand. intGetContent builds a representation from the identifier for four exact classes and
 * returns null for any other. exportMessageTo copies the stored pages into a PagedBuilder obtained
 * from a target factory and returns the message that builder makes.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.ContentReader;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.RemoteContent;
import emds.epi.decl.server.message.SAXRepresentation;
import emds.epi.impl.messagestore.persistent.PersistentMessage;
import emds.epi.impl.messagestore.persistent.PersistentMessageFactory;
import emds.epi.impl.messagestore.persistent.pagev2.dom.PDOMRep;
import emds.epi.impl.messagestore.persistent.pagev2.dom.PDOMSaxRepresentation;
import emds.epi.impl.messagestore.persistent.pagev2.structured.DBStructeredContent;
import emds.mapping.data.StructuredValue;
import emds.util.MessageCheckSum;

import javax.xml.namespace.QName;

public class PagedMessage extends PersistentMessage {

	private static final long serialVersionUID = 1L;
	
	private QName messageType;
	private String messageIdentifier;
	
	public PagedMessage(QName messageType, String messageIdentifier,
			MessageProperties messageProperties) throws EpiBaseException {
		initializeFromExternal(messageIdentifier, messageType, messageProperties );
	}
	
	/**
	 * The fields stay null until initializeFromExternal is called.
	 */
	public PagedMessage( ){ }

	public void initializeFromExternal(String messageIdentifier,
			QName messageType, MessageProperties messageProperties)
			throws EpiBaseException {

		this.messageIdentifier = messageIdentifier;
		this.messageType = messageType;
		this.messageProperties = messageProperties;
		
	}

	public String getMessageID() {
		return this.messageIdentifier;
	}

	public QName getMessageType() {
		return this.messageType;
	}

	@Override
	public <T extends ContentRepresentation> T intGetContent(
			Class<T> representation) throws EpiBaseException {
		// Classes are compared with equals, so a subtype or supertype of a supported
		// representation also gets null.
		try {
		
			if( representation.equals(SAXRepresentation.class ) )
				return representation.cast(new PDOMSaxRepresentation(new PDOMRep(this.messageIdentifier)));
			
			if( representation.equals(StructuredValue.class) )
				return representation.cast(new DBStructeredContent(this.messageIdentifier));
			
			if( representation.equals(DOMRepresentation.class) )
				return representation.cast(new PDOMRep(this.messageIdentifier));
			
			if( representation.equals(RemoteContent.class) )
				return representation.cast(new PageRemoteContent(this.messageIdentifier));
			
		} catch( Exception e ) {
			// Any exception while building a representation is wrapped, without a localized
			// message.
			throw new TechnicalException(		
					e,
					false);
		}
		
		return null;
	}
	
	public boolean isStructured() {
		return true;
	}

	/**
	 * Defaults to MD5 with a non-hex result form.
	 */
	public String getFingerPrint() throws EpiBaseException {
		return getFingerPrint("MD5", false);
	}

	public String getFingerPrint(String alorithm, boolean asHex)
			throws EpiBaseException {
		return MessageCheckSum.getFingerprint(this, alorithm, asHex );
	}

	@Override
	public boolean isMassData() {
		return true;
	}

	/**
	 * The source page manager comes from a content reader of the factory that owns this message.
	 * The target factory supplies a PagedBuilder for import, which copies every page type, is
	 * finished and yields the new message; createNewIdentifier is passed through to that factory.
	 */
	public Message exportMessageTo(MessageFactory factory,
			boolean createNewIdentifier) throws EpiBaseException {
		
		MessageStore messageStore = 
			ServiceRegistry.getServiceInstance(
					"MessageStore", MessageStore.class );
		
		PersistentMessageFactory persistentSource = 
			(PersistentMessageFactory) messageStore.getMessageFactory(this.getMessageID());
	
		ContentReader reader = null;
		
		PageManager sourcePageMgr = null;
		PagedBuilder pagedBuilder = null;
		
		try {
			reader = persistentSource.getContentReader(this.getMessageID());
			sourcePageMgr = reader.getInputChannel(PageManager.class);
					
			pagedBuilder = 
				factory.getBuilderForImport(this, 
						PagedBuilder.class, 
						true, 
						createNewIdentifier);
			
			pagedBuilder.importFromPageManager(sourcePageMgr);
			pagedBuilder.finish();
			return pagedBuilder.getMessage();
		} finally {		
			if( pagedBuilder != null )
				pagedBuilder.close();
			if( reader != null )
				reader.finish();
		}
	}

}
