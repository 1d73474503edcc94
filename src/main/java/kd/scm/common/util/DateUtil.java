/*
 * Formats dates as text, falling back to yyyy-MM-dd when no pattern is given; each call builds its
 * own SimpleDateFormat, so no formatter is shared between threads.
 */
package kd.scm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting.
 */
public class DateUtil {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    /** Formats the date with the pattern, "yyyy-MM-dd" when the pattern is null or empty. */
    public static String date2str(Date date, String pattern) {
        return new SimpleDateFormat(pattern == null || pattern.isEmpty() ? DEFAULT_PATTERN : pattern).format(date);
    }
}
