// Stand-in for the host platform: null-safe string helpers.
package kd.bos.util;

/** Null-safe string checks. */
public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
