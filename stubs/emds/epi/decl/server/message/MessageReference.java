// Stand-in for the server platform's class emds.epi.decl.server.message.MessageReference.
package emds.epi.decl.server.message;

import java.io.Serializable;
import java.util.Objects;

/**
 * A reference from an owner (referrer id and referrer type) to a message or message list
 * (kind). Equal when all four parts are equal.
 */
public class MessageReference implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String ownerIdentifier;
    private final int ownerType;
    private final String messageIdentifier;
    private final int kind;

    public MessageReference(String ownerIdentifier, int ownerType, String messageIdentifier, int kind) {
        this.ownerIdentifier = ownerIdentifier;
        this.ownerType = ownerType;
        this.messageIdentifier = messageIdentifier;
        this.kind = kind;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof MessageReference)) {
            return false;
        }
        MessageReference other = (MessageReference) object;
        return ownerType == other.ownerType && kind == other.kind
                && Objects.equals(ownerIdentifier, other.ownerIdentifier)
                && Objects.equals(messageIdentifier, other.messageIdentifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ownerIdentifier, ownerType, messageIdentifier, kind);
    }

    @Override
    public String toString() {
        return ownerIdentifier + "/" + ownerType + " -> " + messageIdentifier + "/" + kind;
    }
}
