// Stand-in for the server platform's class emds.epi.decl.exceptions.EpiBaseException.
package emds.epi.decl.exceptions;

/**
 * Checked base exception of the platform.
 */
public class EpiBaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public EpiBaseException(String message) {
        super(message);
    }

    public EpiBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public EpiBaseException(Throwable cause) {
        super(cause);
    }
}
