/*
 * Maps each purchase-order logistics status to the one-letter code stored in logstatus, via
 * getVal().
 */
package kd.scm.common.enums;

/**
 * Logistics status codes of purchase orders (logstatus).
 */
public enum LogisticsStatusEnum {
    CONFIRM("A"), ALLINSTOCK("B");

    private final String val;

    LogisticsStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
