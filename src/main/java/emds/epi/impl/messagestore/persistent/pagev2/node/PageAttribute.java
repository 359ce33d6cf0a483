package emds.epi.impl.messagestore.persistent.pagev2.node;

public class PageAttribute extends PageNode {

	private short tagName;
	
	private String value;

	public PageAttribute(long identifier, byte nodeType, short tagName, String value, int parent, int posInParent) {
		// The superclass takes posInParent before parent, the reverse of this constructor's
		// argument order.
		super(identifier, nodeType, posInParent, parent);
		this.tagName = tagName;
		this.value = value;
	}

	public short getTagName() {
		return tagName;
	}

	/**
	 * returns the value of the attribute.
	 */
	public String getValue() {
		return value;
	}
	
}
