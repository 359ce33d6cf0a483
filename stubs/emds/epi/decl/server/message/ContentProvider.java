// Stand-in for the server platform's class emds.epi.decl.server.message.ContentProvider.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Date;

import javax.xml.namespace.QName;

/**
 * Keeps the metadata and the properties of persistent messages (the content itself goes through
 * ContentWriter and ContentReader).
 */
public interface ContentProvider {

    /** Records a new message and returns its metadata. */
    MessageMetaData writeMetaData(String messageIdentifier, QName messageType, String className, Date date)
            throws EpiBaseException;

    MessageMetaData loadMetaData(String messageIdentifier) throws EpiBaseException;

    MessageProperties loadProperties(String messageIdentifier, QName messageType) throws EpiBaseException;

    void writeProperties(MessageMetaData metaData, MessageProperties messageProperties) throws EpiBaseException;

    boolean isMessageAvailable(String messageIdentifier) throws EpiBaseException;

    void removeMessage(MessageMetaData metaData) throws EpiBaseException;

    void removeMessageForId(String messageIdentifier) throws EpiBaseException;
}
