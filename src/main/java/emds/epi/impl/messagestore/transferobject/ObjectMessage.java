/*
 * Wraps an in-memory Java object as a message whose type is the object's simple class name in the
 * urn:emds:java namespace. Content is produced on request: a structured-value view or a DOM
 * representation, each built fresh on every getContent call. Operations that need stored data are
 * not supported: properties are null, fingerprints and export throw a TechnicalException, and
 * makePersistent returns the same instance. The message reports itself as volatile, structured,
 * not mass data and not binary.
 */
package emds.epi.impl.messagestore.transferobject;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageProperties;
import emds.mapping.data.StructuredValue;

import javax.xml.namespace.QName;

public class ObjectMessage implements Message {

    private QName messageType;

    private Object javaObject;
    private String messageID;

    public ObjectMessage(String messageID, Object javaObject) {
        this.messageID = messageID;
        this.javaObject = javaObject;
        // javaObject must not be null, since makeName calls getClass() on it.
        this.messageType = ObjectHelper.makeName(javaObject);
    }

    public Object getJavaObject() {
        return javaObject;
    }

    @Override
    public String getMessageID() {
        return messageID;
    }

    public QName getMessageType() {
        return messageType;
    }

    @Override
    public MessageProperties getProperties() throws EpiBaseException {
        return null; // Properties are not supported for ObjectMessages
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ContentRepresentation> T getContent(Class<T> representation) throws EpiBaseException {
        // Matches when the requested class is StructuredValue or one of its supertypes; a type
        // that is a supertype of both StructuredValue and DOMRepresentation is served by this
        // first branch.
        if (representation.isAssignableFrom(StructuredValue.class)) {
            return representation.cast(new ObjectStructuredValue(javaObject));
        } else if (representation.isAssignableFrom(DOMRepresentation.class)) {
            // A new representation is built on each call, so each call serializes the object into
            // a new document again.
            return representation.cast(new ObjectDOMRepresentation(javaObject));
        } else {
            // Any other representation type yields null rather than an exception.
            return null;
        }
    }

    @Override
    public QualityOfService getQualityOfService() {
        return QualityOfService.VOLATILE;
    }

    public boolean isStructured() {
        return true;
    }

    public boolean isMassData() {
        return false;
    }

    public boolean isBinary() {
        return false;
    }

    public String getFingerPrint() throws EpiBaseException {
        throw new TechnicalException("Method getFingerPrint is not supported", false);
    }

    public String getFingerPrint(String algorithm, boolean asHex) throws EpiBaseException {
        throw new TechnicalException("Method getFingerPrint is not supported", false);
    }

    public Message exportMessageTo(MessageFactory factory, boolean createNewIdentifier) throws EpiBaseException {
        throw new TechnicalException("Method exportMessageTo is not supported", false);
    }

    @Override
    public Message makePersistent() throws EpiBaseException {
        return this; // Nothing to do, It are already java objects
    }
}
