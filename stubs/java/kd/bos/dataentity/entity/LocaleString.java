// Stand-in for the host platform: a text with one value per locale.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/** Text per locale; the current locale is zh_CN. */
public class LocaleString {

    private final Map<String, String> values = new LinkedHashMap<>();

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString text = new LocaleString();
        if (map != null) {
            text.values.putAll(map);
        }
        return text;
    }

    /** The zh_CN value, else the first value, else null. */
    public String getLocaleValue() {
        String value = values.get("zh_CN");
        return value != null || values.isEmpty() ? value : values.values().iterator().next();
    }
}
