// Stand-in for the host platform: the query engine over the in-memory store.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.store.MemoryStore;

/**
 * Stand-in internal. Field paths: a header field, {@code entry.field} (or a field key of exactly one entry),
 * {@code entry.id}, then sub-fields through references ({@code supplier.number}). Rows are (bill, entry row)
 * pairs: one per entry row when a field of an entry is selected or filtered, else one per bill; a bill without
 * entry rows gives one row (entry values at defaults) unless an entry field is filtered.
 */
public final class MemoryQuery {

    /** A resolved path: entry key (null for the header), path from the bill or entry row, last property. */
    private static final class Path {
        final String entry;
        final String path;
        final DynamicProperty end;

        Path(String entry, String path, DynamicProperty end) {
            this.entry = entry;
            this.path = path;
            this.end = end;
        }
    }

    private final MainEntityType type;
    private final Map<String, Path> paths = new HashMap<>();

    private MemoryQuery(String entity) {
        this.type = EntityMetadataCache.getDataEntityType(entity);
    }

    /** Select list "path [alias], ..." → columns named by alias or full path, rows sorted by "f [desc], ...". */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
            String orderBy, int top) {
        MemoryQuery q = new MemoryQuery(entity);
        Map<String, String> columns = new LinkedHashMap<>();
        for (String item : fields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                columns.put(parts[parts.length - 1], parts[0]);
            }
        }
        List<DynamicObject[]> rows = q.rows(columns.values(), filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(q.order(orderBy, columns));
        }
        if (top >= 0 && rows.size() > top) {
            rows = rows.subList(0, top);
        }
        List<Field> meta = new ArrayList<>();
        List<Path> columnPaths = new ArrayList<>();
        columns.forEach((name, path) -> {
            Path p = q.path(path);
            columnPaths.add(p);
            meta.add(new Field(name, p.end.getDataType()));
        });
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject[] row : rows) {
            Object[] values = new Object[columnPaths.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = value(columnPaths.get(i), row);
            }
            data.add(values);
        }
        return Algo.create(algoKey).createDataSet(data.iterator(), new RowMeta(meta.toArray(new Field[0])));
    }

    /** Whole bills any row of which matches; with fields, only those (and ids) are filled. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        MemoryQuery q = new MemoryQuery(entity);
        Set<DynamicObject> bills = Collections.newSetFromMap(new IdentityHashMap<>());
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject[] row : q.rows(List.of(), filters)) {
            if (bills.add(row[0])) {
                result.add(fields == null ? row[0] : q.project(row[0], fields));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !new MemoryQuery(entity).rows(List.of(), filters).isEmpty();
    }

    private List<DynamicObject[]> rows(Iterable<String> selected, QFilter[] filters) {
        List<QFilter> conditions = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                conditions.addAll(Arrays.asList(f.toArray()));
            }
        }
        String entry = null;
        boolean entryFiltered = false;
        for (QFilter c : conditions) {
            for (String s : c.getPaths()) {
                Path p = path(s);
                entryFiltered |= p.entry != null;
                entry = entry == null ? p.entry : entry;
            }
        }
        for (String s : selected) {
            entry = entry == null ? path(s).entry : entry;
        }
        List<DynamicObject[]> result = new ArrayList<>();
        for (DynamicObject stored : MemoryStore.all(type.getName())) {
            DynamicObject bill = MemoryStore.load(type.getName(), stored.getPkValue());
            List<DynamicObject> entryRows = entry == null ? List.of() : bill.getDynamicObjectCollection(entry);
            if (entryRows.isEmpty() && !entryFiltered) {
                add(result, conditions, new DynamicObject[] {bill, null});
            }
            for (DynamicObject entryRow : entryRows) {
                add(result, conditions, new DynamicObject[] {bill, entryRow});
            }
        }
        return result;
    }

    private void add(List<DynamicObject[]> result, List<QFilter> conditions, DynamicObject[] row) {
        for (QFilter c : conditions) {
            if (!c.test(s -> value(path(s), row))) {
                return;
            }
        }
        result.add(row);
    }

    private Path path(String text) {
        return paths.computeIfAbsent(text.trim(), this::resolve);
    }

    private Path resolve(String text) {
        String[] seg = text.split("\\.");
        String entry = null;
        int start = 0;
        DynamicObjectType t = type;
        DynamicProperty first = type.getProperty(seg[0]);
        if (first != null && first.getEntryType() != null) {
            entry = seg[0];
            t = first.getEntryType();
            start = 1;
        } else if (first == null) {
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicObjectType entryType = ((DynamicProperty) p).getEntryType();
                if (entryType != null && entryType.getProperty(seg[0]) != null) {
                    entry = p.getName();
                    t = entryType;
                }
            }
        }
        DynamicProperty end = null;
        for (int i = start; i < seg.length; i++) {
            end = t.getProperty(seg[i]);
            if (end == null) {
                throw new IllegalArgumentException("unknown field " + text + " of " + type.getName());
            }
            if (i < seg.length - 1) {
                t = EntityMetadataCache.getDataEntityType(end.getKind());
            }
        }
        if (end == null) {
            throw new IllegalArgumentException("no field in path " + text + " of " + type.getName());
        }
        return new Path(entry, String.join(".", Arrays.asList(seg).subList(start, seg.length)), end);
    }

    /** The value at the path; a reference gives its id (0 when unset), an unset value its default. */
    private static Object value(Path p, DynamicObject[] row) {
        DynamicObject base = p.entry == null ? row[0] : row[1];
        if (p.end.isReference()) {
            return base == null ? 0L : base.getLong(p.path + "_id");
        }
        Object v = base == null ? null : base.get(p.path);
        return v == null ? p.end.getDefaultValue() : v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Comparator<DynamicObject[]> order(String orderBy, Map<String, String> columns) {
        Comparator<DynamicObject[]> result = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Path p = path(columns.getOrDefault(parts[0], parts[0]));
            Comparator<DynamicObject[]> c = Comparator.comparing(row -> (Comparable) value(p, row),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            result = result.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c);
        }
        return result;
    }

    /** Copy of the bill with the listed fields, the id, and the ids of rows of listed entries. */
    private DynamicObject project(DynamicObject bill, String fields) {
        Set<String> header = new LinkedHashSet<>(List.of("id"));
        Map<String, Set<String>> entries = new LinkedHashMap<>();
        for (String item : fields.split(",")) {
            String path = item.trim().split("\\s+")[0];
            if (!path.isEmpty()) {
                Path p = path(path);
                String key = p.path.split("\\.")[0];
                if (p.entry == null) {
                    header.add(key);
                } else {
                    entries.computeIfAbsent(p.entry, k -> new LinkedHashSet<>(List.of("id"))).add(key);
                }
            }
        }
        DynamicObject result = pick(bill, type, header);
        entries.forEach((entry, keys) -> {
            DynamicObjectType rowType = type.getProperty(entry).getEntryType();
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                rows.add(pick(row, rowType, keys));
            }
            result.set(entry, rows);
        });
        return result;
    }

    private static DynamicObject pick(DynamicObject src, DynamicObjectType type, Set<String> keys) {
        DynamicObject dst = new DynamicObject(type);
        for (String key : keys) {
            if (src.keys().contains(key)) {
                dst.setRaw(key, src.getRaw(key));
            }
        }
        return dst;
    }
}
