// Stand-in for the server platform's class emds.epi.decl.server.message.DOMRepresentation.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import org.w3c.dom.Document;

/**
 * The content as a DOM document.
 */
public interface DOMRepresentation extends ContentRepresentation {

    /** The document itself (may be shared or read-only). */
    Document getDocument() throws EpiBaseException;

    /** A deep copy the caller may change. */
    Document getDocumentClone() throws EpiBaseException;
}
