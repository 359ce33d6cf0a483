package emds.epi.impl.messagestore.transferobject;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;

/**
 * StructuredValue implementation that exists in the memory of
 * an EMDS JVM.
 */
public class ObjectStructuredValue implements StructuredValue {

    private ObjectStructuredNode root;

    /**
     * Instantiates a ObjectStructuredValue.
     */
    public ObjectStructuredValue(Object value) {
        // The root node is built once here, so every getRoot call returns this same node.
        this.root = new ObjectStructuredNode(null, value);
    }

    public StructuredNode getRoot() throws Exception {
        return this.root;
    }

    public String getRepresentationName() {
        return "StructuredValue.ObjectStructuredValue";
    }

    /**
     * Nothing is released here, so calling close has no effect, even when repeated.
     */
    public void close() throws EpiBaseException {
        //no op
    }
}
