package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.util.XMLHelper;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This helper class provides a method to create a message from two or more messages. 
 *
 */
public class MessageUnion {

	/**Create a message from a message array with specified message name.
	 * 
	 * @param targetName the message type name of the message to create.
	 * @param messages the messages whose document elements become children of the new root element
	 * @param massdata passed on to the message builder
	 * @return the combined message
	 * @throws EpiBaseException
	 */
	public static Message combineMessage(QName targetName, Message [] messages, boolean massdata) throws EpiBaseException {
		MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		MessageDOMBuilder domBuilder = null;
		Document doc = XMLHelper.getDocumentBuilder().newDocument();
		Element root = doc.createElementNS(targetName.getNamespaceURI(),targetName.getLocalPart());
		doc.appendChild(root);

		// Each message's document element is deep-copied under the new root in array order; an
		// empty array gives a message holding only the root element.
		for (Message msg: messages) {
			DOMRepresentation domRep = msg.getContent(DOMRepresentation.class);
			try {
				root.appendChild(doc.importNode(domRep.getDocument().getDocumentElement(),true));
			} finally {
				// The representation is closed even when the import fails, and before the next
				// message is read.
				domRep.close();
			}
		}

		try {
			domBuilder = messageStore.getMessageBuilder(targetName,null, MessageDOMBuilder.class, massdata);
			domBuilder.buildMessageContentFromDOMSource(doc);
			
			// The message is taken from the builder before the finally block closes it.
			return domBuilder.getMessage();
		}finally {
			// The builder is still null here when getMessageBuilder threw before assigning it.
			if (domBuilder != null) {
				domBuilder.close();
			}
		}
	}

}
