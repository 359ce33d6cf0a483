/*
 * Builds a persistent XML message from a DOM document by serializing it to the content writer's
 * output channel, with the message type taken from the root element's QName. A document can be
 * serialized at once with buildMessageContentFromDOMSource, or a DOMResult can be registered and
 * serialized later, when getMessage runs. getMessage then finishes the base builder and wraps
 * identifier, type, properties and metadata in a PersistentXMLMessage.
 */
package emds.epi.impl.messagestore.persistent.xml;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.impl.messagestore.persistent.PersistentMessageBuilderImpl;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;

import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stream implementation for the database
 * 
 */
public class XMLDOMStreamBuilder extends PersistentMessageBuilderImpl implements MessageDOMBuilder, MessageBuilder
{

	public static final String BUILDER_NAME = "MessageDOMBuilder.Database.XML";

	/**
	 * Set by buildMessageFromDOMResult and only read in getMessage, so the result's node must be a
	 * Document by then; close clears it.
	 */
	DOMResult domResult = null;

	public void buildMessageContentFromDOMSource(Document document)
	    throws TechnicalException
	{
		try
		{
			Element elemRoot = document.getDocumentElement();
			setMessageType(XMLHelper.getQName(elemRoot));
			// Missing version or encoding default to "1.0" and "UTF-8" before the transformer is
			// configured.
			String version = document.getXmlVersion();
			if (version == null)
				version = "1.0";
			String encoding = document.getXmlEncoding();
			if (encoding == null)
				encoding = "UTF-8";
			Transformer transformer = XMLHelper.getTransformer(encoding, true, version, "no");
			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(contentWriter
			    .getOutputChannel(OutputStream.class));
			transformer.transform(source, result);
		}
		catch (Exception e)
		{
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_message_from_document"), e, true);
		}
	}

	/**
	 * @throws EpiBaseException 
	 * @see emds.epi.impl.messagestore.persistent.PersistentMessageBuilderImpl#getMessage()
	 */
	@Override
	public Message getMessage() throws EpiBaseException
	{
		try
		{
			// Serializes a registered DOMResult only now, so the content written is the document
			// as it stands at this call.
			if (domResult != null)
			{
				buildMessageContentFromDOMSource((Document) domResult.getNode());
			}

			// Finishing the base builder comes after serialization, so all content is written
			// before the message is created.
			super.finish();
			return new PersistentXMLMessage(messageIdentifier, messageType, contentWriter.getMessageProperties(),
			    contentWriter.getMessageMetaData());
		}
		catch (Exception e) 
		{
			throw new TechnicalException(e, true);
		}
	}

	/**
	 * @return
	 * @see emds.epi.decl.server.message.MessageBuilder#getBuilderName()
	 */
	public String getBuilderName()
	{
		return BUILDER_NAME;
	}

	/**
	 * @param domResult
	 * @throws EpiBaseException 
	 * @see emds.epi.decl.server.message.MessageDOMBuilder#buildMessageFromDOMResult(javax.xml.transform.dom.DOMResult)
	 */
	public void buildMessageFromDOMResult(DOMResult domResult) throws EpiBaseException
	{
		this.domResult = domResult;
	}

	@Override
	public void close() throws EpiBaseException
	{
		super.close();
		// Dropping the result keeps a later getMessage on this builder from serializing it again.
		domResult = null;
	}

	/**
	 * @return
	 * @see emds.epi.impl.messagestore.persistent.PersistentMessageBuilderImpl#getMessageClassName()
	 */
	@Override
	public String getMessageClassName()
	{
		return PersistentXMLMessage.class.getCanonicalName();
	}
}
