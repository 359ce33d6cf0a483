// Stand-in for the server platform's class emds.mapping.data.StructuredValue.
package emds.mapping.data;

import emds.epi.decl.server.message.ContentRepresentation;

/**
 * Structured-value view of a message's content: a tree of StructuredNodes from getRoot().
 */
public interface StructuredValue extends ContentRepresentation {

    StructuredNode getRoot() throws Exception;
}
