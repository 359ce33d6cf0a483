/*
 * Walks a W3C DOM tree and replays it as calls on the DocumentBuilder output channel taken from
 * the content writer at initialization, so initializeMessageBuilder must run before any build
 * method. Each element becomes createElement, then one createAttributeNode per attribute, then its
 * Element and Text children in document order, then closeElement; other child kinds are dropped.
 * getMessage finishes that channel, lets the base builder finish, and returns a PagedMessage built
 * from the message type, identifier and the content writer's properties.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.impl.messagestore.persistent.PersistentMessageBuilderImpl;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class PagedMessageDOMBuilder extends PersistentMessageBuilderImpl implements MessageDOMBuilder {

	private DocumentBuilder documentBuilder;

	@Override
	public void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentifier, QName messageType,
			Map<String, String> properties, QualityOfService qos, Date date) throws EpiBaseException {
		super.initializeMessageBuilder(messageFactory, messageIdentifier, messageType, properties, qos, date);
		// The channel is fetched once here and reused by every traversal and by getMessage.
		documentBuilder = contentWriter.getOutputChannel(DocumentBuilder.class);
	}

	/**
	 * Attributes are emitted right after createElement and before any child, because
	 * traversElement calls this before visiting children.
	 */
	private void traversAtts(Element node) throws IOException, SQLException, EpiBaseException, RuntimeException {
		NamedNodeMap atts = node.getAttributes();
		if (atts == null) return;
		for (int i=0; i<atts.getLength(); i++) {
			Attr att = (Attr)atts.item(i);
			QName attName = XMLHelper.getQName(att);
			documentBuilder.createAttributeNode(attName, att.getValue());
		}
	}

	private static QName makeQName(Element node) {
		String localname = node.getLocalName();
		// DOM Level 1 nodes, created without a namespace, have no local name, so the full tag
		// name, prefix included, becomes an unqualified QName.
		if (localname == null) return new QName(node.getTagName());
		String namespace = node.getNamespaceURI();
		String prefix = node.getPrefix();
		// A null or empty prefix falls back to the two-argument QName, whose prefix is the empty
		// string; for example ns:item with namespace u gives QName(u, "item", "ns").
		if ((prefix != null) && (prefix.length() > 0)) return new QName(namespace, localname, prefix);
		return new QName(namespace, localname);
	}

	private void traversElement(Element node) throws IOException, SQLException, EpiBaseException, RuntimeException {
		documentBuilder.createElement(makeQName(node));
		traversAtts(node);
		Node child = node.getFirstChild();
		while (child != null) {
			if (child instanceof Element) {
				traversElement((Element) child);
			} else if (child instanceof Text) {
					documentBuilder.createTextNode(((Text) child).getTextContent());
			}
			child = child.getNextSibling();
		}
		documentBuilder.closeElement();
	}

	public void buildMessageFromDOMResult(DOMResult document) throws EpiBaseException {
		Node node = document.getNode();
		try {
			// A Document contributes only its root element; any other node type, such as a
			// fragment, produces no content.
			if (node instanceof org.w3c.dom.Document) {
				traversElement(((org.w3c.dom.Document) node).getDocumentElement());
			} else if (node instanceof org.w3c.dom.Element) {
				traversElement((org.w3c.dom.Element) node);
			}
		} catch (Exception e) {
			throw new TechnicalException(e, true);
		}
	}

	@Override
	public void buildMessageContentFromDOMSource(Document document) throws EpiBaseException {
		try {
			traversElement(document.getDocumentElement());
		} catch(Exception e) {
			throw new TechnicalException(e, true);
		}
	}

	public String getBuilderName() {
		return "DBStoreMessageConstructor";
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

	@Override
	public String getMessageClassName() {
		return PagedMessage.class.getCanonicalName();
	}

}
