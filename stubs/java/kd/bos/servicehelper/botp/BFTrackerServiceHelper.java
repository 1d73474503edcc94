// Stand-in for the host platform: business-flow tracker (links between source and target bills).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.store.MemoryStore;

/**
 * Business-flow links, derived from stored bills. An entry row (of any entry) that has a source
 * holds srcbilltype (source entity name), srcbillid and srcentryid (numeric ids, as text); a row
 * has a source when srcbillid or srcentryid is a non-zero number. Entity names that share one
 * table (metadata "sameAs") count as the same bill type: a link to one of them is a link to all,
 * and result maps keyed by entity name list the bills under every name of the table.
 */
public class BFTrackerServiceHelper {

    /** Target bills of the given source bills, by every entity name of the target's table. */
    public static Map<String, HashSet<Long>> findTargetBills(String srcEntity, Long[] billIds) {
        String srcTable = table(srcEntity);
        Set<Long> ids = new HashSet<>(Arrays.asList(billIds));
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (String t : MemoryStore.tables()) {
            Set<String> names = names(t);
            for (DynamicObject bill : MemoryStore.all(t)) {
                for (DynamicObject row : entryRows(bill)) {
                    BFRowId src = source(row);
                    if (src != null && srcTable.equals(src.getEntity()) && ids.contains(src.getBillId())) {
                        for (String name : names) {
                            result.computeIfAbsent(name, k -> new HashSet<>()).add((Long) bill.getPkValue());
                        }
                    }
                }
            }
        }
        return result;
    }

    /** Source bills of the given bills, by every entity name of the source's table. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (BFRow link : links(entity, billIds)) {
            for (String name : names(link.getSId().getEntity())) {
                result.computeIfAbsent(name, k -> new HashSet<>()).add(link.getSId().getBillId());
            }
        }
        return result;
    }

    /** One BFRow per entry row of the target bills that has a source. */
    public static List<BFRow> loadSourceRowIds(String targetEntity, Long[] targetBillIds, OperateOption option) {
        // This stub ignores option and rebuilds links from the srcbillid and srcentryid fields of
        // stored entry rows, while the platform's tracker reads the link records it keeps itself.
        return links(targetEntity, targetBillIds);
    }

    /** Per given bill drawn from a source bill: its entry rows that have a source; no key otherwise. */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entity, Long[] billIds) {
        Map<Long, List<BFRow>> result = new HashMap<>();
        for (BFRow link : links(entity, billIds)) {
            result.computeIfAbsent(link.getId().getBillId(), k -> new ArrayList<>()).add(link);
        }
        return result;
    }

    private static List<BFRow> links(String entity, Long[] billIds) {
        List<BFRow> links = new ArrayList<>();
        for (Long billId : billIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
            if (bill == null) {
                continue;
            }
            for (DynamicObject row : entryRows(bill)) {
                BFRowId src = source(row);
                if (src != null) {
                    links.add(new BFRow(new BFRowId(table(entity), billId, (Long) row.getPkValue()), src));
                }
            }
        }
        return links;
    }

    private static List<DynamicObject> entryRows(DynamicObject bill) {
        List<DynamicObject> rows = new ArrayList<>();
        for (IDataEntityProperty p : bill.getDynamicObjectType().getProperties()) {
            if (((DynamicProperty) p).getEntryType() != null) {
                rows.addAll(bill.getDynamicObjectCollection(p.getName()));
            }
        }
        return rows;
    }

    /** The row's source as (source table, srcbillid, srcentryid), or null when it has none. */
    private static BFRowId source(DynamicObject row) {
        long billId = number(row, "srcbillid");
        long entryId = number(row, "srcentryid");
        if (billId == 0L && entryId == 0L) {
            return null;
        }
        String type = row.containsProperty("srcbilltype") ? row.getString("srcbilltype").trim() : "";
        return new BFRowId(table(type), billId, entryId);
    }

    private static long number(DynamicObject row, String key) {
        if (!row.containsProperty(key)) {
            return 0L;
        }
        try {
            return row.getLong(key);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The entity whose rows the given entity uses (sameAs followed), or the entity itself. */
    private static String table(String entity) {
        return EntityMetadataCache.getTableName(entity);
    }

    /** Every entity name that uses the given table, the table's own name included. */
    private static Set<String> names(String table) {
        Set<String> names = new TreeSet<>();
        names.add(table);
        for (String name : EntityMetadataCache.getEntityNames()) {
            if (table(name).equals(table)) {
                names.add(name);
            }
        }
        return names;
    }
}
