// Stand-in for the host platform: object copying.
package kd.bos.dataentity.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Deep copies of dynamic objects. */
public class OrmUtils {

    /** An independent copy of the object (same type, values copied deeply, entry rows and references too). */
    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // Both flags are ignored here, so the copy always keeps every property and the primary key
        // values; the platform's clone clears primary keys when clearPrimaryKeyValue is true.
        return copy(obj);
    }

    private static DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        for (String key : src.keys()) {
            Object v = src.getRaw(key);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), dst);
                rows.forEach(row -> copies.add(copy(row)));
                v = copies;
            } else if (v instanceof DynamicObject) {
                v = copy((DynamicObject) v);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            dst.setRaw(key, v);
        }
        return dst;
    }
}
