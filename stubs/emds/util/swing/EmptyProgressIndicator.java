// Stand-in for the server platform's class emds.util.swing.EmptyProgressIndicator.
package emds.util.swing;

/**
 * A progress indicator that shows nothing: passed where a long-running task asks for one and no
 * one watches.
 */
public class EmptyProgressIndicator {

    public EmptyProgressIndicator() {
    }
}
