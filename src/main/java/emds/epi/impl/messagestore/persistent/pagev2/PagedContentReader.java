/*
 * Reads the content of a paged message. initialize stores the metadata, resolves the page manager
 * class named by the PAGEMANAGER property and loads the message properties from the content
 * provider. The page manager is created on the first channel request, initialized with the
 * metadata, the properties and true, and then cached, so every channel handed out shares it.
 * getInputChannel offers that page manager, a PagedInputStream over data pages, or a
 * DocumentReader built on it. finish closes what was handed out.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.ContentProvider;
import emds.epi.decl.server.message.ContentReader;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.namespace.QName;

public class PagedContentReader implements ContentReader {
    	
	static final String DATABASE_MODE = "DATABASE";
	

	private MessageProperties properties;
	private QName contentType;
	protected String messageIdentifier;
	private String messageClassName;
	private Properties props;
	private Class<PageManager> pageManagerClass;
	private DocumentReader documentReader;
	private PageManager pageManager;
	private InputStream in;
	
	private ContentProvider contentProvider;
	
	public PagedContentReader() throws EpiBaseException {	}


	private MessageMetaData metaData;

	public void initialize(ContentProvider contentProvider, MessageMetaData metaData,
			Properties props, MessageProperties messageProps) throws EpiBaseException {

		this.metaData = metaData;
		this.contentProvider = contentProvider;
		
		this.props = props;
		this.messageIdentifier = 
			metaData.getMessageIdentifier();
			
			
		this.contentType = metaData.getMessageType();
		this.messageClassName = 
			metaData.getClassName();
		
		try {
			// The missing-property exception is thrown inside the try. The catch below wraps it,
			// so the caller gets the failed-to-create-reader exception with it as the cause.
			if (!this.props.containsKey("PAGEMANAGER")) {
				throw new TechnicalException(
						LocalizedStringRepository.get("exception.pagemanager-property_not_set_in_orchestra_configuration"),
										false );
			}
			
			// The cast is unchecked here. A class that does not implement PageManager only fails
			// when getPageManager instantiates it, where the error is wrapped.
			this.pageManagerClass = (Class<PageManager>) this.getClass().getClassLoader()
					.loadClass(props.getProperty("PAGEMANAGER"));
			
			this.properties = 
				this.contentProvider.loadProperties(
						this.messageIdentifier,
						this.contentType);
			
		} catch (Exception e) {
			throw new TechnicalException(
				LocalizedStringRepository.get("exception.failed_to_create_content_reader"),
				e,
				true);
		}
		
		
		
	}

	/**
	 * Each call builds a new DocumentReader on the shared page manager and keeps only the latest
	 * one in the field, which is the one finish closes.
	 */
	private DocumentReader getDocumentReader() throws TechnicalException {
		try{
			this.documentReader = new DocumentReader(
					getPageManager());
			
			return this.documentReader;
		} catch(Exception e) {
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.failed_to_create_content_reader"),
					e,
					true );
		}
	}
	
	
	
	private PageManager getPageManager() throws TechnicalException {
		if( this.pageManager != null )
			return this.pageManager;
		
		try {
			this.pageManager = this.pageManagerClass.newInstance();
			// This reader passes true as the last argument, while PagedContentWriter passes false
			// for the same initialize call.
			this.pageManager.initialize(
				this.metaData,
				this.props,
				true);
			return this.pageManager;
		} 
		catch (Exception e) {
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.failed_to_create_pagemanager_instance"),
					e,
					true );
		}
	}
	
	public String getMessageClassName() {
		return this.messageClassName;
	}
	
	public QName getMessageType() {
		return this.contentType;
	}

	public MessageProperties getMessageProperties() {
		return this.properties;
	}

	/**
	 * Closes the input stream first, then the document reader if one was handed out; the page
	 * manager is closed directly only when no document reader was handed out.
	 */
	public void finish() throws EpiBaseException {
		try {
			if( this.in != null )
				this.in.close();
			
			if( this.documentReader != null ){
				this.documentReader.close();
				this.documentReader = null;
			}
			else if( this.pageManager != null )
				this.pageManager.close();
		}
		catch(IOException io)
		{
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.failed_to_close_content_reader"),
					io,
					true );
		}
	}

	@Override
	public <T> T getInputChannel(Class<T> readerClass) throws EpiBaseException {
		// Each check passes for the named type or any of its supertypes, and the checks run in
		// this order. For example, a request for Object.class matches the first check and returns
		// the page manager.
		if( readerClass.isAssignableFrom(PageManager.class) )
			return readerClass.cast( this.getPageManager() );
		if( readerClass.isAssignableFrom(InputStream.class) ) {
			try {
				// A new stream starting at data page 0 replaces any earlier one, and finish closes
				// only the latest.
				this.in = new PagedInputStream(getPageManager(), Constants.DATA_PAGE);
			} catch (IOException e) {
				throw new TechnicalException(
					LocalizedStringRepository.get("exception.failed_to_create_input_stream_for_paged_access"),
					e, 
					false);
			}
			
			return readerClass.cast( this.in );
		} else if( readerClass.isAssignableFrom(DocumentReader.class) ) {
			return readerClass.cast( this.getDocumentReader() );
		}
		
		throw new TechnicalException(
				LocalizedStringRepository.get("exception.required_interface_for_output_channel_not_availalbe"),
				false);
		
	}
	
	

	/**
	 * Uses the same three supertype checks as getInputChannel, so both agree on which requests
	 * succeed.
	 */
	public <T> boolean supportsInputChannel(Class<T> readerClass) {
		return readerClass.isAssignableFrom(DocumentReader.class) ||
			readerClass.isAssignableFrom(PageManager.class) ||
			readerClass.isAssignableFrom(InputStream.class);
			
	}


	@Override
	public boolean isMassdata() {
		return true;
	}
}
