/*
 * Pulls events from a StAX reader and forwards them to the DocumentBuilder output channel fetched
 * at initialization: start tags with their attributes, end tags, and text. Comments, processing
 * instructions, DTD parts and entity references are skipped. The depth field counts open elements,
 * so text only reaches the channel inside the root element, and when ignoreTrailingText is set
 * parsing stops as soon as the root closes. getMessage then finishes the channel and the base
 * builder and returns a PagedMessage.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.impl.messagestore.persistent.PersistentMessageBuilderImpl;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class PagedMessageStreamBuilder  extends PersistentMessageBuilderImpl implements MessageStreamBuilder {

	private boolean ignoreWhitespace = false;
	private boolean ignoreTrailingText = false;

	private DocumentBuilder documentBuilder;
	private int depth=0;

	@Override
	public void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentifier, QName messageType,
			Map<String, String> properties, QualityOfService qos, Date date) throws EpiBaseException {
		super.initializeMessageBuilder(messageFactory, messageIdentifier, messageType, properties, qos, date);
		try {
			documentBuilder = contentWriter.getOutputChannel(DocumentBuilder.class);
		} catch (Exception e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_insert_message_header"), e, true);
		}
	}

	public QName makeQName(String namespace, String localname, String prefix) {
		// Used for both element and attribute names; a null or empty prefix yields a QName with
		// the empty prefix.
		if ((prefix != null) && (prefix.length() > 0)) return new QName(namespace, localname, prefix);
		return new QName(namespace, localname);
	}

	/**
	 * Each case either continues the loop, skipping the event, or breaks out of the switch to the
	 * shared text step at the bottom, so only CHARACTERS, CDATA and not-ignored SPACE events
	 * produce text.
	 */
	private void parse(XMLStreamReader r) throws EpiBaseException, XMLStreamException, IOException, SQLException, RuntimeException {
		boolean atEnd = false;
		while (!atEnd) {
			int evtType = r.next();
			switch (evtType) {

			case XMLStreamConstants.START_ELEMENT: {
				String ln = r.getLocalName();
				String namesp = r.getNamespaceURI();
				String prefix = r.getPrefix();
				documentBuilder.createElement(makeQName(namesp, ln, prefix));
				depth++;
				int len = r.getAttributeCount();
				for (int i=0; i<len; i++) {
					ln = r.getAttributeLocalName(i);
					String strval = r.getAttributeValue(i);
					String ans = r.getAttributeNamespace(i);
					String aprefix = r.getAttributePrefix(i);
					documentBuilder.createAttributeNode(makeQName(ans, ln, aprefix), strval);
				}
				continue;
			}

			case XMLStreamConstants.END_ELEMENT:
				documentBuilder.closeElement();
				depth--;
				// With a single root, depth returns to 0 only when the root closes; for example
				// <a><b/></a> goes 1, 2, 1, 0, and the loop ends without reading any further
				// events.
				if (ignoreTrailingText && (depth==0)) atEnd = true;
				continue;

			case XMLStreamConstants.CHARACTERS:
				break;

			case XMLStreamConstants.SPACE:
				if (ignoreWhitespace) continue;
				break;

			case XMLStreamConstants.ENTITY_REFERENCE:
				// Entity reference events add no text to the message.
				continue;

			case XMLStreamConstants.CDATA:
				break;

			case XMLStreamConstants.COMMENT:
				continue;

			case XMLStreamConstants.DTD:
				continue;

			case XMLStreamConstants.START_DOCUMENT:
				continue;
			case XMLStreamConstants.ENTITY_DECLARATION:
				continue;
			case XMLStreamConstants.NOTATION_DECLARATION:
				continue;

			case XMLStreamConstants.PROCESSING_INSTRUCTION:
				continue;


			case XMLStreamConstants.END_DOCUMENT:
				atEnd = true;
				continue;

			default: 	throw new XMLStreamException("Unrecognized event type: "+r.getEventType()
							+"; should not receive such types (broken stream reader?)");

			}
			// Text seen before the root opens or after it closes has depth 0 and is dropped.
			if (depth > 0)	documentBuilder.createTextNode(r.getText());
		}
	}

	@Override
	public String getMessageClassName() {
		return PagedMessage.class.getCanonicalName();
	}

	public String getBuilderName() {
		return "PagedMessageStreamBuilder";
	}

	@Override
	public Message getMessage() throws EpiBaseException {
		try {
			documentBuilder.finish();
		} catch (Exception e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_insert_message_header"), e, true);
		}
		super.finish();
		return new PagedMessage(messageType, messageIdentifier, contentWriter.getMessageProperties());
	}


	public void buildMessageContentFromXMLStream(InputStream in) throws EpiBaseException {
		try {
			XMLInputFactory inFactory = OrchestraFactoryLoader.newXMLInputFactory();
			// Turning off external entities keeps the parser from loading external resources
			// referenced by the input.
			inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader reader = inFactory.createXMLStreamReader(in);
			parse(reader);
		} catch (Exception e) {
			// Any failure, whether from parsing or from the document builder, is wrapped in a
			// TechnicalException with the parse-failure message.
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_parse_input_stream"), e, false);
		}
	}

	/**
	 * Must be set before buildMessageContentFromXMLStream to take effect; otherwise parsing runs
	 * until END_DOCUMENT.
	 */
	public void setIgnoreTrailingText(boolean ignoreTrailingText) {
		this.ignoreTrailingText = ignoreTrailingText;
	}



}
