/*
 * Copies the source references and the actual checked tax-inclusive amount of one check-bill
 * material line onto a deduction row whose field names carry a caller-given suffix.
 */
package kd.scm.common.util.invoice;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扣款信息工具
 */
public class PurInvoiceDeductionUtils {

    /**
     * 由扣款类明细(核对单物料分录行)填写扣款分录行：扣款单据类型、单据id、分录id、单号及扣款含税金额。
     * suffix 为扣款分录字段的后缀。
     */
    public static void setDeductInfo(DynamicObject deductRow, DynamicObject checkEntry, String suffix) {
        // Every target key is a fixed prefix plus suffix, so suffix "1" fills deductsrcbilltype1
        // through deducttaxamount1.
        deductRow.set("deductsrcbilltype" + suffix, checkEntry.getString("srcbilltype"));
        deductRow.set("deductsrcbillid" + suffix, checkEntry.getString("srcbillid"));
        deductRow.set("deductsrcentryid" + suffix, checkEntry.getString("srcentryid"));
        deductRow.set("deductbillno" + suffix, checkEntry.getString("inbillno"));
        deductRow.set("deducttaxamount" + suffix, checkEntry.getBigDecimal("actchecktaxamount"));
    }
}
