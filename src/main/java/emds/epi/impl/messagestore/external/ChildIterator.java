/*
 * Hands out each column node of a fixed list once, in order: a position counter starts at zero,
 * advances on every next, and ends iteration at the list size, so an empty list yields nothing.
 */
package emds.epi.impl.messagestore.external;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;

import java.util.ArrayList;
import java.util.List;

public class ChildIterator implements NodeIterator {
	private List<ExternalColumn> allColumns = new ArrayList<ExternalColumn>();
	private int curPos;
	
	public ChildIterator(List<ExternalColumn> allColumns) {
		this.allColumns = allColumns;
	}
	
	
	public boolean hasNext() throws Exception {
		return curPos < allColumns.size();
	}

	@Override
	public StructuredNode next() throws Exception {
		return allColumns.get(curPos++);
	}
	
	@Override
	public void close() throws Exception {
	}
}
