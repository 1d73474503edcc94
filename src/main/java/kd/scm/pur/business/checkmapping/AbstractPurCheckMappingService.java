/*
 * Supplies the field mapping shared by the in-stock, return and receipt check sources. Each key is
 * a check-detail column and each value the source bill field path that fills it. Subclasses take
 * this map and add their own direction field.
 */
package kd.scm.pur.business.checkmapping;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.sdk.scm.common.extpoint.IPurInstockCheckMappingService;

/**
 * 采购入库、退货、收货共用的核对明细字段映射(核对明细列 → 来源单据字段)
 */
public abstract class AbstractPurCheckMappingService implements IPurInstockCheckMappingService {

    @Override
    public Map<String, String> getFieldMapping() {
        // A new LinkedHashMap on each call keeps the order and lets subclasses add keys without
        // affecting other callers.
        Map<String, String> mapping = new LinkedHashMap<>(48);
        mapping.put("billdate", "billdate");
        mapping.put("billno", "billno");
        mapping.put("org", "org");
        mapping.put("supplier", "supplier");
        mapping.put("dept", "dept");
        mapping.put("operatorgroup", "operatorgroup");
        mapping.put("operator", "operator");
        mapping.put("taxtype", "taxtype");
        mapping.put("businesstype_in", "businesstype");
        mapping.put("jointdatachannelid", "jointdatachannelid");
        // srcbillid and srcentryid carry the source header and materialentry ids;
        // HandCheckUtil.buildVirtualData matches on srcentryid to fill empty fields.
        mapping.put("srcbillid", "id");
        mapping.put("srcentryid", "materialentry.id");
        mapping.put("poentryid", "poentryid");
        // Both billno and inbillno take the source bill number; inbillno is what deduction rows
        // copy as deductbillno.
        mapping.put("inbillno", "billno");
        mapping.put("material", "material");
        mapping.put("materialnametext", "material.name");
        mapping.put("unit", "unit");
        mapping.put("basicunit", "basicunit");
        mapping.put("linetype", "linetype");
        mapping.put("controlcriterion", "linetype.controlcriterion");
        mapping.put("qty", "qty");
        mapping.put("basicqty", "basicqty");
        mapping.put("price", "price");
        mapping.put("priceandtax", "priceandtax");
        mapping.put("taxrate", "taxrate");
        mapping.put("amount", "amount");
        mapping.put("tax", "tax");
        mapping.put("intaxamount", "taxamount");
        return mapping;
    }
}
