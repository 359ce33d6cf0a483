// Stand-in for the server platform's class emds.util.type.SimpleTypes.
package emds.util.type;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The simple XML schema types and their Java representations:
 * string -> String, decimal -> BigDecimal, integer -> BigInteger, long -> Long, int -> Integer,
 * double -> Double, float -> Float, boolean -> Boolean, date / dateTime / time ->
 * XMLGregorianCalendar, duration -> javax.xml.datatype.Duration.
 * A string is read in the type's lexical form (surrounding whitespace ignored); a blank string
 * has no value in the non-string types and gives null. Java values are converted (numbers by
 * value, dates and calendars by their fields).
 */
public final class SimpleTypes {

    private SimpleTypes() {
    }

    public static final SimpleType STRING = new SimpleType("string", SimpleTypes::toText);

    public static final SimpleType DECIMAL = new SimpleType("decimal", nonBlank(SimpleTypes::toDecimal));

    public static final SimpleType INTEGER = new SimpleType("integer", nonBlank(SimpleTypes::toInteger));

    public static final SimpleType LONG = new SimpleType("long", nonBlank(v -> toInteger(v).longValueExact()));

    public static final SimpleType INT = new SimpleType("int", nonBlank(v -> toInteger(v).intValueExact()));

    public static final SimpleType DOUBLE = new SimpleType("double", nonBlank(SimpleTypes::toDouble));

    public static final SimpleType FLOAT = new SimpleType("float", nonBlank(v -> (v instanceof Number)
            ? ((Number) v).floatValue() : toDouble(v).floatValue()));

    public static final SimpleType BOOLEAN = new SimpleType("boolean", nonBlank(SimpleTypes::toBoolean));

    public static final SimpleType DATE = new SimpleType("date", nonBlank(v -> toCalendar(v, DatatypeConstants.DATE)));

    public static final SimpleType DATETIME = new SimpleType("dateTime", nonBlank(v -> toCalendar(v, DatatypeConstants.DATETIME)));

    public static final SimpleType TIME = new SimpleType("time", nonBlank(v -> toCalendar(v, DatatypeConstants.TIME)));

    public static final SimpleType DURATION = new SimpleType("duration", nonBlank(SimpleTypes::toDuration));

    private static DatatypeFactory datatypeFactory;

    private static synchronized DatatypeFactory factory() {
        if (datatypeFactory == null) {
            try {
                datatypeFactory = DatatypeFactory.newInstance();
            } catch (DatatypeConfigurationException e) {
                throw new IllegalStateException("no DatatypeFactory available", e);
            }
        }
        return datatypeFactory;
    }

    private static java.util.function.Function<Object, Object> nonBlank(java.util.function.Function<Object, Object> f) {
        return v -> (v instanceof String && ((String) v).trim().isEmpty()) ? null : f.apply(v);
    }

    private static String trimmed(Object value) {
        return value.toString().trim();
    }

    /** The xsd lexical form of a Java value. */
    private static Object toText(Object value) {
        if (value instanceof String) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isInfinite(d)) {
                return d > 0 ? "INF" : "-INF";
            }
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date || value instanceof Calendar || value instanceof Instant
                || value instanceof ZonedDateTime || value instanceof OffsetDateTime || value instanceof LocalDateTime
                || value instanceof LocalDate || value instanceof OffsetTime || value instanceof LocalTime) {
            return toCalendar(value, null).toXMLFormat();
        }
        return value.toString();
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number || value instanceof String) {
            // Double / Float through their shortest decimal form; "INF" / "NaN" fail here.
            return new BigDecimal(trimmed(value));
        }
        throw new IllegalArgumentException("not a decimal value: " + value.getClass().getName());
    }

    /** Numbers are truncated toward zero; strings must be in the integer lexical form. */
    private static BigInteger toInteger(Object value) {
        if (value instanceof BigInteger) {
            return (BigInteger) value;
        }
        if (value instanceof Number) {
            return toDecimal(value).toBigInteger();
        }
        if (value instanceof String) {
            return new BigInteger(trimmed(value));
        }
        throw new IllegalArgumentException("not an integer value: " + value.getClass().getName());
    }

    private static Double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            String text = trimmed(value);
            if (text.equals("INF") || text.equals("+INF")) {
                return Double.POSITIVE_INFINITY;
            }
            if (text.equals("-INF")) {
                return Double.NEGATIVE_INFINITY;
            }
            return Double.valueOf(text);
        }
        throw new IllegalArgumentException("not a floating point value: " + value.getClass().getName());
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String text = trimmed(value);
            if (text.equals("true") || text.equals("1")) {
                return Boolean.TRUE;
            }
            if (text.equals("false") || text.equals("0")) {
                return Boolean.FALSE;
            }
        }
        throw new IllegalArgumentException("not a boolean value: " + value);
    }

    private static Duration toDuration(Object value) {
        if (value instanceof Duration) {
            return (Duration) value;
        }
        if (value instanceof java.time.Duration) {
            return factory().newDuration(((java.time.Duration) value).toMillis());
        }
        if (value instanceof Number) {
            // milliseconds
            return factory().newDuration(((Number) value).longValue());
        }
        if (value instanceof String) {
            return factory().newDuration(trimmed(value));
        }
        throw new IllegalArgumentException("not a duration value: " + value.getClass().getName());
    }

    /**
     * The value as XMLGregorianCalendar, reduced to the fields of the schema type (DATE, DATETIME
     * or TIME; null keeps the fields the value has). A date read as dateTime starts at midnight.
     */
    private static XMLGregorianCalendar toCalendar(Object value, javax.xml.namespace.QName schemaType) {
        XMLGregorianCalendar cal;
        if (value instanceof XMLGregorianCalendar) {
            cal = (XMLGregorianCalendar) value;
        } else if (value instanceof GregorianCalendar) {
            cal = factory().newXMLGregorianCalendar((GregorianCalendar) value);
        } else if (value instanceof Calendar) {
            GregorianCalendar greg = new GregorianCalendar(((Calendar) value).getTimeZone());
            greg.setTimeInMillis(((Calendar) value).getTimeInMillis());
            cal = factory().newXMLGregorianCalendar(greg);
        } else if (value instanceof Date) {
            GregorianCalendar greg = new GregorianCalendar();
            greg.setTime((Date) value);
            cal = factory().newXMLGregorianCalendar(greg);
        } else if (value instanceof java.time.temporal.TemporalAccessor) {
            cal = factory().newXMLGregorianCalendar(isoText((java.time.temporal.TemporalAccessor) value));
        } else if (value instanceof String) {
            cal = factory().newXMLGregorianCalendar(trimmed(value));
        } else {
            throw new IllegalArgumentException("not a date / time value: " + value.getClass().getName());
        }
        if (schemaType == null) {
            return cal;
        }
        boolean hasDate = cal.getYear() != DatatypeConstants.FIELD_UNDEFINED
                && cal.getMonth() != DatatypeConstants.FIELD_UNDEFINED && cal.getDay() != DatatypeConstants.FIELD_UNDEFINED;
        boolean hasTime = cal.getHour() != DatatypeConstants.FIELD_UNDEFINED
                && cal.getMinute() != DatatypeConstants.FIELD_UNDEFINED && cal.getSecond() != DatatypeConstants.FIELD_UNDEFINED;
        if (schemaType == DatatypeConstants.DATE) {
            if (!hasDate) {
                throw new IllegalArgumentException("not a date value: " + value);
            }
            return factory().newXMLGregorianCalendarDate(cal.getYear(), cal.getMonth(), cal.getDay(), cal.getTimezone());
        }
        if (schemaType == DatatypeConstants.TIME) {
            if (!hasTime) {
                throw new IllegalArgumentException("not a time value: " + value);
            }
            return factory().newXMLGregorianCalendarTime(cal.getHour(), cal.getMinute(), cal.getSecond(),
                    cal.getFractionalSecond(), cal.getTimezone());
        }
        if (!hasDate) {
            throw new IllegalArgumentException("not a dateTime value: " + value);
        }
        return factory().newXMLGregorianCalendar(BigInteger.valueOf(cal.getYear()), cal.getMonth(), cal.getDay(),
                hasTime ? cal.getHour() : 0, hasTime ? cal.getMinute() : 0, hasTime ? cal.getSecond() : 0,
                hasTime ? cal.getFractionalSecond() : null, cal.getTimezone());
    }

    private static String isoText(java.time.temporal.TemporalAccessor value) {
        if (value instanceof Instant) {
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(((Instant) value).atOffset(ZoneOffset.UTC));
        }
        if (value instanceof ZonedDateTime) {
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(((ZonedDateTime) value).toOffsetDateTime());
        }
        if (value instanceof OffsetDateTime) {
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value);
        }
        if (value instanceof LocalDateTime) {
            return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(value);
        }
        if (value instanceof LocalDate) {
            return DateTimeFormatter.ISO_LOCAL_DATE.format(value);
        }
        if (value instanceof OffsetTime) {
            return DateTimeFormatter.ISO_OFFSET_TIME.format(value);
        }
        if (value instanceof LocalTime) {
            return DateTimeFormatter.ISO_LOCAL_TIME.format(value);
        }
        throw new IllegalArgumentException("not a date / time value: " + value.getClass().getName());
    }
}
