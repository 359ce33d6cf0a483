// Stand-in for the server platform's class emds.util.OrchestraVirtualMachineMemory.
package emds.util;

import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks the heap of this VM: usage counts as valid while the used heap stays below 90 % of
 * the maximum heap.
 */
public final class OrchestraVirtualMachineMemory {

    private static final Logger LOGGER = Logger.getLogger("emds.runtime");

    /** Share of the maximum heap that may be in use. */
    private static final double MAX_USAGE = 0.9;

    private OrchestraVirtualMachineMemory() {
    }

    public static boolean isMemoryUsageValid() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        return used < runtime.maxMemory() * MAX_USAGE;
    }

    public static void warnMemoryUsage(String location, EventSource source, EventAction action, String message) {
        if (!LOGGER.isLoggable(Level.WARNING)) {
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        LOGGER.warning(location + " [" + source + "/" + action + "]: " + message
                + " (heap used " + (used >> 20) + " MB of " + (runtime.maxMemory() >> 20) + " MB)");
    }
}
