// Stand-in for the server platform's class emds.epi.decl.exceptions.TechnicalException.
package emds.epi.decl.exceptions;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A technical failure (I/O, database, parser, ...). The boolean of the constructors asks for the
 * failure to be written to the log when it is raised.
 */
public class TechnicalException extends EpiBaseException {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(TechnicalException.class.getName());

    public TechnicalException(String message, boolean log) {
        super(message);
        log(log);
    }

    public TechnicalException(String message, Throwable cause, boolean log) {
        super(message, cause);
        log(log);
    }

    public TechnicalException(Throwable cause, boolean log) {
        super(cause);
        log(log);
    }

    private void log(boolean log) {
        if (log) {
            LOGGER.log(Level.SEVERE, getMessage(), this);
        }
    }
}
