// Stand-in for the server platform's class emds.util.SofficoXMLEncodingWriter.
package emds.util;

import java.io.FilterWriter;
import java.io.Writer;

/**
 * The writer handed to XML stream writers; writes, flushes and closes through to the wrapped
 * writer, which fixes the encoding.
 */
public class SofficoXMLEncodingWriter extends FilterWriter {

    public SofficoXMLEncodingWriter(Writer out) {
        super(out);
    }
}
