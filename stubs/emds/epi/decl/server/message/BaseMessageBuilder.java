// Stand-in for the server platform's class emds.epi.decl.server.message.BaseMessageBuilder.
package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Set-up part of every message builder: the factory calls initializeMessageBuilder right after
 * creating the builder and before handing it out.
 */
public interface BaseMessageBuilder extends Closeable {

    void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentifier,
            QName messageType, Map<String, String> properties, QualityOfService qos, Date date)
            throws EpiBaseException;
}
