/*
 * Prepares and runs the withdrawal of bills. getData sorts the chosen bill ids by status.
 * revokeListBill runs unaudit on audited ids and unsubmit on the rest, then merges the two
 * results. The malauditList and billnos entries from getData are not used by revokeListBill.
 */
package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 单据撤回工具类
 *
 */
public class PurBillRevokeHelper {

    public static Map<String, List> getData(Object[] primaryKeyValues,String entityNumber){
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObjectCollection dynList = QueryServiceHelper.query(entityNumber, "billno,id,billstatus,srcinvtype,ecinvoicestate", qFilter.toArray());

        List<Long> submitList = new ArrayList<Long>(dynList.size());
        List<Long> auditList = new ArrayList<Long>(dynList.size());
        List<Long> malauditList = new ArrayList<Long>(dynList.size());
        List<String> billnos = new ArrayList<>(dynList.size());
        for (DynamicObject dyn : dynList) {
            Long billid = dyn.getLong("id");
            String billstatus = dyn.getString("billstatus");
            String ecinvoicestate = dyn.getString("ecinvoicestate");
            // Any status other than audited goes to submitList. Audited bills whose e-invoice
            // state is "4" or "6" are held back from unaudit, and their bill numbers are kept for
            // reporting.
            if (BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
            	// 已审核单据的电子发票状态为4或6时单独归集，不参与反审核
            	if ("4".equals(ecinvoicestate) || "6".equals(ecinvoicestate)) {
            		malauditList.add(billid);
            		billnos.add(dyn.getString("billno"));
            	} else {
            		auditList.add(billid);
            	}
            } else {
                submitList.add(billid);
            }
        }
        
        // The lists are returned under fixed string keys as raw List values, so callers must cast
        // them back.
        Map<String, List> map = new HashMap<>(4);
        map.put("malauditList", malauditList);
        map.put("auditList", auditList);
        map.put("submitList", submitList);
        map.put("billnos", billnos);
        return map;
    }
    
    public static OperationResult revokeListBill(List<Long> submitList,List<Long> auditList,String entityNumber){
    	OperateOption option = OperateOption.create();
    	OperationResult unauditResult = null;
    	// An empty list skips the operation, and its result stays null.
    	if (!auditList.isEmpty()) {
    		unauditResult = OperationServiceHelper.executeOperate("unaudit",
    				entityNumber, auditList.toArray(), option);
    		if (unauditResult != null && unauditResult.isSuccess()
    				&& StringUtils.isEmpty(unauditResult.getMessage())) {
    			// A successful result with a blank message gets the operation's configured
    			// successMsg from entity metadata.
    			Map<String, Object> entityOperate = EntityMetadataCache.getDataEntityOperate(entityNumber, "unaudit");
				unauditResult.setMessage(LocaleString.fromMap((Map<String, String>) entityOperate.get("successMsg")).getLocaleValue());
    		}
    	}

    	OperationResult unsubmitResult = null;
    	if (!submitList.isEmpty()) {
    		unsubmitResult = OperationServiceHelper.executeOperate("unsubmit",
    				entityNumber, submitList.toArray(), option);
    		if (unsubmitResult != null && unsubmitResult.isSuccess()
    				&& StringUtils.isEmpty(unsubmitResult.getMessage())) {
    			Map<String, Object> entityOperate = EntityMetadataCache.getDataEntityOperate(entityNumber, "unsubmit");
				unsubmitResult.setMessage(LocaleString.fromMap((Map<String, String>) entityOperate.get("successMsg")).getLocaleValue());
    		}
    	}

    	// The unaudit result is primary and absorbs the unsubmit result. If only one list was
    	// non-empty, its own result is returned, and null is returned when both lists are empty.
    	OperationResult operationResult = unauditResult;
    	if (unsubmitResult != null) {
    		if (operationResult == null) {
    			operationResult = unsubmitResult;
    		} else {
    			operationResult.mergeOperateResult(unsubmitResult);
    		}
    	}

		return operationResult;
    }
}
