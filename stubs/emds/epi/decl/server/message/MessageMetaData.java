// Stand-in for the server platform's class emds.epi.decl.server.message.MessageMetaData.
package emds.epi.decl.server.message;

import java.io.Serializable;
import java.util.Date;

import javax.xml.namespace.QName;

/**
 * What a ContentProvider records about a persistent message: its id, type, the class that
 * represents it, and two dates (creation, and the lease / last access time).
 */
public class MessageMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String messageIdentifier;
    private final QName messageType;
    private final String className;
    private final Date creationDate;
    private final Date leaseDate;

    public MessageMetaData(String messageIdentifier, QName messageType, String className,
            Date creationDate, Date leaseDate) {
        this.messageIdentifier = messageIdentifier;
        this.messageType = messageType;
        this.className = className;
        this.creationDate = creationDate == null ? null : new Date(creationDate.getTime());
        this.leaseDate = leaseDate == null ? null : new Date(leaseDate.getTime());
    }

    public String getMessageIdentifier() {
        return messageIdentifier;
    }

    public QName getMessageType() {
        return messageType;
    }

    /** Fully qualified name of the message class, created again when the message is loaded. */
    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        return "MessageMetaData[" + messageIdentifier + ", " + messageType + ", " + className
                + ", created " + creationDate + ", lease " + leaseDate + "]";
    }
}
