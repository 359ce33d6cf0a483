// Stand-in for the server platform's class emds.epi.impl.util.ResourceHelper.
package emds.epi.impl.util;

import emds.epi.decl.server.message.ContentRepresentation;

import java.sql.Blob;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamWriter;

/**
 * Quiet release of resources in finally blocks: null is ignored, failures are only logged.
 */
public final class ResourceHelper {

    private static final Logger LOGGER = Logger.getLogger(ResourceHelper.class.getName());

    private ResourceHelper() {
    }

    /** Statements, result sets, streams and other JDK or JDBC resources. */
    public static void close(AutoCloseable resource) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "failed to close " + resource.getClass().getName(), e);
        }
    }

    public static void close(XMLStreamWriter writer) {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "failed to close an XML stream writer", e);
        }
    }

    public static void close(ContentRepresentation representation) {
        if (representation == null) {
            return;
        }
        try {
            representation.close();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "failed to close " + representation.getClass().getName(), e);
        }
    }

    /** Frees the resources the driver holds for the blob. */
    public static void free(Blob blob) {
        if (blob == null) {
            return;
        }
        try {
            blob.free();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "failed to free a blob", e);
        }
    }
}
