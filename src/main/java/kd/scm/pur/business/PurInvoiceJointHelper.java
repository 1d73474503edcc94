/*
 * Asks the ERP behind a joint channel for its bill conversion rules through the botprule scene. It
 * passes the JSON reply back as is and rewrites it only when a rule reports an error.
 */
package kd.scm.pur.business;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

/**
 * Invoice data exchanged with the outside ERP behind a joint channel.
 */
public class PurInvoiceJointHelper {

    /**
     * 查询渠道ERP的转换规则
     *
     * @param param {"code":"200","data":{"billId","entryId","srctype","targetBillType"}}
     * @param channel 渠道
     * @return 规则JSON数组，无规则或渠道无ERP时为"[]"；ERP报错时为"[{error=...}, ...]"
     */
    public static String queryJointBotpRuleString(Map<String, Object> param, DynamicObject channel) {
        // A null channel, or one with no system type found, returns an empty JSON array without
        // calling the ERP.
        String systemType = channel == null ? null : SystemJointChannelHelper.getErpSystemType(channel.getString("id"));
        if (systemType == null) {
            return "[]";
        }
        String reply = SystemJointChannelHelper.executeErpScene(systemType, "botprule", param);
        List<Map<String, Object>> rules = SerializationUtils.fromJsonString(reply, List.class);
        for (Map<String, Object> rule : rules) {
            if (rule.containsKey("error")) {
                // On error the parsed list is returned through toString, which gives map text like
                // [{error=...}] as the javadoc describes.
                return rules.toString();
            }
        }
        return reply;
    }
}
