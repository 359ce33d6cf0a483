// Stand-in for the server platform's class emds.epi.decl.server.message.ContentRepresentation.
package emds.epi.decl.server.message;

/**
 * A view of a message's content (DOM, SAX, stream, structured value, remote content, ...).
 * close() releases what the view holds (readers, cursors, files).
 */
public interface ContentRepresentation extends Closeable {

    String getRepresentationName();
}
