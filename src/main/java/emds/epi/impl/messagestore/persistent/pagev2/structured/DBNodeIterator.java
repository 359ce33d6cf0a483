/*
 * Iterates the element children of one DBSStructuredNode, optionally filtered by a QName, by
 * asking DocumentReader.findElementPos for each next matching position. The position is looked up
 * one step ahead, so hasNext only checks its sign and next builds the node for the position
 * already found.
 */
package emds.epi.impl.messagestore.persistent.pagev2.structured;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.messagestore.persistent.pagev2.DocumentReader;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageElement;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;

import java.io.IOException;
import java.sql.SQLException;

import javax.xml.namespace.QName;

public class DBNodeIterator implements NodeIterator {

	private DocumentReader base;
	
	private DBSStructuredNode parent;
	
	private int nextNodePos = -1;
	
	private QName filter;
	
	public DBNodeIterator(DBSStructuredNode parent, DocumentReader base, QName filter, int startPos) throws TechnicalException, SQLException, IOException {
		this.base = base;
		this.parent = parent;
		this.filter = filter;
		nextNodePos = base.findElementPos(parent.getNode(), filter, startPos);
	}

	@Override
	public void close() throws Exception {
	}

	@Override
	public boolean hasNext() throws Exception {
		return nextNodePos >= 0;
	}

	@Override
	public StructuredNode next() throws Exception {
		int nodePos = nextNodePos;
		// The search resumes just after the position being returned: after 2 it starts at 3. The
		// cast below relies on that position naming an element.
		nextNodePos = base.findElementPos(parent.getNode(), filter, nextNodePos + 1);
		return new DBSStructuredNode((PageElement)base.getChild(parent.getNode(), nodePos), base, parent);
	}

}
