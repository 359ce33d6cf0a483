/*
 * Serializes a document, fed as a sequence of open, attribute, text and close calls, into data
 * pages as compact node records. Attribute and text records are written as soon as they arrive,
 * while each open element waits on a stack and collects its children's pointers. At close, the
 * element's own record is written after all of its descendants, and its pointer is handed to the
 * parent. Element ids are handed out lazily, and only elements that got one (the root and any
 * element that gained a child) are entered into the node directory. finish must follow the last
 * close: it rejects open elements, then persists the output, the name dictionary and the
 * directory.
 */
package emds.epi.impl.messagestore.persistent.pagev2;

import emds.epi.impl.messagestore.persistent.pagev2.node.PageElement;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageNode;
import emds.util.ArrayHelper;

import java.io.IOException;
import java.util.Stack;

import javax.xml.namespace.QName;

public class DocumentBuilder {
	private PagedOutputStream pagedOutput;
	/**
	 * Next free node id, advanced only by ElementNode.getNodeIdentifier, so ids are dense and
	 * follow the order in which elements first needed one.
	 */
	private int nodeCounter;
	private NameManager nameManager;
	private NodeDirectory nodeDirectory;
	private PageManager pageManager;

	/**
	 * Write-side state of one still-open element: the pending (tag, pointer) entries of its
	 * children, separate attribute and child counts, and the start positions of chain blocks
	 * already flushed to the output.
	 */
	private class ElementNode {
		short tagIdentifier;
		int nodeIdentifier, posInParent;

		/**
		 * Output positions of the chain blocks written by checkForChaining, in write order;
		 * structPos is how many are filled.
		 */
		long structureNodes[] = new long[256];
		int structPos = 0;

		boolean canTakeAttributes = true;
		/**
		 * Parallel with childTag, indexed by pos; holds attribute and non-attribute entries in one
		 * list, attributes first.
		 */
		long childsPtr[] = new long[256];
		short childTag[] = new short[256];
		int attCount, childCount;
		int pos = 0;
		long nodePtr;

		public ElementNode(short tagIdentifier, int parent) {
			nodeIdentifier = -1;
			this.tagIdentifier = tagIdentifier;
			posInParent = -1;
			attCount = 0;
			childCount = 0;
		}

		/**
		 * Assigns an id from nodeCounter on the first call only; an element left at -1 never
		 * needed one, and closeElement then leaves it out of the node directory.
		 */
		public int getNodeIdentifier() {
			if (nodeIdentifier == -1)
				nodeIdentifier = nodeCounter++;
			return nodeIdentifier;
		}

		public long getNodePtr() {
			return nodePtr;
		}

		public void setNodePtr(long nodePtr) {
			this.nodePtr = nodePtr;
		}

		public int fillSize() {
			return pos;
		}

		public void addStructureNode(long structNode) {
			structureNodes = ArrayHelper.checkAndResize(
					structPos, structureNodes);
			structureNodes[structPos++] = structNode;
		}

		/**
		 * Returns the entry's position within its own kind, since attributes and other children
		 * are counted separately: two attributes then a text give 0, 1, then 0. Once a
		 * non-attribute arrives, later attributes are rejected, so the combined list always starts
		 * with the attributes, which DocumentReader relies on when it adds getAttributeCount to a
		 * child position.
		 */
		public int addNodePtr(long childId, short nodeType, short tagId)
				throws IOException {
			// Node type 2 is an attribute
			if (nodeType == Constants.NODE_ATTRIBUTE && !canTakeAttributes)
				throw new IOException(
						"Invalid document order. Attributes first");
			else if (nodeType != Constants.NODE_ATTRIBUTE)
				canTakeAttributes = false;
			childsPtr = ArrayHelper.checkAndResize(pos, childsPtr);
			childTag = ArrayHelper.checkAndResize(pos, childTag);
			childTag[pos] = tagId;
			childsPtr[pos++] = childId;
			if (nodeType == Constants.NODE_ATTRIBUTE)
				return attCount++;
			else
				return childCount++;
		}

		/**
		 * Clears only the pending entries after they were written as a chain block; attCount,
		 * childCount and canTakeAttributes keep counting across blocks.
		 */
		public void reInit() {
			pos = 0;
		}
	}

	private Stack<ElementNode> stack = new Stack<ElementNode>();

	public DocumentBuilder(PageManager pageManager) {
		this.pageManager = pageManager;
		pagedOutput = new PagedOutputStream(pageManager, Constants.DATA_PAGE);

		nameManager = new NameManager();
		nodeDirectory = new NodeDirectory(pageManager);
	}

	public PageManager getPageManager() {
		return pageManager;
	}

	public void finish() throws IOException {
		if (!stack.isEmpty())
			throw new IOException(
					"Failed to finish construction of document. Number of open/close-element operations doesn't match");
		pagedOutput.close();
		nameManager.storeDictonary(pageManager);
		nodeDirectory.store(pageManager);
		pageManager.flush();
	}

	public void flush() throws IOException {
		pageManager.flush();
	}

	public void close() throws IOException {
		pageManager.close();
	}

	public void createElement(QName tagName) throws IOException {
		int parentId = -1;
		// The parent is given an id now because the new element, once closed, records that id as
		// its parent.
		if (!stack.isEmpty())
			parentId = stack.peek().getNodeIdentifier();
		ElementNode node = new ElementNode(nameManager.lookupOrCreate(tagName),
				parentId);
		// The root takes its id at once, so it always ends up in the node directory even without
		// children.
		if (stack.isEmpty())
			node.getNodeIdentifier();
		// Chaining runs for the parent here, before the child's subtree starts, because the
		// child's pointer is only added to the parent in closeElement.
		if (!stack.isEmpty())
			checkForChaining();
		stack.push(node);
	}

	public void closeElement() throws IOException {
		int parent = -1;
		ElementNode current = stack.pop();
		// The pointer handed to the parent is the current output position, which is exactly where
		// this element's record begins, since nothing is written between the two calls.
		if (!stack.isEmpty())
			current.posInParent = stack.peek().addNodePtr(
					pagedOutput.getPageAndOffset(), Constants.NODE_ELEMENT,
					current.tagIdentifier);
		// Asking for the parent's id guarantees it has one, so the parent is stored in the
		// directory and can be reached from this child.
		if (stack.size() > 0)
			parent = stack.peek().getNodeIdentifier();

		// We know it is an element (type 0).
		current.setNodePtr(pagedOutput.getPageAndOffset());
		// Record layout: a header byte (type in bits 0-1, size codes for the next three fields in
		// the other bit pairs), parent id, position, tag; then a detail byte with size codes for
		// attribute count, child count, chain-block count and pending count, followed by those
		// values with the 8-byte chain pointers placed before the pending count; then the pending
		// (short tag, node pointer) entries. readNodeWithOffset reads it back in this order.
		pagedOutput.writeByte(PageElement.prepareDataSizes(current.posInParent,
				current.tagIdentifier, parent)
				| Constants.NODE_ELEMENT);
		Constants.writeSized(pagedOutput, parent);
		Constants.writeSized(pagedOutput, current.posInParent);
		Constants.writeSized(pagedOutput, current.tagIdentifier);
		pagedOutput.writeByte(PageElement.prepareDetailSizes(current.attCount,
				current.childCount, current.structPos, current.pos));
		Constants.writeSized(pagedOutput, current.attCount);
		Constants.writeSized(pagedOutput, current.childCount);
		Constants.writeSized(pagedOutput, current.structPos);
		for (int i = 0; i < current.structPos; i++)
			pagedOutput.writeLong(current.structureNodes[i]);
		Constants.writeSized(pagedOutput, current.pos);
		// Only the entries after the last chain block are stored inside the record; the reader
		// reaches them through getChildPtrDirect.
		if (current.pos > 0) {
			for (int i = 0; i < current.pos; i++) {
				pagedOutput.writeShort(current.childTag[i]);
				pagedOutput.writeNodePtr(current.childsPtr[i]);
			}
		}
		pagedOutput.flush();

		// Elements without an id are left out of the directory and can only be reached through
		// their parent's pointer list.
		if (current.nodeIdentifier >= 0)
			nodeDirectory.setNodeData64(current.nodeIdentifier,
					current.getNodePtr());
	}

	public void createTextNode(String text) throws IOException {
		if (stack.isEmpty())
			throw new IOException(
					"Failed to store text node. Invalid document structure");
		checkForChaining();
		// Text entries carry tag -1 in the parent's list, so the tag-only scan in
		// DocumentReader.findElementPos never matches them.
		int posInParent = stack.peek().addNodePtr(
				pagedOutput.getPageAndOffset(), Constants.NODE_TEXT, (short) -1);
		pagedOutput.writeByte(PageNode.prepareDataSizes(posInParent, 0L,
				stack.peek().getNodeIdentifier())
				| Constants.NODE_TEXT);
		// Text record: header, parent id, position among the parent's non-attribute children, then
		// the UTF string, with no tag field.
		Constants.writeSized(pagedOutput, stack.peek().getNodeIdentifier());
		Constants.writeSized(pagedOutput, posInParent);
		pagedOutput.writeUTF(text);
		pagedOutput.flush();
	}

	public void createAttributeNode(QName attribute, String text)
			throws IOException {
		if (stack.isEmpty())
			throw new IOException(
					"Failed to store attribute node. Invalid document structure");
		checkForChaining();
		short tagIdentifier = nameManager.lookupOrCreate(attribute);
		int posInParent = stack.peek().addNodePtr(
				pagedOutput.getPageAndOffset(), Constants.NODE_ATTRIBUTE,
				tagIdentifier);
		pagedOutput.writeByte(PageElement.prepareDataSizes(posInParent,
				tagIdentifier, stack.peek().getNodeIdentifier())
				| Constants.NODE_ATTRIBUTE);
		// Attribute record: header, parent id, attribute index, name id, then the UTF value.
		Constants.writeSized(pagedOutput, stack.peek().getNodeIdentifier());
		Constants.writeSized(pagedOutput, posInParent);
		Constants.writeSized(pagedOutput, tagIdentifier);
		pagedOutput.writeUTF(text);
		pagedOutput.flush();
	}

	/**
	 * Runs before each new entry for the top element. Once MAX_CHAIN_SIZE entries are pending,
	 * they are written as a chain block, its start is recorded and the list is cleared. Because
	 * pos grows by one between checks, every chain block holds exactly MAX_CHAIN_SIZE entries,
	 * which lets the reader locate a position by division.
	 */
	private void checkForChaining() throws IOException {
		ElementNode current = stack.peek();
		if (current.fillSize() < Constants.MAX_CHAIN_SIZE)
			return;
		// We need to chain or slice this element to the next page.
		current.addStructureNode(pagedOutput.getPageAndOffset());
		// Write the collected child pointers as a structure block and start over.
		for (int i = 0; i < current.pos; i++) {
			pagedOutput.writeShort(current.childTag[i]);
			pagedOutput.writeNodePtr(current.childsPtr[i]);
		}
		pagedOutput.flush();
		current.reInit();
	}

	public NameManager getNameManager() {
		return nameManager;
	}
}
