/*
 * Writes order results back onto replenishment request entries and then saves the requests.
 * updateErpOrderQty copies ordered quantities from write-off rows keyed by entry id, and for
 * status C requests the numbers of orders whose lines point at that entry. clearErpOrderNumber
 * blanks those numbers; both save every request passed.
 */
package kd.scm.pur.business;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.pur.common.domain.WriteOffQtyRow;

/**
 * Writes the ordered quantities and order numbers of purchase orders back to the entries of
 * replenishment requests (pur_replenishreq) and stores the requests.
 */
public final class PurReplenishReqHelper {

    private static final String ENTRY_KEY = "entryentity";

    /**
     * 更新补货申请分录的已订货数量：数量和基本数量取订单的数量和基本数量；已订货（状态C）的
     * 申请分录记下引用它的已保存订单的单号；然后保存
     *
     * @param reqs 补货申请（已加载订货状态、物料、单位和订货数量）
     * @param writeOffQtyRowMap 补货申请分录id对应的订单数量
     */
    public static void updateErpOrderQty(DynamicObject[] reqs, Map<Long, WriteOffQtyRow> writeOffQtyRowMap) {
        // Order numbers are read in one query for all entry ids before the loop.
        Map<String, String> orderNums = queryOrderNumbers(writeOffQtyRowMap.keySet());
        for (DynamicObject req : reqs) {
            boolean ordered = "C".equals(req.getString("orderstatus"));
            for (DynamicObject entry : req.getDynamicObjectCollection(ENTRY_KEY)) {
                // Entries without a write-off row are left untouched.
                WriteOffQtyRow row = writeOffQtyRowMap.get(entry.getLong("id"));
                if (row == null) {
                    continue;
                }
                entry.set("orderedbaseqty", row.getBasicQty());
                entry.set("orderedqty", row.getQty());
                // Looked up by the id as text, matching the keys that queryOrderNumbers builds
                // with String.valueOf.
                String orderNum = orderNums.get(entry.getString("id"));
                // Quantities are set for any status; the number only when the request is ordered
                // (C) and an order was found.
                if (ordered && orderNum != null) {
                    entry.set("ordernum", orderNum);
                }
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(reqs);
    }

    /**
     * 清空补货申请分录上的订单号，然后保存
     *
     * @param reqs 补货申请
     * @param writeOffQtyRowMap key为补货申请分录id
     */
    public static void clearErpOrderNumber(DynamicObject[] reqs, Map<Long, WriteOffQtyRow> writeOffQtyRowMap) {
        for (DynamicObject req : reqs) {
            for (DynamicObject entry : req.getDynamicObjectCollection(ENTRY_KEY)) {
                if (writeOffQtyRowMap.containsKey(entry.getLong("id"))) {
                    // Only entries named in the map are blanked; the others keep their order
                    // number.
                    entry.set("ordernum", "");
                }
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(reqs);
    }

    /**
     * 补货申请分录id对应的采购订单单号（多张订单以逗号连接）
     */
    private static Map<String, String> queryOrderNumbers(Set<Long> reqEntryIds) {
        Set<String> srcEntryIds = new HashSet<>(reqEntryIds.size());
        for (Long id : reqEntryIds) {
            srcEntryIds.add(String.valueOf(id));
        }
        Map<String, Set<String>> billNos = new HashMap<>(srcEntryIds.size());
        for (DynamicObject row : QueryServiceHelper.query("pur_order", "billno,materialentry.srcentryid srcentryid",
                new QFilter[] { new QFilter("materialentry.srcentryid", "in", srcEntryIds) })) {
            // One query row per order line, so an order with two lines from the same entry repeats
            // its number; the LinkedHashSet keeps each number once, in first-seen order.
            billNos.computeIfAbsent(row.getString("srcentryid"), k -> new LinkedHashSet<>()).add(row.getString("billno"));
        }
        Map<String, String> orderNums = new HashMap<>(billNos.size());
        // Example: orders PO-1 and PO-2 both sourced from entry 42 give "42" → "PO-1,PO-2".
        billNos.forEach((k, v) -> orderNums.put(k, String.join(",", v)));
        return orderNums;
    }
}
