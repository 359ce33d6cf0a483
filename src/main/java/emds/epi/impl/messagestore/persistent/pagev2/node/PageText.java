package emds.epi.impl.messagestore.persistent.pagev2.node;

public class PageText extends PageNode {

	private String value;

	public PageText(long nodeOffset, byte nodeType, String value, int parent, int posInParent) {
		// The superclass takes posInParent before parent, the reverse of this constructor's
		// argument order.
		super(nodeOffset, nodeType, posInParent, parent);
		this.value = value;
	}
	
	/**
	 * returns the parsed (and expended) text value of the text node. If the node is a cdata section it will contain all
	 * unescaped characters in the text.
	 */
	public String getValue() {
		return value;
	}
	
}
