/*
 * Turns a column node into its own one-shot iterator: next returns the node itself and marks it
 * consumed, and reset lets the same instance be handed out for another single pass.
 */
package emds.epi.impl.messagestore.external;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;

import java.sql.ResultSet;

import javax.xml.namespace.QName;

public class ExternalColumnIterator extends ExternalColumn implements NodeIterator {
	
	private boolean hasNext = true;
	
	/**
	 * @param parent
	 * @param name
	 * @param resSet
	 * @param index
	 */
	public ExternalColumnIterator(StructuredNode parent, QName name, ResultSet resSet, int index) {
		super(parent, name, resSet, index);
	}
	
	/**
	 * True from the call to next until reset.
	 */
	public boolean isOnEnd() {
		return !hasNext;
	}
	
	public void reset() {
		hasNext = true;
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.NodeIterator#hasNext()
	 */
	public boolean hasNext() throws Exception {
		return hasNext;
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.NodeIterator#next()
	 */
	public StructuredNode next() throws Exception {
		hasNext = false;
		return this;
	}

	public void close() throws Exception {
		
	}
	

}
