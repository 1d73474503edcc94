/*
 * Stores purchase orders that were already changed in memory through
 * SRMStoreDataTraceHelper.saveStoreData; callers set statuses and quantities first and call one of
 * these overloads last.
 */
package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * Persists purchase orders whose statuses or quantities were changed in memory.
 */
public class OrderUtil {

    /** Saves the orders when isSave is set. */
    public static void updateOrderCfmStatus(DynamicObject[] orders, boolean isSave) {
        // With isSave false nothing is written, and saving is left to the caller.
        if (isSave) {
            SRMStoreDataTraceHelper.saveStoreData(orders);
        }
    }

    /** Saves the orders; changedKeys name the entry values changed (poEntryId plus a suffix). */
    public static void updateOrderCfmStatus(DynamicObject[] orders, List<String> changedKeys) {
        SRMStoreDataTraceHelper.saveStoreData(orders);
    }
}
