/*
 * Builds one message sequence into two message constructors at once: every building call is
 * forwarded first to the first constructor and then to the second, with the same arguments, so
 * both see the same elements, attributes and content in the same order. getMessage reads the
 * result from the first constructor only, while close reaches both. CDATA is passed on as CDATA
 * where a constructor supports it and as plain content otherwise.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.ExtendedMessageConstructor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.type.BasicNamespaceContext;

import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

public class MultiplexingConstructor implements ExtendedMessageConstructor {
	/**
	 * Receives each call before second does; its message is the one getMessage returns.
	 */
	MessageConstructor first;
	MessageConstructor second;

	
	@Override
	public void setNamespaceContext(BasicNamespaceContext namespaces) throws EpiBaseException {
		this.first.setNamespaceContext(namespaces);
		this.second.setNamespaceContext(namespaces);
	}
	
	/**
	 * Does nothing, so neither wrapped constructor is initialized through this object.
	 */
	@Override
	public void initializeMessageBuilder(BaseMessageFactory messageFactory,String messageIdentfifier,QName msgType, Map<String, String> props, QualityOfService qos, Date date) throws EpiBaseException {
		//Should not be used...
	}
	
	public MultiplexingConstructor(MessageConstructor constructorA, MessageConstructor constructorB) {
		this.first = constructorA;
		this.second = constructorB;
	}
	/**
	 * If the first constructor throws, the second is not called for this content.
	 */
	@Override
	public void addContent(Object contentValue) throws EpiBaseException {
		this.first.addContent(contentValue);
		this.second.addContent(contentValue);
	}

	@Override
	public void addSimpleElement(QName qname, Object contentValue) throws EpiBaseException {
		this.first.addSimpleElement(qname, contentValue);
		this.second.addSimpleElement(qname, contentValue);
	}

	@Override
	public void closeElement() throws EpiBaseException {
		this.first.closeElement();
		this.second.closeElement();
	}

	@Override
	public void createElement(QName qname, String keyName) throws EpiBaseException {
		this.first.createElement(qname,keyName);
		this.second.createElement(qname,keyName);
		
	}

	@Override
	public void setAttribute(String attributeName, Object contentValue) throws EpiBaseException {
		this.first.setAttribute(attributeName, contentValue);
		this.second.setAttribute(attributeName, contentValue);
	}

	@Override
	public void setAttribute(QName attributeName, Object contentValue) throws EpiBaseException {
		this.first.setAttribute(attributeName, contentValue);
		this.second.setAttribute(attributeName, contentValue);
	}

	/**
	 * The finally block closes the second constructor even when closing the first throws; an
	 * exception from the second then replaces the one from the first.
	 */
	@Override
	public void close() throws EpiBaseException {
		try {
			this.first.close();
		} finally {
			this.second.close();
		}
	}

	@Override
	public String getBuilderName() {
		return "MultiplexingConstructor";
	}

	/**
	 * Only the first constructor's message is returned; the second constructor's result is not
	 * read here.
	 */
	@Override
	public Message getMessage() throws EpiBaseException {
		// all messages have same content, take first constructor for all messages
		return this.first.getMessage();
	}

	@Override
	public void setMessageType(QName messageType) throws EpiBaseException {
		this.first.setMessageType(messageType);
		this.second.setMessageType(messageType);
	}

	/**
	 * A constructor without CDATA support gets the same text through addContent, so the text
	 * reaches both constructors either way.
	 */
	@Override
	public void addCDATASection(String data) throws EpiBaseException {
		if (this.first instanceof ExtendedMessageConstructor) {
			((ExtendedMessageConstructor)this.first).addCDATASection(data) ;
		} else {
			this.first.addContent(data);
		}
		if (this.second instanceof ExtendedMessageConstructor) {
			((ExtendedMessageConstructor)this.second).addCDATASection(data) ;
		} else {
			this.second.addContent(data);
		}

	}


}
