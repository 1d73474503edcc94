// Stand-in for the host platform: entity metadata read from classpath resources metadata/<entity>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Entity types and operation settings from {@code metadata/<entity>.json}:
 * {"fields": {key: kind}, "entries": {entryKey: {key: kind}}, "operations": {opKey: {...}}, "sameAs": entity}.
 * Files are read once and types cached; fields listed by a "sameAs" entity are added to the shared type.
 */
public class EntityMetadataCache {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, Map<String, Object>> METADATA = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, Map<String, Object>> OPERATIONS = new HashMap<>();
    private static Set<String> entityNames;

    /** The type of the entity; IllegalArgumentException when it has no metadata. */
    @SuppressWarnings("unchecked")
    public static synchronized MainEntityType getDataEntityType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type != null) {
            return type;
        }
        Map<String, Object> meta = read(entity);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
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

    /**
     * Stand-in internal: the entity whose table the entity uses ("sameAs" followed), the entity itself when it has
     * no metadata or no "sameAs".
     */
    public static synchronized String getTableName(String entity) {
        String table = entity;
        for (Map<String, Object> meta = read(table); meta != null && meta.get("sameAs") != null; meta = read(table)) {
            table = (String) meta.get("sameAs");
        }
        return table;
    }

    /** Stand-in internal: every entity with a metadata/*.json file on the classpath (directories or jars). */
    public static synchronized Set<String> getEntityNames() {
        if (entityNames == null) {
            Set<String> names = new TreeSet<>();
            try {
                Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
                while (dirs.hasMoreElements()) {
                    names.addAll(jsonNames(dirs.nextElement()));
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            entityNames = names;
        }
        return entityNames;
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

    /** The parsed metadata file of the entity, null when there is none; each file is read once. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(String entity) {
        if (METADATA.containsKey(entity)) {
            return METADATA.get(entity);
        }
        String path = "metadata/" + entity + ".json";
        Map<String, Object> meta = null;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                meta = MAPPER.readValue(in, LinkedHashMap.class);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(path, e);
        }
        METADATA.put(entity, meta);
        return meta;
    }

    private static List<String> jsonNames(URL dir) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        if ("jar".equals(dir.getProtocol())) {
            for (JarEntry e : Collections.list(((JarURLConnection) dir.openConnection()).getJarFile().entries())) {
                String n = e.getName();
                if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                    names.add(n.substring(9, n.length() - 5));
                }
            }
        } else {
            try (Stream<Path> files = Files.list(Paths.get(dir.toURI()))) {
                files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".json"))
                        .forEach(n -> names.add(n.substring(0, n.length() - 5)));
            }
        }
        return names;
    }
}
