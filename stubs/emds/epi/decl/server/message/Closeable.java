// Stand-in for the server platform's class emds.epi.decl.server.message.Closeable.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * A message resource (builder or content representation) that holds resources until closed.
 */
public interface Closeable {

    void close() throws EpiBaseException;
}
