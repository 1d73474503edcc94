// Stand-in for the host platform: multi-language text resources.
package kd.bos.dataentity.resource;

/** Returns the given text (no translations) with {0}, {1}... filled from the args. */
public class ResManager {

    public static String loadKDString(String text, String resId, String resModule, Object... args) {
        String result = text;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
