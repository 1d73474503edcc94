/*
 * Maps each purchase-order source type to the text code stored in srctype, via getVal().
 */
package kd.scm.common.enums;

/**
 * Source types of purchase orders (srctype).
 */
public enum PurOrderSrcTypeEnum {
    PUR_ORDER_SRC_TYPE_JD("jd"), PUR_ORDER_SRC_TYPE_SELF("self");

    private final String val;

    PurOrderSrcTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
