/*
 * Exposes a stored paged message for export as a raw page dump. The constructor looks up the
 * message store service, takes the persistent factory that owns the message, opens its content
 * reader, and keeps the DocumentReader channel and the page manager behind it. exportTo streams
 * three page types in a fixed order from that page manager. close releases the document reader.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.ContentReader;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.RemoteContent;
import emds.epi.impl.messagestore.persistent.PersistentMessageFactory;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.OutputStream;

public class PageRemoteContent implements RemoteContent {
	
	private DocumentReader documentReader;
	private PageManager pageManager;
	
	public PageRemoteContent(String messageIdentifier) throws EpiBaseException {
		MessageStore msgStore = ServiceRegistry
		.getServiceInstance("MessageStore", MessageStore.class);
	
		PersistentMessageFactory messageFactory = 
			(PersistentMessageFactory) msgStore.getMessageFactory(messageIdentifier);
		
		
		ContentReader contentReader = messageFactory.getContentReader(messageIdentifier);
		documentReader = contentReader.getInputChannel(DocumentReader.class);
		pageManager = documentReader.getPageManager();
	}

	public void prepareExport(MessageProperties properties) throws EpiBaseException {
	}

	/**
	 * Writes one section: the page type, then the ID, fill size and that many data bytes for each
	 * page from ID 0 upward, then -1. Example: two pages filled to 100 and 40 bytes give type, 0,
	 * 100, 100 bytes, 1, 40, 40 bytes, -1.
	 */
	public void exportPageType(OutputStream out, short pageType) throws IOException {
		int pageID = 0;
		BinaryPage page = null;
		
		StreamHelper.writeInt(out, pageType);
		
		// Stops at the first ID the page manager cannot read, so pages after a gap in the IDs are
		// not exported.
		while((page = pageManager.tryReadPage(pageID, pageType)) != null) {
			StreamHelper.writeInt(out, pageID);
			//Write page size for sanitycheck
			StreamHelper.writeInt(out, page.getFillSize());
			
			out.write(page.getPageData(), 0, page.getFillSize());
			pageID ++;
		}
		
		// Page IDs count up from 0, so -1 cannot be mistaken for a page and marks the end of the
		// section.
		StreamHelper.writeInt(out, -1);
	}
	
	/**
	 * Anyone reading the dump must expect the sections in this data, dictionary, name order.
	 */
	public void exportTo(OutputStream out) throws IOException {
		exportPageType(out, Constants.DATA_PAGE);
		exportPageType(out, Constants.DICT_PAGE);
		exportPageType(out, Constants.NAME_PAGE);
	}

	public void close() throws EpiBaseException {
		try {
			documentReader.close();
		} catch (IOException e) {
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.failed_to_close_document_reader"),
									e,
									false );
		}
		
	}

	public String getRepresentationName() {
		return "PageRemoteContent";
	}
	
	

}
