/*
 * Gates five write-back or linked-bill actions for purchase order and sales outbound bills on
 * per-channel data execution schemes. Each public method gathers the bills' joint channel ids with
 * getChannelIds and asks verifyNeedOffset whether any of those channels lacks an enabled scheme
 * for its scene. Only then does it pass the bills to ScDataHandleServiceHelper.executeHandle under
 * its handler code; otherwise it returns a successful result stamped with the current time. The
 * scene code checked and the handler code run differ in four of the five methods, for example
 * "pursaloutstockaudit" against "saloutstockaudit".
 */
package kd.scm.pur.business;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.ScDataHandleServiceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

public class PurSalOutStockOffsetJointHelper {
    private static final Log log = LogFactory.getLog(PurSalOutStockOffsetJointHelper.class);

    /**
     * 执行订单取消确认单据反写
     * 
     * @param orderBills
     */
    public static ScDataHandleResult executeOrderUnConfirm(DynamicObject[] orderBills) {
        ScDataHandleResult scDataHandleResult = null;
        // 判断当前单据，所属渠道是否执行取消确认反写，true需执行调用接口；false，无需执行接口，默认返回成功
        boolean isRun = verifyNeedOffset("orderunconfirm", getChannelIds(orderBills));
        // True when at least one of the bills' channels has no enabled scheme for the
        // "orderunconfirm" scene.
        if (isRun) {
            scDataHandleResult = ScDataHandleServiceHelper.executeHandle("orderunconfirm", orderBills);
        } else {
            // The skipped path builds its own result with success and start time set and no other
            // fields, so callers see success without any handler having run.
            scDataHandleResult = new ScDataHandleResult();
            scDataHandleResult.setSuccess(true);
            scDataHandleResult.setStartTime(TimeServiceHelper.now());
        }
        return scDataHandleResult;
    }

    /**
     * 执行采购出库单审核反写
     * 
     * @param salOutStockBills 采购出库单
     */
    public static ScDataHandleResult executeSalOutAudit(DynamicObject[] salOutStockBills) {
        ScDataHandleResult scDataHandleResult = null;
        // 判断当前单据，所属渠道是否执行出出库单审核反写，true需执行调用接口；false，无需执行接口，默认返回成功
        boolean isRun = verifyNeedOffset("pursaloutstockaudit", getChannelIds(salOutStockBills));
        if (isRun) {
            scDataHandleResult = ScDataHandleServiceHelper.executeHandle("saloutstockaudit",
                    salOutStockBills);
        } else {
            scDataHandleResult = new ScDataHandleResult();
            scDataHandleResult.setSuccess(true);
            scDataHandleResult.setStartTime(TimeServiceHelper.now());
        }
        return scDataHandleResult;
    }

    /**
     * 执行采购出库单审核自动联动收货
     * 
     * @param salOutStockBills 采购出库单
     */
    public static ScDataHandleResult executeAuditAutoCreateBill(DynamicObject[] salOutStockBills) {
        ScDataHandleResult scDataHandleResult = null;
        // 判断当前单据，所属渠道是否执行出出库单审核联动收货，true需执行调用接口；false，无需执行接口，默认返回成功
        boolean isRun = verifyNeedOffset("pursalstockautoreceive", getChannelIds(salOutStockBills));
        if (isRun) {
            scDataHandleResult = ScDataHandleServiceHelper
                    .executeHandle("scpsaloutstocktautoreceive", salOutStockBills);
        } else {
            scDataHandleResult = new ScDataHandleResult();
            scDataHandleResult.setSuccess(true);
            scDataHandleResult.setStartTime(TimeServiceHelper.now());
        }
        return scDataHandleResult;
    }

    /**
     * 采购出库单反审核，自动删除收货单
     * 
     * @param salOutStockBills 采购出库单
     */
    public static ScDataHandleResult executeUnAuditAutoDeleteBill(DynamicObject[] salOutStockBills) {
        ScDataHandleResult scDataHandleResult = null;
        // Scene "pursalstockdeletereceive" gates the handler "scpsaloutstockdeletereceive", which
        // per the method doc deletes the linked receipts.
        boolean isRun = verifyNeedOffset("pursalstockdeletereceive", getChannelIds(salOutStockBills));
        if (isRun) {
            scDataHandleResult = ScDataHandleServiceHelper
                    .executeHandle("scpsaloutstockdeletereceive", salOutStockBills);
        } else {
            scDataHandleResult = new ScDataHandleResult();
            scDataHandleResult.setSuccess(true);
            scDataHandleResult.setStartTime(TimeServiceHelper.now());
        }
        return scDataHandleResult;
    }

    /**
     * 执行采购出库单反审核反写
     * 
     * @param salOutStockBills 采购出库单
     */
    public static ScDataHandleResult executeSalOutUnAudit(DynamicObject[] salOutStockBills) {
        ScDataHandleResult scDataHandleResult = null;
        // 判断当前单据，所属渠道是否执行出出库单反审核反写，true需执行调用接口；false，无需执行接口，默认返回成功
        boolean isRun = verifyNeedOffset("pursaloutstockunaudit", getChannelIds(salOutStockBills));
        if (isRun) {
            scDataHandleResult = ScDataHandleServiceHelper.executeHandle("saloutstockunaudit",
                    salOutStockBills);
        } else {
            scDataHandleResult = new ScDataHandleResult();
            scDataHandleResult.setSuccess(true);
            scDataHandleResult.setStartTime(TimeServiceHelper.now());
        }
        return scDataHandleResult;
    }

    /**
     * 判断当前单据，所属渠道是否需要执行反写, 主要判断指定渠道是否禁用反写
     * 
     * @param defineScene 执行场景编码
     * @param channelIds : 执行渠道id
     * @return true需执行反写；false，无需执行反写
     */
    private static boolean verifyNeedOffset(String defineScene, Collection<String> channelIds) {
        // Holds only channels that have an enabled scheme; the map keys remove duplicates when one
        // channel has several enabled schemes.
        Map<String, Boolean> channelEnableMap = new HashMap<String, Boolean>(channelIds.size());
        // Loads schemes for this scene limited to the given channels, so a scheme for any other
        // channel cannot add to the count.
        Map<Object, DynamicObject> dataExecuteSchemeCacheMap = BusinessDataServiceHelper.loadFromCache(
                "pbd_dataexecutescheme",
                new QFilter[] {new QFilter("executescene.number", "=", defineScene)
                        .and(new QFilter("executechannel.id", "in", channelIds))});
        if (!dataExecuteSchemeCacheMap.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> entry : dataExecuteSchemeCacheMap.entrySet()) {
                DynamicObject entryValue = entry.getValue();
                String executeChannel = entryValue.getString("executechannel.id");
                boolean enable = entryValue.getBoolean("enable");
                // Disabled schemes are ignored, so such a channel counts the same as one with no
                // scheme at all.
                if (enable) {
                    channelEnableMap.put(executeChannel, true);
                }
            }
        }
        // The action runs if any channel is missing from the enabled set: channels {A, B} with
        // only A enabled gives 1 < 2, true; both enabled gives 2 < 2, false. An empty channel set
        // gives 0 < 0, false.
        return channelEnableMap.size() < channelIds.size();
    }

    /**
     * 获取单据集合中所有的渠道id
     * 
     * @param dynamicObjects 单据
     */
    private static Collection<String> getChannelIds(DynamicObject[] dynamicObjects) {
        // A set, so bills on the same channel add it once.
        Collection<String> jointDataChannelIds = new HashSet<String>(8);
        // Collects per-bill error messages keyed by bill primary key, only for logging.
        Map<Object, Object> logMap = new HashMap<Object, Object>(8);
        // Fetched once and reused for every bill.
        String defaultJointChannelId = SystemJointChannelHelper.getDefaultJointChannelId();
        for (DynamicObject bill : dynamicObjects) {
            // 每张单据从默认渠道开始，避免沿用上一张单据的渠道
            String jointChannelId = defaultJointChannelId;
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            // When the entry type has no channel field, the bill falls through to the default
            // channel.
            DynamicProperty jointChannelProperty = rows.getDynamicObjectType().getProperty("jointdatachannelid");
            if (jointChannelProperty != null) {
                Object jointChannelIdValue = null;
                try {
                    // Only the first material entry is read; channels on later rows are ignored.
                    if (!rows.isEmpty()) {
                        DynamicObject row = rows.get(0);
                        jointChannelIdValue = jointChannelProperty.getValue(row);
                        // A null or empty-string value keeps the default channel.
                        if (jointChannelIdValue != null && (!"".equals(jointChannelIdValue))) {
                            jointChannelId = String.valueOf(jointChannelIdValue);
                        }
                    }
                } catch (RuntimeException runtimeException) {
                    // On a read error the bill still contributes the default channel, and the
                    // message is kept for the log.
                    logMap.put(bill.getPkValue(), runtimeException.getMessage());
                }
                jointDataChannelIds.add(jointChannelId);
            } else {
                jointDataChannelIds.add(jointChannelId);
            }
        }
        // Logged at info level on every call, even when no errors occurred.
        log.info("getChannelIds# logMap={}", SerializationUtils.toJsonString(logMap));
        return jointDataChannelIds;
    }

}
