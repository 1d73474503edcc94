// Stand-in for the host platform: column data types of the in-memory data sets.
package kd.bos.algo;

/** Column data type. */
public enum DataType {
    LongType("long"), IntegerType("int"), StringType("text"), BigDecimalType("decimal"), BooleanType("bool"),
    DateType("date"), ObjectType("object");

    private final String kind;

    DataType(String kind) {
        this.kind = kind;
    }

    /** Stand-in internal: the metadata kind of the column's values. */
    public String getKind() {
        return kind;
    }
}
