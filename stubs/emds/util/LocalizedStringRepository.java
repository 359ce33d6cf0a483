// Stand-in for the server platform's class emds.util.LocalizedStringRepository.
package emds.util;

import java.text.MessageFormat;

/**
 * No translations are shipped: the key is the text. Placeholders {0}, {1}, ... are filled
 * MessageFormat-style; apostrophes in the key are kept literally.
 */
public final class LocalizedStringRepository {

    private LocalizedStringRepository() {
    }

    public static String get(String key) {
        return key;
    }

    public static String get(String key, Object[] arguments) {
        String text = get(key);
        if (text == null || arguments == null || arguments.length == 0) {
            return text;
        }
        try {
            return new MessageFormat(text.replace("'", "''")).format(arguments);
        } catch (IllegalArgumentException e) {
            // a key that is no valid pattern is returned as it is
            return text;
        }
    }
}
