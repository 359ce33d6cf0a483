// Stand-in for the server platform's class emds.epi.decl.server.message.DataEntrySource.
package emds.epi.decl.server.message;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One query of a database message: each result row becomes an element named {@code name}.
 * The SQL has '?' parameters bound from {@code expressions} in order (a JoinColumn takes the
 * value from the parent query's current row). Child entries run once per row. A hint asks for
 * an optimized join statement, {@code exclude} is handed to it. The prepared statement is cached
 * on the entry (transient) and released with relaseAll().
 */
public class DataEntrySource implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String sqlStatement;
    private final List<Serializable> expressions;
    private final List<DataEntrySource> childs;
    private final String hint;
    private final String exclude;
    private transient PreparedStatement statement;

    public DataEntrySource(String name, String sqlStatement, List<? extends Serializable> expressions,
            List<DataEntrySource> childs, String hint, String exclude) {
        this.name = name;
        this.sqlStatement = sqlStatement;
        this.expressions = expressions == null
                ? new ArrayList<Serializable>() : new ArrayList<Serializable>(expressions);
        this.childs = childs == null
                ? new ArrayList<DataEntrySource>() : new ArrayList<DataEntrySource>(childs);
        this.hint = hint;
        this.exclude = exclude;
    }

    public String getName() {
        return name;
    }

    public String getSqlStatement() {
        return sqlStatement;
    }

    public List<Serializable> getExpressions() {
        return Collections.unmodifiableList(expressions);
    }

    public List<DataEntrySource> getChilds() {
        return Collections.unmodifiableList(childs);
    }

    public String getHint() {
        return hint;
    }

    public String getExclude() {
        return exclude;
    }

    public PreparedStatement getStatement() {
        return statement;
    }

    public void setStatement(PreparedStatement statement) {
        this.statement = statement;
    }

    /** Closes and forgets the cached statements of this entry and its children; quiet, repeatable. */
    public void relaseAll() {
        PreparedStatement cached = statement;
        statement = null;
        if (cached != null) {
            try {
                cached.close();
            } catch (SQLException e) {
                // released anyway
            }
        }
        for (DataEntrySource child : childs) {
            child.relaseAll();
        }
    }

    @Override
    public String toString() {
        return "DataEntrySource[" + name + ": " + sqlStatement + "]";
    }
}
