/*
 * Tells whether a business type is goods purchasing, number "110", either from a loaded object or
 * by id through a database check.
 */
package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Business-type checks of the mall orders.
 */
public class MalNewOrderUtils {

    /** Number of the goods-purchasing (商品采购) business type in bd_biztype. */
    private static final String GOODS_BIZTYPE = "110";

    /**
     * Reads the loaded number without a query; null gives false.
     */
    public static boolean checkIsGoodsBizType(DynamicObject bizType) {
        return bizType != null && GOODS_BIZTYPE.equals(bizType.getString("number"));
    }

    public static boolean checkIsGoodsBizTypeId(Long bizTypeId) {
        // One exists query on both id and number, so an unknown id gives false.
        return QueryServiceHelper.exists("bd_biztype",
                new QFilter("id", "=", bizTypeId).and(new QFilter("number", "=", GOODS_BIZTYPE)).toArray());
    }
}
