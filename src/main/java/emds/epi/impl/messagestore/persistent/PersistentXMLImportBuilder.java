/*
 * Stores imported XML content as a persistent XML message. importMessageContent copies the
 * incoming stream into the content writer set up by the base builder, and getMessage finishes the
 * writer and wraps the identifier, type and properties in a PersistentXMLMessage.
 */
package emds.epi.impl.messagestore.persistent;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.XMLContentImportBuilder;
import emds.epi.impl.messagestore.persistent.xml.PersistentXMLMessage;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PersistentXMLImportBuilder extends PersistentMessageBuilderImpl implements XMLContentImportBuilder {

    /* (non-Javadoc)
     * @see emds.epi.decl.server.message.XMLContentImportBuilder#importMessageContent(java.io.InputStream)
     */
    @Override
    public void importMessageContent(InputStream in) throws EpiBaseException {
        // The output channel is obtained outside the try block, so its EpiBaseException passes
        // through unchanged; only copy failures are wrapped with the message identifier.
        OutputStream out = contentWriter.getOutputChannel(OutputStream.class);
        try {
            StreamHelper.copyToStream(in, out);
        } catch (IOException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_read_persistent_message_{0}", new Object[]{messageIdentifier}), e, true);
        }

    }

    public String getBuilderName() {
        return "PersistentXMLImportBuilder";
    }

    @Override
    public Message getMessage() throws EpiBaseException {
        // Finishing first makes sure the content is stored before the message object that refers
        // to it is created.
        super.finish();
        return new PersistentXMLMessage(messageIdentifier, messageType, contentWriter.getMessageProperties(), null);
    }

    @Override
    public String getMessageClassName() {
        return PersistentXMLMessage.class.getCanonicalName();
    }

}
