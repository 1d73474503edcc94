/*
 * Holds the map built by SRMTransferDataHelper, with at most the keys "number" and "interface";
 * the map is kept as passed, not copied.
 */
package kd.scm.common.helper.transfer.entity;

import java.util.Map;

/**
 * Transfer settings of one key: "number" (extension point) and "interface" (its interface name).
 */
public class TransferInfo {

    private final Map<String, Object> transferTypeMap;

    public TransferInfo(Map<String, Object> transferTypeMap) {
        this.transferTypeMap = transferTypeMap;
    }

    public Map<String, Object> getTransferTypeMap() {
        return transferTypeMap;
    }
}
