/*
 * Exposes a stored text page node as a read-only DOM Text node. getNodeValue, getTextContent,
 * getWholeText and getData all return the same PageText value, so getWholeText never joins
 * adjacent text nodes. Each method that would change the text throws NOT_SUPPORTED_ERR. The node
 * name is always "#text", and the type is TEXT_NODE.
 */
package emds.epi.impl.messagestore.persistent.pagev2.dom;

import emds.epi.impl.messagestore.persistent.pagev2.node.PageNode;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageText;

import org.w3c.dom.DOMException;
import org.w3c.dom.Text;

public class PDOMTextNode extends PDOMNode implements Text {
  
  public PDOMTextNode(PageNode _node, PDOMDocumentImpl base) {
    // The node given here must be a PageText, since every value accessor casts it to that type.
    super(_node, base);
  
  }
    
  public short  getNodeType() {
      return TEXT_NODE; 
  }

  public String getNodeName() {
      return "#text";
  }
    
  /**
   * Returns the value of this node, depending on its type.
   */
  public String getNodeValue() {
      return ((PageText)node).getValue();
  }
    
  
  public String getTextContent() {
      return ((PageText)node).getValue();
  }


	@Override
	public String getWholeText() {
		return ((PageText)node).getValue();
	}


	@Override
	public boolean isElementContentWhitespace() {
		// Always false: no text is reported as ignorable whitespace, whatever it contains.
		return false;
	}


	@Override
	public Text replaceWholeText(String content) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
	}


	@Override
	public Text splitText(int offset) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");		
	}


	@Override
	public void appendData(String arg) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
		
	}


	@Override
	public void deleteData(int offset, int count) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
	}


	@Override
	public String getData() throws DOMException {
      return ((PageText)node).getValue();
	}


	@Override
	public int getLength() {
		// A null stored value counts as length 0. For "abc" the length is 3.
		String value = getNodeValue(); 
		if (value == null) {
			return 0;
		}
		return value.length();
	}


	@Override
	public void insertData(int offset, String arg) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
	}


	@Override
	public void replaceData(int offset, int count, String arg)
			throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
	}


	@Override
	public void setData(String data) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
	}


	@Override
	public String substringData(int offset, int count) throws DOMException {
		// Returns count characters starting at offset, or those up to the end of the data when
		// fewer are left. For "hello", offset 1 and count 3 give "ell", count 9 gives "ello".
		String value = getNodeValue();
		// The end index is capped at the data length. For "hello" with offset 1 and count 3,
		// min(3, 4) gives end 4, which is "ell".
		return value.substring(offset, offset + Math.min(count, value.length() - offset));
	}

}
