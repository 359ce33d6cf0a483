// Stand-in for the server platform's class emds.epi.decl.server.message.ContentWriter.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * Writes the content of one persistent message: initialize, getOutputChannel (e.g. an
 * OutputStream), finish (content and properties stored), close (resources released).
 */
public interface ContentWriter {

    void initialize(ContentProvider contentProvider, MessageMetaData metaData, Properties properties)
            throws EpiBaseException;

    void setMessageType(QName messageType) throws EpiBaseException;

    MessageProperties getMessageProperties();

    MessageMetaData getMessageMetaData();

    <T> boolean supportsOutputChannel(Class<T> channelClass);

    <T> T getOutputChannel(Class<T> channelClass) throws EpiBaseException;

    void finish() throws EpiBaseException;

    void close() throws EpiBaseException;

    /** Removes the stored content of the message. */
    void removeMessage() throws EpiBaseException;
}
