// Stand-in for the server platform's class emds.epi.decl.modell.OrchestraModel.
package emds.epi.decl.modell;

import emds.epi.decl.server.communicationengine.SerializerMode;

import java.util.List;

public interface OrchestraModel {

    /** The serializer types of the given direction; never null. */
    List<MessageSerializerDescriptor> getMessageSerializerDescriptors(SerializerMode mode);
}
