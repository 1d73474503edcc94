/*
 * Both methods call SaveServiceHelper.save directly, so insert versus update is decided by the
 * save service, not by the method chosen.
 */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stores bills: new ones are inserted, loaded (also partly loaded) ones are updated.
 */
public class SRMStoreDataTraceHelper {

    public static void saveStoreData(DynamicObject[] objs) {
        SaveServiceHelper.save(objs);
    }

    public static void updateStoreData(DynamicObject[] objs) {
        SaveServiceHelper.save(objs);
    }
}
