/*
 * Groups rows by the ERP system type of their channel and sends one scene request per system
 * carrying that system's source entry ids. The JSON replies are then merged into a single map,
 * which is returned wrapped in MultiDataHandleResult.
 */
package kd.scm.common.helper.multisystemjoint;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

/**
 * Asks the outside ERPs behind the rows' joint channels for data of a scene. Rows on a channel without an ERP are
 * not sent, so the caller uses its local data for them.
 */
public class ScMultiDataHandleServiceHelper {

    /**
     * 按渠道执行手工场景（如 manualcheckstockmatchqty：源单分录可核销数量）
     *
     * @param scene 场景编码
     * @param rows 单据行，取 srcentryid 及渠道字段
     * @param keyField 行主键字段
     * @param channelField 渠道字段
     * @param customParams 自定义参数（srcbilltype：ERP单据类型）
     * @return 消息为 {srcentryid: {"unverifyqty": "n", "unverifybaseqty": "n"}} 的JSON
     */
    public static MultiDataHandleResult executeManualSceneHandle(String scene, List<DynamicObject> rows,
        String keyField, String channelField, Map<String, String> customParams) {
        // Maps system type to distinct srcentryids in row order; the LinkedHashSet drops repeated
        // ids, so each id is asked for only once.
        Map<String, Set<String>> srcEntryIdsBySystem = new HashMap<>(4);
        for (DynamicObject row : rows) {
            String srcEntryId = row.getString("srcentryid");
            String systemType = SystemJointChannelHelper.getErpSystemType(row.getString(channelField));
            // Rows with a blank srcentryid are dropped as well; when no row remains, no request is
            // sent and the message is the JSON of an empty map.
            if (systemType != null && srcEntryId != null && !srcEntryId.trim().isEmpty()) {
                srcEntryIdsBySystem.computeIfAbsent(systemType, k -> new LinkedHashSet<>()).add(srcEntryId);
            }
        }
        Map<String, Object> message = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : srcEntryIdsBySystem.entrySet()) {
            // Each request is a fresh copy of customParams, so the srcentryids added for one
            // system never reach another.
            Map<String, Object> request = new HashMap<>(customParams);
            request.put("srcentryids", entry.getValue());
            String reply = SystemJointChannelHelper.executeErpScene(entry.getKey(), scene, request);
            // Replies are merged by key; if two systems return the same srcentryid, the one
            // processed later in HashMap order wins.
            message.putAll(SerializationUtils.fromJsonString(reply, Map.class));
        }
        return new MultiDataHandleResult(SerializationUtils.toJsonString(message));
    }
}
