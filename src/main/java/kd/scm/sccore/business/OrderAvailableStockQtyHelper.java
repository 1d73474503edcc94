/*
 * Builds a pur_order entry query whose rows carry the entry id as entryid and the used base
 * quantity as usedbaseqty, then computes base quantity less used base quantity per entry, never
 * below zero. The used-quantity column is taken from the valueproperty custom parameter, falling
 * back to relateoutstockbaseqty. queryOrderData must run first, because
 * assembleOrderAvailableBasicQty reads those two aliases from its rows.
 */
package kd.scm.sccore.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Works out the base quantity each purchase-order entry still has free for stocking: its base
 * quantity less the base quantity already used (by default the related sales-out base quantity).
 */
public final class OrderAvailableStockQtyHelper {

    /**
     * customParams key naming the order-entry property that holds the used base quantity
     */
    private static final String VALUE_PROPERTY = "valueproperty";

    private static final String DEFAULT_VALUE_PROPERTY = "relateoutstockbaseqty";

    /**
     * 组装必须属性（每次新建，调用方会追加）
     */
    public static Collection<String> assmibleMustProperties() {
        // A new set on every call, so one caller's additions never reach another caller.
        Collection<String> properties = new HashSet<>(16);
        properties.add("billno");
        properties.add("material");
        properties.add("unit");
        properties.add("basicunit");
        properties.add("qty");
        properties.add("basicqty");
        properties.add("relateoutstockbaseqty");
        properties.add("jointdatachannelid");
        return properties;
    }

    /**
     * 查询采购订单分录行：另带分录id（entryid）和已占用基本数量（usedbaseqty，取customParams的valueproperty）
     */
    public static List<DynamicObject> queryOrderData(QFilter qFilter, String selectFields, String orderBys,
            Map<String, String> customParams) {
        // A null map and an absent key both fall back to the default property.
        String valueProperty = customParams == null ? DEFAULT_VALUE_PROPERTY
                : customParams.getOrDefault(VALUE_PROPERTY, DEFAULT_VALUE_PROPERTY);
        // The property name is joined into the field list as given, and the caller's fields
        // follow, so they should not reuse the entryid or usedbaseqty aliases.
        String fields = "materialentry.id entryid,materialentry." + valueProperty + " usedbaseqty," + selectFields;
        List<DynamicObject> orderRows = new ArrayList<>(1024);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(OrderAvailableStockQtyHelper.class.getName(),
                "pur_order", fields, new QFilter[] { qFilter }, orderBys)) {
            // Rows are copied into plain objects before the try block closes the DataSet.
            orderRows.addAll(ORM.create().toPlainDynamicObjectCollection(dataSet));
        }
        return orderRows;
    }

    /**
     * 计算订单分录可备货基本数量：基本数量 - 已占用基本数量，不小于0
     *
     * @param orderRows queryOrderData的结果
     * @return 分录id对应的可备货基本数量
     */
    public static Map<String, BigDecimal> assembleOrderAvailableBasicQty(List<DynamicObject> orderRows) {
        Map<String, BigDecimal> availableQtyMap = new HashMap<>(orderRows.size());
        for (DynamicObject row : orderRows) {
            BigDecimal available = row.getBigDecimal("basicqty").subtract(row.getBigDecimal("usedbaseqty"));
            // Example: a base quantity of 24 with 30 used gives -6, which is stored as 0; the key
            // is the entry id as a string.
            availableQtyMap.put(row.getString("entryid"), available.max(BigDecimal.ZERO));
        }
        return availableQtyMap;
    }
}
