// Stand-in for the host platform: a data object (bill, entry row, referenced object or plain query row).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.store.MemoryStore;

/**
 * Values by property name. Unset values read as the property's default; a reference holds the referenced
 * object, or its id until first read (then the object is loaded from the store); {@code <ref>_id} reads and
 * writes the id; {@code get("a.b")} follows references. Keys loaded or set are remembered, so saving a partly
 * loaded bill changes only those. Equality is identity.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Set<String> loaded = new HashSet<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The id (Long, 0 when new). */
    public Object getPkValue() {
        return get("id");
    }

    /** The bill of an entry row. */
    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /** The value, the property's default when unset, null for an unknown name. */
    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            if (values.containsKey(name)) {
                return values.get(name);
            }
            DynamicProperty ref = idOf(name);
            if (ref != null) {
                Object v = values.get(ref.getName());
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? 0L : v;
            }
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            return null;
        }
        Object v = values.get(name);
        if (p.getEntryType() != null && v == null) {
            v = new DynamicObjectCollection(p.getEntryType(), this);
            values.put(name, v);
        } else if (p.isReference() && v instanceof Long) {
            v = resolve(p.getKind(), (Long) v);
            values.put(name, v);
        }
        return v == null ? p.getDefaultValue() : v;
    }

    /**
     * Sets the value, converted to the property's kind on bill objects. Unknown names are kept on plain objects
     * and rejected on bill objects.
     */
    @SuppressWarnings("unchecked")
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            DynamicProperty ref = idOf(name);
            if (ref != null) {
                set(ref.getName(), value);
                return;
            }
            if (!type.isPlain()) {
                throw new IllegalArgumentException("no property " + name + " in " + type.getName());
            }
        } else if (p.getEntryType() != null) {
            DynamicObjectCollection own = (DynamicObjectCollection) get(name);
            if (value != own) {
                List<DynamicObject> rows = value == null ? List.of() : new ArrayList<>((Collection<DynamicObject>) value);
                own.clear();
                rows.forEach(own::add);
            }
            loaded.add(name);
            return;
        } else if (!type.isPlain()) {
            value = convert(p, value);
        }
        values.put(name, value);
        loaded.add(name);
    }

    /** Non-String values are stringified; null reads as "" on bill objects, null on plain ones. */
    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return type.isPlain() ? null : "";
        }
        return v instanceof String ? (String) v : String.valueOf(v);
    }

    /** Numbers, numeric text and objects (their id) as long; 0 when unset. */
    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return toInt(get(name));
    }

    /** ZERO when unset. */
    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** The referenced object, null when unset; ClassCastException when the value is not an object. */
    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** Stand-in internal: the keys holding a value (loaded, set, or entry collections in use). */
    public Set<String> keys() {
        return values.keySet();
    }

    /** Stand-in internal: whether the key was loaded or set. */
    public boolean isLoaded(String key) {
        return loaded.contains(key);
    }

    /** Stand-in internal: the held value without defaults or loading (a reference may be its Long id). */
    public Object getRaw(String key) {
        return values.get(key);
    }

    /** Stand-in internal: holds the value as given and marks the key loaded. */
    public void setRaw(String key, Object value) {
        values.put(key, value);
        loaded.add(key);
    }

    private DynamicProperty idOf(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
        return p != null && p.isReference() ? p : null;
    }

    /** The stored object with that id, or a bare object holding only the id. */
    private static DynamicObject resolve(String entity, Long id) {
        DynamicObject obj;
        try {
            obj = MemoryStore.load(entity, id);
            if (obj == null) {
                obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            }
        } catch (IllegalArgumentException noMetadata) {
            DynamicObjectType bare = new DynamicObjectType(entity, true);
            bare.addProperty("id", "long", null);
            obj = new DynamicObject(bare);
        }
        obj.setRaw("id", id);
        return obj;
    }

    private static Object convert(DynamicProperty p, Object v) {
        if (v == null) {
            return null;
        }
        if (p.isReference()) {
            if (v instanceof DynamicObject) {
                return v;
            }
            long id = toLong(v);
            return id == 0 ? null : Long.valueOf(id);
        }
        if (p.isDecimal()) {
            return toDecimal(v);
        }
        switch (p.getKind()) {
            case "text":
                return v.toString();
            case "long":
                return toLong(v);
            case "int":
                return toInt(v);
            case "bool":
                return toBoolean(v);
            default:
                return v;
        }
    }

    /** Stand-in internal: numbers, numeric text, booleans (1/0) and objects (their id) as long; 0 for null or blank. */
    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String text = v.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    private static int toInt(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : (int) toLong(v);
    }

    /** Stand-in internal: numbers and numeric text as BigDecimal; ZERO for null or blank. */
    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String text = v.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    private static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }
}
