/*
 * Stores new purchase bills and writes their generated ids back into the caller's data maps.
 * addEntity always runs the same sequence. First, beforeAddEntity fills head defaults and
 * subclass-specific head values on each bill. Then, inside a new transaction handle, all bills are
 * saved and afterAddEntity copies the bill and entry pks into headDataMap and entryDataMap.
 * Finally, afterAddEntityTransaction logs the bill numbers after that block has closed. Subclasses
 * supply the entity key and may override the hooks or the entry key.
 */
package kd.scm.common.eip.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * Add-entity flow shared by the integration helpers of purchase bills: head default and special
 * properties, store, and the after-add hooks that subclasses override.
 */
public abstract class AbstractPurBillHelper {
    private static final Log log = LogFactory.getLog(AbstractPurBillHelper.class);

    /**
     * Entity key used only in the log line after the transaction; every subclass must return it.
     */
    protected abstract String getEntityKey();

    protected String getEntryKey() {
        return "materialentry";
    }

    /**
     * Adds the bills: beforeAddEntity, then in one transaction the store and afterAddEntity, then
     * afterAddEntityTransaction.
     *
     * @param bills new bills of getEntityKey()
     * @param headDataMap head data by lower-case billno
     * @param entryDataMap entry data by "billno_seq"
     * @return the stored pks
     */
    public Object[] addEntity(List<DynamicObject> bills, Map<String, Map<String, Object>> headDataMap,
            Map<String, Map<String, Object>> entryDataMap) {
        beforeAddEntity(bills, headDataMap, entryDataMap);
        Object[] pks;
        // The save and the id write-back share one new transaction handle;
        // afterAddEntityTransaction runs only after it has closed.
        try (TXHandle tx = TX.requiresNew()) {
            pks = SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
            afterAddEntity(bills, headDataMap, entryDataMap);
        }
        afterAddEntityTransaction(bills, headDataMap, entryDataMap);
        return pks;
    }

    /**
     * 新增前：设置单头默认属性和特殊属性
     */
    public void beforeAddEntity(List<DynamicObject> bills, Map<String, Map<String, Object>> headDataMap,
            Map<String, Map<String, Object>> entryDataMap) {
        for (DynamicObject bill : bills) {
            setHeadDefaultProperties(bill);
            setHeadSpecialProperties(bill);
        }
    }

    /**
     * 新增后（事务内）：把保存生成的单据id和分录id写回数据Map
     */
    public void afterAddEntity(List<DynamicObject> bills, Map<String, Map<String, Object>> headDataMap,
            Map<String, Map<String, Object>> entryDataMap) {
        for (DynamicObject bill : bills) {
            // Keys are matched in lower case, so headDataMap must be keyed by lower-cased billno;
            // e.g. billno "PO-001" looks up "po-001", and its entry with seq 2 looks up
            // "po-001_2".
            String number = bill.getString("billno").toLowerCase();
            Map<String, Object> headData = headDataMap.get(number);
            // A bill or entry with no matching data map is skipped rather than failing.
            if (headData != null) {
                headData.put("id", bill.getPkValue());
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection(getEntryKey())) {
                Map<String, Object> entryData = entryDataMap.get(number + "_" + entry.get("seq"));
                if (entryData != null) {
                    entryData.put("id", entry.getPkValue());
                }
            }
        }
    }

    /**
     * 新增事务提交后：记录新增的单据
     */
    public void afterAddEntityTransaction(List<DynamicObject> bills, Map<String, Map<String, Object>> headDataMap,
            Map<String, Map<String, Object>> entryDataMap) {
        List<String> billNos = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            billNos.add(bill.getString("billno"));
        }
        log.info(getEntityKey() + " added: " + billNos);
    }

    /**
     * A bill without a status starts as saved (draft).
     */
    protected DynamicObject setHeadDefaultProperties(DynamicObject obj) {
        // Only an empty status is replaced; a status the caller already set, such as submitted, is
        // kept.
        if (obj.getString("billstatus").isEmpty()) {
            obj.set("billstatus", BillStatusEnum.SAVE.getVal());
        }
        return obj;
    }

    /**
     * No special head property for the plain bill; subclasses map their own.
     */
    protected DynamicObject setHeadSpecialProperties(DynamicObject obj) {
        return obj;
    }
}
