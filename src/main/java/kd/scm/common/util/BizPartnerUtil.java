/*
 * Finds the business partner id linked to a supplier, given either as a loaded object or as its
 * id.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 往来单位工具
 */
public class BizPartnerUtil {

    /**
     * 供应商(对象或主键)对应的往来单位主键；没有时返回 null
     */
    public static Object getBizPartnerBySupplier(Object supplier) {
        Object supplierId = supplier instanceof DynamicObject ? ((DynamicObject) supplier).getPkValue() : supplier;
        DynamicObject row = QueryServiceHelper.queryOne("bd_supplier", "bizpartner",
                new QFilter[] {new QFilter("id", "=", supplierId)});
        // A missing supplier row and a zero bizpartner id both return null; otherwise the id is
        // returned as a Long.
        if (row == null || row.getLong("bizpartner") == 0L) {
            return null;
        }
        return row.getLong("bizpartner");
    }
}
