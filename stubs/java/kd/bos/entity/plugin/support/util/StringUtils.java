// Stand-in for the host platform: null-safe string helpers of the plug-in support package.
package kd.bos.entity.plugin.support.util;

/** Null-safe string checks. */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
