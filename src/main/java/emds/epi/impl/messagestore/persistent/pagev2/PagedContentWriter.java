/*
 * Writes the content of a paged message through a page manager whose class comes from the
 * PAGEMANAGER property. initialize creates and initializes that page manager and starts a fresh
 * property set. Callers then take an output channel and fill it: the shared DocumentBuilder, the
 * page manager itself, or a PagedOutputStream over data pages. finish closes the stream, flushes
 * the builder or else the page manager, and only then hands the properties to the content
 * provider. close releases the same resources without writing properties.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.ContentProvider;
import emds.epi.decl.server.message.ContentWriter;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.impl.messagestore.MessagePropertiesImpl;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.namespace.QName;

public class PagedContentWriter implements ContentWriter {
	

	static final String DATABASE_MODE = "DATABASE";
	
	private PageManager pageManager;
	private DocumentBuilder documentBuilder;
	private QName messageType;
	private MessageProperties messageProperties;
	protected ContentProvider contentProvider;
	private String messageIdentifier;
	private PagedOutputStream outputStream;

	protected MessageMetaData metaData;
	
	public PagedContentWriter() throws EpiBaseException {
	}
	
	public void initialize(ContentProvider contentProvider, MessageMetaData metaData, Properties props)
			throws EpiBaseException {
		
		this.contentProvider = contentProvider;
		this.messageIdentifier = metaData.getMessageIdentifier();
		this.messageType = metaData.getMessageType();
		this.metaData = metaData;
		
		// Checked before the try, so this exception reaches the caller as it is, not wrapped like
		// the initialization failures below.
		if (!props.containsKey("PAGEMANAGER")) {
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.pagemanager-property_not_set_in_orchestra_configuration"),
									false );
		}
		
		try
		{
			String pageManagerClass = props.getProperty("PAGEMANAGER");
			
			// Loaded through this class's own class loader. A class that cannot be loaded, created
			// or cast ends in the wrapped failed-to-initialize exception.
			this.pageManager = (PageManager) 
				this.getClass().getClassLoader().loadClass(pageManagerClass).newInstance();
			this.pageManager.initialize(this.metaData, props, false);		
			this.messageProperties = new MessagePropertiesImpl(messageIdentifier, this.messageType, null);
		} 
		catch(Exception e)
		{
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.failed_to_initialize_page_writer"),
					e,
					false);
		}
	}

	public void setMessageType(QName messageType) {
		this.messageType = messageType;
	}

	public MessageProperties getMessageProperties() {
		return this.messageProperties;
	}
	
	/**
	 * Order: the stream is closed first (its last page goes to the page manager), then the builder
	 * or page manager is flushed, and the properties are written only after the content is flushed.
	 */
	public void finish() throws EpiBaseException {
		try {
			if( this.outputStream != null ) {
				this.outputStream.close();
				this.outputStream = null;
			}
			// When a DocumentBuilder was handed out, it is flushed instead of the page manager it
			// was built on.
			if( this.documentBuilder != null )
				this.documentBuilder.flush();
			else
				this.pageManager.flush();
		} catch (IOException e) {
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.failed_to_close_message_builder"),
									e,
									true );
		}		
		
		// Reached only when closing and flushing succeeded, because a failure above throws first.
		this.contentProvider.writeProperties(
			this.metaData, 
			this.messageProperties);
	}
	
	/**
	 * Unlike finish, this leaves outputStream set and writes no properties.
	 */
	public void close() throws EpiBaseException {
		try {
			if( this.outputStream != null )
				this.outputStream.close();
			if( this.documentBuilder != null )
				this.documentBuilder.close();
			else
				this.pageManager.close();
		} catch (IOException e) {
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.failed_to_close_message_builder"),
									e,
									true );
		}		
	}


	@Override
	public <T> T getOutputChannel(Class<T> builderClass)
			throws EpiBaseException {

		// Requests match exact classes here, as in supportsOutputChannel.
		// Repeated DocumentBuilder requests share one builder.
		if( builderClass.equals(DocumentBuilder.class) ) {
			if( this.documentBuilder == null )
				this.documentBuilder = new DocumentBuilder(this.pageManager);
			
			return builderClass.cast(this.documentBuilder);			
		}
		else
		if( builderClass.equals(PageManager.class) )
		{
			return builderClass.cast(this.pageManager);
		}
		else
		if( builderClass.equals(OutputStream.class) )
		{
			// Each request creates a new stream on data pages and replaces the field, so finish
			// and close reach only the latest one.
			this.outputStream = 
				new PagedOutputStream(this.pageManager, Constants.DATA_PAGE);
			return builderClass.cast(this.outputStream);
		}
		
		throw new TechnicalException(
				LocalizedStringRepository.get("exception.no_messagebuilder_configured"),				
				false);
	}
	
	/**
	 * Matches the same three exact classes that getOutputChannel serves, so subclasses and
	 * supertypes are refused by both.
	 */
	public <T> boolean supportsOutputChannel(Class<T> builderClass) {
		return builderClass.equals(DocumentBuilder.class) ||
			builderClass.equals(PageManager.class) ||
			builderClass.equals(OutputStream.class);
	}

	@Override
	public void removeMessage() throws EpiBaseException {
		this.pageManager.removeAllMessageData();
		// The page manager was opened for writing (with its writer thread) only for the removal.
		close();
	}
	
	@Override
	public MessageMetaData getMessageMetaData() {
		return this.metaData;
	}
}
