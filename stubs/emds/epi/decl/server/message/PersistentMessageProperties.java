// Stand-in for the server platform's class emds.epi.decl.server.message.PersistentMessageProperties.
package emds.epi.decl.server.message;

/**
 * Marks message properties that are stored with their persistent message.
 */
public interface PersistentMessageProperties extends MessageProperties {
}
