/*
 * Describes one source bill type for check details: which entity to read, how detail columns map
 * to its fields, how a source row is judged a return, and whether it is a deduction bill.
 */
package kd.sdk.scm.common.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核对单来源映射插件：一个插件对应一种来源单据，说明从哪张单据、按什么字段取核对明细。
 * 实现类需有公共无参构造，并登记在 META-INF/services/kd.sdk.scm.common.extpoint.IPurInstockCheckMappingService。
 */
public interface IPurInstockCheckMappingService {

    /**
     * 来源单据标识，即核对明细的 srcbilltype
     */
    String getSrcEntity();

    /**
     * 核对明细列 → 来源单据字段路径。字段写字段标识即可(分录字段可不带分录前缀)，
     * 引用字段可带下级属性(如 material.name)；映射中不属于核对明细的列只用于 isReturn 判断。
     */
    Map<String, String> getFieldMapping();

    /**
     * 来源行是否为退货方向(数量、金额取负)。row 上的属性为 getFieldMapping 的键。
     */
    boolean isReturn(DynamicObject row);

    /**
     * 是否扣款类单据：其明细进入核对单扣款分录，来源行整行核对
     */
    default boolean isDeductBill() {
        return false;
    }
}
