/*
 * Exposes a stored message's content for export through the ContentReader it wraps. prepareExport
 * adds the message class name to the outgoing properties, exportTo copies the reader's input
 * stream to the target, and close finishes the reader once the copy is done.
 */
package emds.epi.impl.messagestore.persistent;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.ContentReader;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.RemoteContent;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PersistentRemoteContent implements RemoteContent {

    private ContentReader contentReader;

    public PersistentRemoteContent(ContentReader contentReader) {
        super();
        this.contentReader = contentReader;
    }

    public void prepareExport(MessageProperties properties) throws EpiBaseException {
        // The class name travels with the exported properties under the key "MessageClassName".
        properties.put("MessageClassName", contentReader.getMessageClassName());
    }

    public void exportTo(OutputStream out) throws IOException {
        try {
            InputStream in = contentReader.getInputChannel(InputStream.class);
            StreamHelper.copyToStream(in, out);
        } catch (EpiBaseException e) {
            // Converted so the signature can stay IOException-only; only the message text is kept,
            // not the cause.
            throw new IOException(e.getMessage());
        }
    }

    public void close() throws EpiBaseException {
        // Releases the reader's resources, so it must come after exportTo.
        contentReader.finish();
    }

    public String getRepresentationName() {
        return "PersistentRemoteContent";
    }

}
