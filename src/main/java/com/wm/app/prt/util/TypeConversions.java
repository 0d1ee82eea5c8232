package com.wm.app.prt.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Conversions of logged field values to strings, numbers and timestamps.
 */
public final class TypeConversions
{
    /** text forms accepted for timestamps, tried in order */
    private static final String[] DATE_PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"
    };

    private TypeConversions()
    {
    }

    /**
     * Each element of an array as a string (byte[] elements decoded with the default charset,
     * null elements stay null); null when the value is not an array.
     */
    public static String[] objectToStringArray(Object value)
    {
        if (!(value instanceof Object[])) {
            return null;
        }
        Object[] ary = (Object[]) value;
        String[] result = new String[ary.length];
        for (int i = 0; i < ary.length; i++) {
            Object o = ary[i];
            result[i] = o == null ? null : o instanceof byte[] ? new String((byte[]) o) : o.toString();
        }
        return result;
    }

    /**
     * Each element of an array as a timestamp (null where it cannot be converted); null when the
     * value is not an array.
     */
    public static Timestamp[] objectToTimestampArray(Object value)
    {
        if (!(value instanceof Object[])) {
            return null;
        }
        Object[] ary = (Object[]) value;
        Timestamp[] result = new Timestamp[ary.length];
        for (int i = 0; i < ary.length; i++) {
            long ms = objectToTimestamp(ary[i]);
            result[i] = ms == -1L ? null : new Timestamp(ms);
        }
        return result;
    }

    /**
     * Milliseconds since the epoch of a Date, Calendar, Number or date text (decimal milliseconds
     * or one of the ISO-like forms); -1 when the value cannot be converted.
     */
    public static long objectToTimestamp(Object value)
    {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Calendar) {
            return ((Calendar) value).getTimeInMillis();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                // not milliseconds; try the date forms
            }
            for (String pattern : DATE_PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                try {
                    return format.parse(s).getTime();
                } catch (ParseException e) {
                    // try the next form
                }
            }
        }
        return -1L;
    }

    /**
     * Each element of an array as a number (null where it cannot be converted); null when the
     * value is not an array.
     */
    public static Double[] objectToNumberArray(Object value)
    {
        if (!(value instanceof Object[])) {
            return null;
        }
        Object[] ary = (Object[]) value;
        Double[] result = new Double[ary.length];
        for (int i = 0; i < ary.length; i++) {
            result[i] = objectToNumber(ary[i]);
        }
        return result;
    }

    /**
     * A Number or decimal text as a Double; null when the value cannot be converted.
     */
    public static Double objectToNumber(Object value)
    {
        if (value instanceof Number) {
            return Double.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
