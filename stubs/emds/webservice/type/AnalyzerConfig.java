// Stand-in for the server platform's class emds.webservice.type.AnalyzerConfig.
package emds.webservice.type;

/**
 * Which bean properties the type analysis takes: CONFIG_GETTER every property with a getter;
 * CONFIG_GETTER_SETTER_SERIALIZABLE only properties with getter and setter, of Serializable
 * classes.
 */
public final class AnalyzerConfig {

    public static final AnalyzerConfig CONFIG_GETTER = new AnalyzerConfig(false, false);

    public static final AnalyzerConfig CONFIG_GETTER_SETTER_SERIALIZABLE = new AnalyzerConfig(true, true);

    private final boolean setterRequired;
    private final boolean serializableRequired;

    private AnalyzerConfig(boolean setterRequired, boolean serializableRequired) {
        this.setterRequired = setterRequired;
        this.serializableRequired = serializableRequired;
    }

    public boolean isSetterRequired() {
        return setterRequired;
    }

    public boolean isSerializableRequired() {
        return serializableRequired;
    }
}
