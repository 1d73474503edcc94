/*
 * Before invoices become payables, copies the extension values from CreateAPBillSupportHelper onto
 * each invoice header and each of its lines, writing only keys the target object has as
 * properties.
 */
package kd.scm.pur.business;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Carries the invoice-to-payable extension fields of the create-AP-bill plugins onto the invoices
 * that are turned into payables.
 */
public final class PurInvoiceTransferHelper {

    /**
     * 按生成应付扩展插件装配发票：单头取单头扩展字段，明细行（采购发票取entryentity1，费控发票取materialentry）
     * 取分录扩展字段；只写发票上存在的字段
     *
     * @param invoices 发票
     */
    public static void assembleInvoiceToAPBill(DynamicObject[] invoices) {
        for (DynamicObject invoice : invoices) {
            setExistProperties(invoice, CreateAPBillSupportHelper.getAllExtendFields(invoice));
            DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entryentity1");
            // An invoice with no entryentity1 lines is treated as an expense invoice, and its
            // materialentry lines are used instead.
            if (entries.isEmpty()) {
                entries = invoice.getDynamicObjectCollection("materialentry");
            }
            for (DynamicObject entry : entries) {
                setExistProperties(entry, CreateAPBillSupportHelper.getAllExtendEntryFields(entry));
            }
        }
    }

    private static void setExistProperties(DynamicObject obj, Map<String, ?> values) {
        values.forEach((key, value) -> {
            // Keys the object lacks are skipped instead of set, so one value map serves invoice
            // types with different fields.
            if (obj.containsProperty(key)) {
                obj.set(key, value);
            }
        });
    }
}
