/*
 * Check source for purchase in-stock bills: adds businessdirect to the shared mapping and treats
 * rows whose businessdirect is "return" as returns.
 */
package kd.scm.pur.business.checkmapping;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核对来源：采购入库单，业务方向为退货(return)的行取负数
 */
public class PurInstockCheckMappingService extends AbstractPurCheckMappingService {

    @Override
    public String getSrcEntity() {
        return "pur_instock";
    }

    @Override
    public Map<String, String> getFieldMapping() {
        Map<String, String> mapping = super.getFieldMapping();
        mapping.put("businessdirect", "businessdirect");
        return mapping;
    }

    @Override
    public boolean isReturn(DynamicObject row) {
        // Exact match; any other value, or null, counts as a normal in-stock row.
        return "return".equals(row.getString("businessdirect"));
    }
}
