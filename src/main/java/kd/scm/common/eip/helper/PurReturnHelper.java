package kd.scm.common.eip.helper;

/**
 * 退货通知单集成新增的Helper：新增流程见 AbstractPurBillHelper，子类给出单据标识和单头属性。
 */
public abstract class PurReturnHelper extends AbstractPurBillHelper {
}
