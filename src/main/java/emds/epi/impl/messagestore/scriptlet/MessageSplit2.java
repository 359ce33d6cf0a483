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
 * MessageSplit2 is intended to split a xml message containing
 * multiple messages e.g.
 * <p>
 * <pre>
 * &lt;document&gt;
 *   &lt;records&gt;
 *     &lt;record&gt; ... &lt;/record&gt;
 *     &lt;record&gt; ... &lt;/record&gt;
 *   &lt;/records&gt;
 * &lt;/document&gt;
 * </pre>
 * <p>
 * into multiple message e.g.
 * <p>
 * <pre>
 * &lt;document&gt;
 *   &lt;records&gt;
 *     &lt;record&gt; ... &lt;/record&gt;
 *   &lt;/records&gt;
 * &lt;/document&gt;
 * &lt;document&gt;
 *   &lt;records&gt;
 *     &lt;record&gt; ... &lt;/record&gt;
 *   &lt;/records&gt;
 * &lt;/document&gt;
 * </pre>
 */
public class MessageSplit2 {

    /**
     * Split a message into one message per child of the record container
     * found at the given depth below the root.
     *
     * @param message      message to split
     * @param wantMassdata hint for MessageStore implementation
     * @param depth        depth of the records below the root element
     * @return List of messages
     * @throws EpiBaseException .
     */
    public static MessageList splitMessage(Message message, boolean wantMassdata, int depth) throws EpiBaseException {
        // convert the massagedata into DOM model
        DOMRepresentation domRep = message.getContent(DOMRepresentation.class);
        Document doc = domRep.getDocument();
        Element root = doc.getDocumentElement();

        MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageListFactory messageListFactory = msgStore.getMessageListFactory();
        MessageList msgList = messageListFactory.createAnonymousMessageList(); // only temporary storage

        // depth counts the record level below the root, while the search looks for the records'
        // parent, hence depth - 1. For document/records/record with depth 2 the search runs with 1
        // and returns the records element. With depth 1 it checks the root itself.
        Element container = findRecordContainer(root, depth - 1);

        try {

            // Without a matching container the result is an empty list. The source is still closed
            // by the finally block.
            if (container != null) {

                // Assume first child is a record
                Element child = XMLHelper.getFirstChildElement(container, "*");

                // The msgType for the generated messages is the record element type
                QName msgType = XMLHelper.getQName(child);

                MessageDOMBuilder msgBuilder = null;

                // Every element sibling of the first record becomes its own message, whether or
                // not it has child elements itself.
                while (child != null) {

                    // create a new message content from child and add it to the message list
                    msgBuilder = msgStore.getMessageBuilder(msgType,
                            null, MessageDOMBuilder.class, wantMassdata);
                    Document newDoc = XMLHelper.getDocumentBuilder().newDocument();

                    // copy only the child into the newly created document

                    Element newRoot = (Element) newDoc.importNode(child, true);
                    newDoc.appendChild(newRoot);

                    msgBuilder.buildMessageContentFromDOMSource(newDoc);
                    msgList.add(msgBuilder.getMessage());
                    msgBuilder.close();

                    child = XMLHelper.getNextSiblingElement(child, "*");

                }
            }
        } finally {
            // Runs on every path, including an empty result or a failure while building.
            ResourceHelper.close(domRep);
        }

        return msgList;
    }

    /**
     * Descends depth levels through child elements, depth first in document order. It returns the
     * first element at that level whose first child element is a record. Only that first child is
     * tested, so a container whose first child is a leaf is rejected even if later children have
     * children. A depth of zero or below tests parent itself.
     */
    private static Element findRecordContainer(Element parent, int depth) {
        Element child = XMLHelper.getFirstChildElement(parent, "*");
        if (depth <= 0) {
            if (isRecord(child)) {
                return parent;
            } else {
                return null;
            }
        } else {
            while (child != null) {
                Element enkel = findRecordContainer(child, depth - 1);
                if (enkel != null) {
                    return enkel;
                }
                child = XMLHelper.getNextSiblingElement(child, "*");
            }
            return null;
        }
    }

    /**
     * Returns the first element exactly depth levels below parent that has child elements, in
     * document order. Unlike findRecordContainer, every candidate at that level is tested. Depth 0
     * and 1 both look at direct children only.
     */
    private static Element findFirstRecord(Element parent, int depth) {
        Element child = XMLHelper.getFirstChildElement(parent, "*");
        while (child != null) {
            if (depth <= 1) {
                if (isRecord(child)) {
                    return child;
                }
            } else {
                Element record = findFirstRecord(child, depth - 1);
                if (record != null) {
                    return record;
                }
            }
            child = XMLHelper.getNextSiblingElement(child, "*");
        }
        return null;
    }

    /**
     * A record is any element with at least one child element. Elements holding only text never
     * count, and null is never a record.
     */
    private static boolean isRecord(Element parent) {
        if (parent == null) {
            return false;
        } else {
            // a record is any element that has child elements
            Element child = XMLHelper.getFirstChildElement(parent, "*");
            return child != null;
        }
    }


    /**
     * Split a message into messages of up to recordCount records each. Every new
     * message keeps the root element and the header elements preceding the first record.
     */
    public static MessageList splitMessage(Message message, boolean wantMassdata, int depth, int recordCount) throws EpiBaseException {
        // convert the massagedata into DOM model
        DOMRepresentation domRep = message.getContent(DOMRepresentation.class);
        Document doc = domRep.getDocument();
        Element root = doc.getDocumentElement();

        MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageListFactory messageListFactory = msgStore.getMessageListFactory();
        MessageList msgList = messageListFactory.createAnonymousMessageList(); // only temporary storage

        // The records are this element and its following element siblings, all under the same
        // parent.
        Element firstRecord = findFirstRecord(root, depth);

        try {

            if (firstRecord != null) {

                // The root is copied into every new message, so its type names all of them.
                QName msgType = XMLHelper.getQName(root);

                MessageDOMBuilder msgBuilder = null;

                int count = 0;
                Document newDoc = null;
                Element newRoot = null;
                Element child = firstRecord;

                while (child != null) {

                    // The current batch is full, so it is flushed before a new one starts. With 5
                    // records and recordCount 2, flushes happen before the 3rd and 5th record, and
                    // the tail below adds a third message holding one record. A recordCount of 0 or
                    // less never flushes here, so all records go into one message.
                    if (count > 0 && count == recordCount) {
                        msgBuilder.buildMessageContentFromDOMSource(newDoc);
                        msgList.add(msgBuilder.getMessage());
                        msgBuilder.close();
                        count = 0;
                    }

                    // Each batch starts a new builder and a new document holding a shallow copy of
                    // the root.
                    if (count == 0) {

                        // create a new message content from child and add it to the message list
                        msgBuilder = msgStore.getMessageBuilder(msgType,
                                null, MessageDOMBuilder.class, wantMassdata);
                        newDoc = XMLHelper.getDocumentBuilder().newDocument();

                        // copy the root (without children) into the newly created document

                        newRoot = (Element) newDoc.importNode(root, false);
                        newDoc.appendChild(newRoot);

                        // Copy headers

                        if (depth > 0) {

                            Element headElement = XMLHelper.getFirstChildElement(root, "*");
                            // Whole root children that precede the branch holding the first record
                            // are copied as headers. Copying stops at the first child containing
                            // that record.
                            while (headElement != null && !containsDescendant(headElement, firstRecord)) {
                                Node newHeadElement = newDoc.importNode(headElement, true);
                                newRoot.appendChild(newHeadElement);
                                headElement = XMLHelper.getNextSiblingElement(headElement, "*");
                            }

                            // The record lies deeper than this child. A shallow copy of the child
                            // is added, and copyHeader repeats the header copy one level down.
                            if (headElement != null && !headElement.isSameNode(firstRecord)) {
                                Element newHeadElement = (Element) newDoc.importNode(headElement, false);
                                newRoot.appendChild(newHeadElement);
                                // newRoot now points at the copy of the records' parent, so
                                // records below are appended at their original depth. Elements
                                // after the records at any level are never copied.
                                newRoot = copyHeader(newDoc, newHeadElement, headElement, firstRecord);
                            }

                        }

                    }

                    Node newChild = newDoc.importNode(child, true);
                    newRoot.appendChild(newChild);

                    count++;
                    child = XMLHelper.getNextSiblingElement(child, "*");
                }

                // Flushes the last batch, which holds between 1 and recordCount records.
                if (count > 0) {
                    msgBuilder.buildMessageContentFromDOMSource(newDoc);
                    msgList.add(msgBuilder.getMessage());
                    msgBuilder.close();
                    count = 0;
                }
            }

        } finally {
            ResourceHelper.close(domRep);
        }

        return msgList;
    }

    /**
     * True when other is parent itself or any element below it. It walks the whole subtree, and
     * the header copy calls it once per sibling it passes.
     */
    private static boolean containsDescendant(Element parent, Element other) {
        if (parent.isSameNode(other)) {
            return true;
        } else {
            Element child = XMLHelper.getFirstChildElement(parent, "*");
            while (child != null) {
                if (containsDescendant(child, other)) {
                    return true;
                }
                child = XMLHelper.getNextSiblingElement(child, "*");
            }
            return false;
        }
    }

    /**
     * Same header copy as in splitMessage, one level down per call. It returns the copy of the
     * element that directly contains firstRecord, which is where records get appended.
     */
    private static Element copyHeader(Document newDoc, Element newParent, Element parent, Element firstRecord) {

        Element child = XMLHelper.getFirstChildElement(parent, "*");
        while (child != null && !containsDescendant(child, firstRecord)) {
            Node newChild = newDoc.importNode(child, true);
            newParent.appendChild(newChild);
            child = XMLHelper.getNextSiblingElement(child, "*");
        }

        if (child != null && !child.isSameNode(firstRecord)) {
            Element newChild = (Element) newDoc.importNode(child, false);
            newParent.appendChild(newChild);
            return copyHeader(newDoc, newChild, child, firstRecord);
        } else {
            return newParent;
        }

    }

}
