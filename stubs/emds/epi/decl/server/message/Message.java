// Stand-in for the server platform's class emds.epi.decl.server.message.Message.
package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * A message of the message store. Its id has the form "prefix:local", the prefix naming the
 * factory that keeps it.
 */
public interface Message {

    String getMessageID();

    QName getMessageType();

    MessageProperties getProperties() throws EpiBaseException;

    /** The content in the requested representation, or null when it cannot be given so. */
    <T extends ContentRepresentation> T getContent(Class<T> representation) throws EpiBaseException;

    QualityOfService getQualityOfService();

    boolean isStructured();

    boolean isMassData();

    boolean isBinary();

    String getFingerPrint() throws EpiBaseException;

    String getFingerPrint(String algorithm, boolean asHex) throws EpiBaseException;

    /** Copies this message into the given factory (under a new id or its import id). */
    Message exportMessageTo(MessageFactory factory, boolean createNewIdentifier) throws EpiBaseException;

    /** A persistent copy of this message (or the message itself when it is persistent already). */
    Message makePersistent() throws EpiBaseException;
}
