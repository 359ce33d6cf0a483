// Stand-in for the server platform's class emds.webservice.type.handler.SimpleTypeHandler.
package emds.webservice.type.handler;

import emds.webservice.type.AnalyzerConfig;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Recognises the Java classes that map to one simple XML schema value (text content) rather
 * than to a structure: primitives and their wrappers, String, numbers, dates, times, durations,
 * enums and byte[] (base64).
 */
public class SimpleTypeHandler {

    private static final Class<?>[] SIMPLE_CLASSES = {
        String.class, Character.class, Boolean.class, Number.class, byte[].class,
        Date.class, Calendar.class, XMLGregorianCalendar.class, Duration.class,
        Instant.class, ZonedDateTime.class, OffsetDateTime.class, LocalDateTime.class,
        LocalDate.class, OffsetTime.class, LocalTime.class, Enum.class
    };

    public SimpleTypeHandler() {
    }

    /**
     * True for a simple type. Where the config asks for Serializable types, a class that is not
     * Serializable (other than a primitive) does not count.
     */
    public boolean isApplicable(Class<?> type, AnalyzerConfig config) {
        if (type.isPrimitive()) {
            return type != void.class;
        }
        if (config != null && config.isSerializableRequired() && !Serializable.class.isAssignableFrom(type)) {
            return false;
        }
        for (Class<?> simple : SIMPLE_CLASSES) {
            if (simple.isAssignableFrom(type)) {
                return true;
            }
        }
        return false;
    }
}
