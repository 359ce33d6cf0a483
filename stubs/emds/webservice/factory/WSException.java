// Stand-in for the server platform's class emds.webservice.factory.WSException.
package emds.webservice.factory;

/**
 * A failure while analysing a Java type or writing an object as XML.
 */
public class WSException extends Exception {

    private static final long serialVersionUID = 1L;

    public WSException(String message) {
        super(message);
    }

    public WSException(String message, Throwable cause) {
        super(message, cause);
    }
}
