/*
 * Flattens sales-out bills into one row per material entry, then asks the ERP behind each row's
 * joint channel for the base quantities it has put in stock and received. getJointSalOutStockData
 * builds the rows through an Algo DataSet fed by an iterator. assmibleSalOutStockAvailableBasicQty
 * groups their entry ids by ERP system type, sends one saloutstockavailableqty request per system
 * and merges the replies into one map keyed by entry id.
 */
package kd.scm.sccore.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.ORM;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

/**
 * Quantities of sales-out entries that the outside ERP behind their joint channel has already received and put
 * in stock, which release the supplier's stock.
 */
public class SalOutStockAvailableBasicQtyHelper {

    /**
     * 分销销售出库单分录行
     *
     * @param bills 销售出库单
     * @return 每个 materialentry 一行：id, billno, entryid, jointdatachannelid, srcentryid, srcbilltype
     */
    public static List<DynamicObject> getJointSalOutStockData(DynamicObject[] bills) {
        // Each pair keeps the bill beside its entry, so the head fields id and billno can be read
        // for every row.
        List<DynamicObject[]> billRows = new ArrayList<>(64);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                billRows.add(new DynamicObject[] {bill, row});
            }
        }
        Iterator<DynamicObject[]> rowIterator = billRows.iterator();
        // The field order here must match the order of values built in next(), since the DataSet
        // takes them by position.
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("id", DataType.LongType),
            new Field("billno", DataType.StringType), new Field("entryid", DataType.LongType),
            new Field("jointdatachannelid", DataType.StringType), new Field("srcentryid", DataType.StringType),
            new Field("srcbilltype", DataType.StringType)});
        List<DynamicObject> rows = new ArrayList<>(64);
        // The iterator is read lazily while the DataSet is consumed, and the plain rows are copied
        // out before the DataSet is closed.
        try (DataSet dataSet = Algo.create("SalOutStockAvailableBasicQtyHelper").createDataSet(new Iterator<Object[]>() {
            @Override
            public boolean hasNext() {
                return rowIterator.hasNext();
            }

            @Override
            public Object[] next() {
                DynamicObject[] billRow = rowIterator.next();
                return new Object[] {billRow[0].getLong("id"), billRow[0].getString("billno"), billRow[1].getLong("id"),
                    billRow[1].getString("jointdatachannelid"), billRow[1].getString("srcentryid"),
                    billRow[1].getString("srcbilltype")};
            }
        }, rowMeta)) {
            rows.addAll(ORM.create().toPlainDynamicObjectCollection(dataSet));
        }
        return rows;
    }

    /**
     * ERP的入库、收货基本数量合计
     *
     * @param rows getJointSalOutStockData 的行
     * @param customParams 自定义参数（随请求发送）
     * @return String.valueOf(entryid) -> {"inBaseQtySum", "receiveBaseQtySum"}，仅含ERP有记录的分录
     */
    public static Map<String, Map<String, BigDecimal>> assmibleSalOutStockAvailableBasicQty(List<DynamicObject> rows,
        Map<String, String> customParams) {
        Map<String, Set<String>> entryIdsBySystem = new HashMap<>(4);
        for (DynamicObject row : rows) {
            String systemType = SystemJointChannelHelper.getErpSystemType(row.getString("jointdatachannelid"));
            // Rows whose channel yields no system type are left out of every request and of the
            // result.
            if (systemType != null) {
                // The LinkedHashSet drops repeated entry ids and keeps them in first-seen order.
                entryIdsBySystem.computeIfAbsent(systemType, k -> new LinkedHashSet<>()).add(row.getString("entryid"));
            }
        }
        Map<String, Map<String, BigDecimal>> result = new HashMap<>(64);
        for (Map.Entry<String, Set<String>> entry : entryIdsBySystem.entrySet()) {
            // Each request copies customParams, so a null map throws here, and adds the entry ids
            // of that system only.
            Map<String, Object> request = new HashMap<>(customParams);
            request.put("entryids", entry.getValue());
            String reply = SystemJointChannelHelper.executeErpScene(entry.getKey(), "saloutstockavailableqty", request);
            Map<String, Map<String, String>> replyMap = SerializationUtils.fromJsonString(reply, Map.class);
            for (Map.Entry<String, Map<String, String>> qtyEntry : replyMap.entrySet()) {
                Map<String, BigDecimal> qtyMap = new HashMap<>(2);
                // A reply entry that lacks either sum, or holds text that is not a number, makes
                // the BigDecimal constructor throw.
                qtyMap.put("inBaseQtySum", new BigDecimal(qtyEntry.getValue().get("inBaseQtySum")));
                qtyMap.put("receiveBaseQtySum", new BigDecimal(qtyEntry.getValue().get("receiveBaseQtySum")));
                // Results are keyed by the reply's keys; a key returned by two systems keeps the
                // values of the last reply.
                result.put(qtyEntry.getKey(), qtyMap);
            }
        }
        return result;
    }
}
