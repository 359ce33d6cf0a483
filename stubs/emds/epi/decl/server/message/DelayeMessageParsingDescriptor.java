// Stand-in for the server platform's class emds.epi.decl.server.message.DelayeMessageParsingDescriptor.
package emds.epi.decl.server.message;

import emds.epi.decl.modell.MessageSerializationConfig;

/**
 * How to parse a structured binary message on demand: the scenario that owns the serializer
 * and the serialization configuration.
 */
public class DelayeMessageParsingDescriptor {

    private final String ownerScenario;
    private final MessageSerializationConfig configuration;

    public DelayeMessageParsingDescriptor(String ownerScenario, MessageSerializationConfig configuration) {
        this.ownerScenario = ownerScenario;
        this.configuration = configuration;
    }

    public String getOwnerScenario() {
        return ownerScenario;
    }

    public MessageSerializationConfig getConfiguration() {
        return configuration;
    }
}
