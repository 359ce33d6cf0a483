// Stand-in for the server platform's class emds.mapping.data.StructuredNode.
package emds.mapping.data;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.type.SimpleType;

import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * One element of a structured value: a name, a simple value, attributes and child elements.
 * Values are converted with the given SimpleType; the default is returned where a node or an
 * attribute is absent.
 */
public interface StructuredNode {

    QName getName();

    Object getNodeValue(SimpleType valueType, Object defaultValue) throws Exception;

    StructuredNode getParent() throws Exception;

    boolean hasChildren() throws Exception;

    Collection<QName> getAttributeNames() throws EpiBaseException;

    Object getAttrValue(QName attrName, SimpleType valueType, Object defaultValue) throws Exception;

    Object getChildValue(QName elementName, SimpleType valueType, Object defaultValue) throws Exception;

    NodeIterator getChildren() throws EpiBaseException;

    NodeIterator selectChildren(QName elementName) throws EpiBaseException;

    NodeIterator selectNextSiblings(QName elementName) throws EpiBaseException;

    /**
     * Selects the children with this local name, taken in this node's own namespace. A default
     * method: only some implementations (the external database nodes) answer it themselves.
     */
    default NodeIterator selectChildren(String elementName) throws EpiBaseException {
        QName own = getName();
        String namespaceURI = own == null ? "" : own.getNamespaceURI();
        return selectChildren(new QName(namespaceURI, elementName));
    }
}
