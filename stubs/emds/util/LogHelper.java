// Stand-in for the server platform's class emds.util.LogHelper.
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogHelper {

    private static final Logger LOGGER = Logger.getLogger("emds.runtime");

    private LogHelper() {
    }

    public static void logError(String message, Throwable cause) {
        LOGGER.log(Level.SEVERE, message, cause);
    }

    public static void logWarning(String message, Throwable cause) {
        LOGGER.log(Level.WARNING, message, cause);
    }
}
