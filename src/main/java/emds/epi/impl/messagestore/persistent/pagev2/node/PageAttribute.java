/*
 * Holds one attribute read from a page: its tag identifier and string value, plus the offset, node
 * type, parent and position kept by PageNode.
 */
package emds.epi.impl.messagestore.persistent.pagev2.node;

public class PageAttribute extends PageNode {

	private short tag;
	
	private String value;

	public PageAttribute(long nodeOffset, byte nodeType, short tag, String value, int parent, int posInParent) {
		super(nodeOffset, nodeType, posInParent, parent);
		this.tag = tag;
		this.value = value;
	}

	public short getTag() {
		return tag;
	}

	/**
	 * returns the value of the attribute.
	 */
	public String getValue() {
		return value;
	}
	
}
