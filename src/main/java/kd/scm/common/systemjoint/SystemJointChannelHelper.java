/*
 * Resolves which joint data channel a bill or row uses and whether an outside ERP sits behind it,
 * then dispatches scene requests to that ERP. Channel ids come from the bill header or its entry
 * rows, and blank ids fall back to the default channel. The channel's systemtype decides the ERP,
 * and executeErpScene sends the request as JSON to the sccore IErpJointService.
 */
package kd.scm.common.systemjoint;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Joint data channels (bd_jointdatachannel). A blank channel id means the default channel, the one with isdefault
 * true; channels of the system types "eas" and "xkcloud" have an outside ERP behind them.
 */
public class SystemJointChannelHelper {

    private static final String CHANNEL_ENTITY = "bd_jointdatachannel";

    private static final String CHANNEL_FIELDS = "id,number,name,systemtype,isdefault,enable";

    private static final String CHANNEL_FIELD = "jointdatachannelid";

    /**
     * 默认渠道id
     */
    public static String getDefaultJointChannelId() {
        DynamicObject channel = getDefaultJointChannelData();
        return channel == null ? "" : channel.getString("id");
    }

    /**
     * 默认渠道（本系统）
     */
    public static DynamicObject getDefaultJointChannelData() {
        return QueryServiceHelper.queryOne(CHANNEL_ENTITY, CHANNEL_FIELDS,
            new QFilter[] {new QFilter("isdefault", "=", "1")});
    }

    /**
     * The channel row of the id; the default channel when the id is blank.
     */
    public static DynamicObject getJointChannelData(String channelId) {
        // A null or whitespace-only id, e.g. "  ", loads the default channel; any other id is
        // trimmed before the lookup.
        if (channelId == null || channelId.trim().isEmpty()) {
            return getDefaultJointChannelData();
        }
        return QueryServiceHelper.queryOne(CHANNEL_ENTITY, CHANNEL_FIELDS,
            new QFilter[] {new QFilter("id", "=", channelId.trim())});
    }

    /**
     * The system type of the outside ERP behind the channel ("eas", "xkcloud"), or null when it has none.
     */
    public static String getErpSystemType(String channelId) {
        DynamicObject channel = getJointChannelData(channelId);
        String systemType = channel == null ? "" : channel.getString("systemtype");
        // Any other system type, a missing channel or a blank type all give null, which callers
        // use to skip the bill or row.
        return "eas".equals(systemType) || "xkcloud".equals(systemType) ? systemType : null;
    }

    /**
     * The system type of the outside ERP behind the bill's first channel, or null when it has none.
     */
    public static String getBillErpSystemType(DynamicObject bill) {
        // Only the first id in iteration order counts; for a bill whose rows use channels 11 and
        // then 12, the ERP of 11 is returned.
        return getErpSystemType(getBillJointChannelIds(bill).iterator().next());
    }

    /**
     * Runs the scene in the outside ERP of the system type with the request sent as JSON; returns the ERP's JSON reply.
     */
    public static String executeErpScene(String systemType, String scene, Object request) {
        // The request is serialized here, so callers pass plain maps and lists; the reply is cast
        // to String.
        return (String)DispatchServiceHelper.invokeBizService("scm", "sccore", "IErpJointService", "execute",
            systemType, scene, SerializationUtils.toJsonString(request));
    }

    /**
     * The channel ids of a bill: its header jointdatachannelid, else those of the rows of every entry that has
     * the field; blank values and bills without the field give the default channel id.
     */
    public static Set<String> getBillJointChannelIds(DynamicObject bill) {
        Set<String> channelIds = new LinkedHashSet<>(4);
        DynamicObjectType type = bill.getDynamicObjectType();
        // A header field takes precedence: when it exists, entry rows are not read even if they
        // carry the field too.
        if (type.getProperty(CHANNEL_FIELD) != null) {
            channelIds.add(bill.getString(CHANNEL_FIELD));
        } else {
            // Every entry collection whose row type has jointdatachannelid contributes its rows,
            // in property order.
            for (IDataEntityProperty property : type.getProperties()) {
                DynamicObjectType entryType =
                    property instanceof DynamicProperty ? ((DynamicProperty)property).getEntryType() : null;
                if (entryType != null && entryType.getProperty(CHANNEL_FIELD) != null) {
                    for (DynamicObject row : bill.getDynamicObjectCollection(property.getName())) {
                        channelIds.add(row.getString(CHANNEL_FIELD));
                    }
                }
            }
        }
        Set<String> result = new LinkedHashSet<>(4);
        for (String channelId : channelIds) {
            // Ids are trimmed, blanks are replaced by the default id, and the set drops
            // duplicates; e.g. rows "", " 11", "11" give [default id, 11].
            result.add(channelId == null || channelId.trim().isEmpty() ? getDefaultJointChannelId() : channelId.trim());
        }
        // An entry collection with no rows leaves the set empty, so the default id is added to
        // keep the result non-empty for getBillErpSystemType.
        if (result.isEmpty()) {
            result.add(getDefaultJointChannelId());
        }
        return result;
    }
}
