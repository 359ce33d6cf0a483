// Stand-in for the server platform's class emds.epi.impl.context.ContextTransactionMember.
package emds.epi.impl.context;

/**
 * A context object (added with RuntimeContext.addContextObject) that stands for another object:
 * getContextObject(name, type) hands out getContextObject() of the member. (Like any context
 * object that is a TransactionAdapter, it takes part in every commit and rollback of its context
 * and is closed with it.)
 */
public interface ContextTransactionMember {

    Object getContextObject();
}
