/*
 * For details judged to be on the return side, turns positive values in a fixed list of quantity
 * and amount fields negative, in place. Fields a detail lacks are skipped, and zero, null or
 * negative values stay as they are, so running it twice leaves a detail unchanged.
 */
package kd.scm.sccore.business;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核对明细可核对数量相关处理
 */
public class CheckAvailableBasicQtyHelper {
    /** 按业务方向取负的数量、金额字段 */
    private static final List<String> DIRECT_FIELDS = Arrays.asList("qty", "basicqty", "unmatchqty", "amount", "tax",
            "intaxamount", "actcheckamount", "actchecktaxamount", "unmatchamt");

    /**
     * 购进类取值方案：退货方向的明细(来源为退货单、业务方向为 return 或冲红)数量、金额取负，
     * 与 PurStockAvailableMatchBasicQtyHelper 一致，已为负数的不变。
     */
    public static void assembleDetailBusinessDirect(Collection<DynamicObject> details) {
        for (DynamicObject detail : details) {
            if (!isReturnDirect(detail)) {
                continue;
            }
            for (String field : DIRECT_FIELDS) {
                if (detail.containsProperty(field)) {
                    BigDecimal value = detail.getBigDecimal(field);
                    // Example: qty 5 becomes -5, while -5 and 0 are kept.
                    if (value != null && value.signum() > 0) {
                        detail.set(field, value.negate());
                    }
                }
            }
        }
    }

    private static boolean isReturnDirect(DynamicObject detail) {
        String srcBillType = detail.getString("srcbilltype");
        // The property checks guard the reads of businessdirect and isreturn, which not every
        // detail carries; srcbilltype is read without such a check.
        return "pur_return".equals(srcBillType) || "scp_return".equals(srcBillType)
                || detail.containsProperty("businessdirect") && "return".equals(detail.getString("businessdirect"))
                || detail.containsProperty("isreturn") && detail.getBoolean("isreturn");
    }
}
