/*
 * Groups list-selected rows by bill, reads selected entry ids from JSON, and checks through BOTP
 * tracking which source entries already produced target bills. verifyRowTarget maps each selected
 * entry to true or false. It uses getTargetEntityNumber to choose the target entity, and falls
 * back to the bill-level verifyTarget when no entry ids were selected. When the target is
 * "pur_deliveryschedule", both checks also look up "scp_scheduledelivery" bills produced from
 * "scp_order" under the same bill ids.
 */
package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * @description 采购合同、采购订单常用方法
 */
public final class PurBillHelper {
	/**
	 * @description 按单据分拣已选择的行
	 * @param selectedRows-选择的行
	 * @return Map<Long, Collection<Long>>
	 */
    public static Map<Long, Collection<Long>> assembleBillOfEntry(List<ListSelectedRow> selectedRows) {
        //按单据分拣已选择的行Id集合
        Map<Long, Collection<Long>> checkMap = new LinkedHashMap<>(1024);
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            Object entryPrimaryKeyValue = listSelectedRow.getEntryPrimaryKeyValue();
            // Bill and entry keys are parsed from their string form, so any non-numeric key throws
            // NumberFormatException.
            Collection<Long> checkEntryIds = checkMap.get(Long.valueOf(primaryKeyValue.toString()));
            if(checkEntryIds == null){
                checkEntryIds = new HashSet<>(20);
            }
            // A row without an entry key still records its bill with an empty set; if every bill
            // is like this, verifyRowTarget switches to the bill-only check.
            if(entryPrimaryKeyValue != null){
                checkEntryIds.add(Long.valueOf(entryPrimaryKeyValue.toString()));
            }
            checkMap.put(Long.valueOf(primaryKeyValue.toString()), checkEntryIds);
        }
        return checkMap;
    }

    /**
     * 
     * @param listselectedrowcollection  已选行集合json
     * @return 已选分录id
     */
	public static Set<Long> assembleSelectRowIds(String listselectedrowcollection) {
		Set<Long> selectRows = new HashSet<>(156);
		// Blank JSON, an empty collection or missing entry keys all give an empty set.
		if (StringUtils.isNotBlank(listselectedrowcollection)) {
			ListSelectedRowCollection rows = SerializationUtils.fromJsonString(listselectedrowcollection,
					ListSelectedRowCollection.class);
			if (rows != null && !rows.isEmpty()) {
				Object[] entryPrimaryKeyValues = rows.getEntryPrimaryKeyValues();
				if (entryPrimaryKeyValues != null) {
					Arrays.stream(entryPrimaryKeyValues).forEach(row -> selectRows.add(Long.valueOf(row.toString())));
				}
			}
		}
		return selectRows;
	}
	
	/**
	 * @param entityNumber,entryNumber,checkMap  
	 * @return Map<Long, Boolean>
	 */
	public static Map<Long, Boolean> verifyRowTarget(String entityNumber, String entryNumber,
			Map<Long, Collection<Long>> checkMap) {
		// All selected entry ids are flattened across bills; an empty list sends the work to
		// verifyTarget.
		List<Long> listEntryIds = new ArrayList<>(1024);
		for (Map.Entry<Long, Collection<Long>> entry : checkMap.entrySet()) {
			listEntryIds.addAll(entry.getValue());
		}
		Map<Long, Boolean> resultMap = new HashMap<>(listEntryIds.size());
		if (!listEntryIds.isEmpty()) {
			// 联查目标单据
			String targetEntityNumber = getTargetEntityNumber(entityNumber);
			Map<String, HashSet<Long>> findTargetBills = BFTrackerServiceHelper.findTargetBills(entityNumber,
					checkMap.keySet().toArray(new Long[0]));
			Set<Long> value = findTargetBills == null ? null : findTargetBills.get(targetEntityNumber);
			if (value != null && value.size() > 0) {
				// 查询源单子单据行id
				List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds(targetEntityNumber,
						value.toArray(new Long[0]), OperateOption.create());

				// Selected entries default to FALSE only once targets are found. If neither lookup
				// finds any, the entries stay absent from the result instead of FALSE.
				listEntryIds.forEach(row -> resultMap.put(row, Boolean.FALSE));

				for (BFRow bfRow : bfRowList) {
					BFRowId bfRowSId = bfRow.getSId();
					Long sIdEntryId = bfRowSId.getEntryId();
					// Only source entries among the selected ones are marked TRUE; other source
					// rows of the same targets are ignored.
					if (listEntryIds.contains(sIdEntryId)) {
						resultMap.put(sIdEntryId, Boolean.TRUE);
					}
				}
			}
			// 联查计划时，还需查找协同订单生成的计划交货单
			if ("pur_deliveryschedule".equals(targetEntityNumber)) {
				// This branch runs for "pur_order" and for any entity number not listed, because
				// both map to "pur_deliveryschedule"; "scp_order" skips it.
				targetEntityNumber = "scp_scheduledelivery";
				Map<String, HashSet<Long>> scpOrderfindTargetBills = BFTrackerServiceHelper
						.findTargetBills("scp_order", checkMap.keySet().toArray(new Long[0]));
				Set<Long> scpschduledeliveryvalue = scpOrderfindTargetBills == null ? null
						: scpOrderfindTargetBills.get(targetEntityNumber);
				if (scpschduledeliveryvalue != null && scpschduledeliveryvalue.size() > 0) {
					List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds(targetEntityNumber,
							scpschduledeliveryvalue.toArray(new Long[0]), OperateOption.create());
					// putIfAbsent keeps the TRUE marks already set by the first lookup.
					listEntryIds.forEach(row -> resultMap.putIfAbsent(row, Boolean.FALSE));

					for (BFRow bfRow : bfRowList) {
						BFRowId bfRowSId = bfRow.getSId();
						Long sIdEntryId = bfRowSId.getEntryId();
						if (listEntryIds.contains(sIdEntryId)) {
							resultMap.put(sIdEntryId, Boolean.TRUE);
						}
					}
				}
			}

		} else {
			// 未选择分录时，只按单据联查
			resultMap.putAll(verifyTarget(entityNumber, checkMap.keySet()));
		}

		return resultMap;
	}

	/**
	 * Only "scp_order" maps to "scp_saloutstock"; every other entity number gets
	 * "pur_deliveryschedule".
	 */
	private static String getTargetEntityNumber(String entityNumber) {
		String targetEntityNumber = "pur_deliveryschedule";
		if ("pur_order".equals(entityNumber)) {
			targetEntityNumber = "pur_deliveryschedule";
		} else if ("scp_order".equals(entityNumber)) {
			targetEntityNumber = "scp_saloutstock";
		}
		return targetEntityNumber;
	}

	/**
	 * 只按单据联查是否生成目标单据
	 * 
	 * @param entityNumber
	 * @param checkBillIds
	 * @return 源单分录id对应是否已生成目标单据
	 */
	public static Map<Long, Boolean> verifyTarget(String entityNumber, Set<Long> checkBillIds) {
		// Only TRUE values are ever stored, and the keys are source entry ids, not the bill ids
		// passed in. Entries with no target are simply absent.
		Map<Long, Boolean> resultMap = new HashMap<>(8);
		String targetEntityNumber = getTargetEntityNumber(entityNumber);
		Map<String, HashSet<Long>> findTargetBills = BFTrackerServiceHelper.findTargetBills(entityNumber,
				checkBillIds.toArray(new Long[0]));
		Set<Long> value = findTargetBills == null ? null : findTargetBills.get(targetEntityNumber);
		if (value != null && value.size() > 0) {
			// 查询源单子单据行id
			List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds(targetEntityNumber,
					value.toArray(new Long[0]), OperateOption.create());
			for (BFRow bfRow : bfRowList) {
				BFRowId bfRowSId = bfRow.getSId();
				Long sIdEntryId = bfRowSId.getEntryId();
				resultMap.put(sIdEntryId, Boolean.TRUE);
			}
		}
		// 联查计划时，还需查找协同订单生成的计划交货单
		if ("pur_deliveryschedule".equals(targetEntityNumber)) {
			// Second lookup for delivery schedules produced from "scp_order" for the same bill
			// ids.
			targetEntityNumber = "scp_scheduledelivery";
			Map<String, HashSet<Long>> scpOrderfindTargetBills = BFTrackerServiceHelper
					.findTargetBills("scp_order", checkBillIds.toArray(new Long[0]));
			Set<Long> scpschduledeliveryvalue = scpOrderfindTargetBills == null ? null
					: scpOrderfindTargetBills.get(targetEntityNumber);
			if (scpschduledeliveryvalue != null && scpschduledeliveryvalue.size() > 0) {
				List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds(targetEntityNumber,
						scpschduledeliveryvalue.toArray(new Long[0]), OperateOption.create());
				for (BFRow bfRow : bfRowList) {
					BFRowId bfRowSId = bfRow.getSId();
					Long sIdEntryId = bfRowSId.getEntryId();
					resultMap.put(sIdEntryId, Boolean.TRUE);
				}
			}
		}
		return resultMap;
	}
	


}
