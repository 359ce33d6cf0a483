// Stand-in for the server platform's class emds.epi.decl.server.event.EventAction.
package emds.epi.decl.server.event;

/** The action an event reports. */
public enum EventAction {
    UNDEFINED
}
