/*
 * Queries the requested order entries through OrderAvailableStockQtyHelper, which adds each row's
 * entryid and its used base quantity. The available base quantity per entry comes from that
 * helper, and the available entry-unit quantity is worked out here. Materials and units of all
 * rows are loaded in two batched cache reads before the per-row loop, so the loop makes no further
 * loads. Ids the query does not return still get a result, with both quantities zero.
 */
package kd.scm.pur.business.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.sccore.business.OrderAvailableStockQtyHelper;

/**
 * Business service IPurAvailableStockBasicQtyService: the quantity and base quantity of purchase-order
 * entries still available, that is the order quantities less the base quantity named by the
 * "valueproperty" parameter (converted to the entry unit for the quantity).
 */
public class PurAvailableStockBasicQtyService {

    /**
     * @param orderEntryIds 采购订单分录ID
     * @param customParamMap 参数：valueproperty 已占用基本数量字段
     * @return 分录ID对应的 {"qty", "basicqty"}，每个请求的ID都有值
     */
    public Map<Long, Map<String, BigDecimal>> getOrderStockBasicQty(Collection<Long> orderEntryIds,
            Map<String, String> customParamMap) {
        List<DynamicObject> rows = OrderAvailableStockQtyHelper.queryOrderData(
                new QFilter("materialentry.id", "in", orderEntryIds),
                "materialentry.qty qty,materialentry.basicqty basicqty,materialentry.material material,"
                        + "materialentry.unit unit,materialentry.basicunit basicunit",
                null, customParamMap);
        Map<String, BigDecimal> availableBasicQtyMap = OrderAvailableStockQtyHelper.assembleOrderAvailableBasicQty(rows);
        Set<Object> materialIds = new HashSet<>(rows.size());
        Set<Object> unitIds = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            materialIds.add(row.get("material"));
            unitIds.add(row.get("unit"));
            // The entry unit and the base unit go into one set, since each serves as source or
            // target of the conversion below.
            unitIds.add(row.get("basicunit"));
        }
        Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), "bd_material");
        Map<Object, DynamicObject> units = BusinessDataServiceHelper.loadFromCache(unitIds.toArray(), "bd_measureunits");

        Map<Long, Map<String, BigDecimal>> result = new HashMap<>(orderEntryIds.size());
        for (DynamicObject row : rows) {
            // 已占用基本数量换算为订单单位后从数量中扣除
            BigDecimal usedQty = CommonUtil.getDesQtyConv(materials.get(row.get("material")),
                    units.get(row.get("basicunit")), row.getBigDecimal("usedbaseqty"), units.get(row.get("unit")));
            Map<String, BigDecimal> qtyMap = new HashMap<>(2);
            // Example: qty 2 box with a used base quantity of 36 pcs that converts to 3 box gives
            // -1, which is clamped to 0; the helper clamps the base quantity the same way.
            qtyMap.put("qty", row.getBigDecimal("qty").subtract(usedQty).max(BigDecimal.ZERO));
            // The helper keys its map by the string form of entryid, so the lookup uses getString
            // too.
            qtyMap.put("basicqty", availableBasicQtyMap.get(row.getString("entryid")));
            result.put(row.getLong("entryid"), qtyMap);
        }
        for (Long id : orderEntryIds) {
            if (!result.containsKey(id)) {
                Map<String, BigDecimal> qtyMap = new HashMap<>(2);
                qtyMap.put("qty", BigDecimal.ZERO);
                qtyMap.put("basicqty", BigDecimal.ZERO);
                result.put(id, qtyMap);
            }
        }
        return result;
    }
}
