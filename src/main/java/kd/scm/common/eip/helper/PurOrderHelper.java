package kd.scm.common.eip.helper;

/**
 * 采购订单集成新增的Helper：新增流程见 AbstractPurBillHelper，子类给出单据标识和单头属性。
 */
public abstract class PurOrderHelper extends AbstractPurBillHelper {
}
