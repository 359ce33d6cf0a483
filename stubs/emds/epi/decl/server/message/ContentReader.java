// Stand-in for the server platform's class emds.epi.decl.server.message.ContentReader.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * Reads the content of one persistent message: initialize, getInputChannel (e.g. an
 * InputStream), finish (resources released).
 */
public interface ContentReader {

    void initialize(ContentProvider contentProvider, MessageMetaData metaData, Properties properties,
            MessageProperties messageProperties) throws EpiBaseException;

    String getMessageClassName();

    QName getMessageType();

    MessageProperties getMessageProperties();

    boolean isMassdata();

    <T> boolean supportsInputChannel(Class<T> channelClass);

    <T> T getInputChannel(Class<T> channelClass) throws EpiBaseException;

    void finish() throws EpiBaseException;
}
