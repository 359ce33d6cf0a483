/*
 * Wraps an external database message as a StructuredValue. getRoot builds a fresh
 * ExternalStructuredNode on each call, and close releases every data entry of the message.
 */
package emds.epi.impl.messagestore.external;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.DataEntrySource;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;

/**
 * Structured view on an external database message.
 */
public class ExternalStructuredValue implements StructuredValue {

    ExternalDatabaseMessage externalMessage;

    public ExternalStructuredValue(ExternalDatabaseMessage externalMessage) {
        this.externalMessage = externalMessage;
    }


    @Override
    public StructuredNode getRoot() {
        return new ExternalStructuredNode(externalMessage);
    }

    @Override
    public void close() throws EpiBaseException {
        // For a persistent message getDataEntries first loads the stored entries, so closing can
        // read the store.
        for (DataEntrySource entry : externalMessage.getDataEntries()) {
            entry.relaseAll();
        }
    }

    @Override
    public String getRepresentationName() {
        return "StructuredValue.ExternalStructuredValue";
    }
}
