// Stand-in for the host platform: column data types of the in-memory data sets.
package kd.bos.algo;

/** Column data type. */
public enum DataType {
    LongType, IntegerType, StringType, BigDecimalType, BooleanType, DateType, ObjectType
}
