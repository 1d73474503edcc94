// Stand-in for the host platform: the form metadata of an entity (its field keys and kinds).
package kd.bos.metadata.form;

import java.util.Map;

/** Field keys with their metadata kinds, header and per entry, in metadata order. */
public class FormMetadata {

    private final String key;
    private final Map<String, String> fieldKinds;
    private final Map<String, Map<String, String>> entryFieldKinds;

    public FormMetadata(String key, Map<String, String> fieldKinds, Map<String, Map<String, String>> entryFieldKinds) {
        this.key = key;
        this.fieldKinds = fieldKinds;
        this.entryFieldKinds = entryFieldKinds;
    }

    public String getKey() {
        return key;
    }

    /** Header field key → kind (id not included). */
    public Map<String, String> getFieldKinds() {
        return fieldKinds;
    }

    /** Entry key → (field key → kind) (id and seq not included). */
    public Map<String, Map<String, String>> getEntryFieldKinds() {
        return entryFieldKinds;
    }
}
