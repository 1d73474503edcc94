/*
 * For each order entry, converts the entry quantity from the entry unit to the base unit through
 * CommonUtil.getDesQtyConv with the entry's material, and writes the result into basicqty in
 * place, overwriting any earlier value; nothing is returned or saved.
 */
package kd.scm.pur.business.erp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.util.CommonUtil;

/**
 * Order-entry quantities for every joint system: the base quantity is the quantity converted from
 * the entry unit to the base unit through the material's unit conversion.
 */
public class PurOrderQtyServiceImpl implements IPurOrderQtyService {

    @Override
    public void qtyCalculate(DynamicObjectCollection entries) {
        for (DynamicObject entry : entries) {
            entry.set("basicqty", CommonUtil.getDesQtyConv(entry.getDynamicObject("material"),
                    entry.getDynamicObject("unit"), entry.getBigDecimal("qty"), entry.getDynamicObject("basicunit")));
        }
    }
}
