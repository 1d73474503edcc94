/*
 * Maps each confirm status to its one-letter cfmstatus code; getVal() and toString() both return
 * it, so concatenation yields the code.
 */
package kd.scm.common.enums;

/**
 * Confirm status codes (cfmstatus). toString() gives the code, so the constant itself can be set
 * into a text field.
 */
public enum ConfirmStatusEnum {
    UNCONFIRM("A"), CONFIRM("B"), AUTOCONFIRM("C");

    private final String val;

    ConfirmStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    @Override
    public String toString() {
        return val;
    }
}
