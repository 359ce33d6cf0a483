package emds.epi.impl.messagestore.persistent.pagev2.node;

import emds.epi.impl.messagestore.persistent.pagev2.Constants;

public class PageNode {

	private byte nodeType;

	protected int parent;

	private int posInParent;
	
	private long nodeOffset;
	
	public PageNode(long nodeOffset, byte nodeType, int posInParent, int parent) {
		this.nodeOffset = nodeOffset;
		this.nodeType = nodeType;
		this.posInParent = posInParent;
		this.parent = parent;
	}
	
	public int getPosInParent() {
		return posInParent;
	}

	public int getParent() {
		return parent;
	}
	
	public byte getNodeType() {
		return nodeType;
	}
	
	public long getNodeOffset() {
		return nodeOffset;
	}
	
	/**
	 * Packs 2-bit size codes into bits 2-3 for parent, 4-5 for posInParent and 6-7 for tag. Bits
	 * 0-1 are left zero. Note that the arguments come in a different order from the bit layout.
	 */
	public static byte prepareDataSizes(long posInParent, long tagIdentifier, long parentIdentifier) {
		int result = 0;
		// store the parent with an offset of 2
		result |= (Constants.encodeDataSize(parentIdentifier) << 2);
		// store the posInParent with an offset of 4
		result |= (Constants.encodeDataSize(posInParent) << 4);
		// store the tag with an offset of 6
		result |= (Constants.encodeDataSize(tagIdentifier) << 6);
		return (byte) result;
	}
}
