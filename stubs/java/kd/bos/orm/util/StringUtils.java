// Stand-in for the host platform: string helpers.
package kd.bos.orm.util;

/** Null-safe string checks. */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
