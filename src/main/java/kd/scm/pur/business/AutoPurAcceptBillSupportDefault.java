/*
 * Default for the auto-stock extension point: adds no extra entry fields and returns a new empty
 * map each call.
 */
package kd.scm.pur.business;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.scm.scp.extpoint.IAutoStockSupport;

/**
 * Default of the auto-stock extension point: no extra fields.
 */
public class AutoPurAcceptBillSupportDefault implements IAutoStockSupport {

    @Override
    public Map<String, String> getExtEntryFields() {
        return new HashMap<>();
    }
}
