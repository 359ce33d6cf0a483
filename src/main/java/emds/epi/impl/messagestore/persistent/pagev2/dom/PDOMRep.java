/*
 * Gives one stored message, named by its identifier, a read-only DOM view over its pages. The
 * first getDocument call looks up the MessageStore service and gets the persistent factory for the
 * identifier. It then opens a DocumentReader input channel from the factory's content reader and
 * wraps that reader in a PDOMDocumentImpl. Later calls return the same document object. close
 * releases that reader, and does nothing if no document was ever built.
 */
package emds.epi.impl.messagestore.persistent.pagev2.dom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.ContentReader;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.messagestore.persistent.PersistentMessageFactory;
import emds.epi.impl.messagestore.persistent.pagev2.DocumentReader;
import emds.util.LocalizedStringRepository;

import java.io.IOException;

import org.w3c.dom.Document;

public class PDOMRep implements DOMRepresentation {

	private PDOMDocumentImpl documentImpl;
  private String messageIdentifier;
  
  /**
   * Only the identifier is kept; nothing is opened until getDocument runs.
   */
  public PDOMRep(String _messageIdentifier) throws IOException {
  	messageIdentifier = _messageIdentifier;
  }
  
  public Document getDocument() throws EpiBaseException {
   try {
       // the document is created lazily on first access
       if (documentImpl==null){
           MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
           // The cast requires the store to hand back a PersistentMessageFactory for this
           // identifier; any other factory type raises ClassCastException here.
           PersistentMessageFactory messageFactory = (PersistentMessageFactory)msgStore.getMessageFactory(messageIdentifier);
           ContentReader contentReader = messageFactory.getContentReader(messageIdentifier);
           DocumentReader documentReader = contentReader.getInputChannel(DocumentReader.class);
          
       	 	documentImpl = new PDOMDocumentImpl(documentReader);
       	}
       return documentImpl;       
   } catch (IOException e) {
       // An I/O failure while opening the channel is wrapped in a localized TechnicalException,
       // and documentImpl stays null, so a later call tries again.
       throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_document_representation"), e, true);
   }
  }
  
   public Document getDocumentClone() throws EpiBaseException {
      // No detached copy is offered; every call throws.
      throw new TechnicalException(LocalizedStringRepository.get("exception.operation_is_not_supported"), false);
   }
  
  public void close() throws EpiBaseException {
  	if (documentImpl == null) {
  		return;
  	}
  	try {
  		documentImpl.getDocumentReader().close();
    } catch (IOException e) {
        throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_close_document_reader"), e, false);
    }    
  }
  
  public String getRepresentationName() {
  	 return "PDOMRep.DOMRepresentation";
  }



}
