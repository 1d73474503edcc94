/*
 * Maps each bill status to the one-letter code stored in billstatus, read through getVal().
 */
package kd.scm.common.enums;

/**
 * Bill status codes (billstatus): saved, submitted, audited, closed.
 */
public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C"), CLOSED("D");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
