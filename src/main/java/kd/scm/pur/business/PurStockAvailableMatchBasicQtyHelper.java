/*
 * Works out, for each stock bill entry, how much quantity and basic-unit quantity is still
 * available for matching. assembleMatchAvailableBasicQty loads the entry rows through
 * queryStockData and queryData. It then asks an external system, through getErpMatchBasicQty and
 * the "manualcheckstockmatchqty" scene, for available amounts keyed by source entry id. Where
 * nothing comes back for a row, it falls back to that row's own unmatched or total quantities.
 * Before that fallback, local quantities on returns, red-offset receipts and return-direction
 * inbound bills are made negative. assembleJointBill separately turns in-memory entry rows into
 * plain objects holding bill id, bill number, channel and source fields.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.SRMBillEntityTypeHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.CheckUtils;

public final class PurStockAvailableMatchBasicQtyHelper {

    private static final Log log = LogFactory.getLog(PurStockAvailableMatchBasicQtyHelper.class);

    /**
     * 根据渠道，获取匹配可用基本数量
     * <p>单据条件：按单据集合获取匹配可用基本数量
     * 
     * @param entityNumber 单据标识
     * @param stockEntryIds 单据分录id集合
     * @param customParamMap 参数对象
     * @return 匹配可用基本数量
     */
    public static Map<String, Map<String, BigDecimal>> assembleMatchAvailableBasicQty(String entityNumber,
            Collection<Long> stockEntryIds, Map<String, String> customParamMap) {
        // A null or empty id collection is rejected with a RuntimeException before any query runs.
        if (stockEntryIds == null || stockEntryIds.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("参数:orderEntryIds不允许为空，请检查入参。",
                    "PurAvailableStockBasicQtyHelper_0", "scm-pur-business", new Object[0]));
        }
        // One row per matching entry, with the entry id aliased as "entryid".
        List<DynamicObject> queryStockData = queryStockData(entityNumber, stockEntryIds);
        // step1:获取可用基本数量
        Map<String, Map<String, BigDecimal>> matchERPAvailableDataMap = getErpMatchBasicQty(queryStockData,
                customParamMap);
        Map<String, BigDecimal> stepBasicQty = null;
        Map<String, BigDecimal> rowMap = null;
        // Keyed by entry id; each value holds "unverifyqty" and "unverifybaseqty".
        Map<String, Map<String, BigDecimal>> matchAvailableBasicQty = new HashMap<>(1024);
        // step2:比较可用基本数量与对应行的基本数量
        for (DynamicObject bill : queryStockData) {
            //关联关系
            String srcEntryId = bill.getString("srcentryid");
            //单据行标识
            String entryId = bill.getString("entryid");
            //数量
            BigDecimal qty = bill.getBigDecimal("qty");
            //未校验数量
            BigDecimal unmatchqty = bill.getBigDecimal("unmatchqty");
            //基本单位数量
            BigDecimal basicqty = bill.getBigDecimal("basicqty");
            //未校验基本单位数量
            BigDecimal unmatchbaseqty = bill.getBigDecimal("unmatchbaseqty");
            // 如果是收货单，取冲红标识，冲红则负数
            if (CheckUtils.isPurReciept(entityNumber)) {
                //是否冲红
                Boolean isreturn = bill.getBoolean("isreturn");
                if (isreturn) {
                    // Negation applies only to positive values, so a value that is already
                    // negative or zero is left as is: 5 becomes -5, -5 stays -5.
                    qty = qty.compareTo(BigDecimal.ZERO) > 0 ? qty.negate() : qty;
                    unmatchqty = unmatchqty.compareTo(BigDecimal.ZERO) > 0 ? unmatchqty.negate() : unmatchqty;
                    basicqty = basicqty.compareTo(BigDecimal.ZERO) > 0 ? basicqty.negate() : basicqty;
                    unmatchbaseqty = unmatchbaseqty.compareTo(BigDecimal.ZERO) > 0 ? unmatchbaseqty.negate()
                            : unmatchbaseqty;
                }
            }
            // 如果是退货单，则负数
            if ("pur_return".equals(entityNumber) || "scp_return".equals(entityNumber)) {
                // Return bills always count negatively, whatever sign is stored.
                qty = qty.compareTo(BigDecimal.ZERO) > 0 ? qty.negate() : qty;
                unmatchqty = unmatchqty.compareTo(BigDecimal.ZERO) > 0 ? unmatchqty.negate() : unmatchqty;
                basicqty = basicqty.compareTo(BigDecimal.ZERO) > 0 ? basicqty.negate() : basicqty;
                unmatchbaseqty = unmatchbaseqty.compareTo(BigDecimal.ZERO) > 0 ? unmatchbaseqty.negate()
                        : unmatchbaseqty;
            }
            // 如果是采购入库单，取业务方向，退货则负数
            if ("pur_instock".equals(entityNumber) || "scp_instock".equals(entityNumber)) {
                //业务方向
                String businessDirect = bill.getString("businessdirect");
                // Only the "return" business direction flips signs; other directions keep stored
                // values.
                if ("return".equals(businessDirect)) {
                    qty = qty.compareTo(BigDecimal.ZERO) > 0 ? qty.negate() : qty;
                    unmatchqty = unmatchqty.compareTo(BigDecimal.ZERO) > 0 ? unmatchqty.negate() : unmatchqty;
                    basicqty = basicqty.compareTo(BigDecimal.ZERO) > 0 ? basicqty.negate() : basicqty;
                    unmatchbaseqty = unmatchbaseqty.compareTo(BigDecimal.ZERO) > 0 ? unmatchbaseqty.negate()
                            : unmatchbaseqty;
                }
            }

            // The external result is keyed by source entry id while the output is keyed by entry
            // id, so two entries with the same source entry receive the same external amounts.
            stepBasicQty = matchERPAvailableDataMap.get(srcEntryId);

            BigDecimal availableQty = BigDecimal.ZERO;// 可用数量
            BigDecimal availableBasicQty = BigDecimal.ZERO;// 可用基本数量
            // External amounts are used as returned and are not sign-adjusted like the local
            // fallback values.
            if (stepBasicQty != null) {
                availableQty = stepBasicQty.get("unverifyqty");// ERP返回的可用数量
                availableBasicQty = stepBasicQty.get("unverifybaseqty");// ERP返回的可用基本数量
            } else {// ERP无返回值，取本地仓单据未配对数量
                // Prefer the unmatched quantity and use the total only when it is null: qty 10
                // with unmatchqty 4 gives 4, and with unmatchqty null gives 10.
                availableQty = null == unmatchqty ? qty : unmatchqty;// 可用数量
                availableBasicQty = null == unmatchbaseqty ? basicqty : unmatchbaseqty;// 可用基本数量
            }
            rowMap = new HashMap<>(2);
            rowMap.put("unverifyqty", availableQty);
            rowMap.put("unverifybaseqty", availableBasicQty);
            // A repeated entry id overwrites the earlier row's values.
            matchAvailableBasicQty.put(entryId, rowMap);
        }
        // Logs the external amounts, not the assembled result.
        if (log.isDebugEnabled()) {
            log.debug("PurStockAvailableMatchBasicQtyHelper#getOrderStockBasicQty#orderAvailableDataMap:{}",
                    SerializationUtils.toJsonString(matchERPAvailableDataMap));
        }
        return matchAvailableBasicQty;
    }

    /**
     * 获取可用基本数量
     * 
     * @param executeBills
     * @param customParamMap
     */
    public static Map<String, Map<String, BigDecimal>> getErpMatchBasicQty(List<DynamicObject> executeBills,
            Map<String, String> customParamMap) {
        // 第三方系统返回字段，含义：类型值_匹配方：可用基本数量
        Map<String, Map<String, String>> messageMap = new HashMap<String, Map<String, String>>(1024);
        // 通过keyField获取单据分录查主键CF字段，通过主键对应配对方分录可用基本数量
        String keyField = customParamMap.getOrDefault("keyField", "id");
        // Names the row field holding each row's channel; defaults to "jointdatachannelid".
        String jointChannelField = customParamMap.getOrDefault("jointChannelField", "jointdatachannelid");
        try {
            // Runs the manual scene over all bills at once; its message is expected to be a JSON
            // object mapping each key to an object with string amount fields.
            MultiDataHandleResult dataHandleResult = ScMultiDataHandleServiceHelper
                    .executeManualSceneHandle("manualcheckstockmatchqty", executeBills, keyField, jointChannelField,
                            customParamMap);
            String messageJsonString = dataHandleResult.getMessage();
            // Parsed entries are copied into messageMap, which stays empty if the call or parse
            // throws.
            messageMap.putAll((Map<? extends String, ? extends Map<String, String>>)SerializationUtils
                    .fromJsonString(messageJsonString, Map.class));
            if (log.isDebugEnabled()) {
                log.debug("PurStockAvailableMatchBasicQtyHelper#getErpStockBasicQty#messageMap:{}",
                        SerializationUtils.toJsonString(messageMap));
            }
        } catch (RuntimeException runtimeException) {
            // 异常跟踪 存储
            SRMStoreExceptionTraceHelper.saveWarnData(runtimeException);
        }
        Map<String, Map<String, BigDecimal>> stockQtyMap = new HashMap<>(1024);
        if (!messageMap.isEmpty()) {
            // 计算获得ERP返回的可用数量和可用基本数量
            Map<String, BigDecimal> stepBasicQty = null;
            for (Map.Entry<String, Map<String, String>> entry : messageMap.entrySet()) {
                String entryKey = entry.getKey();
                Map<String, String> entryValue = entry.getValue();
                // A missing amount stays zero; a non-numeric string makes new BigDecimal throw
                // NumberFormatException, which this method does not catch.
                String unVerifyQtyString = entryValue.get("unverifyqty");

                String unVerifyBaseQtyString = entryValue.get("unverifybaseqty");

                BigDecimal unVerifyQty = BigDecimal.ZERO;
                BigDecimal unVerifyBaseQty = BigDecimal.ZERO;

                if (unVerifyQtyString != null) {
                    unVerifyQty = new BigDecimal(unVerifyQtyString);

                }
                if (unVerifyBaseQtyString != null) {
                    unVerifyBaseQty = new BigDecimal(unVerifyBaseQtyString);
                }

                // Each key gets both amounts, so callers can read either without a null check.
                stepBasicQty = new HashMap<String, BigDecimal>(2);
                stepBasicQty.put("unverifyqty", unVerifyQty);
                stepBasicQty.put("unverifybaseqty", unVerifyBaseQty);

                stockQtyMap.put(entryKey, stepBasicQty);
            }
        }
        return stockQtyMap;
    }

    /**
     * 获取单据的分录行
     */
    public static List<DynamicObject> queryStockData(String entityNumber, Collection<Long> stockEntryIds) {
        // A fresh set per call, so adding "isreturn" here does not affect other callers.
        Collection<String> properties = assembleMustProperties();
        // 如果是收货单，取冲红标识用于标记负数
        if (CheckUtils.isPurReciept(entityNumber)) {
            // Only receipts carry the red-offset flag that assembleMatchAvailableBasicQty reads.
            properties.add("isreturn");
        }
        // SRMBillEntityTypeHelper turns the property names into a select-field string for this
        // entity.
        String entityFields = SRMBillEntityTypeHelper.getEntityFields(entityNumber, properties);
        QFilter filter = new QFilter("materialentry.id", "in", stockEntryIds);
        // Filters on material entry ids and prepends the entry id aliased "entryid"; no sort order
        // is given.
        return queryData(entityNumber, filter, "materialentry.id entryid," + entityFields, null);

    }

    /**
     * 获取数据
     */
    public static List<DynamicObject> queryData(String entityNumber, QFilter qFilter, String entityFields,
            String orderBysParam) {
        ORM orm = ORM.create();
        List<DynamicObject> jointBills = new ArrayList<DynamicObject>(1024);
        // The data set is closed by try-with-resources, so rows are copied into a list first.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(PurStockAvailableMatchBasicQtyHelper.class.getName(),
                entityNumber, entityFields, new QFilter[] {qFilter}, orderBysParam)) {
            jointBills.addAll(orm.toPlainDynamicObjectCollection(dataSet));
        }
        return jointBills;
    }

    /**
     * 组装必须属性
     */
    public static Collection<String> assembleMustProperties() {
        // A set, so field order is unspecified and repeated names collapse.
        Collection<String> properties = new HashSet<>(64);
        properties.add("billno");
        properties.add("businessdirect");
        properties.add("businesstype");
        properties.add("material");
        properties.add("basicunit");
        properties.add("unit");
        properties.add("unmatchqty");
        properties.add("unmatchbaseqty");
        properties.add("srcentryid");
        properties.add("qty");
        properties.add("basicqty");
        properties.add("srcbilltype");
        properties.add("jointdatachannelid");
        return properties;
    }

    /**
     * Builds an in-memory data set from entry rows and turns it into plain objects. Each row's
     * parent must be its bill object, since bill id and bill number are read from it.
     */
    public static List<DynamicObject> assembleJointBill(Collection<DynamicObject> allRows) {
        // 列+顺序
        Iterator<DynamicObject> allRowsIterator = allRows.iterator();
        List<DynamicObject> queryStockData = new ArrayList<>(1024);
        // Column order here must match the array built in next(): id, billno, jointdatachannelid,
        // srcentryid, srcbilltype.
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("id", DataType.LongType),
            new Field("billno", DataType.StringType), new Field("jointdatachannelid", DataType.StringType),
            new Field("srcentryid", DataType.StringType), new Field("srcbilltype", DataType.StringType),});
        // 创建数据集
        try (DataSet dataSet = Algo.create("PurStockAvailableMatchBasicQtyHelperAlgo").createDataSet(new Iterator<Object[]>() {
            @Override
            public boolean hasNext() {
                return allRowsIterator.hasNext();
            }

            @Override
            public Object[] next() {
                DynamicObject row = allRowsIterator.next();
                // The parent cast assumes every row belongs directly to a bill.
                DynamicObject bill = (DynamicObject)row.getParent();
                // 单据id
                Long id = bill.getLong("id");
                // 单据编号
                String billNo = bill.getString("billno");
                // 渠道标识
                String jointdatachannelid = row.getString("jointdatachannelid");
                // 关联关系
                String srcentryid = row.getString("srcentryid");
                // 上游单据类型
                String srcbilltype = row.getString("srcbilltype");
                // Positions match the RowMeta columns; a reorder on either side would put values
                // under the wrong field.
                return new Object[] {id, billNo, jointdatachannelid, srcentryid, srcbilltype};
            }
        }, rowMeta);) {
            // 获取源数据集生成的目标对象
            ORM orm = ORM.create();
            // Rows are materialized here, while the data set is still open.
            queryStockData.addAll(orm.toPlainDynamicObjectCollection(dataSet));
        }
        return queryStockData;
    }
}
