// Stand-in for the server platform's class emds.epi.decl.modell.MessageSerializationConfig.
package emds.epi.decl.modell;

/**
 * How the bytes of a structured binary message are parsed: the serializer type (the entry name
 * of a MessageSerializerDescriptor), the encoding mode and parse mode (each written as one byte
 * by MessageParseConfigMarshalling) and the default character encoding of the content.
 */
public class MessageSerializationConfig {

    private String serializerTypeName;

    private int encodingMode;

    private int parseMode;

    private String defaultEncoding = "UTF-8";

    public String getSerializerTypeName() {
        return serializerTypeName;
    }

    public void setSerializerTypeName(String serializerTypeName) {
        this.serializerTypeName = serializerTypeName;
    }

    public int getEncodingMode() {
        return encodingMode;
    }

    public void setEncodingMode(int encodingMode) {
        this.encodingMode = encodingMode;
    }

    public int getParseMode() {
        return parseMode;
    }

    public void setParseMode(int parseMode) {
        this.parseMode = parseMode;
    }

    public String getDefaultEncoding() {
        return defaultEncoding;
    }

    public void setDefaultEncoding(String defaultEncoding) {
        this.defaultEncoding = defaultEncoding;
    }
}
