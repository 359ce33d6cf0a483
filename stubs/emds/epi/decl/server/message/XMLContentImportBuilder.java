// Stand-in for the server platform's class emds.epi.decl.server.message.XMLContentImportBuilder.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;

/**
 * Copies serialized XML content unparsed into a new message (used when a message is exported
 * to another factory).
 */
public interface XMLContentImportBuilder extends MessageBuilder {

    void importMessageContent(InputStream in) throws EpiBaseException;
}
