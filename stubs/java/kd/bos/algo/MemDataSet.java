// Stand-in for the host platform: the in-memory data set behind DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Data set over a row list that is never changed; closing it frees nothing. */
class MemDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new MemRow(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, rows);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows);
        all.addAll(((MemDataSet) other).rows);
        return new MemDataSet(meta, all);
    }

    @Override
    public DataSet orderBy(String[] items) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            int index = index(parts[0]);
            Comparator<Object[]> c = (a, b) -> compare(a[index], b[index]);
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c);
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return new MemDataSet(meta, sorted);
    }

    @Override
    public GroupbyDataSet groupBy(String[] columns) {
        List<String> sums = new ArrayList<>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet sum(String column) {
                sums.add(column);
                return this;
            }

            @Override
            public DataSet finish() {
                return group(columns, sums);
            }
        };
    }

    private DataSet group(String[] columns, List<String> sums) {
        List<Field> fields = new ArrayList<>();
        List<Integer> keys = new ArrayList<>();
        for (String column : columns) {
            if (!sums.contains(column)) {
                keys.add(index(column));
                fields.add(meta.getFields()[index(column)]);
            }
        }
        List<Integer> summed = new ArrayList<>();
        for (String column : sums) {
            summed.add(index(column));
            fields.add(new Field(column, DataType.BigDecimalType));
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>();
            keys.forEach(i -> key.add(row[i]));
            Object[] out = groups.get(key);
            if (out == null) {
                out = new Object[fields.size()];
                for (int i = 0; i < key.size(); i++) {
                    out[i] = key.get(i);
                }
                Arrays.fill(out, key.size(), out.length, BigDecimal.ZERO);
                groups.put(key, out);
            }
            for (int s = 0; s < summed.size(); s++) {
                int at = key.size() + s;
                out[at] = ((BigDecimal) out[at]).add(DynamicObject.toDecimal(row[summed.get(s)]));
            }
        }
        return new MemDataSet(new RowMeta(fields.toArray(new Field[0])), new ArrayList<>(groups.values()));
    }

    private int index(String column) {
        int index = meta.getFieldIndex(column);
        if (index < 0) {
            throw new IllegalArgumentException("no column " + column);
        }
        return index;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** A row over one value array. */
    private static final class MemRow implements Row {

        private final RowMeta meta;
        private final Object[] values;

        MemRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(String name) {
            int index = meta.getFieldIndex(name);
            if (index < 0) {
                throw new IllegalArgumentException("no column " + name);
            }
            return values[index];
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public String getString(String name) {
            Object v = get(name);
            return v == null ? null : String.valueOf(v);
        }

        @Override
        public Long getLong(String name) {
            Object v = get(name);
            return isBlank(v) ? null : DynamicObject.toLong(v);
        }

        @Override
        public BigDecimal getBigDecimal(String name) {
            Object v = get(name);
            return isBlank(v) ? null : DynamicObject.toDecimal(v);
        }

        private static boolean isBlank(Object v) {
            return v == null || v.toString().trim().isEmpty();
        }
    }
}
