// Stand-in for the server platform's class emds.mapping.type.NamespaceDeclaration.
package emds.mapping.type;

/**
 * One prefix / namespace pair of a BasicNamespaceContext; the prefix "" declares the default
 * namespace.
 */
public class NamespaceDeclaration {

    private final String prefix;
    private final String namespaceURI;

    public NamespaceDeclaration(String prefix, String namespaceURI) {
        this.prefix = prefix;
        this.namespaceURI = namespaceURI;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }
}
