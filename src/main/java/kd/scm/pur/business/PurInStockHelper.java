/*
 * Runs the iscsave operation on purchase inbound bills and updates unconfirmed upstream orders. An
 * app cache marker per bill id decides whether a batch still needs the operation.
 * tryProxySaveKeyUpdate sets these markers through tryExecuteInStockUpdate before calling
 * proxySaveKeyUpdate. deletePurInStockExecuteCache removes a marker so that the next call runs
 * again.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 采购入库单组件方法，用于自动更新入库单到源单的状态
 *
 */
@SdkDeprecated
public final class PurInStockHelper {

    private static Log logger = LogFactory.getLog(PurInStockHelper.class);

    /**
     * Shared app cache region that holds a "false" marker for each bill id already handled.
     */
    private static IAppCache SCM_PUR_INSTOCK_CACHE = AppCache.get("scm-pur-instock");

    /**
     * 采购入库单更新源单的操作代理
     */
    public static void tryProxySaveKeyUpdate(String proxyEntity, DynamicObject[] dynamicObjects) {
        //判断存在满足条件的对象
        boolean needExecute = false;
        // Every bill is checked without breaking early, so all of them get marked. If at least one
        // was unmarked, the whole array is passed on, marked bills included.
        for (DynamicObject bill : dynamicObjects) {
            if (tryExecuteInStockUpdate(bill.getString("id"))) {
                needExecute = true;
            }
        }
        if (needExecute) {
            proxySaveKeyUpdate(proxyEntity, dynamicObjects);
        }
    }

    /**
     * 对没有部分核销分录的单据执行iscsave操作
     */
    public static void proxySaveKeyUpdate(String proxyEntity, DynamicObject[] dynamicObjects) {
        List<Object> newdyns = new ArrayList<>(dynamicObjects.length);
        DynamicObjectCollection entrycol = null;
        for (DynamicObject dyn : dynamicObjects) {
            boolean iswriteoff = false;
            entrycol = dyn.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entrycol) {
                BigDecimal unmatchqty = entry.getBigDecimal("unmatchqty");
                BigDecimal qty = entry.getBigDecimal("qty");
                // A bill is left out when any entry's unmatchqty is non-zero and below qty. qty 10
                // with unmatchqty 4 excludes it, while 0 or 10 keeps it.
                if (unmatchqty != null && unmatchqty.compareTo(BigDecimal.ZERO) != 0
                        && unmatchqty.compareTo(qty) < 0) {
                    iswriteoff = true;
                    break;
                }
            }
            if (!iswriteoff) {
               newdyns.add(dyn.getPkValue());
            }
        }
        if (newdyns.size() > 0) {
            logger.info("调用iscsave：" + Arrays.toString(newdyns.toArray()));
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            // isStrict is set to false, and the kept bills are reloaded by primary key with
            // proxyEntity's metadata before the operation runs.
            OperationResult result = OperationServiceHelper.executeOperate("iscsave", proxyEntity,
                    BusinessDataServiceHelper.load(
                            newdyns.toArray(),
                            EntityMetadataCache.getDataEntityType(proxyEntity)
                    ), option);
            logger.info("调用iscsave是否成功:" + result.isSuccess() + result.getSuccessPkIds());
        }
    }

    /**
     * 删除缓存KEY
     */
    public static void deletePurInStockExecuteCache(String pkValue) {
        SCM_PUR_INSTOCK_CACHE.remove(pkValue);
    }

    /**
     * 判断是否需要执行更新逻辑，首次判断时在缓存中标记为已执行
     */
    public static Boolean tryExecuteInStockUpdate(String pkValue) {
        boolean check = false;
        String canExecute = SCM_PUR_INSTOCK_CACHE.get(pkValue, String.class);
        // Any cached value other than "false", including no value, counts as not yet run. The
        // marker is written before returning true, so a second call for the same id returns false.
        if (!"false".equalsIgnoreCase(canExecute)) {
            SCM_PUR_INSTOCK_CACHE.put(pkValue, "false");
            check = true;
        }
        return check;
    }

    /**
     * 对入库单关联的未确认上游订单进行状态更新
     */
    public static void updateAutoConfirmStatus(DynamicObject[] dyns) {
        Set<String> poEntryIds = new HashSet<>(16);
        DynamicObjectCollection entryCol = null;
        for (DynamicObject dyn : dyns) {
            entryCol = dyn.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entryCol) {
                // poentryid values go into a set, so duplicates collapse. PurOrderBillHelper
                // selects which of these orders are unconfirmed.
                poEntryIds.add(entry.getString("poentryid"));
            }
        }
        DynamicObject[] unConfirmOrders = PurOrderBillHelper.getUnConfirmOrder(poEntryIds);
        if (unConfirmOrders != null && unConfirmOrders.length > 0) {
            PurOrderBillHelper.changePurOrderStatus(unConfirmOrders);
        }
    }
}
