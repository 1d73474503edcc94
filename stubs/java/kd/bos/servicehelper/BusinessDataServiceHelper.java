// Stand-in for the host platform: loading and creating bills.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.MemoryQuery;
import kd.bos.orm.query.QFilter;
import kd.bos.store.MemoryStore;

/** Bills as typed objects (copies; changes take effect when saved). */
public class BusinessDataServiceHelper {

    /**
     * Whole bills (every entry row) any row of which matches, with only the listed fields (plus ids) filled;
     * references read as objects.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return MemoryQuery.load(entity, fields, filters);
    }

    /** Full bills in pk order; missing pks are skipped. */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = MemoryStore.load(type.getName(), pk);
            if (bill != null) {
                result.add(bill);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** Full bills by Long pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        // This stub has no cache: each call reads the in-memory store afresh, while the platform's
        // loadFromCache can serve bills from its cache.
        return byPk(MemoryQuery.load(entity, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return byPk(MemoryQuery.load(entity, fields, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(load(pks, EntityMetadataCache.getDataEntityType(entity)));
    }

    /** A new bill; entry collections exist and are empty. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** The full bill, null when absent. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.load(entity, pk);
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] bills) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            result.put(bill.getPkValue(), bill);
        }
        return result;
    }
}
