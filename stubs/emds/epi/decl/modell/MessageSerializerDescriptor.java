// Stand-in for the server platform's class emds.epi.decl.modell.MessageSerializerDescriptor.
package emds.epi.decl.modell;

/**
 * One serializer type of the model: its name (the serializer type name of its configurations),
 * the MessageParseConfigHandler class that writes and reads its configuration, and the
 * configuration class.
 */
public class MessageSerializerDescriptor {

    private final String entryName;

    private final String serializerClass;

    private final String configClass;

    public MessageSerializerDescriptor(String entryName, String serializerClass, String configClass) {
        this.entryName = entryName;
        this.serializerClass = serializerClass;
        this.configClass = configClass;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getSerializerClass() {
        return serializerClass;
    }

    public String getConfigClass() {
        return configClass;
    }
}
