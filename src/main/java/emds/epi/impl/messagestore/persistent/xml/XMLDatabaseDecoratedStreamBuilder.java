package emds.epi.impl.messagestore.persistent.xml;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageStreamBuilder;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * XMLStreamBuilder, decorates a Stream for creation in the messagestore database.
 * it will forward all calls to a message-store sax implementation, except
 * the build XML stream...
 */
public class XMLDatabaseDecoratedStreamBuilder implements
		MessageStreamBuilder, MessageBuilder
{

	public static final String BUILDER_NAME = "MessageStreamBuilder.Database.XML";

	/**
	 * To avoid code duplications we create here a decorated XMLSAXBuilder
	 */
	XMLDatabaseSaxBuilder xmlSaxBuilder = new XMLDatabaseSaxBuilder();

	/**
	 * Flag, whether to continue parsing xml streams, after closing tag was
	 * reached.
	 */
	private boolean ignoreTrailingText;

	/**
	 * @see emds.epi.decl.server.message.BaseMessageBuilder#initializeMessageBuilder(BaseMessageFactory,
	 *      java.lang.String, javax.xml.namespace.QName, java.util.Map,
	 *      emds.epi.decl.common.QualityOfService, java.util.Date)
	 */
	public void initializeMessageBuilder(BaseMessageFactory msgFactory,
			String messageIdentifier, QName msgType,
			Map<String, String> properties, QualityOfService qoSuggestion,
			Date createdAt) throws EpiBaseException
	{
		// Only the current xmlSaxBuilder is initialized; a builder swapped in later with
		// setXmlSaxBuilder must be initialized separately.
		xmlSaxBuilder.initializeMessageBuilder(msgFactory, messageIdentifier,
				msgType, properties, qoSuggestion, createdAt);
	}

	/**
	 * @param ignoreTrailingText
	 *            the ignoreTrailingText to set
	 */
	public void setIgnoreTrailingText(boolean ignoreTrailingText)
	{
		this.ignoreTrailingText = ignoreTrailingText;
	}

	/**
	 * @return the xmlSaxBuilder
	 */
	public XMLDatabaseSaxBuilder getXmlSaxBuilder()
	{
		return xmlSaxBuilder;
	}

	/**
	 * @param xmlSaxBuilder
	 *            the xmlSaxBuilder to set
	 */
	public void setXmlSaxBuilder(XMLDatabaseSaxBuilder xmlSaxBuilder)
	{
		// Replacing the builder drops whatever state the previous one held.
		this.xmlSaxBuilder = xmlSaxBuilder;
	}

	/**
	 * @return the ignoreTrailingText
	 */
	public boolean isIgnoreTrailingText()
	{
		return ignoreTrailingText;
	}

	/**
	 * @see emds
	 *      .epi.decl.server.message.MessageStreamBuilder#buildMessageContentFromXMLStream
	 *      (java.io.InputStream)
	 */
	public void buildMessageContentFromXMLStream(InputStream in)
			throws EpiBaseException
	{
		try
		{
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// External entities and external DTD loading are disabled, so only the given stream is
			// read.
			reader.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			reader.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			reader.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			// The SAX builder receives the events directly, so parsed content goes into the
			// message as it is read.
			reader.setContentHandler(xmlSaxBuilder);

			reader.parse(new InputSource(in));
		}
		catch (Exception e)
		{
			// Any failure, including I/O errors, is reported as a parse failure. The input stream
			// is not closed here; the caller keeps ownership of it.
			throw new TechnicalException("failed to parse XML stream", e, false);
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
	 * @throws EpiBaseException
	 * @see emds.epi.decl.server.message.MessageBuilder#getMessage()
	 */
	@Override
	public Message getMessage() throws EpiBaseException
	{
		return xmlSaxBuilder.getMessage();
	}

	/**
	 * @param messageType
	 * @see emds
	 *      .epi.decl.server.message.MessageBuilder#setMessageType(javax.xml.
	 *      namespace.QName)
	 */
	@Override
	public void setMessageType(QName messageType) throws EpiBaseException
	{
		xmlSaxBuilder.setMessageType(messageType);
	}

	/**
	 * @see emds.epi.decl.server.message.Closeable#close()
	 */
	@Override
	public void close() throws EpiBaseException
	{
		xmlSaxBuilder.close();
	}

}
