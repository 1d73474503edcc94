// Stand-in for the host platform: a query filter condition.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * {@code path op value} with op =, !=, <>, >, >=, <, <=, in, not in, like; further conditions and-ed to it.
 * Comparison: " " is empty text, "1"/"0" and true/false compare with booleans, numeric text with numbers,
 * numbers by value, dates by time. {@link #of} reads {@code path op path} and {@code path op ( path + path )}.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<String> rightPaths;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, List<String> rightPaths) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.rightPaths = rightPaths;
    }

    /** A field compared with a field or with the sum of fields, e.g. "a < ( b + c )". */
    public static QFilter of(String expr, Object... params) {
        // params is ignored in this stub, and the expression is read only as a path, an operator
        // and then field paths; the platform's QFilter.of fills ? placeholders in the expression
        // from params instead.
        String[] tokens = expr.replace("(", " ").replace(")", " ").replace("+", " ").trim().split("\\s+");
        return new QFilter(tokens[0], tokens[1], null, Arrays.asList(tokens).subList(2, tokens.length));
    }

    /** And-s the filter to this one and returns this one. */
    public QFilter and(QFilter filter) {
        nests.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** This filter and every filter and-ed to it (at any depth). */
    public QFilter[] toArray() {
        List<QFilter> all = new ArrayList<>();
        collect(all);
        return all.toArray(new QFilter[0]);
    }

    /** Stand-in internal: the field paths this condition reads (not those of and-ed filters). */
    public List<String> getPaths() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        if (rightPaths != null) {
            paths.addAll(rightPaths);
        }
        return paths;
    }

    /** Stand-in internal: whether this condition (not the and-ed ones) holds, given path → value. */
    public boolean test(Function<String, Object> values) {
        Object v = values.apply(property);
        Object p = value;
        if (rightPaths != null) {
            p = values.apply(rightPaths.get(0));
            for (String path : rightPaths.subList(1, rightPaths.size())) {
                p = decimal(p).add(decimal(values.apply(path)));
            }
        }
        switch (cp) {
            case "=":
                return equal(v, p);
            case "!=":
            case "<>":
                return !equal(v, p);
            case ">":
                return compare(v, p) != null && compare(v, p) > 0;
            case ">=":
                return compare(v, p) != null && compare(v, p) >= 0;
            case "<":
                return compare(v, p) != null && compare(v, p) < 0;
            case "<=":
                return compare(v, p) != null && compare(v, p) <= 0;
            case "in":
                return items(p).stream().anyMatch(item -> equal(v, item));
            case "not in":
                return items(p).stream().noneMatch(item -> equal(v, item));
            case "like":
                return v != null && Pattern.matches(
                        Pattern.quote(p.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), v.toString());
            default:
                throw new IllegalArgumentException("unknown compare type " + cp);
        }
    }

    private void collect(List<QFilter> all) {
        all.add(this);
        nests.forEach(f -> f.collect(all));
    }

    private static Collection<?> items(Object p) {
        if (p instanceof Collection) {
            return (Collection<?>) p;
        }
        return p instanceof Object[] ? Arrays.asList((Object[]) p) : List.of(p);
    }

    private static boolean equal(Object v, Object p) {
        Integer c = compare(v, p);
        return c != null && c == 0;
    }

    /** Sign of v - p, null when they do not compare. */
    private static Integer compare(Object v, Object p) {
        v = normal(v);
        p = normal(p);
        if (v == null || p == null) {
            return v == p ? 0 : null;
        }
        if (v instanceof Boolean || p instanceof Boolean) {
            Boolean a = bool(v);
            Boolean b = bool(p);
            return a == null || b == null ? null : Boolean.compare(a, b);
        }
        if (v instanceof Number || p instanceof Number) {
            BigDecimal a = number(v);
            BigDecimal b = number(p);
            return a == null || b == null ? null : a.compareTo(b);
        }
        if (v instanceof Date || p instanceof Date) {
            return v instanceof Date && p instanceof Date ? ((Date) v).compareTo((Date) p) : null;
        }
        return v.toString().compareTo(p.toString());
    }

    private static Object normal(Object o) {
        if (o instanceof DynamicObject) {
            return ((DynamicObject) o).getPkValue();
        }
        if (o instanceof Enum) {
            return o.toString();
        }
        return o instanceof String && ((String) o).trim().isEmpty() ? "" : o;
    }

    private static Boolean bool(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue() != 0;
        }
        String text = o.toString().trim();
        if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
            return true;
        }
        return "0".equals(text) || "false".equalsIgnoreCase(text) ? false : null;
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal decimal(Object o) {
        BigDecimal d = o == null ? null : number(o);
        return d == null ? BigDecimal.ZERO : d;
    }
}
