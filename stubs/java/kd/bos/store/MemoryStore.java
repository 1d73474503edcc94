// Stand-in for the host platform: the database, held in memory.
package kd.bos.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * One table per entity (a "sameAs" entity uses the table of the one it names), rows by id in insertion order.
 * Rows are private copies holding references as ids. Ids of bills and entry rows come from one counter.
 */
public final class MemoryStore {

    private static final long FIRST_ID = 100001L;
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long nextId = FIRST_ID;

    private MemoryStore() {
    }

    /** Empties every table and restarts the id counter. */
    public static synchronized void clear() {
        TABLES.clear();
        nextId = FIRST_ID;
    }

    public static synchronized Collection<String> tables() {
        return new ArrayList<>(TABLES.keySet());
    }

    /** The stored row itself (do not change it), null when absent. */
    private static DynamicObject get(String entity, Object pk) {
        return table(entity).get(DynamicObject.toLong(pk));
    }

    /** The stored rows themselves (do not change them). */
    public static synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized boolean remove(String entity, Object pk) {
        return table(entity).remove(DynamicObject.toLong(pk)) != null;
    }

    private static long nextId() {
        return nextId++;
    }

    /** Stand-in internal: a full copy of the stored bill typed as the entity, null when absent. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = get(entity, pk);
        return stored == null ? null : copy(stored, EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * Saves the bill: new bills and entry rows get ids (written back to the object) and seq numbers when 0; a
     * stored bill takes only the values the object holds (entry rows it holds are merged, new ones added, and
     * rows missing from a loaded entry collection removed).
     */
    public static synchronized void put(DynamicObject obj) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(obj.getDynamicObjectType().getName());
        MainEntityType tableType = EntityMetadataCache.getDataEntityType(type.getTable());
        Map<Long, DynamicObject> table = table(type.getTable());
        long pk = DynamicObject.toLong(obj.getPkValue());
        DynamicObject stored = table.get(pk);
        if (pk == 0) {
            pk = nextId();
            obj.set("id", pk);
        }
        numberRows(obj);
        if (stored == null) {
            table.put(pk, copy(obj, tableType));
            return;
        }
        for (String key : obj.keys()) {
            DynamicProperty p = tableType.getProperty(key);
            if (p != null && p.getEntryType() != null) {
                mergeRows(stored.getDynamicObjectCollection(key), obj.getDynamicObjectCollection(key),
                        obj.isLoaded(key), p.getEntryType());
            } else if (obj.isLoaded(key)) {
                stored.setRaw(key, storedValue(obj.getRaw(key)));
            }
        }
    }

    private static void numberRows(DynamicObject obj) {
        for (String key : obj.keys()) {
            DynamicProperty p = obj.getDynamicObjectType().getProperty(key);
            if (p == null || p.getEntryType() == null) {
                continue;
            }
            int seq = 1;
            for (DynamicObject row : obj.getDynamicObjectCollection(key)) {
                boolean isNew = DynamicObject.toLong(row.getPkValue()) == 0;
                if (isNew) {
                    row.set("id", nextId());
                }
                if (row.getInt("seq") == 0 && (isNew || row.isLoaded("seq"))) {
                    row.set("seq", seq);
                }
                seq++;
            }
        }
    }

    private static void mergeRows(DynamicObjectCollection stored, DynamicObjectCollection rows, boolean whole,
            DynamicObjectType rowType) {
        Map<Long, DynamicObject> old = new LinkedHashMap<>();
        stored.forEach(s -> old.put(DynamicObject.toLong(s.getPkValue()), s));
        List<DynamicObject> merged = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject s = old.get(DynamicObject.toLong(row.getPkValue()));
            if (s == null) {
                s = copy(row, rowType);
            } else {
                for (String key : row.keys()) {
                    if (row.isLoaded(key)) {
                        s.setRaw(key, storedValue(row.getRaw(key)));
                    }
                }
            }
            merged.add(s);
        }
        if (!whole) {
            Set<DynamicObject> kept = Collections.newSetFromMap(new IdentityHashMap<>());
            kept.addAll(stored);
            merged.removeIf(kept::contains);
            merged.addAll(0, stored);
        }
        stored.clear();
        merged.forEach(stored::add);
    }

    /** Copy of the object's held values as the given type; references become ids, entry rows are copied. */
    private static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject dst = new DynamicObject(type);
        for (String key : src.keys()) {
            DynamicProperty p = type.getProperty(key);
            if (p != null && p.getEntryType() != null) {
                List<DynamicObject> rows = new ArrayList<>();
                for (DynamicObject row : src.getDynamicObjectCollection(key)) {
                    rows.add(copy(row, p.getEntryType()));
                }
                dst.set(key, rows);
            } else {
                dst.setRaw(key, storedValue(src.getRaw(key)));
            }
        }
        return dst;
    }

    private static Object storedValue(Object v) {
        if (v instanceof DynamicObject) {
            long id = DynamicObject.toLong(v);
            return id == 0 ? null : id;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getTable(),
                k -> new LinkedHashMap<>());
    }
}
