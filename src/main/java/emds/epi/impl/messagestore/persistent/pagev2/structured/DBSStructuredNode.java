/*
 * Presents a PageElement as a StructuredNode, reading names, text, attributes and children on
 * demand through the shared DocumentReader. Children and siblings are walked by DBNodeIterator,
 * which wraps each element it finds in a new node that keeps this one as parent, so the parent
 * chain leads back to the root built by DBStructeredContent. Reader failures in hasChildren,
 * getAttributeNames and the iterator factories are rethrown as TechnicalException.
 */
package emds.epi.impl.messagestore.persistent.pagev2.structured;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.messagestore.persistent.pagev2.Constants;
import emds.epi.impl.messagestore.persistent.pagev2.DocumentReader;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageAttribute;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageElement;
import emds.epi.impl.messagestore.persistent.pagev2.node.PageNode;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.util.type.SimpleType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

public class DBSStructuredNode implements StructuredNode {

	private PageElement node;
	private DocumentReader base;
	/**
	 * Null for the root node, as DBStructeredContent creates it.
	 */
	private DBSStructuredNode parent;
	
	public DBSStructuredNode(PageElement node, DocumentReader base, DBSStructuredNode parent) {
		this.base = base;
		this.node = node;
		this.parent = parent;
	}
	
	public PageElement getNode() {
		return node;
	}
	
	@Override
	public QName getName() {
		return base.getTagName(node);
	}

	@Override
	public Object getNodeValue(SimpleType valueType, Object defaultValue) throws Exception {
		String strValue = base.getTextContent(node);
		// Empty text is replaced by the default only when a default is given; otherwise the empty
		// string is passed to valueType.cast.
		if (defaultValue != null && strValue.length() == 0) {
			return defaultValue;
		}
		return valueType.cast(strValue);
	}

	@Override
	public StructuredNode getParent() throws Exception {
		return parent;
	}

	@Override
	public boolean hasChildren() throws Exception {
		try {
			int count = node.getChildCount();
			int elementCount = 0; 
			// Loads every child, text nodes included, and does not stop at the first element; the
			// result is true only if some child has type NODE_ELEMENT.
			for (int i = 0; i < count; i++) {
				PageNode pageNode = base.getChild(node, i);
				// node type 0 marks an element
				if (pageNode.getNodeType() == Constants.NODE_ELEMENT) {
					elementCount++;
				}
			}
			return elementCount > 0;
		} catch (IOException e) {
			throw new TechnicalException("failed to compute child count",e,true);
		}
	}

	@Override
	public Collection<QName> getAttributeNames() throws TechnicalException {
		try {
			ArrayList<QName> result = new ArrayList<QName>();
			List<PageAttribute> attributes = base.getAttributes(node);
			
			// A null attribute list yields an empty result rather than null.
			if (attributes != null)
			for (PageAttribute pageAttr: attributes) { 
				QName qname = base.getTagName(pageAttr);
				result.add(qname);
			}
			
			return result;
			
		} catch (IOException e) {
			throw new TechnicalException(e,true);
		}
	}

	@Override
	public Object getAttrValue(QName attrName, SimpleType valueType, Object defaultValue) throws Exception {
		PageAttribute attribute = base.findAttribute(node, attrName);
		// Unlike node and child values, an empty attribute value is cast as it is and never
		// replaced by the default.
		if (attribute != null) {
			String strValue = attribute.getValue();
			return valueType.cast(strValue);
		}
		else {
			return defaultValue;
		}
	}

	@Override
	public Object getChildValue(QName elementName, SimpleType valueType, Object defaultValue) throws Exception {
		// Only the first matching child is read. The default is returned when none matches or its
		// text is null.
		int childPos = base.findElementPos(node, elementName,0);
		if (childPos >= 0) {
			PageNode child = base.getChild(node, childPos);
			String value = base.getTextContent((PageElement)child);
			if (value != null) {
				// For example, a matching child with empty text and a default of 5 returns 5; with
				// a null default the empty string is cast instead.
				if (defaultValue != null && value.length() == 0) {
					return defaultValue;
				}
				return valueType.cast(value);
			}
		}
		return defaultValue;
	}

	@Override
	public NodeIterator getChildren() throws EpiBaseException {
		try {
			// Passes no name filter and starts at position 0.
			return new DBNodeIterator(this, base, null, 0);
		} catch (Exception e) {
			throw new TechnicalException(e,true);
		}
	}

	@Override
	public NodeIterator selectChildren(QName elementName)
			throws EpiBaseException {
		try {
			return new DBNodeIterator(this, base, elementName, 0);
		} catch (Exception e) {
			throw new TechnicalException(e,true);
		}
	}

	@Override
	public NodeIterator selectNextSiblings(QName elementName)
			throws EpiBaseException {
		try {
			// Searches the parent's children from just after this node, so a node at posInParent 3
			// starts the search at 4 and only later siblings match.
			return new DBNodeIterator(parent, base, elementName, node.getPosInParent() + 1);
		} catch (Exception e) {
			throw new TechnicalException(e,true);
		}
	}

}
