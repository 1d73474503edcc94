/*
 * Unaudits and deletes pur_modulelist bills that match given manufacturing order entry ids, but
 * refuses lists referenced by pur_moduleconsume entries. It maps module list ids to their entry
 * ids and drops the ids that downstream consume entries point at, naming those bills in the
 * message. The remaining ids go to the IBillGenericService unAuditAndDeleteBill service. The ids
 * that service returns are translated back to manufacturing order entry ids.
 */
package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 组件清单helper
 */
public final class PurModuleListHelper {

    private static Log log = LogFactory.getLog(PurModuleListHelper.class);

    /**
     * 根据制造订单组件分录id反审核及删除协同用料清单
     *
     * @param mftorderentryids 制造订单组件分录id集合
     * @return 结果map，书写参照unAuditAndDeleteBill接口返回值结构
     */
    public static Map<String, Object> unAuditAndDeletePurModuleList(List<String> mftorderentryids) {

        // 返回值
        Map<String, Object> result = new HashMap<>();
        // 默认成功
        Boolean success = Boolean.TRUE;
        // 提示文字
        String message = "";
        // Defaults are set first, so success and message exist even on the early return.
        result.put("success", success);
        result.put("message", message);

        // 制造订单组件分录id与协同用料清单id的对照关系
        QFilter qf1 = new QFilter("mftorderentryid", "in", mftorderentryids);
        DynamicObjectCollection purModuleLists = QueryServiceHelper.query("pur_modulelist", "id,mftorderentryid", new QFilter[] { qf1 });
        // 协同用料清单id集合
        Set<Long> purModuleListIds = new HashSet<>(8);
        // 协同用料清单id与制造订单组件分录id的对照关系
        Map<Long, String> purModuleListIdMftorderentryids = new HashMap<>(8);
        for (DynamicObject dy : purModuleLists) {
            Long pkValue = dy.getLong("id");
            String mftorderentryid = dy.getString("mftorderentryid");
            purModuleListIds.add(pkValue);
            purModuleListIdMftorderentryids.put(pkValue, mftorderentryid);
        }
        // 没有组件清单数据
        if (CollectionUtils.isEmpty(purModuleListIds)) {
            // With no matching module lists, the input ids are returned unchanged as ids, and
            // success stays true.
            result.put("ids", mftorderentryids);
            return result;
        }

        // 获取消耗单中关联组件清单分录id
        List<String> purModuleListIdStr = purModuleListIdMftorderentryids.keySet().stream().map(String::valueOf).collect(Collectors.toList());
        QFilter qfconsume = new QFilter("materialentry.srcbillentryid", "in", purModuleListIdStr);

        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection consumeLists = QueryServiceHelper.query("pur_moduleconsume", "id,billno,materialentry.srcbillentryid srcbillentryid", new QFilter[] { qfconsume });
        for (DynamicObject dy : consumeLists) {
            String billno = dy.getString("billno");
            String srcbillentryid = dy.getString("srcbillentryid");
            // Each consume entry pointing at a module list removes that id from the deletable set
            // and adds its billno to the message. A bill with several such entries is listed more
            // than once.
            if (srcbillentryid != null) {
                sb.append(billno).append(",");
                Long purModuleListId = Long.valueOf(srcbillentryid);
                purModuleListIds.remove(purModuleListId);
            }
        }
        // 部分协同用料清单存在下游单据
        if (purModuleListIdMftorderentryids.size() > purModuleListIds.size()) {
            // 去掉末尾的逗号
            if (sb.length() > 0) {
                sb = sb.deleteCharAt(sb.length() - 1);
            }
            // The map still holds every id found, so a smaller set means at least one list had
            // downstream bills. success turns false, but the remaining ids are still sent for
            // deletion.
            success = Boolean.FALSE;
            message = ResManager.loadKDString("“协同用料清单”存在下游单据{0}，请操作“反审核”并删除下游单据后再重试。", "PurModuleListHelper_1", "scm-pur-business", new Object[] { sb.toString() });
        }
        if (!CollectionUtils.isEmpty(purModuleListIds)) {
            Map<String, Object> paramDeletePurModuleList = new HashMap<>(8);
            paramDeletePurModuleList.put("entityName", "pur_modulelist");
            paramDeletePurModuleList.put("ids", new ArrayList<>(purModuleListIds));
            // Only ids without downstream consume entries are sent. The service's whole result map
            // is merged in, and its ids value is replaced below.
            Map<String, Object> deleteResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "unAuditAndDeleteBill",
                    new Object[] { paramDeletePurModuleList });

            result.putAll(deleteResult);
            // 替换id集合值为制造订单组件分录id
            Object successPurModuleListIdObj = deleteResult.get("ids");
            if (successPurModuleListIdObj != null) {
                // Returned module list ids are mapped back through the lookup built earlier, and
                // ids without a non-empty entry id are dropped. If every list had downstream
                // bills, no service call is made and the result carries no ids key.
                List<Long> successPurModuleListIds = (List<Long>) successPurModuleListIdObj;
                List<String> successMftorderentryids = new ArrayList<>(8);
                for (Long successPurModuleListId : successPurModuleListIds) {
                    String mftorderentryid = purModuleListIdMftorderentryids.get(successPurModuleListId);
                    if (StringUtils.isNotEmpty(mftorderentryid)) {
                        successMftorderentryids.add(mftorderentryid);
                    }
                }
                result.put("ids", successMftorderentryids);
            }
        }
        // success is only ever forced to false here, so a false value merged from the service is
        // kept. message, in contrast, always overwrites any message the service returned.
        if(!success){
            result.put("success", success);
        }
        result.put("message", message);

        log.info("调用组件清单删除接口返回结果：{}", SerializationUtils.toJsonString(result));
        return result;
    }
}
