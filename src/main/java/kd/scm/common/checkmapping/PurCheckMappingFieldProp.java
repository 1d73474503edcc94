/*
 * Immutable holder of one target field key, filled by getBillProkey from form metadata.
 */
package kd.scm.common.checkmapping;

/**
 * 核对映射字段：目标单据(如自动对账方案)上的一个字段标识
 */
public class PurCheckMappingFieldProp {
    private final String targetobjcol;

    public PurCheckMappingFieldProp(String targetobjcol) {
        this.targetobjcol = targetobjcol;
    }

    public String getTargetobjcol() {
        return targetobjcol;
    }
}
