// Stand-in for the server platform's class emds.epi.decl.server.communicationengine.MessageSerializerFactory.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;

public interface MessageSerializerFactory {

    /**
     * A deserializer for the configuration's serializer type; validate asks the parser to check
     * the content against its grammar.
     */
    MessageDeSerializer<?> createMessageDeSerializer(String ownerScenario, MessageSerializationConfig config,
            boolean validate) throws EpiBaseException;
}
