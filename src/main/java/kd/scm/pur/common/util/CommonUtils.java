/*
 * A single null-or-empty check: text of only spaces is not empty, and arrays or any other type
 * count as empty only when null.
 */
package kd.scm.pur.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * Common checks.
 */
public class CommonUtils {

    /** True for null and for an empty collection, map or text. */
    public static boolean isNull(Object value) {
        return value == null || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty()
                || value instanceof CharSequence && ((CharSequence) value).length() == 0;
    }
}
