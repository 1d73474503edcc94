/*
 * Maps each e-commerce platform constant to its stored code, read through getVal().
 */
package kd.scm.common.ecapi.enums;

/**
 * E-commerce platforms.
 */
public enum EcPlatformEnum {
    ECPLATFORM_JD("jd");

    private final String val;

    EcPlatformEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
