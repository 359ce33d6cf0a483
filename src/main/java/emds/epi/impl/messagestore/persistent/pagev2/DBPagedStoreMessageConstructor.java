/*
 * Turns message-construction calls into calls on a DocumentBuilder taken from the content writer,
 * so the content is written while the message is built. initializeMessageBuilder must run first:
 * it fetches the builder and opens a root element named after the message type. Every element
 * opened through createElement needs a matching closeElement before getMessage, because getMessage
 * closes only the root. getMessage then finishes the builder and returns a PagedMessage carrying
 * the identifier, type and properties. Failures from the builder are rethrown as
 * TechnicalException with a localized message.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.ExtendedMessageConstructor;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.messagestore.persistent.PersistentMessageBuilderImpl;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.LocalizedStringRepository;

import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * This implementation constructs a paged message through a DocumentBuilder.
 *
 */
public class DBPagedStoreMessageConstructor extends PersistentMessageBuilderImpl implements ExtendedMessageConstructor {

    /**
     * Null until initializeMessageBuilder runs.
     */
    private DocumentBuilder documentBuilder;

    @Override
    public void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentifier, QName messageType, Map<String, String> properties, QualityOfService qos, Date messageDispatchTime) throws EpiBaseException {
        super.initializeMessageBuilder(messageFactory, messageIdentifier, messageType, properties, qos, messageDispatchTime);
        try {
            // The root element opened here stays open until getMessage closes it.
            documentBuilder = contentWriter.getOutputChannel(DocumentBuilder.class);
            documentBuilder.createElement(messageType);
        } catch (Exception ex) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_insert_message_header"), ex, true);
        }
    }

    public void addContent(Object contentValue) throws EpiBaseException {
        try {
            // A null value adds no text node at all, unlike setAttribute, which writes an empty
            // string.
            if (contentValue != null) {
                documentBuilder.createTextNode(contentValue.toString());
            }
        } catch (Exception ex) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_set_node_value"), ex, true);
        }
    }

    /**
     * Opens, fills and closes the element itself, so it leaves the element nesting unchanged.
     */
    public void addSimpleElement(QName qname, Object contentValue) throws EpiBaseException {
        try {
            documentBuilder.createElement(qname);
            if (contentValue != null) {
                documentBuilder.createTextNode(contentValue.toString());
            }
            documentBuilder.closeElement();
        } catch (Exception ex) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_set_element_value"), ex, true);
        }
    }

    public void closeElement() throws EpiBaseException {
        try {
            documentBuilder.closeElement();
        } catch (Exception ex) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_close_element"), ex, true);
        }
    }

    /**
     * keyName is not used, and the element stays open until closeElement.
     */
    public void createElement(QName qname, String keyName) throws EpiBaseException {
        try {
            documentBuilder.createElement(qname);
        } catch (Exception ex) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_element"), ex, true);
        }
    }

    /**
     * The name is wrapped as a QName with no namespace, and a null value becomes an empty
     * attribute.
     */
    public void setAttribute(String attributeName, Object value) throws EpiBaseException {
        try {
            String attrValue = "";
            if (value != null) {
                attrValue = value.toString();
            }
            documentBuilder.createAttributeNode(new QName(attributeName), attrValue);
        } catch (Exception ex) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_set_xml_attribute"), ex, true);
        }
    }

    public void setAttribute(QName attributeName, Object value) throws EpiBaseException {
        try {
            String attrValue = "";
            if (value != null) {
                attrValue = value.toString();
            }
            documentBuilder.createAttributeNode(attributeName, attrValue);
        } catch (Exception ex) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_set_xml_attribute"), ex, true);
        }
    }

    /**
     * Not wrapped, so any exception from the name manager reaches the caller unchanged.
     */
    public void setNamespaceContext(BasicNamespaceContext namespaces) throws EpiBaseException {
        documentBuilder.getNameManager().setNamespaces(namespaces);
    }

    @Override
    public void close() throws EpiBaseException {
        super.close();
    }

    public String getBuilderName() {
        return "DBStoreMessageConstructor";
    }

    @Override
    public Message getMessage() throws EpiBaseException {
        // Closes the root element and finishes the builder before super.finish runs; the message
        // is then created from the type, the identifier and the content writer's properties.
        try {
            documentBuilder.closeElement();
            documentBuilder.finish();
        } catch (Exception ex) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_message"), ex, true);
        }
        super.finish();
        return new PagedMessage(messageType, messageIdentifier, contentWriter.getMessageProperties());
    }

    @Override
    public void setMessageType(QName messageType) throws EpiBaseException {
    }

    @Override
    public String getMessageClassName() {
        return PagedMessage.class.getCanonicalName();
    }

    /**
     * CDATA is stored as an ordinary text node, so no CDATA boundary survives.
     */
    @Override
    public void addCDATASection(String data) throws EpiBaseException {
        addContent(data);
    }
}
