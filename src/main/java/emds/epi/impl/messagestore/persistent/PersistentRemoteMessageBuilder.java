/*
 * Receives a message from a remote source and stores it persistently, as a binary or an XML
 * message. initializeMessageBuilder decides the kind from property keys, obtains a new identifier
 * and a content writer from the PersistentMessageFactory, and stores the given properties.
 * importFrom streams the content into the writer, and getMessage finishes the writer and returns
 * the matching persistent message object.
 */
package emds.epi.impl.messagestore.persistent;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.RemoteMessageBuilder;
import emds.epi.impl.messagestore.binary.persistent.BinaryMessagePersistent;
import emds.epi.impl.messagestore.persistent.xml.PersistentXMLMessage;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

public class PersistentRemoteMessageBuilder extends PersistentMessageBuilderImpl implements RemoteMessageBuilder {

    int size;
    boolean isBinary;
    boolean isStructured;
    Document document;

    public PersistentRemoteMessageBuilder() {
        super();
    }

    /**
     * The flags depend only on whether the keys are present, so "isBinary" mapped to "false" still
     * yields a binary message. The passed identifier is not used; a new one comes from the
     * factory. The flags are set before getContentWriter because getMessageClassName, whose result
     * is stored in the metadata, reads isBinary.
     */
    @Override
    public void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentfifier, QName messageType,
            Map<String, String> properties, QualityOfService qos, Date dateTimeGenerated) throws EpiBaseException {
        PersistentMessageFactory factory = (PersistentMessageFactory) messageFactory;
        isStructured = properties.containsKey("isStructured");
        isBinary = properties.containsKey("isBinary");
        messageIdentifier = messageFactory.getNewMessageIdentifier();
        this.messageType = messageType;
        contentWriter = factory.getContentWriter(messageIdentifier, messageType, getMessageClassName(), dateTimeGenerated);
        contentWriter.getMessageProperties().append(properties);
    }

    /* (non-Javadoc)
     * @see emds.epi.decl.server.message.RemoteMessageBuilder#importFrom(java.io.InputStream)
     */
    public void importFrom(InputStream in) throws IOException {
        try {
            // Copies the incoming bytes into the writer's output channel; writer errors are turned
            // into IOException with only their message.
            OutputStream out = contentWriter.getOutputChannel(OutputStream.class);
            StreamHelper.copyToStream(in, out);
        } catch (EpiBaseException e) {
            throw new IOException(e.getMessage());
        }
    }

    public String getBuilderName() {
        return "PersistentRemoteMessageBuilder";
    }

    @Override
    public Message getMessage() throws EpiBaseException {
        // Structured binary content starts with its parse configuration; the key tells the
        // message to skip it.
        if (isBinary && isStructured) {
            contentWriter.getMessageProperties().put("StructuredContentBinary", "true");
        }
        // The writer is finished before the message object is created, so the content and the
        // property set above are written first.
        super.finish();
        if (isBinary) {
            return new BinaryMessagePersistent(QualityOfService.PERSISTENT, messageIdentifier, contentWriter.getMessageProperties());
        }
        return new PersistentXMLMessage(messageIdentifier, messageType, contentWriter.getMessageProperties(), null);
    }

    /**
     * Picks the same class that getMessage instantiates, so the stored class name and the returned
     * object agree.
     */
    @Override
    public String getMessageClassName() {
        if (isBinary) {
            return BinaryMessagePersistent.class.getCanonicalName();
        }
        return PersistentXMLMessage.class.getCanonicalName();
    }

}
