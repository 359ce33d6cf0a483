// Stand-in for the server platform's class emds.epi.decl.common.OrcIterator.
package emds.epi.decl.common;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Iterator whose steps may fail with a checked exception (e.g. a database cursor).
 */
public interface OrcIterator<T> {

    boolean hasNext() throws EpiBaseException;

    T next() throws EpiBaseException;
}
