/*
 * Adjusts the schedule quantities held on purchase order entries from delivery schedule entries,
 * and adds sales outbound quantities onto delivery schedule entries. The two write-back methods
 * walk each bill's materialentry rows and keep only rows whose id is in the selected set and whose
 * srcentryid is a non-empty value other than "0". They sum per-source-entry deltas into a map
 * keyed by that parsed srcentryid and pass the map to PurOrderBillHelper.updateScheduleQty in a
 * single call. updateRelateSalOutQty instead loads schedule bills, adds quantities to entry
 * totals, recomputes each touched entry's status and saves the bills. The other methods read
 * tracker links, parse selected-row ids and list linked outbound bill ids.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

public final class PurDeliveryScheduleHelper {

    /**
     * Builds a per-source-entry delta of scheduleqty and schedulebaseqty from the selected rows.
     * When closeFlag is true only rows with entrystatus B count, and when it is false only rows
     * with entrystatus A count; both checks ignore case. closeFlag must be non-null because it is
     * unboxed.
     */
    public static void writeBackScheduleQty(DynamicObject[] bills, Set<Long> selectRows, Boolean closeFlag) {
        // LinkedHashMap keeps source entries in first-seen order, and rows sharing a srcentryid
        // accumulate into one entry.
        Map<Long, Map<String, BigDecimal>> paramMap = new LinkedHashMap<>(56);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection billDynamicObjectCollection = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : billDynamicObjectCollection) {
                Long entryId = row.getLong("id");
                if (selectRows.contains(entryId)) {
                    String entrystatus = row.getString("entrystatus");
                    String srcentryid = row.getString("srcentryid");
                    BigDecimal qty = row.getBigDecimal("qty");
                    BigDecimal basicqty = row.getBigDecimal("basicqty");
                    BigDecimal promiseqty = row.getBigDecimal("promiseqty");
                    BigDecimal promisebasicqty = row.getBigDecimal("promisebasicqty");
                    String promisestatus = row.getString("promisestatus");
                    // Rows without a usable source entry id are skipped, so Long.parseLong below
                    // only sees values other than null, empty or "0".
                    if (srcentryid != null && !srcentryid.isEmpty() && !"0".equals(srcentryid)) {

                        BigDecimal closeQty = BigDecimal.ZERO;
                        BigDecimal closeBasicQty = BigDecimal.ZERO;
                        // The base amount depends on promisestatus. Codes A and C use the ordered
                        // qty/basicqty, and B and D use the promised quantities. Any other code
                        // leaves the amount at zero, so the row contributes nothing.
                        if ("A".equals(promisestatus) || "C".equals(promisestatus)) {
                            closeQty = qty;
                            closeBasicQty = basicqty;
                        } else if ("B".equals(promisestatus) || "D".equals(promisestatus)) {
                            closeQty = promiseqty;
                            closeBasicQty = promisebasicqty;
                        }

                        // 扣除已关联出库的数量，结果不小于0
                        BigDecimal relateoutstockqty = row.getBigDecimal("relateoutstockqty");
                        BigDecimal relateoutstockbasicqty = row.getBigDecimal("relateoutstockbasicqty");
                        if (relateoutstockqty == null) {
                            relateoutstockqty = BigDecimal.ZERO;
                        }
                        if (relateoutstockbasicqty == null) {
                            relateoutstockbasicqty = BigDecimal.ZERO;
                        }
                        // The quantity already linked to outbound is subtracted and the result
                        // clamped at zero. closeQty 10 with relateoutstockqty 4 gives 6, while
                        // relateoutstockqty 12 gives 0 rather than -2.
                        BigDecimal adjustQty = closeQty.subtract(relateoutstockqty).max(BigDecimal.ZERO);
                        BigDecimal adjustBasicQty = closeBasicQty.subtract(relateoutstockbasicqty).max(BigDecimal.ZERO);

                        // When closeFlag is true the adjusted amount is subtracted from the source
                        // entry's schedule quantities, and otherwise it is added. With the 6
                        // above, the delta is -6 or +6.
                        if (closeFlag) {
                            if ("B".equalsIgnoreCase(entrystatus)) {
                                Map<String, BigDecimal> dataMap = paramMap.get(Long.parseLong(srcentryid));
                                if (dataMap != null) {
                                    // An existing dataMap always holds both keys, because it is
                                    // only created below with both set, so get never returns null
                                    // here.
                                    dataMap.put("scheduleqty", dataMap.get("scheduleqty").add(adjustQty.negate()));
                                    dataMap.put("schedulebaseqty", dataMap.get("schedulebaseqty").add(adjustBasicQty.negate()));
                                } else {
                                    dataMap = new HashMap<>(56);
                                    dataMap.put("scheduleqty", adjustQty.negate());
                                    dataMap.put("schedulebaseqty", adjustBasicQty.negate());
                                    paramMap.put(Long.parseLong(srcentryid), dataMap);
                                }
                            }
                        } else {
                            if ("A".equalsIgnoreCase(entrystatus)) {
                                Map<String, BigDecimal> dataMap = paramMap.get(Long.parseLong(srcentryid));
                                if (dataMap != null) {
                                    dataMap.put("scheduleqty", dataMap.get("scheduleqty").add(adjustQty));
                                    dataMap.put("schedulebaseqty", dataMap.get("schedulebaseqty").add(adjustBasicQty));
                                } else {
                                    dataMap = new HashMap<>(56);
                                    dataMap.put("scheduleqty", adjustQty);
                                    dataMap.put("schedulebaseqty", adjustBasicQty);
                                    paramMap.put(Long.parseLong(srcentryid), dataMap);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Skipped when no selected row qualified, so the order helper is never called with an
        // empty map.
        if (!paramMap.isEmpty()) {
            PurOrderBillHelper.updateScheduleQty(paramMap);
        }
    }

    /**
     * 老方法，对所有分录回写排程数量
     */
    @Deprecated
    public static void writeBackScheduleQty(DynamicObject[] bills, Boolean closeFlag) {
        // Collects every materialentry id from every bill, so the selected-row overload processes
        // all rows.
        Set<Long> selectRows = new HashSet<>(156);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection billDynamicObjectCollection = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : billDynamicObjectCollection) {
                Long entryId = row.getLong("id");
                selectRows.add(entryId);
            }
        }
        writeBackScheduleQty(bills, selectRows, closeFlag);
    }

    /**
     * 校验是否已经拉单
     */
    public static Boolean verifyIsDraw(Long billId) {
        // Asks the tracker service for pur_deliveryschedule links of this one bill. The result is
        // TRUE only when the returned map holds a non-empty BFRow list under billId, and FALSE
        // when that list is absent or empty.
        Boolean verify = Boolean.FALSE;
        Map<Long, List<BFRow>> dirtSourceBills = BFTrackerServiceHelper.findDirtSourceBills(
                "pur_deliveryschedule", new Long[]{billId});
        List<BFRow> uninDrawData = dirtSourceBills.get(billId);
        if (uninDrawData != null && !uninDrawData.isEmpty()) {
            verify = Boolean.TRUE;
        }
        return verify;
    }

    public static Set<Long> assembleSelectRowIds(String listselectedrowcollection) {
        // Parsing of the list selection string is left entirely to PurBillHelper.
        return PurBillHelper.assembleSelectRowIds(listselectedrowcollection);
    }

    /**
     * Moves schedule quantities on the source order entries by the gap between the ordered and
     * promised quantities of the selected rows. Unlike writeBackScheduleQty, there is no status
     * filter and no clamp at zero. isPromise must be non-null.
     */
    public static void promiseWriteBackScheduleQty(DynamicObject[] bills, Set<Long> selectRows, Boolean isPromise) {
        Map<Long, Map<String, BigDecimal>> paramMap = new LinkedHashMap<>(56);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection billDynamicObjectCollection = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : billDynamicObjectCollection) {
                Long entryId = row.getLong("id");
                if (selectRows.contains(entryId)) {
                    String srcentryid = row.getString("srcentryid");
                    BigDecimal promiseqty = row.getBigDecimal("promiseqty");
                    BigDecimal promisebasicqty = row.getBigDecimal("promisebasicqty");
                    BigDecimal qty = row.getBigDecimal("qty");
                    BigDecimal basicqty = row.getBigDecimal("basicqty");
                    if (srcentryid != null && !srcentryid.isEmpty() && !"0".equals(srcentryid)) {
                        Map<String, BigDecimal> dataMap = paramMap.get(Long.parseLong(srcentryid));
                        if (isPromise) {
                            // With isPromise true the delta is promiseqty minus qty: qty 10 and
                            // promiseqty 8 give -2.
                            BigDecimal confirmQty = qty.negate().add(promiseqty);
                            BigDecimal confirmBaseQty = basicqty.negate().add(promisebasicqty);
                            if (dataMap != null) {
                                dataMap.put("scheduleqty", dataMap.get("scheduleqty").add(confirmQty));
                                dataMap.put("schedulebaseqty", dataMap.get("schedulebaseqty").add(confirmBaseQty));
                            } else {
                                dataMap = new HashMap<>(56);
                                dataMap.put("scheduleqty", confirmQty);
                                dataMap.put("schedulebaseqty", confirmBaseQty);
                                paramMap.put(Long.parseLong(srcentryid), dataMap);
                            }
                        } else {
                            // With isPromise false the sign is reversed to qty minus promiseqty,
                            // so the same row gives +2, and applying both calls for one row nets
                            // to zero.
                            BigDecimal rejectQty = promiseqty.negate().add(qty);
                            BigDecimal rejectBasicQty = promisebasicqty.negate().add(basicqty);
                            if (dataMap != null) {
                                dataMap.put("scheduleqty", dataMap.get("scheduleqty").add(rejectQty));
                                dataMap.put("schedulebaseqty", dataMap.get("schedulebaseqty").add(rejectBasicQty));
                            } else {
                                dataMap = new HashMap<>(56);
                                dataMap.put("scheduleqty", rejectQty);
                                dataMap.put("schedulebaseqty", rejectBasicQty);
                                paramMap.put(Long.parseLong(srcentryid), dataMap);
                            }
                        }
                    }
                }
            }
        }
        if (!paramMap.isEmpty()) {
            PurOrderBillHelper.updateScheduleQty(paramMap);
        }
    }

    /**
     * 更新关联出库数量
     */
    public static void updateRelateSalOutQty(Map<Long, Map<String, BigDecimal>> paramMap) {
        // paramMap maps delivery schedule entry ids to deltas under the keys qty and basicqty.
        // Only bills containing one of these entries are loaded, and only with the listed fields.
        DynamicObject[] deliveryschedules = BusinessDataServiceHelper.load(
                "pur_deliveryschedule",
                "id,billno,materialentry.entrystatus,materialentry.promisebasicqty,"
                        + "materialentry.sumoutstockqty,materialentry.sumoutstockbaseqty,"
                        + "materialentry.relateoutstockqty,materialentry.relateoutstockbasicqty",
                new QFilter[]{new QFilter("materialentry.id", "in", paramMap.keySet())});

        for (DynamicObject bill : deliveryschedules) {
            DynamicObjectCollection billDynamicObjectCollection = bill.getDynamicObjectCollection("materialentry");
            // Property handles are resolved once per bill from the entry type and reused for every
            // row.
            DynamicProperty entrystatus = billDynamicObjectCollection.getDynamicObjectType().getProperty("entrystatus");
            DynamicProperty promisebasicqty = billDynamicObjectCollection.getDynamicObjectType().getProperty("promisebasicqty");
            DynamicProperty sumoutstockqty = billDynamicObjectCollection.getDynamicObjectType().getProperty("sumoutstockqty");
            DynamicProperty sumoutstockbaseqty = billDynamicObjectCollection.getDynamicObjectType().getProperty("sumoutstockbaseqty");
            DynamicProperty relateoutstockqty = billDynamicObjectCollection.getDynamicObjectType().getProperty("relateoutstockqty");
            DynamicProperty relateoutstockbasicqty = billDynamicObjectCollection.getDynamicObjectType().getProperty("relateoutstockbasicqty");

            for (DynamicObject row : billDynamicObjectCollection) {
                Long entryId = row.getLong("id");
                Map<String, BigDecimal> dataMap = paramMap.get(entryId);
                // Entries of a loaded bill that are not in paramMap are left untouched.
                if (dataMap != null && !dataMap.isEmpty()) {
                    // The qty delta is added to both the cumulative outbound total and the related
                    // outbound total, and basicqty is added to both base totals. Both keys must be
                    // present and the current values non-null, since add is called on them
                    // directly.
                    sumoutstockqty.setValue(row, ((BigDecimal) sumoutstockqty.getValue(row)).add(dataMap.get("qty")));
                    sumoutstockbaseqty.setValue(row, ((BigDecimal) sumoutstockbaseqty.getValue(row)).add(dataMap.get("basicqty")));
                    relateoutstockqty.setValue(row, ((BigDecimal) relateoutstockqty.getValue(row)).add(dataMap.get("qty")));
                    relateoutstockbasicqty.setValue(row, ((BigDecimal) relateoutstockbasicqty.getValue(row)).add(dataMap.get("basicqty")));

                    // Status is recomputed from the updated base total. With promisebasicqty 10
                    // and sumoutstockbaseqty 6 + 4 = 10, promise is not greater, so the entry
                    // becomes B; with a total of 9 it becomes A.
                    BigDecimal promisebasicqtyBigDecimal = (BigDecimal) promisebasicqty.getValue(row);
                    BigDecimal newsumoutstockbaseqtyDecimal = (BigDecimal) sumoutstockbaseqty.getValue(row);
                    if (promisebasicqtyBigDecimal.compareTo(newsumoutstockbaseqtyDecimal) > 0){
                        entrystatus.setValue(row, "A");
                    } else {
                        entrystatus.setValue(row, "B");
                    }

                }
            }
        }
        // All loaded bills are saved in one call after every matching entry has been updated.
        SRMStoreDataTraceHelper.saveStoreData(deliveryschedules);
    }

    public static List<Long> assembleLinkSalOutBillIds(Object entryId) {
        List<Long> linkSalOutIds = new ArrayList<>(56);
        // Queries the ids of pur_saloutstock bills whose materialentry dsentryid equals the entry
        // id as a string. try-with-resources closes the DataSet even if reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "pur_saloutstock", "id",
                new QFilter[]{
                        new QFilter("materialentry.dsentryid", "=", String.valueOf(entryId))},
                "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                linkSalOutIds.add(row.getLong("id"));
            }
        }
        return linkSalOutIds;
    }
}
