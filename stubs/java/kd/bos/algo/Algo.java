// Stand-in for the host platform: factory of data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Creates in-memory data sets. */
public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** One row per element, values in RowMeta order. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return new MemDataSet(rowMeta, list);
    }
}
