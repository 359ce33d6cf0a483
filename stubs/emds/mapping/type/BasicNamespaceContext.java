// Stand-in for the server platform's class emds.mapping.type.BasicNamespaceContext.
package emds.mapping.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A mutable set of namespace declarations: an optional default namespace and prefix -> URI
 * bindings, kept in declaration order. Lookups follow the NamespaceContext rules ("" for an
 * unbound prefix, the fixed xml / xmlns bindings).
 */
public class BasicNamespaceContext implements NamespaceContext {

    private String defaultNamespace;
    private final Map<String, String> prefixes = new LinkedHashMap<String, String>();

    public BasicNamespaceContext() {
        this(XMLConstants.NULL_NS_URI);
    }

    public BasicNamespaceContext(String defaultNamespace) {
        setDefaultNamespace(defaultNamespace);
    }

    /** True only for a non-empty default namespace. */
    public boolean hasDefaultNamespace() {
        return !defaultNamespace.isEmpty();
    }

    /** The default namespace, "" when none is declared. */
    public String getDefaultNamespace() {
        return defaultNamespace;
    }

    public void setDefaultNamespace(String namespaceURI) {
        defaultNamespace = namespaceURI == null ? XMLConstants.NULL_NS_URI : namespaceURI;
    }

    /** Binds prefix to namespaceURI; the prefix "" (or null) sets the default namespace. */
    public void put(String prefix, String namespaceURI) {
        if (prefix == null || prefix.isEmpty()) {
            setDefaultNamespace(namespaceURI);
        } else {
            prefixes.put(prefix, namespaceURI == null ? XMLConstants.NULL_NS_URI : namespaceURI);
        }
    }

    public void addNamespace(String prefix, String namespaceURI) {
        put(prefix, namespaceURI);
    }

    /** The declarations: the default namespace (prefix "") if any, then the prefixes in order. */
    public Iterable<NamespaceDeclaration> getNamespacePairs() {
        List<NamespaceDeclaration> pairs = new ArrayList<NamespaceDeclaration>();
        if (hasDefaultNamespace()) {
            pairs.add(new NamespaceDeclaration(XMLConstants.DEFAULT_NS_PREFIX, defaultNamespace));
        }
        for (Map.Entry<String, String> entry : prefixes.entrySet()) {
            pairs.add(new NamespaceDeclaration(entry.getKey(), entry.getValue()));
        }
        return pairs;
    }

    @Override
    public String getNamespaceURI(String prefix) {
        if (prefix == null) {
            throw new IllegalArgumentException("prefix must not be null");
        }
        if (prefix.isEmpty()) {
            return defaultNamespace;
        }
        if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
            return XMLConstants.XML_NS_URI;
        }
        if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
            return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
        }
        String namespaceURI = prefixes.get(prefix);
        return namespaceURI == null ? XMLConstants.NULL_NS_URI : namespaceURI;
    }

    /** "" for the default namespace, else the first prefix bound to the URI, else null. */
    @Override
    public String getPrefix(String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException("namespace URI must not be null");
        }
        if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
            return XMLConstants.XML_NS_PREFIX;
        }
        if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
            return XMLConstants.XMLNS_ATTRIBUTE;
        }
        if (namespaceURI.equals(defaultNamespace)) {
            return XMLConstants.DEFAULT_NS_PREFIX;
        }
        return getRealPrefix(namespaceURI);
    }

    /** The first non-empty prefix declared for the URI, or null. */
    public String getRealPrefix(String namespaceURI) {
        for (Map.Entry<String, String> entry : prefixes.entrySet()) {
            if (entry.getValue().equals(namespaceURI)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException("namespace URI must not be null");
        }
        if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
            return Collections.singletonList(XMLConstants.XML_NS_PREFIX).iterator();
        }
        if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
            return Collections.singletonList(XMLConstants.XMLNS_ATTRIBUTE).iterator();
        }
        List<String> result = new ArrayList<String>();
        if (namespaceURI.equals(defaultNamespace)) {
            result.add(XMLConstants.DEFAULT_NS_PREFIX);
        }
        for (Map.Entry<String, String> entry : prefixes.entrySet()) {
            if (entry.getValue().equals(namespaceURI)) {
                result.add(entry.getKey());
            }
        }
        return Collections.unmodifiableList(result).iterator();
    }
}
