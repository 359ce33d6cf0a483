// Stand-in for the server platform's class emds.epi.decl.server.message.MessageConstructor.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.type.BasicNamespaceContext;

import javax.xml.namespace.QName;

/**
 * Builds an XML message call by call (elements, attributes, text). The root element is named
 * after the message type.
 */
public interface MessageConstructor extends MessageBuilder {

    void setNamespaceContext(BasicNamespaceContext namespaces) throws EpiBaseException;

    void createElement(QName qname, String keyName) throws EpiBaseException;

    void closeElement() throws EpiBaseException;

    void addSimpleElement(QName qname, Object contentValue) throws EpiBaseException;

    void addContent(Object contentValue) throws EpiBaseException;

    void setAttribute(String attributeName, Object contentValue) throws EpiBaseException;

    void setAttribute(QName attributeName, Object contentValue) throws EpiBaseException;
}
