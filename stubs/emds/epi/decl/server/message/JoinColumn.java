// Stand-in for the server platform's class emds.epi.decl.server.message.JoinColumn.
package emds.epi.decl.server.message;

import java.io.Serializable;

/**
 * A query parameter of a child DataEntrySource taken from a column (by label) of the parent
 * query's current row.
 */
public class JoinColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String column;

    public JoinColumn(String column) {
        this.column = column;
    }

    /** The column label in the parent row. */
    public String getColumn() {
        return column;
    }

    @Override
    public String toString() {
        return "JoinColumn[" + column + "]";
    }
}
