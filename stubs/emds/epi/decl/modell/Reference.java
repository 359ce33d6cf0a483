// Stand-in for the server platform's class emds.epi.decl.modell.Reference.
package emds.epi.decl.modell;

import java.io.Serializable;
import java.util.Objects;

/**
 * A key to a named entry of the landscape (for a database: the name the LandscapeDirectory knows
 * it by). Serializable, because persistent external messages store it.
 */
public class Reference<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public Reference(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Reference<?> && name.equals(((Reference<?>) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
