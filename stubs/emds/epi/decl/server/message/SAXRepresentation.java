// Stand-in for the server platform's class emds.epi.decl.server.message.SAXRepresentation.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The content replayed as SAX events.
 */
public interface SAXRepresentation extends ContentRepresentation {

    void processMessage(ContentHandler listener) throws EpiBaseException;

    void processMessage(DefaultHandler listener) throws EpiBaseException;
}
