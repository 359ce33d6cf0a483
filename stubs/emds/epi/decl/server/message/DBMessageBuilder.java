// Stand-in for the server platform's class emds.epi.decl.server.message.DBMessageBuilder.
package emds.epi.decl.server.message;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;

/**
 * Builds a message whose content is the result of database queries, run when the content is read.
 */
public interface DBMessageBuilder extends MessageBuilder {

    /** Adds a top-level query (with its child queries). */
    void addDataEntry(DataEntrySource entry);

    /** The database the queries run against (spelled so by the callers). */
    void setDatbase(Reference<DatabaseEnvironmentEntry> database);
}
