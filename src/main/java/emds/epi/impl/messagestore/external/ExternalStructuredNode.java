/*
 * Presents an external database message as the root of a structured tree. The node's name is the
 * message type. It has no parent, attributes or direct values, and its children come from an
 * ExternalIterator built over the message's database connection and data entries. Each call to
 * getChildren or selectChildren gets a new connection from the message and builds a new iterator,
 * which is filtered by element local name when one is given. The namespace of the message type is
 * passed to every iterator. Value and attribute lookups throw a TechnicalException and never
 * return the default value.
 */
package emds.epi.impl.messagestore.external;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.NullIterator;
import emds.mapping.data.StructuredNode;
import emds.util.type.SimpleType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

import javax.xml.namespace.QName;

/**
 * Root node of an external database message; its children are read from the database.
 */
public class ExternalStructuredNode implements StructuredNode {

    /**
     * Source of the type, the connection and the entry list; it is asked again on every call, so
     * changes to the message show up in later lookups.
     */
    private ExternalDatabaseMessage externalMessage;

    public ExternalStructuredNode(ExternalDatabaseMessage externalMessage) {
        this.externalMessage = externalMessage;
    }

    @Override
    public QName getName() {
        return externalMessage.getMessageType();
    }

    @Override
    public Object getNodeValue(SimpleType valueType, Object defaultValue)
            throws Exception {
        // Values are reached through children; this node carries none of its own.
        throw new TechnicalException("Not supported", false);
    }

    @Override
    public StructuredNode getParent() throws Exception {
        // A null parent marks this node as the tree's root.
        return null;
    }

    @Override
    public boolean hasChildren() {
        // Answers true without touching the database, whatever the entries would yield.
        return true;
    }

    @Override
    public Collection<QName> getAttributeNames() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public Object getAttrValue(QName attrName, SimpleType valueType,
                               Object defaultValue) throws Exception {
        throw new TechnicalException("Not supported", false);
    }

    @Override
    public Object getChildValue(QName elementName, SimpleType valueType,
                                Object defaultValue) throws Exception {
        throw new TechnicalException("Not supported", false);
    }

    @Override
    public NodeIterator getChildren() throws EpiBaseException {
        Connection connection = externalMessage.getDatabaseConnection();
        try {
            // A null element filter makes the iterator cover children of any name; a SQLException
            // while building it is wrapped in a TechnicalException.
            return new ExternalIterator(externalMessage.getMessageType().getNamespaceURI(), this, connection, null, externalMessage.getDataEntries(), null);
        } catch (SQLException sqle) {
            throw new TechnicalException("failed to get children", sqle, true);
        }
    }

    @Override
    public NodeIterator selectChildren(QName elementName)
            throws EpiBaseException {
        // The QName's namespace is dropped; matching rests on the local part plus the message
        // type's namespace passed to the iterator.
        return selectChildren(elementName.getLocalPart());
    }

    @Override
    public NodeIterator selectChildren(String elementName)
            throws EpiBaseException {
        Connection connection = externalMessage.getDatabaseConnection();
        try {
            return new ExternalIterator(externalMessage.getMessageType().getNamespaceURI(), this, connection, null, externalMessage.getDataEntries(), elementName);
        } catch (SQLException sqle) {
            throw new TechnicalException("failed to select children", sqle, true);
        }
    }

    @Override
    public NodeIterator selectNextSiblings(QName elementName)
            throws TechnicalException {
        // The root has no siblings, so an empty iterator is returned for any name.
        return new NullIterator();
    }


}
