// Stand-in for the host platform: entity metadata read from classpath resources metadata/<entity>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Entity types and operation settings from {@code metadata/<entity>.json}:
 * {"fields": {key: kind}, "entries": {entryKey: {key: kind}}, "operations": {opKey: {...}}, "sameAs": entity}.
 * Types are cached; fields listed by a "sameAs" entity are added to the shared type.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, Map<String, Object>> OPERATIONS = new HashMap<>();

    /** The type of the entity; IllegalArgumentException when it has no metadata. */
    @SuppressWarnings("unchecked")
    public static synchronized MainEntityType getDataEntityType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type != null) {
            return type;
        }
        Map<String, Object> meta = read(entity);
        String sameAs = (String) meta.get("sameAs");
        Map<String, Object> operations = (Map<String, Object>) meta.get("operations");
        if (sameAs != null) {
            type = new MainEntityType(entity, getDataEntityType(sameAs));
            if (operations == null) {
                operations = OPERATIONS.get(sameAs);
            }
        } else {
            type = new MainEntityType(entity);
            type.addProperty("id", "long", null);
        }
        addFields(type, (Map<String, String>) meta.get("fields"));
        Map<String, Map<String, String>> entries = (Map<String, Map<String, String>>) meta.get("entries");
        if (entries != null) {
            for (Map.Entry<String, Map<String, String>> e : entries.entrySet()) {
                DynamicProperty p = type.getProperty(e.getKey());
                DynamicObjectType entryType = p == null ? new DynamicObjectType(e.getKey()) : p.getEntryType();
                if (p == null) {
                    entryType.addProperty("id", "long", null);
                    entryType.addProperty("seq", "int", null);
                    type.addProperty(e.getKey(), "entry", entryType);
                }
                addFields(entryType, e.getValue());
            }
        }
        TYPES.put(entity, type);
        OPERATIONS.put(entity, operations == null ? new HashMap<>() : operations);
        return type;
    }

    /** The settings of the operation (e.g. "successMsg" → locale → text), an empty map when absent. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDataEntityOperate(String entity, String opKey) {
        getDataEntityType(entity);
        Map<String, Object> op = (Map<String, Object>) OPERATIONS.get(entity).get(opKey);
        return op == null ? new LinkedHashMap<>() : new LinkedHashMap<>(op);
    }

    private static void addFields(DynamicObjectType type, Map<String, String> fields) {
        if (fields != null) {
            fields.forEach((key, kind) -> {
                if (type.getProperty(key) == null) {
                    type.addProperty(key, kind, null);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(String entity) {
        String path = "metadata/" + entity + ".json";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + entity);
            }
            return new ObjectMapper().readValue(in, LinkedHashMap.class);
        } catch (IOException e) {
            throw new UncheckedIOException(path, e);
        }
    }
}
