// Stand-in for the server platform's class emds.epi.impl.modell.OrchestraModelImpl.
package emds.epi.impl.modell;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageSerializerDescriptor;
import emds.epi.decl.modell.OrchestraModel;
import emds.epi.decl.server.communicationengine.SerializerMode;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The model singleton. It knows one ingoing serializer type, "XML", whose configuration is a
 * plain MessageSerializationConfig handled by the message store's DefaultConfigSerializationHandler
 * and whose content MessageSerializerFactoryImpl parses.
 */
public class OrchestraModelImpl implements OrchestraModel {

    private static final OrchestraModelImpl INSTANCE = new OrchestraModelImpl();

    private final Map<SerializerMode, List<MessageSerializerDescriptor>> serializerDescriptors =
            new EnumMap<SerializerMode, List<MessageSerializerDescriptor>>(SerializerMode.class);

    private OrchestraModelImpl() {
        serializerDescriptors.put(SerializerMode.INGOING, List.of(new MessageSerializerDescriptor("XML",
                "emds.epi.impl.messagestore.DefaultConfigSerializationHandler",
                MessageSerializationConfig.class.getName())));
    }

    public static OrchestraModelImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public List<MessageSerializerDescriptor> getMessageSerializerDescriptors(SerializerMode mode) {
        return serializerDescriptors.getOrDefault(mode, List.of());
    }
}
