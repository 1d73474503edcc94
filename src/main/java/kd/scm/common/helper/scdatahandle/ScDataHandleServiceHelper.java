/*
 * Turns each bill into a map of its id, billno and materialentry rows, then groups those maps by
 * the ERP system type of the bill's channel. One scene request is sent per system. The replies'
 * success flags are combined with AND, and their messages are concatenated into an
 * ScDataHandleResult.
 */
package kd.scm.common.helper.scdatahandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

/**
 * Runs a write-back or linkage scene on bills in the outside ERP behind each bill's joint channel. Bills on a
 * channel without an ERP are not sent.
 */
public class ScDataHandleServiceHelper {

    /**
     * 执行场景数据处理
     *
     * @param scene 场景编码（orderunconfirm, saloutstockaudit, scpsaloutstocktautoreceive,
     *            scpsaloutstockdeletereceive, saloutstockunaudit）
     * @param bills 单据（materialentry 行：id, qty, basicqty）
     * @return 成功标识（全部ERP成功）、开始时间、ERP消息
     */
    public static ScDataHandleResult executeHandle(String scene, DynamicObject[] bills) {
        ScDataHandleResult result = new ScDataHandleResult();
        // The start time is taken before any ERP call, so it marks when the whole run began.
        result.setStartTime(TimeServiceHelper.now());
        Map<String, List<Map<String, Object>>> billsBySystem = new HashMap<>(4);
        for (DynamicObject bill : bills) {
            String systemType = SystemJointChannelHelper.getBillErpSystemType(bill);
            // If every bill is skipped, no call is made and the result is success with an empty
            // message.
            if (systemType == null) {
                continue;
            }
            List<Map<String, Object>> entries = new ArrayList<>(8);
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                Map<String, Object> entry = new HashMap<>(4);
                entry.put("id", row.getString("id"));
                // Quantities go as plain decimal strings, e.g. 1E+2 is sent as "100", so the JSON
                // carries no exponent.
                entry.put("qty", row.getBigDecimal("qty").toPlainString());
                entry.put("basicqty", row.getBigDecimal("basicqty").toPlainString());
                entries.add(entry);
            }
            Map<String, Object> billMap = new HashMap<>(4);
            billMap.put("id", bill.getString("id"));
            billMap.put("billno", bill.getString("billno"));
            billMap.put("entries", entries);
            billsBySystem.computeIfAbsent(systemType, k -> new ArrayList<>(8)).add(billMap);
        }
        boolean success = true;
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, List<Map<String, Object>>> entry : billsBySystem.entrySet()) {
            Map<String, Object> request = new HashMap<>(2);
            request.put("bills", entry.getValue());
            String reply = SystemJointChannelHelper.executeErpScene(entry.getKey(), scene, request);
            Map<String, Object> replyMap = SerializationUtils.fromJsonString(reply, Map.class);
            // A reply whose success is not exactly true fails the whole result, but the remaining
            // systems are still called.
            success = success && Boolean.TRUE.equals(replyMap.get("success"));
            // Messages are joined with single spaces, and the trailing space is trimmed after the
            // loop.
            message.append(replyMap.get("message")).append(' ');
        }
        result.setSuccess(success);
        result.setMessage(message.toString().trim());
        return result;
    }
}
