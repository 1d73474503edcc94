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

    /** The "number" and "interface" of the setting row with that transferkey, or an empty map. */
    public static TransferInfo getTransferInfo(String key) {
        Map<String, Object> typeMap = new HashMap<>(2);
        DynamicObject setting = QueryServiceHelper.queryOne("pbd_transfersetting", "number,interface",
                new QFilter[] { new QFilter("transferkey", "=", key) });
        if (setting != null) {
            typeMap.put("number", setting.getString("number"));
            typeMap.put("interface", setting.getString("interface"));
        }
        return new TransferInfo(typeMap);
    }
}
