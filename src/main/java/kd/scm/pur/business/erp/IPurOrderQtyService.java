package kd.scm.pur.business.erp;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Computes the quantities of purchase-order entries before the orders are stored.
 */
public interface IPurOrderQtyService {

    /**
     * 计算订单分录数量
     *
     * @param entries 订单分录
     */
    void qtyCalculate(DynamicObjectCollection entries);
}
