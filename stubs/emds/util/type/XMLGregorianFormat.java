// Stand-in for the server platform's class emds.util.type.XMLGregorianFormat.
package emds.util.type;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.GregorianCalendar;

/**
 * Formats calendars in the xsd:dateTime lexical form.
 */
public final class XMLGregorianFormat {

    private static final DateTimeFormatter UTC_DATE_TIME =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private XMLGregorianFormat() {
    }

    /** The calendar's instant as an xsd:dateTime in UTC, e.g. "2024-03-01T09:15:00.250Z". */
    public static String toXMLFormat(GregorianCalendar calendar) {
        return UTC_DATE_TIME.format(calendar.toInstant());
    }
}
