/*
 * Builds a paged message by copying pages into the page manager of its content writer.
 * initializeMessageBuilder runs the superclass setup and then fetches the PageManager output
 * channel from the inherited content writer. importFromPageManager copies every page type from a
 * source page manager into it. getMessage wraps the identifier, type and writer properties in a
 * PagedMessage. close closes that page manager but only logs a failure.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.messagestore.persistent.PersistentMessageBuilderImpl;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

public class PagedBuilder extends PersistentMessageBuilderImpl {

	private PageManager pageManager;

	public PagedBuilder(){
		super();
		
	}

	@Override
	public void initializeMessageBuilder(BaseMessageFactory messageFactory,
			String messageIdentifier, QName msgType,
			Map<String, String> properties, QualityOfService qos,
			Date timeCreated) throws EpiBaseException {
		super.initializeMessageBuilder(messageFactory, messageIdentifier, msgType, properties, qos, timeCreated);
		
		// Fetched only after the superclass call, from the inherited content writer;
		// importFromPageManager writes into this page manager.
		this.pageManager =
			this.contentWriter.getOutputChannel(PageManager.class);
	}
	
	public String getBuilderName() {
		return PagedBuilder.class.getCanonicalName();
	}

	public void setMessageType(QName type) throws EpiBaseException {
		this.messageType = type;
	}

	public Message getMessage() throws EpiBaseException {
		return new PagedMessage(messageType, messageIdentifier, contentWriter.getMessageProperties());
	}

	public void close() throws EpiBaseException {
		if( this.pageManager != null )
		try {
			this.pageManager.close();
		} catch (IOException e) {
			// Logged rather than thrown, so closing in a finally block, as
			// PagedMessage.exportMessageTo does, does not replace an earlier exception.
			LogHelper.logError("failed to close page builder", e);
		}
			
	}
	
	/**
	 * Copies pages of one type from ID 0 upward and stops at the first ID the source cannot read.
	 * Pages are written unchanged, keeping their IDs, as new pages of the target.
	 */
	private void copyPages(short pageType, PageManager in, PageManager out) throws IOException {
		BinaryPage page = null;
		int pageID = 0;
		while((page = in.tryReadPage(pageID, pageType)) != null) {
			page.setLoadedFromExternal(false);
			out.writePage(page);
			pageID ++;
		}
	}

	/**
	 * Types are copied in Constants.PAGE_TYPES order. An IOException on any type ends the import,
	 * and pages already written to the target stay there.
	 */
	public void importFromPageManager(PageManager source) throws TechnicalException  {
		try {
			for(byte pageType: Constants.PAGE_TYPES) 
				copyPages(pageType, source, pageManager);
		} catch (IOException e) {
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.failed_to_copy_binary_pages"), 
					e, 
					true
			);
		}
		
	}
	

	@Override
	public String getMessageClassName() {
		return PagedMessage.class.getCanonicalName();
	}
	
}
