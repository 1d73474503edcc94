/*
 * Check source for purchase return bills: uses the shared mapping unchanged and treats every row
 * as a return.
 */
package kd.scm.pur.business.checkmapping;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核对来源：采购退货单，数量、金额均取负数
 */
public class PurReturnCheckMappingService extends AbstractPurCheckMappingService {

    @Override
    public String getSrcEntity() {
        return "pur_return";
    }

    @Override
    public boolean isReturn(DynamicObject row) {
        return true;
    }
}
