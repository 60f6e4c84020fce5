package com.prisanix.noniyaibnqaym;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of podcast feeds: RFC 822 ("Tue, 03 Jun 2008 11:05:30 GMT", "+0000" zones)
 * and ISO 8601 ("2008-06-03", "2008-06-03T11:05:30Z").
 */
public final class DateParser {

    // day names are cut off before matching
    private static final String[] RFC822_PATTERNS = {
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm z",
            "d MMM yy HH:mm:ss Z",
            "d MMM yy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss",
            "d MMM yyyy",
    };

    private static final String[] ISO8601_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date, or null when the text is in none of the known forms. */
    public static Date parse(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.length() == 0) return null;
        if (s.length() >= 10 && Character.isDigit(s.charAt(0)) && s.charAt(4) == '-') {
            // ISO 8601: drop fractional seconds, write "Z" and "+hh:mm" as "+0000" and "+hhmm"
            s = s.replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1");
            if (s.endsWith("Z") || s.endsWith("z")) s = s.substring(0, s.length() - 1) + "+0000";
            s = s.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            return parse(s, ISO8601_PATTERNS);
        }
        final int comma = s.indexOf(',');
        if (comma != -1) s = s.substring(comma + 1).trim();
        return parse(s, RFC822_PATTERNS);
    }

    private static Date parse(String s, String[] patterns) {
        for (String pattern : patterns) {
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
