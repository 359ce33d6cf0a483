// Stand-in for the server platform's class emds.epi.impl.util.CDataSkippingErrorHandler.
package emds.epi.impl.util;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A SAX error handler that lets a parse go on past characters that are not allowed in XML (in
 * CDATA sections and text): the parser skips such a character. Any other fatal error stops the
 * parse. It needs a parser that continues after fatal errors
 * (XMLHelper.getDocumentBuilderWithUserDefinedError(handler, true)).
 */
public class CDataSkippingErrorHandler implements ErrorHandler {

    // The JDK parser's messages for invalid characters contain "(Unicode: 0x..)" in every locale.
    private static final String INVALID_CHARACTER_MARK = "Unicode: 0x";

    @Override
    public void warning(SAXParseException exception) {
    }

    @Override
    public void error(SAXParseException exception) {
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        String message = exception.getMessage();
        if (message == null || !message.contains(INVALID_CHARACTER_MARK)) {
            throw exception;
        }
    }
}
