// Stand-in for the server platform's class emds.epi.decl.server.event.EventSource.
package emds.epi.decl.server.event;

/** The server component an event comes from. */
public enum EventSource {
    MESSAGE_STORE
}
