// Stand-in for the host platform: saving bills.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.store.MemoryStore;

/** Stores bills: new ones get ids, loaded ones take only the values they hold. */
public class SaveServiceHelper {

    /** Saves each bill (entity = its type name) and returns the pks. */
    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            MemoryStore.put(objs[i]);
            pks[i] = objs[i].getPkValue();
        }
        return pks;
    }

    /** Saves each bill; a failure is recorded for its pk and the others are still saved. */
    public static OperationResult saveOperate(String opKey, String entity, DynamicObject[] objs,
            OperateOption option) {
        // opKey, entity and option are ignored here, unlike the platform's saveOperate, which runs
        // that entity's save operation with its validators.
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objs) {
            try {
                MemoryStore.put(obj);
                result.getSuccessPkIds().add(obj.getPkValue());
            } catch (RuntimeException e) {
                result.addErrorInfo(obj.getPkValue(), e.getMessage());
            }
        }
        return result;
    }
}
