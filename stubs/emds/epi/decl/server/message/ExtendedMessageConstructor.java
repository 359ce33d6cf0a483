// Stand-in for the server platform's class emds.epi.decl.server.message.ExtendedMessageConstructor.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * A MessageConstructor that can also write CDATA sections.
 */
public interface ExtendedMessageConstructor extends MessageConstructor {

    void addCDATASection(String data) throws EpiBaseException;
}
