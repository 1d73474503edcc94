/*
 * Tells purchase in-stock and receipt source types apart by exact, case-sensitive match on the
 * purchaser-side or supplier-side key; null gives false.
 */
package kd.scm.common.util;

/**
 * 核对来源单据类型判断
 */
public class CheckUtils {

    /**
     * 是否采购入库单(采购方或供应方)
     */
    public static boolean isPurInstock(String billType) {
        return "pur_instock".equals(billType) || "scp_instock".equals(billType);
    }

    /**
     * 是否采购收货单(采购方或供应方)
     */
    public static boolean isPurReciept(String billType) {
        return "pur_receipt".equals(billType) || "scp_receipt".equals(billType);
    }
}
