// Stand-in for the server platform's class emds.util.OrchestraFactoryLoader.
package emds.util;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

/**
 * XML factories from JAXP; every call returns a fresh instance the caller may configure.
 */
public final class OrchestraFactoryLoader {

    private OrchestraFactoryLoader() {
    }

    /** Namespace-aware, without external entities. */
    public static XMLInputFactory newXMLInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory;
    }

    /** Not repairing namespaces unless the caller switches it on. */
    public static XMLOutputFactory newXMLOutputFactory() {
        XMLOutputFactory factory = XMLOutputFactory.newFactory();
        factory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.FALSE);
        return factory;
    }

    public static DatatypeFactory newXMLDatatypeFactory() throws DatatypeConfigurationException {
        return DatatypeFactory.newInstance();
    }
}
