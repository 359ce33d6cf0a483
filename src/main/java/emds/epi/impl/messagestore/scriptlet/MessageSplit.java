package emds.epi.impl.messagestore.scriptlet;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * MessageSplit is intended to split a xml message containing
 * multiple messages e.g.
 * <p/>
 * <pre>
 * &lt;document&gt;
 *   &lt;message&gt; ... &lt;/message&gt;
 *   &lt;message&gt; ... &lt;/message&gt;
 * &lt;/document&gt;
 * </pre>
 * <p/>
 * into multiple message e.g.
 * <p/>
 * <pre>
 * &lt;message&gt; ... &lt;/message&gt;
 * &lt;message&gt; ... &lt;/message&gt;
 * </pre>
 * <p/>
 * <p/>
 * So it excludes the message container &lt;/document&gt; which can be
 * keept optionally.
 */
public class MessageSplit {

    /**
     * Call {@link #splitMessage(Message, boolean, boolean)} with keepEnvelop==false
     *
     * @param message      message to split
     * @param wantMassdata hint for MessageSotore implementation
     * @return List of messages
     * @throws EpiBaseException .
     */
    public static MessageList splitMessage(Message message, boolean wantMassdata) throws EpiBaseException {
        // Delegates with keepEnvelope false, so each new message has one child of the root as its
        // document element and the root itself is dropped.
        return splitMessage(message, wantMassdata, false);
    }

    /**
     * Split a message into a List of messages
     *
     * @param message      the message to split
     * @param wantMassdata hint for MessageStore implementation
     * @param keepEnvelope if true the envelope element is copied into each new message document,
     *                     if false the envelope element is discarded
     * @return A list of messages regarding the children of the top element
     * @throws EpiBaseException Technical exception
     */
    public static MessageList splitMessage(Message message, boolean wantMassdata, boolean keepEnvelope) throws EpiBaseException {
        // convert the massagedata into DOM model
        DOMRepresentation domRep = message.getContent(DOMRepresentation.class);
        Document doc = domRep.getDocument();
        Element root = doc.getDocumentElement();

        MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageListFactory messageListFactory = msgStore.getMessageListFactory();
        MessageList msgList = messageListFactory.createAnonymousMessageList(); // only temporary storage
        // Only child elements matched by "*" are visited. Text and other non-element nodes between
        // them are skipped.
        Element child = XMLHelper.getFirstChildElement(root, "*");

        // The msgType for the generated messages is either the root element type
        // or the child element type depending on the keepEnvelope flag. A root without child
        // elements gives no messages, so no type is needed then.
        QName msgType = keepEnvelope ? XMLHelper.getQName(root) : (child == null ? null : XMLHelper.getQName(child));

        try {
            while (child != null) {
                // create a new message content from child and add it to the message list
                MessageDOMBuilder msgBuilder = null;
                try {
                    // A fresh builder is used per child. It is closed in the finally block so it is
                    // released even when building or adding the message fails.
                    msgBuilder = msgStore.getMessageBuilder(msgType, null, MessageDOMBuilder.class, wantMassdata);
                    Document newDoc = XMLHelper.getDocumentBuilder().newDocument();

                    // copy either the envelop (without children) plus the child
                    // or only the child into the newly created document
                    if (keepEnvelope) {
                        // A shallow import copies the root element with its attributes but none of its
                        // children. The new document therefore holds the envelope plus exactly one
                        // child.
                        Node newRoot = newDoc.importNode(root, false);
                        newDoc.appendChild(newRoot);
                        Node newChild = newDoc.importNode(child, true);
                        newRoot.appendChild(newChild);
                    } else {
                        // A deep import makes the child, with its whole subtree, the document element
                        // of the new message.
                        Node newRoot = newDoc.importNode(child, true);
                        newDoc.appendChild(newRoot);
                    }

                    msgBuilder.buildMessageContentFromDOMSource(newDoc);
                    msgList.add(msgBuilder.getMessage());
                } finally {
                    // The builder is still null here when getMessageBuilder threw before assigning it.
                    if (msgBuilder != null) {
                        msgBuilder.close();
                    }
                }

                child = XMLHelper.getNextSiblingElement(child, "*");
            }
        } finally {
            // The new documents hold imported copies, so the source representation is no longer
            // needed once all children are processed, or when one of them fails.
            ResourceHelper.close(domRep);
        }
        return msgList;
    }
}
