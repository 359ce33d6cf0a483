package emds.epi.impl.messagestore.transferobject;

import emds.webservice.type.AnalyzerConfig;
import emds.webservice.type.handler.SimpleTypeHandler;

import javax.xml.namespace.QName;

public class ObjectHelper {

    /**
     * Builds the message type name from the simple class name of the object.
     *
     * @param object java object to become message
     * @return message qname
     */
    public static QName makeName(Object object) {
        Class classType = object.getClass();
        // The simple name drops the package, so same-named classes from different packages get the
        // same QName. object must be non-null.
        return new QName("urn:emds:java", classType.getSimpleName());
    }

    /**
     * One handler instance serves all calls.
     */
    private static SimpleTypeHandler simpleTypeHandler = new SimpleTypeHandler();

    public static boolean isSimpleType(Class<?> type, AnalyzerConfig config) {
        return simpleTypeHandler.isApplicable(type, config);
    }

}
