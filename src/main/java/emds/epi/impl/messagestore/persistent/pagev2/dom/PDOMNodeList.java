/*
 * Presents the children of one stored page element as a DOM NodeList, loading each child through
 * the document's reader only when it is asked for.
 */
package emds.epi.impl.messagestore.persistent.pagev2.dom;

import emds.epi.impl.messagestore.persistent.pagev2.node.PageElement;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PDOMNodeList implements NodeList {

	private PageElement parent;
	private PDOMDocumentImpl docImp;

	public PDOMNodeList(PageElement _parent, PDOMDocumentImpl _docImp) {
		parent = _parent;
		docImp = _docImp;
	}

	@Override
	public int getLength() {
			return parent.getChildCount();
	}

	@Override
	public Node item(int index) {
		try {
			// Indexes at or past the child count give null. The count is read from the parent on
			// each call instead of being cached.
			if (index >= parent.getChildCount()) {
				return null;
			}
			PageNode node = docImp.getDocumentReader().getChild(parent, index);
			return docImp.createFromDBNode(node);
		} catch (Exception ex) {
			// Reader failures are rethrown unchecked because NodeList.item declares no checked
			// exceptions.
			throw new RuntimeException(ex);
		}
	}

}
