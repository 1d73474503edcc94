// Stand-in for the host platform: queries over stored bills.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.MemoryQuery;
import kd.bos.orm.query.QFilter;

/**
 * Flat queries: select lists of "path [alias]" (column named by the alias, else the full path); one row per entry
 * row when an entry field is selected or filtered; a reference without sub-field gives its id.
 */
public class QueryServiceHelper {

    /** Plain objects, one per row. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        try (DataSet ds = queryDataSet("", entity, fields, filters, null)) {
            return ORM.create().toPlainDynamicObjectCollection(ds);
        }
    }

    /** The first row, null when none. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** orderBy: "f [desc], g" (null or blank: store order). */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    /** At most top rows (all when negative). */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
            String orderBy, int top) {
        // In this stub the query runs over the in-memory store, not the database the platform
        // queries.
        return MemoryQuery.queryDataSet(algoKey, entity, fields, filters, orderBy, top);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return MemoryQuery.exists(entity, filters);
    }
}
