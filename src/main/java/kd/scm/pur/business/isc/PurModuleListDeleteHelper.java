/*
 * Deletes the outsourcing module lists behind a set of purchase bills. The bill numbers are read
 * from the "data" entry of the request map and used to query pur_modulelist for their
 * mftorderentryid values. Any ids found are passed to
 * PurModuleListHelper.unAuditAndDeletePurModuleList, and a failed result becomes a KDBizException.
 * The method then returns a map tagged with type DELETE.
 */
package kd.scm.pur.business.isc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pur.business.PurModuleListHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 删除操作辅助生成
 */
public final class PurModuleListDeleteHelper {

    /**
     * Info logging records the bill numbers and entry ids before each step, so a failed delete can
     * be traced to its input.
     */
    private static final Log log = LogFactory.getLog(PurModuleListDeleteHelper.class);

    /**
     * @param paramMap 基本参数
     * @return 结果
     */
    @SuppressWarnings("unchecked")
    public static Object delete(Map<String, Object> paramMap) {
        Map<String, Object> resultMap = new HashMap<>();
        Map<String, Object> data = (Map<String, Object>) paramMap.get("data");

        // 单号集合
        List<String> mftorderentryids = new ArrayList<>(8);
        Collection<Object> billNoSet = new HashSet<>();


        // The data map is converted to a JSON array and each element is read as a JSON object. Its
        // billno goes into a HashSet, so a bill number that appears twice is queried only once.
        List<Object> list = JSONArray.fromObject(data);
        list.forEach(object ->
        {
            Map<String, Object> map = JSONObject.fromObject(object);
            billNoSet.add(map.get("billno"));
        });

        if (log.isInfoEnabled()) {
            log.info("delete#billNoSet", SerializationUtils.toJsonString(billNoSet));
        }
        // The try-with-resources block closes the DataSet. Every matching row adds its
        // mftorderentryid to the list, so two rows with the same entry id add it twice.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PurIscDeleteHelper",
                "pur_modulelist", "id,mftorderentryid",
                new QFilter[]{new QFilter("billno", "in", billNoSet)}, null)) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();

                String mftorderentryid = row.getString("mftorderentryid");
                mftorderentryids.add(mftorderentryid);
            }
        }
        if (log.isInfoEnabled()) {
            log.info("delete#mftorderentryids", SerializationUtils.toJsonString(mftorderentryids));
        }
        // When no pur_modulelist row matches, the interface is not called and the method goes
        // straight to building the result.
        if (!CollectionUtils.isEmpty(mftorderentryids)) {
            log.info("开始调用供应商协同提供的删除委外清单接口");
            Map<String, Object> result = PurModuleListHelper.unAuditAndDeletePurModuleList(mftorderentryids);
            log.info("调用供应商协同提供的删除委外清单接口结果 --> " + result);

            // The result must hold a Boolean under "success"; the cast unboxes it before it is
            // tested.
            boolean success = (boolean) result.get("success");

            if (!success) {
                String msg = (String) result.get("message");
                throw new KDBizException(
                        String.format(ResManager.loadKDString("调用供应商协同应用提供的“删除委外清单接口”失败。%s", "PurOrderDeleteOp_0",
                                "scm-pur-opplugin", new Object[0]), msg));
            }
        }


        // The id comes from the top-level billno of paramMap, not from the data entries. When that
        // key is absent, String.valueOf gives "null".
        resultMap.put("id", String.valueOf(paramMap.get("billno")));
        resultMap.put("type", "DELETE");
        return resultMap;
    }

}
