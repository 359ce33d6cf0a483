// Stand-in for the server platform's class emds.util.type.SimpleType.
package emds.util.type;

import java.util.function.Function;

/**
 * One simple XML schema type (xsd:string, xsd:decimal, ...). The instances are the constants of
 * SimpleTypes and are compared with ==. cast converts a value (its lexical form or a Java value)
 * to the type's Java representation.
 */
public final class SimpleType {

    private final String name;
    private final Function<Object, Object> conversion;

    SimpleType(String name, Function<Object, Object> conversion) {
        this.name = name;
        this.conversion = conversion;
    }

    /**
     * Converts the value; null stays null. Throws IllegalArgumentException (NumberFormatException
     * for numbers) when the value has no meaning in this type.
     */
    public Object cast(Object value) {
        return value == null ? null : conversion.apply(value);
    }

    @Override
    public String toString() {
        return "xsd:" + name;
    }
}
