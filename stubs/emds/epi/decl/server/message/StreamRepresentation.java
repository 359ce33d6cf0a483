// Stand-in for the server platform's class emds.epi.decl.server.message.StreamRepresentation.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The content as a byte stream.
 */
public interface StreamRepresentation extends ContentRepresentation {

    InputStream getStream() throws EpiBaseException;

    void writeTo(OutputStream out) throws EpiBaseException;

    String getContentType();

    long getContentLength();

    String getEncoding();
}
