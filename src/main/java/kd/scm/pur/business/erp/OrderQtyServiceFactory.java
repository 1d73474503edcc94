/*
 * Hands out one shared PurOrderQtyServiceImpl for every system type and entity key, so every
 * caller gets the same non-null instance.
 */
package kd.scm.pur.business.erp;

/**
 * Gives the order-quantity service of a joint system. Every system type computes the quantities
 * alike, so all get the same service.
 */
public final class OrderQtyServiceFactory {

    private static final IPurOrderQtyService ORDER_QTY_SERVICE = new PurOrderQtyServiceImpl();

    /**
     * @param systemType 对接系统类型
     * @param entityKey 单据标识
     * @return 订单数量服务，不为空
     */
    public static IPurOrderQtyService getJointOrderQtyService(String systemType, String entityKey) {
        return ORDER_QTY_SERVICE;
    }
}
