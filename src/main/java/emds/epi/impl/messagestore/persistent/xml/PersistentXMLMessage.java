/*
 * Wraps a persisted XML message and gives access to its stored content as DOM, SAX, structured
 * value, raw stream or remote content, chosen by intGetContent from the requested class. Every
 * representation finds the message factory in the MessageStore service by messageIdentifier and
 * opens a new ContentReader on the stored content. The DOM path tries several parse strategies in
 * a fixed order and reports all failures together. A reference in cachedMessage, when set and
 * still answered by the store, takes priority over the stored content.
 */
package emds.epi.impl.messagestore.persistent.xml;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.ContentReader;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageMetaData;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.SAXRepresentation;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.message.XMLContentImportBuilder;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.messagestore.persistent.PersistentMessage;
import emds.epi.impl.messagestore.persistent.PersistentMessageFactory;
import emds.epi.impl.messagestore.persistent.PersistentRemoteContent;
import emds.epi.impl.util.CDataSkippingErrorHandler;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredNodeDom;
import emds.mapping.data.StructuredValue;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.MessageCheckSum;
import emds.util.StreamHelper;
import emds.util.xml.XML10To11Stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * PersistentXMLMessage
 *
 */
public class PersistentXMLMessage extends PersistentMessage
{
	private static final long serialVersionUID = 1L;

	/**
	 * Key for looking up the message factory and opening content readers; every content access
	 * depends on it being set.
	 */
	private String messageIdentifier;
	private QName messageType;

	/**
	 * Store reference passed to getMessageByReference; when non-null, intGetContent asks that
	 * message first and clears this field once that message returns null content.
	 */
	private String cachedMessage;

	/**
	 * Constructor
	 * 
	 * @throws EpiBaseException
	 */
	public PersistentXMLMessage() throws EpiBaseException
	{
		// Leaves identifier, type and properties unset; initializeFromExternal must run before any
		// content is read.
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param messageIdentifier
	 * @param messageType
	 * @param messageProperties
	 * @param messageMetaData
	 * @throws EpiBaseException
	 */
	public PersistentXMLMessage(String messageIdentifier, QName messageType,
			MessageProperties messageProperties, MessageMetaData messageMetaData)
			throws EpiBaseException
	{
		// Routes the first three values through initializeFromExternal so both ways of creating
		// the object fill the same fields, then stores the metadata that content readers are
		// opened with.
		initializeFromExternal(messageIdentifier, messageType,
				messageProperties);
		this.messageMetaData = messageMetaData;
	}

	/**
	 * Initialize from external
	 * 
	 * @param messageIdentifier
	 * @param messageType
	 * @param messageProperties
	 * @throws EpiBaseException
	 */
	@Override
	public void initializeFromExternal(String messageIdentifier,
			QName messageType, MessageProperties messageProperties)
			throws EpiBaseException
	{
		this.messageIdentifier = messageIdentifier;
		super.messageProperties = messageProperties;
		this.messageType = messageType;
	}

	/**
	 * SAX representation
	 */
	public class IntSAXRepresentation implements SAXRepresentation
	{
		/**
		 * @see emds
		 *      .epi.decl.server.message.SAXRepresentation#processMessage(org
		 *      .xml.sax.helpers.DefaultHandler)
		 */
		@Override
		public void processMessage(DefaultHandler listener)
				throws EpiBaseException
		{
			// Each call opens its own reader and the finally block finishes it, so the
			// representation holds no open resource between calls and close has nothing to
			// release.
			ContentReader reader = null;
			try
			{
				MessageStore msgStore = ServiceRegistry
						.getServiceInstance("MessageStore",
								MessageStore.class);
				PersistentMessageFactory messageFactory = (PersistentMessageFactory) msgStore
						.getMessageFactory(messageIdentifier);
				reader = messageFactory.getContentReader(messageIdentifier,
						messageMetaData, messageProperties);
				InputStream in = reader.getInputChannel(InputStream.class);
				// This overload uses the shared parser factory from XMLHelper, while the
				// ContentHandler overload below builds its own XMLReader with the entity features
				// set.
				SAXParserFactory factory = XMLHelper.getParserFactory();
				SAXParser parser = factory.newSAXParser();
				parser.parse(in, listener);
			}
			catch (IOException e)
			{
				throw new TechnicalException(LocalizedStringRepository.get(
						"exception.failed_to_read_persistent_message_{0}",
						new Object[] { getMessageID() }), e, true);
			}
			catch (SAXException e)
			{

				throw new TechnicalException(LocalizedStringRepository.get(
						"exception.failed_to_parse_persistent_message_{0}",
						new Object[] { getMessageID() }), e, false);
			}
			catch (ParserConfigurationException e)
			{
				throw new ConfigurationException(
						LocalizedStringRepository.get(
								"exception.failed_to_parse_persistent_message_{0}",
								new Object[] { getMessageID() }), e);
			}
			finally
			{
				if (reader != null)
					reader.finish();
			}
		}

		/**
		 * 
		 * @see emds
		 *      .epi.decl.server.message.SAXRepresentation#processMessage(org
		 *      .xml.sax.ContentHandler)
		 */
		@Override
		public void processMessage(ContentHandler listener)
				throws EpiBaseException
		{
			ContentReader reader = null;
			try
			{
				MessageStore msgStore = ServiceRegistry
						.getServiceInstance("MessageStore",
								MessageStore.class);
				PersistentMessageFactory messageFactory = (PersistentMessageFactory) msgStore
						.getMessageFactory(messageIdentifier);
				reader = messageFactory.getContentReader(messageIdentifier,
						messageMetaData, messageProperties);
				InputStream in = reader.getInputChannel(InputStream.class);
				XMLReader parser = XMLReaderFactory.createXMLReader();
				// These three standard features stop the reader from fetching external general
				// entities, external parameter entities and external DTDs while it parses the
				// stored content.
				parser.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				parser.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
				parser.setFeature(
						"http://apache.org/xml/features/nonvalidating/load-external-dtd",
						false);
				parser.setContentHandler(listener);
				parser.parse(new InputSource(in));
			}
			catch (IOException e)
			{
				throw new TechnicalException(LocalizedStringRepository.get(
						"exception.failed_to_read_persistent_message_{0}",
						new Object[] { getMessageID() }), e, true);
			}
			catch (SAXException e)
			{

				throw new TechnicalException(LocalizedStringRepository.get(
						"exception.failed_to_parse_persistent_message_{0}",
						new Object[] { getMessageID() }), e, false);
			}
			finally
			{
				if (reader != null)
					reader.finish();
			}
		}

		/**
		 * @see emds.epi.decl.server.message.Closeable#close()
		 */
		@Override
		public void close() throws EpiBaseException
		{
		}

		@Override
		public String getRepresentationName()
		{
			return "Persistent SAX Representation";
		}

	}

	/**
	 * DOM representation handler
	 */
	public class IntHandler
	{

		/**
		 * Reads the setting messagestore.skip.cdata.errors with default "false"; it is matched
		 * without regard to case, so "TRUE" also enables the last retry in getDocument.
		 */
		private boolean tryWithCDataSkip() throws EpiBaseException
		{
			EnvironmentSettingsService environmentService = ServiceRegistry
					.getServiceInstance("EnvironmentSettingsService",
							EnvironmentSettingsService.class);
			String value = environmentService.getParameterValueWithDefault(
					"messagestore.skip.cdata.errors", "false");
			if (value != null && value.equalsIgnoreCase("true"))
				return true;
			return false;
		}

		/**
		 * Parses through an XML10To11Stream wrapper and returns null on any failure, after adding
		 * one line to errorMessages and finishing the reader.
		 */
		private Document tryReadWithXML11Handling(StringBuilder errorMessages,
				DocumentBuilder builder, ContentReader reader)
				throws IOException, EpiBaseException
		{
			XML10To11Stream in = new XML10To11Stream(
					reader.getInputChannel(InputStream.class));
			Document doc;
			try
			{
				doc = builder.parse(in);
				// When the wrapper reports it replaced the version tag, the document version is
				// set back to 1.0 so later serialization writes 1.0.
				if (in.hasReplacedVersionTag())
					doc.setXmlVersion("1.0");
			}
			catch (Exception e)
			{
				// Any parse failure is logged and collected in errorMessages, and the reader is
				// finished here; the caller must open a new reader before the next attempt because
				// this one is spent.
				LogHelper.logWarning("Failed to parse message", e);
				errorMessages.append("Failed to load xml-document "
						+ e.getMessage() + "\n");
				reader.finish();
				return null;
			}
			return doc;
		}

		/**
		 * Plain parse with no stream wrapper, used as the second attempt; on failure it behaves
		 * like tryReadWithXML11Handling and returns null.
		 */
		private Document tryReadWithDefault(StringBuilder errorMessages,
				DocumentBuilder builder, ContentReader reader)
				throws IOException, EpiBaseException
		{
			Document doc;
			try
			{
				doc = builder.parse(reader
						.getInputChannel(InputStream.class));
			}
			catch (Exception e)
			{
				LogHelper.logWarning("Failed to parse message", e);
				errorMessages.append("Failed to load xml-document "
						+ e.getMessage() + "\n");
				reader.finish();
				return null;
			}
			return doc;
		}

		/**
		 * Reparses the stored content on every call and keeps no document; synchronized serializes
		 * concurrent calls on the same handler instance only.
		 */
		public synchronized Document getDocument() throws EpiBaseException
		{
			ContentReader reader = null;
			Document doc = null;

			try
			{
				MessageStore msgStore = ServiceRegistry
						.getServiceInstance("MessageStore",
								MessageStore.class);
				PersistentMessageFactory messageFactory = (PersistentMessageFactory) msgStore
						.getMessageFactory(messageIdentifier);
				reader = messageFactory.getContentReader(messageIdentifier,
						messageMetaData, messageProperties);
				// With XML 1.1 support, up to three attempts run in order: the version-handling
				// parse, a plain parse, and, only if tryWithCDataSkip is true, the
				// version-handling parse again with a CDATA-skipping error handler.
				if (BaseNodeData.isCapableOfXML11())
				{
					DocumentBuilder documentBuilder = XMLHelper
							.getDocumentBuilder();
					StringBuilder errorMessages = new StringBuilder();
					// Prefix for the collected failures; after two failed attempts the exception
					// text ends with "\n: Failed to load xml-document A\nFailed to load
					// xml-document B\n".
					errorMessages.append("\n: ");
					doc = tryReadWithXML11Handling(errorMessages,
							documentBuilder, reader);
					if (doc == null)
					{
						// A failed attempt has already finished its reader, so each retry opens a
						// fresh one from the same factory.
						reader = messageFactory.getContentReader(
								messageIdentifier, messageMetaData,
								messageProperties);
						doc = tryReadWithDefault(errorMessages, documentBuilder,
								reader);
						if (doc == null)
						{
							if (tryWithCDataSkip())
							{
								reader = messageFactory.getContentReader(
										messageIdentifier, messageMetaData,
										messageProperties);
								// Only this last attempt swaps in a builder with the user-defined
								// CDataSkippingErrorHandler; the earlier attempts share the
								// default builder.
								documentBuilder = XMLHelper
										.getDocumentBuilderWithUserDefinedError(
												new CDataSkippingErrorHandler(), true);
								doc = tryReadWithXML11Handling(errorMessages,
										documentBuilder, reader);
							}
						}
					}
					// Reached with null only when every attempt that ran has failed; the exception
					// carries all collected messages rather than a single cause.
					if (doc == null)
					{
						throw new TechnicalException(
								LocalizedStringRepository.get(
										"exception.failed_to_parse_persistent_message_{0}",
										new Object[] { getMessageID() })
										+ errorMessages.toString(), false);
					}
				}
				else
				{
					// Without XML 1.1 support there is one parse and no retry, so a SAXException
					// goes straight to the catch below.
					DocumentBuilder builder = XMLHelper.getDocumentBuilder();
					doc = builder.parse(reader
							.getInputChannel(InputStream.class));
				}
			}
			catch (IOException e)
			{
				throw new TechnicalException(LocalizedStringRepository.get(
						"exception.failed_to_read_persistent_message_{0}",
						new Object[] { getMessageID() }), e, true);
			}
			catch (SAXException e)
			{
				e.printStackTrace();
				throw new TechnicalException(LocalizedStringRepository.get(
						"exception.failed_to_parse_persistent_message_{0}",
						new Object[] { getMessageID() }), e, false);

			}
			finally
			{
				// Finishes whichever reader was opened last, including a reader from a successful
				// retry.
				if (reader != null)
					reader.finish();
			}

			return doc;
		}

		/**
		 * Delegates to getDocument, so each call yields a newly parsed document rather than
		 * sharing one instance.
		 */
		public Document getDocumentClone() throws EpiBaseException
		{
			return getDocument();
		}
	}

	/**
	 * Exposes the parsed document's root element as a StructuredNodeDom, reusing the DOM loading
	 * logic it inherits from IntHandler.
	 */
	private class IntStructuredValue extends IntHandler implements
			StructuredValue
	{
		/**
		 * @throws Exception
		 * @see emds.mapping.data.StructuredValue#getRoot()
		 */
		@Override
		public StructuredNode getRoot() throws Exception
		{
			return new StructuredNodeDom(getDocument().getDocumentElement());
		}

		@Override
		public void close() throws EpiBaseException
		{
		}

		@Override
		public String getRepresentationName()
		{
			return "Persistent structured value Representation";
		}
	}

	/**
	 * DOM representation
	 */
	public class IntDOMRepresentation extends IntHandler implements
			DOMRepresentation
	{

		/**
		 * @see emds.epi.decl.server.message.ContentRepresentation#getRepresentationName()
		 */
		@Override
		public String getRepresentationName()
		{
			return "Persistent DOM Representation";
		}

		/**
		 * @see emds.epi.decl.server.message.DOMRepresentation#close()
		 */
		@Override
		public void close() throws EpiBaseException
		{
		}
	}

	/**
	 * Opens the stored content once on first use and hands back that same stream afterwards;
	 * writeTo closes the stream, and close finishes the reader.
	 */
	public class XMLStreamRepresenation implements StreamRepresentation
	{
		ContentReader reader = null;
		InputStream in = null;

		/**
		 * @return
		 * @throws EpiBaseException
		 * @see emds.epi.decl.server.message.StreamRepresentation#getStream()
		 */
		@Override
		public InputStream getStream() throws EpiBaseException
		{
			// Lazy opening means repeated getStream calls do not open extra readers; after writeTo
			// has closed the stream, later calls still return the closed stream.
			if (in == null)
			{
				MessageStore msgStore = ServiceRegistry
						.getServiceInstance("MessageStore",
								MessageStore.class);
				PersistentMessageFactory messageFactory = (PersistentMessageFactory) msgStore
						.getMessageFactory(messageIdentifier);
				// Unlike the SAX and DOM paths, this opens the reader with the identifier alone,
				// without metadata or properties.
				reader = messageFactory.getContentReader(messageIdentifier);
				in = reader.getInputChannel(InputStream.class);
			}
			return in;
		}

		/**
		 * @param out
		 * @throws EpiBaseException
		 * @see emds.epi.decl.server.message.StreamRepresentation#writeTo(java.io.OutputStream)
		 */
		@Override
		public void writeTo(OutputStream out) throws EpiBaseException
		{
			InputStream in = getStream();
			try
			{
				StreamHelper.copyToStream(in, out);
			}
			catch (IOException e)
			{
				throw new TechnicalException(
						LocalizedStringRepository
								.get("exception.failed_to_generate_stream_representation"),
						e, true);

			}
			finally
			{
				// Closes the stream even when copying fails; the reader stays open until close is
				// called.
				ResourceHelper.close(in);
			}
		}

		/**
		 * @return
		 * @see emds.epi.decl.server.message.ContentRepresentation#getRepresentationName()
		 */
		@Override
		public String getRepresentationName()
		{
			return "Persistent Stream Representation";
		}

		/**
		 * @return
		 * @see emds.epi.decl.server.message.StreamRepresentation#getContentLength()
		 */
		@Override
		public long getContentLength()
		{
			return -1;
		}

		/**
		 * @return
		 * @see emds.epi.decl.server.message.StreamRepresentation#getContentType()
		 */
		@Override
		public String getContentType()
		{
			return "text/xml";
		}

		/**
		 * @return
		 * @see emds.epi.decl.server.message.StreamRepresentation#getEncoding()
		 */
		@Override
		public String getEncoding()
		{
			return null;
		}

		/**
		 * @throws EpiBaseException
		 * @see emds.epi.decl.server.message.Closeable#close()
		 */
		@Override
		public void close() throws EpiBaseException
		{
			// Does nothing if getStream was never called, since no reader exists yet.
			if (reader != null)
				reader.finish();
		}

		public void finish() throws EpiBaseException
		{
		}
	}

	/**
	 * @param clsOfContent
	 * @return
	 * @throws EpiBaseException
	 * @see emds
	 *      .epi.impl.messagestore.persistent.PersistentMessage#getContent(java
	 *      .lang.Class)
	 */
	@Override
	public <T extends ContentRepresentation> T intGetContent(
			Class<T> clsOfContent) throws EpiBaseException
	{
		// prefer the content of a referenced cached message, if it still delivers it
		if (cachedMessage != null)
		{
			MessageStore messageStore = ServiceRegistry
					.getServiceInstance("MessageStore", MessageStore.class);
			// When the reference no longer resolves, cachedMessage is kept and the stored content
			// below is used for this call.
			Message msg = messageStore.getMessageByReference(cachedMessage);
			if (msg != null)
			{
				T result = msg.getContent(clsOfContent);
				if (result != null)
				{
					return result;
				}
				// Cleared so later calls skip the lookup for a referenced message that no longer
				// supplies content.
				cachedMessage = null;
			}

		}

		// isAssignableFrom matches when the requested class is the implementation type or one of
		// its supertypes; the checks run in order, so a supertype shared with DOM is answered with
		// the DOM representation.
		if (clsOfContent.isAssignableFrom(DOMRepresentation.class))
		{
			return clsOfContent.cast(new IntDOMRepresentation());
		}

		if (clsOfContent.isAssignableFrom(SAXRepresentation.class))
		{
			return clsOfContent.cast(new IntSAXRepresentation());
		}

		if (clsOfContent.isAssignableFrom(StructuredValue.class))
		{
			return clsOfContent.cast(new IntStructuredValue());
		}

		if (clsOfContent.isAssignableFrom(XMLStreamRepresenation.class))
		{
			return clsOfContent.cast(new XMLStreamRepresenation());
		}

		// Unlike the other representations, this branch opens a content reader at once and passes
		// it into the returned object.
		if (clsOfContent.isAssignableFrom(PersistentRemoteContent.class))
		{
			MessageStore msgStore = ServiceRegistry
					.getServiceInstance("MessageStore",
							MessageStore.class);
			PersistentMessageFactory messageFactory = (PersistentMessageFactory) msgStore
					.getMessageFactory(messageIdentifier);
			return clsOfContent
					.cast(new PersistentRemoteContent(messageFactory
							.getContentReader(messageIdentifier)));
		}

		// No supported representation matches the requested class.
		return null;
	}

	/**
	 * @return the messageIdentifier
	 */
	@Override
	public String getMessageID()
	{
		return messageIdentifier;
	}

	/**
	 * @return the messageType
	 */
	public QName getMessageType()
	{
		return messageType;
	}

	/**
	 * @see emds.epi.decl.server.message.Message#isStructured()
	 */
	@Override
	public boolean isStructured()
	{
		return true;
	}

	/**
	 * 
	 * @see emds.epi.decl.server.message.Message#getFingerPrint()
	 */
	@Override
	public String getFingerPrint() throws EpiBaseException
	{
		// Defaults to algorithm "MD5" with non-hex output and delegates to the two-argument
		// overload.
		return getFingerPrint("MD5", false);

	}

	/**
	 * 
	 * @see emds.epi.decl.server.message.Message#getFingerPrint(java.lang.String,
	 *      boolean)
	 */
	@Override
	public String getFingerPrint(String alorithm, boolean asHex)
			throws EpiBaseException
	{
		// MessageCheckSum receives this message itself, so the checksum is computed from whatever
		// content it reads through the message.
		return MessageCheckSum.getFingerprint(this, alorithm, asHex);
	}

	public String getCachedMessage()
	{
		return cachedMessage;
	}

	public void setCachedMessage(String cachedMessage)
	{
		this.cachedMessage = cachedMessage;
	}

	/**
	 * Copies this message into another factory: gets an XML import builder from the target
	 * factory, streams the stored content into it and returns the message it builds.
	 */
	public Message exportMessageTo(MessageFactory factory,
			boolean createNewIdentifier) throws EpiBaseException
	{
		MessageStore msgStore = ServiceRegistry
				.getServiceInstance("MessageStore", MessageStore.class);
		PersistentMessageFactory messageFactory = (PersistentMessageFactory) msgStore
				.getMessageFactory(messageIdentifier);
		XMLContentImportBuilder builder = null;
		ContentReader reader = null;
		InputStream in = null;
		try
		{
			builder = factory.getBuilderForImport(
					this, XMLContentImportBuilder.class, false,
					createNewIdentifier);
			reader = messageFactory.getContentReader(messageIdentifier);
			in = reader.getInputChannel(InputStream.class);
			builder.importMessageContent(in);
			return builder.getMessage();
		}
		finally
		{
			// The reader is finished and the builder closed only after getMessage has produced the
			// result, so the returned message is complete before the builder is released.
			if (reader != null)
				reader.finish();
			if (builder != null)
				builder.close();
		}
	}
}
