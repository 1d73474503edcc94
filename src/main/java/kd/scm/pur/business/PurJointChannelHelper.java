/*
 * Resolves which joint data channels purchase bills belong to and the system types of those
 * channels, from SystemJointChannelHelper's channel ids per bill and its channel lookups. The
 * methods pick channels differently: the very first one, any of a given type, or the first that is
 * not the default.
 */
package kd.scm.pur.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

/**
 * The joint data channels of purchase bills (jointdatachannelid on the header or the entries; blank means the
 * default channel) and their system types.
 */
public class PurJointChannelHelper {

    /**
     * 单据所属渠道的系统类型（取第一张单据的第一个渠道）
     */
    public static String getJointSystemType(DynamicObject[] bills) {
        // For a null or empty array the lookup gets an empty id. Otherwise only the first bill's
        // first channel id counts, and next() throws NoSuchElementException if that bill has none.
        String channelId = bills == null || bills.length == 0 ? ""
            : SystemJointChannelHelper.getBillJointChannelIds(bills[0]).iterator().next();
        DynamicObject channel = SystemJointChannelHelper.getJointChannelData(channelId);
        return channel == null ? "" : channel.getString("systemtype");
    }

    /**
     * 单据的渠道（为空取默认渠道）中是否有指定系统类型的渠道
     */
    public static boolean hasDefaultJointChannel(DynamicObject[] bills, String systemType) {
        for (DynamicObject bill : bills) {
            for (String channelId : SystemJointChannelHelper.getBillJointChannelIds(bill)) {
                DynamicObject channel = SystemJointChannelHelper.getJointChannelData(channelId);
                // Returns on the first channel of the given type across all bills; channels with
                // no data are skipped.
                if (channel != null && systemType.equals(channel.getString("systemtype"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 单据的唯一渠道：第一个非默认的渠道（单据头，或单据头无渠道字段时的分录行，如 entryKey），没有则取默认渠道
     */
    public static DynamicObject getBillSingleJointChannelCache(DynamicObject[] bills, String entryKey) {
        String defaultChannelId = SystemJointChannelHelper.getDefaultJointChannelId();
        for (DynamicObject bill : bills) {
            for (String channelId : SystemJointChannelHelper.getBillJointChannelIds(bill)) {
                // The first non-default id in bill, then channel, order wins; only when every id
                // is the default is the default channel data returned.
                if (!channelId.equals(defaultChannelId)) {
                    return SystemJointChannelHelper.getJointChannelData(channelId);
                }
            }
        }
        return SystemJointChannelHelper.getDefaultJointChannelData();
    }
}
