// Stand-in for the server platform's class emds.epi.impl.util.HTMLHelper.
package emds.epi.impl.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML utilities.
 */
public final class HTMLHelper {

    private static final Pattern HTML_START = Pattern.compile("^\\s*(<!--.*?-->\\s*)*<(!doctype\\s+html|html)[\\s>]",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** {@code <meta charset="X">} or the charset in {@code <meta http-equiv="Content-Type" content="...; charset=X">}. */
    private static final Pattern META_CHARSET = Pattern.compile(
            "<meta\\s[^>]*?charset\\s*=\\s*[\"']?\\s*([A-Za-z0-9._:\\-]+)", Pattern.CASE_INSENSITIVE);

    /** The charset HTML 4 and HTTP/1.1 assume when none is declared. */
    private static final String DEFAULT_CHARSET = "ISO-8859-1";

    private HTMLHelper() {
    }

    /**
     * The content type of data that starts as an HTML document ({@code <!DOCTYPE html} or
     * {@code <html}): "text/html; charset=X" with the charset of its meta tag (else UTF-8 after a
     * UTF-8 byte order mark, else ISO-8859-1); null for other data. Unused zero bytes at the end of
     * the header are ignored.
     */
    public static String parseContentTypeFromHeader(byte[] header) {
        if (header == null) {
            return null;
        }
        int length = header.length;
        while (length > 0 && header[length - 1] == 0) {
            length--;
        }
        String text = new String(header, 0, length, StandardCharsets.ISO_8859_1);
        String bomCharset = null;
        if (text.startsWith("\u00EF\u00BB\u00BF")) {
            text = text.substring(3);
            bomCharset = "UTF-8";
        }
        if (!HTML_START.matcher(text).find()) {
            return null;
        }
        Matcher charset = META_CHARSET.matcher(text);
        String name = charset.find() ? charset.group(1).toUpperCase(Locale.ROOT)
                : bomCharset != null ? bomCharset : DEFAULT_CHARSET;
        return "text/html; charset=" + name;
    }
}
