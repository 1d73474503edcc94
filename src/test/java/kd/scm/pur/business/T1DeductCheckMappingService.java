/*
 * Check-mapping service used in tests for source entity t1_deductbill that counts every row as a
 * return; tests flip the static switch to change its deduction answer, and volatile makes the
 * change visible across threads.
 */
package kd.scm.pur.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pur.business.checkmapping.AbstractPurCheckMappingService;

/** Test check source t1_deductbill: a deduction bill only while {@link #on} is set. */
public class T1DeductCheckMappingService extends AbstractPurCheckMappingService {
    static volatile boolean on;

    @Override
    public String getSrcEntity() {
        return "t1_deductbill";
    }

    @Override
    public boolean isReturn(DynamicObject row) {
        return true;
    }

    @Override
    public boolean isDeductBill() {
        return on;
    }
}
