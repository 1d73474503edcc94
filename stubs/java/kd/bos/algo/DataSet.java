// Stand-in for the host platform: a data set (rows held in memory).
package kd.bos.algo;

import java.util.Iterator;

/** Rows with a cursor. Derived sets (copy, union, orderBy, groupBy) are new sets with their own cursor. */
public interface DataSet extends AutoCloseable, Iterator<Row>, Iterable<Row> {

    RowMeta getRowMeta();

    /** Same rows, own cursor from the start; stays usable after this set is closed. */
    DataSet copy();

    /** This set's rows followed by the other's (same columns). */
    DataSet union(DataSet other);

    /** New set sorted by items "column [asc|desc]". */
    DataSet orderBy(String[] items);

    /** Groups by the columns; a summed column is not a group key even when listed. */
    GroupbyDataSet groupBy(String[] columns);

    @Override
    void close();
}
