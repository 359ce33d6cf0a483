/*
 * Streams a persistent message's stored bytes by fetching a content reader for the message
 * identifier from the MessageStore's factory. When needSkip is set, the parse configuration stored
 * ahead of the message is read off first, so callers see only message bytes. Each getStream call
 * records its reader, and close finishes and forgets all of them, so close must follow any use of
 * getStream or writeTo.
 */
package emds.epi.impl.messagestore.binary.persistent;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.ContentReader;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.messagestore.MessageParseConfigMarshalling;
import emds.epi.impl.messagestore.persistent.PersistentMessageFactory;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**Streams the internal representation of a persistent message.
 */
public class PersistentStreamRepresentation implements StreamRepresentation {
	/**
	 * Holds every reader opened by getStream, so close can finish them even after writeTo has
	 * already closed its stream.
	 */
	private final List<ContentReader> contentReaders = new ArrayList<ContentReader>();
	private String messageIdentifier;
	private long contentLength;
	private String contentType;
	/**
	 * Set for structured messages, whose stored content begins with a marshalled parse
	 * configuration before the message bytes.
	 */
	private boolean needSkip;
	private String encoding;
	
	public PersistentStreamRepresentation(String messageIdentifier, String contentType, long contentLength, boolean needSkip, String encoding) {
		this.contentType= contentType;
		this.contentLength= contentLength; 
	    this.messageIdentifier = messageIdentifier;
	    this.needSkip = needSkip;
	    this.encoding = encoding;
	}
	
	public String getEncoding() {
		return this.encoding;
	}

	public long getContentLength() {
		return contentLength;
	}

	public String getContentType() {
		return contentType;
	}


	/**
	 * Each call opens a new reader; close finishes all of them.
	 */
	public InputStream getStream() throws EpiBaseException {
		MessageStore msgStore=ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);

		PersistentMessageFactory messageFactory = (PersistentMessageFactory)msgStore.getMessageFactory(messageIdentifier);
		InputStream input=null;
		ContentReader contentReader = messageFactory.getContentReader(messageIdentifier);
		contentReaders.add(contentReader);
		input = contentReader.getInputChannel( InputStream.class);
		// Reading the configuration only moves the stream past it; the returned descriptor is
		// discarded.
		if (needSkip) {			
			MessageParseConfigMarshalling.getInstance().readFromExternal(input);			
		}
		return input;
	}

	public void writeTo(OutputStream out) throws EpiBaseException {
		InputStream in = getStream();
		try {
			StreamHelper.copyToStream(in, out);
		}catch(IOException exc) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_generate_stream_representation"),exc,true);
		}finally {
			// Closing the stream does not finish its reader, which stays listed until close runs.
			ResourceHelper.close(in);
		}

	}

	public void close() throws EpiBaseException {
		// a reader only exists once a stream was requested
		for (ContentReader contentReader : contentReaders)
			contentReader.finish();
		// Clearing prevents a second close from finishing the same readers again.
		contentReaders.clear();
	}
	
	@Override
	public String getRepresentationName() {
		return "StreamRepresentation.Persistent";
	}
}
