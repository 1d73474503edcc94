/*
 * Returns a new empty mutable map on each call, so a caller may add to it freely; head fields keep
 * the interface's empty default.
 */
package kd.scm.pur.business.transfer;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.scm.pur.extpoint.ICreateOrderSupport;

/**
 * Default of the create-order extension point: no extra fields.
 */
public class CreateOrderSupportDefault implements ICreateOrderSupport {

    @Override
    public Map<String, String> getExtEntryFields() {
        return new HashMap<>();
    }
}
