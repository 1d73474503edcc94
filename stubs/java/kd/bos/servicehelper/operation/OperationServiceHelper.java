// Stand-in for the host platform: bill operations (save, submit, audit, ...).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.store.MemoryStore;

/**
 * Runs an operation on stored bills. save/iscsave store; submit sets billstatus B; audit sets C,
 * the auditor (current user) and auditdate; unaudit/unsubmit set A; delete removes; any other key
 * succeeds and changes nothing. An unknown pk is an error in the result. Options are not read.
 */
public class OperationServiceHelper {

    /**
     * Status changes here go straight to the store, with no validators or operation plugins run,
     * whereas the platform executes the entity's configured operation, whose checks can reject a
     * pk.
     */
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> changed = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (bill == null) {
                result.addErrorInfo(pk, "数据不存在");
                continue;
            }
            if ("delete".equals(opKey)) {
                MemoryStore.remove(entity, bill.getPkValue());
            } else if (apply(opKey, bill)) {
                changed.add(bill);
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return result;
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs,
            OperateOption option) {
        if ("save".equals(opKey) || "iscsave".equals(opKey)) {
            OperationResult result = new OperationResult();
            for (Object pk : SaveServiceHelper.save(objs)) {
                result.getSuccessPkIds().add(pk);
            }
            return result;
        }
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = objs[i].getPkValue();
        }
        return executeOperate(opKey, entity, pks, option);
    }

    /** Applies the op to the loaded bill; true when it must be saved. */
    private static boolean apply(String opKey, DynamicObject bill) {
        switch (opKey) {
            case "save":
            case "iscsave":
                return true;
            case "submit":
                setIfPresent(bill, "billstatus", "B");
                return true;
            case "audit":
                setIfPresent(bill, "billstatus", "C");
                setIfPresent(bill, "auditor", RequestContext.get().getCurrUserId());
                setIfPresent(bill, "auditdate", TimeServiceHelper.now());
                return true;
            case "unaudit":
            case "unsubmit":
                setIfPresent(bill, "billstatus", "A");
                return true;
            default:
                return false;
        }
    }

    private static void setIfPresent(DynamicObject bill, String key, Object value) {
        if (bill.containsProperty(key)) {
            bill.set(key, value);
        }
    }
}
