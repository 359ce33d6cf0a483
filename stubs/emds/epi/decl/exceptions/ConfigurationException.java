// Stand-in for the server platform's class emds.epi.decl.exceptions.ConfigurationException.
package emds.epi.decl.exceptions;

/**
 * A configuration is missing or invalid.
 */
public class ConfigurationException extends EpiBaseException {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
