// Stand-in for the server platform's class emds.epi.decl.server.message.SearchPredicate.
package emds.epi.decl.server.message;

/**
 * Common supertype of the search conditions over the properties of message list entries.
 */
public interface SearchPredicate {
}
