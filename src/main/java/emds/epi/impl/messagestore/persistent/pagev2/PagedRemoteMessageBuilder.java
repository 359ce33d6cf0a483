/*
 * Rebuilds a stored message from a serialized page stream by reading three page-type sections in
 * order and handing every page straight to the PageManager channel fetched at initialization.
 * getMessage flushes and closes that page manager before the base builder finishes and the
 * PagedMessage is returned.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.RemoteMessageBuilder;
import emds.epi.impl.messagestore.persistent.PersistentMessageBuilderImpl;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

public class PagedRemoteMessageBuilder extends PersistentMessageBuilderImpl implements RemoteMessageBuilder {

	private PageManager pageManager;

	@Override
	public void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentifier, QName messageType,
			Map<String, String> properties, QualityOfService qos, Date date) throws EpiBaseException {
		super.initializeMessageBuilder(messageFactory, messageIdentifier, messageType, properties, qos, date);
		pageManager = contentWriter.getOutputChannel(PageManager.class);
	}

	private void readPageType(InputStream in) throws IOException {
		// Section layout is the page type, then repeated page id, size and size bytes of data,
		// ended by a negative page id; for example type, 0, 3, three bytes, -1 yields one page 0
		// holding 3 bytes.
		short pageType = (short) StreamHelper.readInt(in);
		int pageId = StreamHelper.readInt(in);
		int size=0;
		while (pageId>=0) {
			size = StreamHelper.readInt(in);
			byte[] data = readPageData(in, size);
			BinaryPage page = new BinaryPage(pageId, pageType, data);
			page.setFillSize(size);
			pageManager.writePage(page);
			pageId = StreamHelper.readInt(in);
		}
	}

	private static byte[] readPageData(InputStream in, int size) throws IOException {
		if (size < 0) throw new IOException("Invalid page size: " + size);
		// Reads in chunks of at most 8192 bytes and grows the buffer as data arrives, so a large
		// declared size reserves memory only for bytes actually received; size 20000 takes reads
		// of 8192, 8192 and 3616 when each read returns in full.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] chunk = new byte[8192];
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			// A stream that ends before size bytes have arrived is an error rather than a short
			// page.
			if (n < 0) throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public void importFrom(InputStream in) throws IOException {
		readPageType(in);
		readPageType(in);
		readPageType(in);
	}


	public String getBuilderName() {
		return "DBStoreMessageConstructor";
	}

	@Override
	public Message getMessage() throws EpiBaseException {
		try {
			pageManager.flush();
			pageManager.close();
		} catch (Exception e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_insert_message_header"), e, true);
		}
		super.finish();
		return new PagedMessage(messageType, messageIdentifier, contentWriter.getMessageProperties());
	}


	/**
	 * The type given to initializeMessageBuilder stays in effect; this call changes nothing.
	 */
	@Override
	public void setMessageType(QName messageType) throws EpiBaseException {
	}




	@Override
	public String getMessageClassName() {
		return PagedMessage.class.getCanonicalName();
	}




}
