// Stand-in for the server platform's class emds.epi.decl.server.communicationengine.SerializerMode.
package emds.epi.decl.server.communicationengine;

public enum SerializerMode {
    INGOING
}
