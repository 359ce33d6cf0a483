/*
 * Opens a stored message as structured content. The constructor resolves the message's
 * DocumentReader through the MessageStore service, getRoot wraps node 0 as a parentless
 * DBSStructuredNode, and close releases the reader.
 */
package emds.epi.impl.messagestore.persistent.pagev2.structured;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.ContentReader;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.messagestore.persistent.PersistentMessageFactory;
import emds.epi.impl.messagestore.persistent.pagev2.DocumentReader;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageElement;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.LocalizedStringRepository;

import java.io.IOException;

public class DBStructeredContent implements StructuredValue {

	private DocumentReader documentReader;
	
	public DBStructeredContent(String messageIdentifier) throws EpiBaseException {
		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		// Assumes the message's factory is a PersistentMessageFactory; any other factory fails
		// this cast with a ClassCastException.
		PersistentMessageFactory messageFactory = (PersistentMessageFactory) msgStore.getMessageFactory(messageIdentifier);
		ContentReader contentReader = messageFactory.getContentReader(messageIdentifier);
		this.documentReader = contentReader.getInputChannel(DocumentReader.class);
	}
	
	@Override
	public StructuredNode getRoot() throws IOException {
		// Each call builds a fresh root wrapper, and the cast requires node 0 to be an element.
		return new DBSStructuredNode((PageElement)documentReader.readNodeWithId(0), documentReader, null);
	}

	@Override
	public void close() throws EpiBaseException {
		try {
			// An IOException from the reader is wrapped in a TechnicalException with a localized
			// message.
			this.documentReader.close();
		} catch (IOException e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_close_document_reader"), e, false);
		}
	}

	@Override
	public String getRepresentationName() {
		return "DBStructeredContent";
	}
	
}
