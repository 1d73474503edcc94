/*
 * Takes an entity name and a list of ids, finds which of those bills are audited, un-audits them,
 * and then deletes every requested bill except audited ones whose un-audit failed. Both platform
 * operations run with the same OperateOption variables. The result lists the ids that the delete
 * operation reported as successful. Success is false when any un-audit or delete step failed.
 */
package kd.scm.pur.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * Business service IBillGenericService: generic bill operations invoked by name.
 */
public class BillGenericServiceImpl {

    /**
     * 反审核（已审核的）并删除单据
     *
     * @param param {"entityName": 单据标识, "ids": 单据id}
     * @return {"ids": 已删除的单据id（Long）, "success": 是否全部删除}
     */
    public Map<String, Object> unAuditAndDeleteBill(Map<String, Object> param) {
        String entityName = (String) param.get("entityName");
        // A missing "ids" entry makes ids.size() below throw.
        List<?> ids = (List<?>) param.get("ids");
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));

        List<Object> auditedIds = new ArrayList<>(ids.size());
        // Only bills in the audited status are picked here; the other requested ids go straight to
        // delete.
        for (DynamicObject bill : QueryServiceHelper.query(entityName, "id,billstatus",
                new QFilter[] { new QFilter("id", "in", ids), new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()) })) {
            auditedIds.add(bill.getLong("id"));
        }
        List<Object> deleteIds = new ArrayList<>(ids);
        boolean success = true;
        if (!auditedIds.isEmpty()) {
            OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", entityName,
                    auditedIds.toArray(), option);
            // 反审核失败的单据不删除
            if (!unauditResult.isSuccess()) {
                success = false;
                // Example: ids [1, 2, 3], audited [2, 3], and un-audit succeeds only for 2;
                // auditedIds becomes [3] and deleteIds [1, 2], so bill 3 is kept.
                auditedIds.removeAll(unauditResult.getSuccessPkIds());
                deleteIds.removeAll(auditedIds);
            }
        }
        List<Long> deletedIds = new ArrayList<>(deleteIds.size());
        if (!deleteIds.isEmpty()) {
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", entityName,
                    deleteIds.toArray(), option);
            success = success && deleteResult.isSuccess();
            for (Object pk : deleteResult.getSuccessPkIds()) {
                // Primary keys are read back through toString, so the returned list holds Long
                // values whatever type the operation reports.
                deletedIds.add(Long.valueOf(pk.toString()));
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("ids", deletedIds);
        result.put("success", success);
        return result;
    }
}
