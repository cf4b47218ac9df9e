package com.zalnolin.fmslib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers: ISO 8601 and RFC 1123 conversions and the far past and future dates.
 */
public final class FMSDate {
    private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Patterns are tried in order and the first match wins. parse(String) does not need the whole
     * text to be used, so "yyyy-MM-dd" would match any full timestamp and drop its time. Longer
     * patterns must stay ahead of shorter ones.
     */
    private static final String[] ISO8601_PARSE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
    };

    private FMSDate() {}

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Patterns without a zone are read as UTC. XXX patterns use the offset in the text.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static Date distantPast() {
        // The epoch, 1970-01-01 00:00 UTC.
        return new Date(0L);
    }

    public static Date distantFuture() {
        // Midnight UTC on 4001-01-01. This parse form returns null instead of throwing on failure.
        return utcFormat("yyyy-MM-dd").parse("4001-01-01", new java.text.ParsePosition(0));
    }

    /** The date as an ISO 8601 UTC string, e.g. 2024-05-01T10:00:00Z. */
    public static String iso8601StringFromDate(Date date) {
        if (date == null) return null;
        return utcFormat(ISO8601_FORMAT).format(date);
    }

    public static String stringFromDate(Date date) {
        return iso8601StringFromDate(date);
    }

    /** The date as an HTTP (RFC 1123) date string, e.g. Wed, 01 May 2024 10:00:00 GMT. */
    public static String rfc1123StringFromDate(Date date) {
        if (date == null) return null;
        // GMT and Locale.US keep the English day and month names and the zero offset this format
        // needs.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /** Parses an ISO 8601 date (times without a zone are UTC); answers defaultDate if it can't. */
    public static Date dateFromISO8601String(String string, Date defaultDate) {
        // Null or empty gives defaultDate. Text that is only blanks becomes empty after trimming,
        // matches no pattern and also gives defaultDate.
        if (string == null || string.isEmpty()) return defaultDate;
        String text = string.trim();
        // XXX accepts "Z" but not "z".
        if (text.endsWith("z")) text = text.substring(0, text.length() - 1) + "Z";
        for (String pattern : ISO8601_PARSE_FORMATS) {
            try {
                SimpleDateFormat format = utcFormat(pattern);
                // Non-lenient parsing rejects values such as month 13 instead of rolling them
                // over.
                format.setLenient(false);
                // "2024-05-01T10:00:00.000+02:00" matches the first pattern. "2024-05-01" matches
                // the last and gives midnight UTC.
                return format.parse(text);
            } catch (ParseException ignored) {
            }
        }
        return defaultDate;
    }
}
