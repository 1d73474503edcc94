/*
 * Looks up the pbd_transfersetting row of a transfer key and wraps its non-blank number and
 * interface values in a TransferInfo.
 */
package kd.scm.common.helper.transfer;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.transfer.entity.TransferInfo;

/**
 * Reads the transfer settings (pbd_transfersetting) of a transfer key.
 */
public class SRMTransferDataHelper {

    /** The "number" and "interface" of the setting row with that transferkey (blank ones left out), or an empty map. */
    public static TransferInfo getTransferInfo(String key) {
        Map<String, Object> typeMap = new HashMap<>(2);
        DynamicObject setting = QueryServiceHelper.queryOne("pbd_transfersetting", "number,interface",
                new QFilter[] { new QFilter("transferkey", "=", key) });
        // No matching row, or only blank fields, gives a TransferInfo with an empty map, so
        // callers check for the keys rather than for null.
        if (setting != null) {
            for (String field : new String[] { "number", "interface" }) {
                if (!setting.getString(field).trim().isEmpty()) {
                    typeMap.put(field, setting.getString(field));
                }
            }
        }
        return new TransferInfo(typeMap);
    }
}
