/*
 * Check source for purchase receipts: adds the isreturn flag to the shared mapping and reports a
 * row as a return exactly when that flag is set.
 */
package kd.scm.pur.business.checkmapping;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核对来源：采购收货单，冲红(isreturn)单据取负数
 */
public class PurReceiptCheckMappingService extends AbstractPurCheckMappingService {

    @Override
    public String getSrcEntity() {
        return "pur_receipt";
    }

    @Override
    public Map<String, String> getFieldMapping() {
        Map<String, String> mapping = super.getFieldMapping();
        // Mapped so that the rows carry the flag that isReturn reads.
        mapping.put("isreturn", "isreturn");
        return mapping;
    }

    @Override
    public boolean isReturn(DynamicObject row) {
        return row.getBoolean("isreturn");
    }
}
