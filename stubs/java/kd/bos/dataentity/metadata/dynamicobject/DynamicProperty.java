// Stand-in for the host platform: a property of a dynamic object type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A property with its metadata kind: text, long, int, bool, date, qty, price, amount, decimal, "entry" for an
 * entry collection, the referenced entity's name for a reference, "object" for an untyped column.
 */
public class DynamicProperty implements IDataEntityProperty {

    private static final Set<String> PLAIN_KINDS =
            Set.of("text", "long", "int", "bool", "date", "qty", "price", "amount", "decimal", "object", "entry");
    private static final Set<String> DECIMAL_KINDS = Set.of("qty", "price", "amount", "decimal");

    private final String name;
    private final String kind;
    private final DynamicObjectType entryType;

    public DynamicProperty(String name, String kind, DynamicObjectType entryType) {
        this.name = name;
        this.kind = kind;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The row type of an entry collection, else null. */
    public DynamicObjectType getEntryType() {
        return entryType;
    }

    /** True when the kind names a referenced entity. */
    public boolean isReference() {
        return !PLAIN_KINDS.contains(kind);
    }

    public boolean isDecimal() {
        return DECIMAL_KINDS.contains(kind);
    }

    /** What an unset value reads as. */
    public Object getDefaultValue() {
        switch (kind) {
            case "text":
                return "";
            case "long":
                return 0L;
            case "int":
                return 0;
            case "bool":
                return Boolean.FALSE;
            default:
                return isDecimal() ? BigDecimal.ZERO : null;
        }
    }

    /** Stand-in internal: the type of a data set column of these values (a reference gives its id). */
    public DataType getDataType() {
        if (isReference()) {
            return DataType.LongType;
        }
        if (isDecimal()) {
            return DataType.BigDecimalType;
        }
        for (DataType t : DataType.values()) {
            if (t.getKind().equals(kind)) {
                return t;
            }
        }
        return DataType.ObjectType;
    }

    public Object getValue(Object obj) {
        return ((DynamicObject) obj).get(name);
    }

    public void setValue(Object obj, Object value) {
        ((DynamicObject) obj).set(name, value);
    }
}
