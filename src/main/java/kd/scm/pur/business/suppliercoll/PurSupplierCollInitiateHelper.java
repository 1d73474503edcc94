/*
 * Static entry points that each build a new PurSupplierAssignHelper, pass their arguments
 * unchanged to its method of the same name and return its map as is; no state is kept between
 * calls.
 */
package kd.scm.pur.business.suppliercoll;

import java.util.Collection;
import java.util.Map;

/**
 * Public entry points of supplier collaboration assignment (PurSupplierAssignHelper).
 */
public final class PurSupplierCollInitiateHelper {

    /**
     * customParamMap key whose value is stored as pur_suppliercollinfo.processsource
     */
    public static final String PROCESSSOURCE = "processsource";

    /**
     * 按供应商Id和是否协同，更新、新增或删除供应商协同关系
     */
    public static Map<Long, Boolean> updateSupplierColl(Map<Long, Boolean> supplierUpdateInfoMap,
            Map<String, String> customParamMap) {
        // A fresh helper per call, so concurrent callers never share a helper instance.
        return new PurSupplierAssignHelper().updateSupplierColl(supplierUpdateInfoMap, customParamMap);
    }

    /**
     * 为供应商新增协同关系并开启供应商协同标识
     */
    public static Map<Long, Boolean> insertSupplierColl(Collection<Long> supplierIds,
            Map<String, String> customParamMap) {
        return new PurSupplierAssignHelper().insertSupplierColl(supplierIds, customParamMap);
    }

    /**
     * 为已开启协同标识的供应商新增协同关系（事件触发）
     */
    public static Map<Long, Boolean> insertSupplierCollByEvent(Collection<Long> supplierIds,
            Map<String, String> customParamMap) {
        return new PurSupplierAssignHelper().insertSupplierCollByEvent(supplierIds, customParamMap);
    }
}
