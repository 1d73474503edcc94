/*
 * Helpers used by purchase order operations to keep order rows and linked documents consistent.
 * They add scheduled quantities to order rows, set confirm and order statuses on orders and
 * replenishment requests, and check whether order rows may be reopened, scheduled or pushed to
 * delivery notes. Most methods query or load rows by IDs in an "in" filter and return per-entry
 * maps or Boolean results. The replenishment methods first build a map keyed by source entry ID,
 * then hand it to PurReplenishReqHelper. The display helpers build form parameters that open
 * delivery notes or a confirmation dialog.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.helper.transfer.SRMTransferDataHelper;
import kd.scm.common.helper.transfer.entity.TransferInfo;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.pur.business.transfer.CreateOrderSupportDefault;
import kd.scm.pur.common.domain.WriteOffQtyRow;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 采购订单业务助手
 */
public final class PurOrderBillHelper {
	private static final Log log = LogFactory.getLog(PurOrderBillHelper.class.getName());

	/**
	 * Adds the deltas in paramMap (keyed by order entry ID, with "scheduleqty" and
	 * "schedulebaseqty" values) to the matching rows' current values, then saves every loaded
	 * order through the store trace helper. For example, a stored scheduleqty of 40 plus a delta
	 * of 10 becomes 50.
	 */
	public static void updateScheduleQty(Map<Long, Map<String, BigDecimal>> paramMap) {
		DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order",
				"id,billno,materialentry.scheduleqty,materialentry.schedulebaseqty,",
				new QFilter[] { new QFilter("materialentry.id", "in", paramMap.keySet()) });
		for (DynamicObject bill : orders) {
			DynamicObjectCollection billDynamicObjectCollection = bill.getDynamicObjectCollection("materialentry");
			// The property handles are looked up once per order and reused for each row, instead
			// of looking up the field by name on every row.
			DynamicProperty scheduleqty = billDynamicObjectCollection.getDynamicObjectType()
					.getProperty("scheduleqty");
			DynamicProperty schedulebaseqty = billDynamicObjectCollection.getDynamicObjectType()
					.getProperty("schedulebaseqty");
			for (DynamicObject row : billDynamicObjectCollection) {
				Long entryId = row.getLong("id");
				Map<String, BigDecimal> dataMap = paramMap.get(entryId);
				// Rows of a loaded order that have no delta entry, or an empty one, keep their
				// values unchanged.
				if (dataMap == null || dataMap.isEmpty()) {
					continue;
				}
				scheduleqty.setValue(row, ((BigDecimal) scheduleqty.getValue(row)).add(dataMap.get("scheduleqty")));
				schedulebaseqty.setValue(row,
						((BigDecimal) schedulebaseqty.getValue(row)).add(dataMap.get("schedulebaseqty")));
			}
		}
		// Saving happens once for the whole array after all rows are updated, so orders with no
		// matching rows are saved unchanged.
		SRMStoreDataTraceHelper.saveStoreData(orders);
	}

	/**
	 * 组装按订单整单建单助手扩展扩展点分录标签
	 * 
	 * @return 扩展点分录标签
	 */
	public static Map<String, String> assembleCreateOrderExtEntryPro() {
		Map<String, String> sdkEntryMap = new LinkedHashMap<>(16);
		// The result stays an empty ordered map when the transfer type map is empty or when
		// resolving the extension fails.
		TransferInfo transferInfo = SRMTransferDataHelper.getTransferInfo("srmcreateorder");
		Map<String, Object> transferTypeMap = transferInfo.getTransferTypeMap();
		if (!transferTypeMap.isEmpty()) {
			// Missing "number" or "interface" keys fall back to the built-in extension point
			// number and interface name.
			String number = (String) transferTypeMap.getOrDefault("number", "SCM_PUR_CREATEORDER_SUPPORT");
			String anInterface = (String) transferTypeMap.getOrDefault("interface",
					"kd.sdk.scm.pur.extpoint.ICreateOrderSupport");
			Class<?> type = null;
			try {
				// Throwable is caught so that a failure to register or resolve the interface type
				// is only logged and does not reach the caller.
				type = TypesContainer.getOrRegister(anInterface);
				sdkEntryMap.putAll(SDKTransferHelper.getSDKEntryMap(number, type, CreateOrderSupportDefault.class));
			} catch (Throwable throwable) {
				log.error(throwable);
			}
		}
		return sdkEntryMap;
	}

	/**
	 * 校验源单是否允许反关闭
	 * 
	 * @param srcEntryVerifyQtyMap 源单分录校验数量Map
	 * @return 源单是否允许反关闭Map
	 */
	public static Map<Long, Boolean> verifySrcQtyCanUnClose(Map<Long, BigDecimal> srcEntryVerifyQtyMap) {
		// Reports whether each source entry may be reopened, using the rule qty + sumrefundqty -
		// scheduleqty - verifyQty >= 0. Entries the query does not return are absent from the
		// result rather than false.
		Map<Long, Boolean> resultmap = new HashMap<>(srcEntryVerifyQtyMap.size());
		// The current request's trace ID names the data set query. The try-with-resources closes
		// the DataSet even when iteration fails.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pur_order",
				"materialentry.id entryid,materialentry.qty qty,"
						+ "materialentry.scheduleqty scheduleqty,materialentry.sumrefundqty sumrefundqty,"
						+ "materialentry.iscontrolqty,materialentry.saloutqtydown,materialentry.saloutqtyup",
				new QFilter[] { new QFilter("materialentry.id", "in", srcEntryVerifyQtyMap.keySet()) }, "id")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long entryid = row.getLong("entryid");
				BigDecimal verifyQty = srcEntryVerifyQtyMap.get(entryid);
				if (verifyQty != null) {
					BigDecimal qty = row.getBigDecimal("qty");
					BigDecimal scheduleqty = row.getBigDecimal("scheduleqty");
					BigDecimal sumrefundqty = row.getBigDecimal("sumrefundqty");
					// qty+sumrefundqty-scheduleqty-verifyQty>=0
					if (qty.add(sumrefundqty).subtract(scheduleqty).subtract(verifyQty)
							.compareTo(BigDecimal.ZERO) >= 0) {
						resultmap.put(entryid, Boolean.TRUE);
					} else {
						resultmap.put(entryid, Boolean.FALSE);
					}
				}
			}
		}

		return resultmap;
	}

	public static void queryLogisticsNumber(Set<String> billNoSet) {
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "pur_order", "id",
				new QFilter[] { new QFilter("billno", "in", billNoSet) }, "id")) {
			while (dataSet.hasNext()) {
				dataSet.next();
			}
		}
	}

	/**
	 * 校验采购订单分录是否可下推供货计划
	 * 
	 * @param checkMap 校验Map
	 * @return 校验结果Map
	 */
	public static Map<Long, Boolean> verifyRowCanDeliverySchedule(Map<Long, Collection<Long>> checkMap) {
		if (log.isInfoEnabled()) {
			log.info("verifyRowCanDeliverySchedule:checkMap" + checkMap);
		}
		// Starts from the generic row-target check on scp_order. Any entry already referenced by a
		// delivery note row that has a schedule detail link (dsentryid other than a single space)
		// is then removed from the result.
		Map<Long, Boolean> verifyRowTarget = PurBillHelper.verifyRowTarget("scp_order", "materialentry", checkMap);
		if (log.isInfoEnabled()) {
			log.info("verifyRowCanDeliverySchedule#verifyRowTarget:before" + SerializationUtils.toJsonString(verifyRowTarget));
		}
		List<String> listEntryIds = new ArrayList<>(1024);
		// The IDs are converted to strings because srcentryid on the delivery note is compared as
		// text.
		verifyRowTarget.keySet().forEach(row -> listEntryIds.add(row.toString()));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "scp_saloutstock",
				"materialentry.srcentryid srcentryid",
				new QFilter[] { new QFilter("materialentry.dsentryid", "!=", " ")
						.and(new QFilter("materialentry.srcentryid", "in", listEntryIds)) }, "id")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// 源分录ID
				String srcentryid = row.getString("srcentryid");
				// Removal works on the parsed Long key, so a delivery note row pointing at an
				// entry that is not in the map changes nothing.
				verifyRowTarget.remove(Long.parseLong(srcentryid));
			}
		}
		if (log.isInfoEnabled()) {
			log.info("verifyRowCanDeliverySchedule#verifyRowTarget:after" + SerializationUtils.toJsonString(verifyRowTarget));
		}
		return verifyRowTarget;
	}

	/**
	 * 校验采购订单分录是否可下推发货单
	 * 
	 * @param checkMap 校验Map
	 * @return 校验结果Map
	 */
	public static Map<Long, Boolean> verifyCanSalOutStock(Map<Long, Collection<Long>> checkMap) {
		if (log.isInfoEnabled()) {
			log.info("verifyCanSalOutStock#checkMap" + checkMap);
		}
		// Delegates the check to the shared row-target check against pur_order material entries.
		return PurBillHelper.verifyRowTarget("pur_order", "materialentry", checkMap);
	}

	/**
	 * 查询未确认的采购订单
	 * 
	 * @param poEntryIds 采购订单分录ID
	 * @return 未确认采购订单
	 */
	public static DynamicObject[] getUnConfirmOrder(Set<String> poEntryIds) {
		// Selects orders that have a row whose poentryid is in the set and whose cfmstatus is "A".
		QFilter qFilter = new QFilter("materialentry.poentryid", "in", poEntryIds);
		qFilter.and("cfmstatus", "=", "A");
		String selectFields = "id,billno,cfmstatus,entryentity.id,materialentry.poentryid";
		return BusinessDataServiceHelper.load("pur_order", selectFields, qFilter.toArray());
	}

	/**
	 * 采购订单修改状态为自动确认
	 * 
	 * @param orders 采购订单
	 */
	public static void changePurOrderStatus(DynamicObject[] orders) {
		// Only orders still in the unconfirmed status are switched to auto-confirmed. Orders with
		// any other status are left as they are but are still saved.
		for (DynamicObject dyo : orders) {
			String cfmStatus = dyo.getString("cfmstatus");
			if (ConfirmStatusEnum.UNCONFIRM.getVal().equals(cfmStatus)) {
				dyo.set("cfmstatus", ConfirmStatusEnum.AUTOCONFIRM.getVal());
			}
		}
		// An empty array skips the save call.
		if (orders.length > 0) {
			// 更新采购订单数据
			SRMStoreDataTraceHelper.saveStoreData(orders);
		}
	}

	/**
	 * 根据采购订单更新补货申请的订货状态和数量
	 * 
	 * @param orderBills 采购订单
	 */
	public static void assembleJointXKReqUpdate(DynamicObject[] orderBills) {
		// Collects each order row's qty and basicqty into one WriteOffQtyRow per source entry ID.
		// It then marks the linked replenishment requests with orderstatus "C" and passes both to
		// PurReplenishReqHelper.updateErpOrderQty.
		Map<Long, WriteOffQtyRow> writeOffQtyRowMap = new HashMap<>(64);
		StringBuilder exceptionMessage = new StringBuilder();
		WriteOffQtyRow writeOffQtyRow = null;
		for (DynamicObject bill : orderBills) {
			DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : rows) {
				String srcEntryIdString = row.getString("srcentryid");
				Long srcEntryId = null;
				// A source entry ID that does not parse as a long has its exception message
				// appended to exceptionMessage, and that row is skipped.
				try {
					srcEntryId = Long.parseLong(srcEntryIdString);
				} catch (RuntimeException runtimeException) {
					exceptionMessage.append(runtimeException.getMessage());
				}
				if (srcEntryId != null) {
					BigDecimal qty = row.getBigDecimal("qty");
					BigDecimal basicQty = row.getBigDecimal("basicqty");
					// Rows from different orders that share a source entry ID reuse the same
					// WriteOffQtyRow, so both rows' quantities are passed to one object.
					writeOffQtyRow = writeOffQtyRowMap.get(srcEntryId);
					if (writeOffQtyRow == null) {
						writeOffQtyRow = new WriteOffQtyRow();
					}
					writeOffQtyRow.addQtyValue(qty);
					writeOffQtyRow.addBasicQtyValue(basicQty);
					writeOffQtyRowMap.put(srcEntryId, writeOffQtyRow);
				}
			}
		}
		// The collected parse messages are logged at warn level even when the builder is empty.
		if (log.isWarnEnabled()) {
			log.warn("exceptionMessage:{}", exceptionMessage);
		}
		if (!writeOffQtyRowMap.isEmpty()) {
			// Replenishment requests are loaded by their entry IDs, which are the source entry IDs
			// gathered above.
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pur_replenishreq",
					"billno,orderstatus,material,unit,baseunit,orderedbaseqty,orderedqty,ordernum",
					new QFilter[] { new QFilter("entryentity.id", "in", writeOffQtyRowMap.keySet()) });
			for (DynamicObject bill : dynamicObjects) {
				bill.set("orderstatus", "C");
			}
			PurReplenishReqHelper.updateErpOrderQty(dynamicObjects, writeOffQtyRowMap);
		}
	}

	/**
	 * 采购订单删除时，恢复补货申请的订货状态和数量
	 * 
	 * @param list 订单实体
	 */
	public static void assembleJointXKDeleteReq(Collection<Object> list) {
		// Builds the key set from the deleted orders' entries, with an empty WriteOffQtyRow for
		// each key. It then sets the linked replenishment requests back to orderstatus "A" and
		// passes them to updateErpOrderQty.
		Map<Long, WriteOffQtyRow> writeOffQtyRowMap = getEmptyWriteData(list);

		if (!writeOffQtyRowMap.isEmpty()) {
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pur_replenishreq",
					"billno,orderstatus,material,unit,baseunit,orderedbaseqty,orderedqty,ordernum",
					new QFilter[] { new QFilter("entryentity.id", "in", writeOffQtyRowMap.keySet()) });
			for (DynamicObject bill : dynamicObjects) {
				bill.set("orderstatus", "A");
			}
			PurReplenishReqHelper.updateErpOrderQty(dynamicObjects, writeOffQtyRowMap);
		}
	}

	/*
	 * 恢复补货申请的订货状态和数量，并清空其上的订单号
	 */
	public static void assembleJointClearOrder(Collection<Object> list) {
		// Does the same as assembleJointXKDeleteReq, then also calls clearErpOrderNumber with the
		// same requests and map.
		Map<Long, WriteOffQtyRow> writeOffQtyRowMap = getEmptyWriteData(list);
		if (!writeOffQtyRowMap.isEmpty()) {
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pur_replenishreq",
					"billno,orderstatus,material,unit,baseunit,orderedbaseqty,orderedqty,ordernum",
					new QFilter[] { new QFilter("entryentity.id", "in", writeOffQtyRowMap.keySet()) });
			for (DynamicObject bill : dynamicObjects) {
				bill.set("orderstatus", "A");
			}
			PurReplenishReqHelper.updateErpOrderQty(dynamicObjects, writeOffQtyRowMap);
			PurReplenishReqHelper.clearErpOrderNumber(dynamicObjects, writeOffQtyRowMap);
		}
	}

	/**
	 * 获取一个value为空WriteOffQtyRow的Map，以主订单列表转换为JsonObject的方式来装配key
	 * 
	 * @param list 主订单列表
	 * @return key为srcEntryId的Map
	 */
	private static Map<Long, WriteOffQtyRow> getEmptyWriteData(Collection<Object> list) {
		// Each object is converted to JSON, and its "entryentity" array is read. Entries that are
		// null or empty are skipped.
		Map<Long, WriteOffQtyRow> writeOffQtyRowMap = new HashMap<>(64);
		Long srcEntryId = null;
		for (Object object : list) {
			JSONObject entity = JSONObject.fromObject(object);
			List<Object> entryList = JSONArray.fromObject(entity.get("entryentity"));
			for (Object entry : entryList) {
				Map<String, Object> entryMap = JSONObject.fromObject(entry);
				if (entryMap == null || entryMap.isEmpty()) {
					continue;
				}
				Object srcEntryIdString = entryMap.get("srcentryid");
				// Values that are null, empty or a single space are skipped. Any other value that
				// is not a decimal long makes Long.parseLong throw out of this method.
				if (srcEntryIdString != null && !"".equals(srcEntryIdString) && !" ".equals(srcEntryIdString)) {
					srcEntryId = Long.parseLong(srcEntryIdString.toString());
					// A duplicate source entry ID simply overwrites the earlier key with a new
					// empty WriteOffQtyRow.
					writeOffQtyRowMap.put(srcEntryId, new WriteOffQtyRow());
				}
			}
		}
		return writeOffQtyRowMap;
	}

	/**
	 * 校验采购订单分录是否允许生成发货单，不允许则返回可提示消息
	 * 
	 * @param checkMap 采购订单ID与分录ID
	 * @return 返回结果集
	 */
	public static Map<String, Object> verifyOrderRowCanStock(Map<Long, Collection<Long>> checkMap) {
		// Merges the existence and remaining-quantity check with the draft delivery note check.
		// Keys from the draft check ("data", "message") overwrite an earlier "message". The
		// caller's checkMap is cleared before returning.
		Map<String, Object> resultMap = new HashMap<>(3);
		/* 校验订单是否仍存在以及是否有可生成发货单的分录 */
		resultMap.putAll(assembleEntryCheckMessage(checkMap.keySet()));
		// 检查当中的分录id
		Set<String> checkSalOutEntry = new HashSet<>(1024);
		List<Long> listEntryIds = new ArrayList<>(1024);
		for (Map.Entry<Long, Collection<Long>> entry : checkMap.entrySet()) {
			listEntryIds.addAll(entry.getValue());
		}

		listEntryIds.forEach(row -> checkSalOutEntry.add(row.toString()));
		// 参数为否时校验草稿发货单
		if (!getBooleanBillParam("scp_saloutstock", "verifydraftbill")) {
			// 校验发货单草稿下推
			resultMap.putAll(verifySalOutDraftData(checkSalOutEntry, Boolean.TRUE));
		}

		listEntryIds.clear();
		checkMap.clear();

		return resultMap;
	}

	public static Map<String, Object> assembleEntryCheckMessage(Set<Long> orderBillIds) {
		Map<String, Object> resultMap = new HashMap<>(3);
		// The "succed" flag defaults to TRUE and is set to FALSE by either failing check below.
		resultMap.put("succed", Boolean.TRUE);
		// 判断订单是否存在
		Set<Long> availableBill = assembleAvailableBill(orderBillIds);
		if (availableBill.isEmpty()) {
			resultMap.put("succed", Boolean.FALSE);
			String tips = ResManager.loadKDString("单据已不存在，请刷新页面。", "PurOrderBillHelper_5", "scm-pur-business");
			resultMap.put("message", tips);
			return resultMap;
		}
		/* 组装分录数据 */
		Set<Long> allSalOutEntry = assembleAvailableEntry(orderBillIds);
		if (allSalOutEntry.isEmpty()) {
			resultMap.put("succed", Boolean.FALSE);
			String tips = ResManager.loadKDString(
					"您选择的订单行已全部生成发货单，可点击“发货查询”按钮查看，如有草稿发货单请及时确认发货。",
					"PurOrderBillHelper_3", "scm-pur-business");
			resultMap.put("message", tips);
		}
		return resultMap;
	}

	/**
	 * 读取单据参数的布尔值，读取失败时返回false
	 * 
	 * @param entityNumber 单据标识
	 * @param billKey      启用标识
	 * @return 启用标识结果
	 */
	public static Boolean getBooleanBillParam(String entityNumber, String billKey) {
		Boolean result = Boolean.FALSE;
		try {
			// A missing parameter value becomes the string "null", which Boolean.valueOf reads as
			// false. Any runtime failure is recorded as warning data, and the result stays false.
			result = Boolean.valueOf(String.valueOf(ParamUtil.getBillParam(entityNumber, billKey)));
		} catch (RuntimeException exception) {
			SRMStoreExceptionTraceHelper.saveWarnData(exception);
		}
		return result;
	}

	/**
	 * 校验发货单草稿数据
	 * 
	 * @param orderEntryFilterIds 采购订单分录ID
	 * @param dsDataIsNull 是否供货安排明细为空
	 * @return 结果集
	 */
	public static Map<String, Object> verifySalOutDraftData(Set<String> orderEntryFilterIds, Boolean dsDataIsNull) {
		Map<String, Object> resultMap = new HashMap<>(3);
		// dsDataIsNull chooses between delivery note rows whose dsentryid is a single space and
		// rows whose dsentryid is anything else. Only bills with billstatus "A" are matched.
		QFilter qFilter = dsDataIsNull ? new QFilter("materialentry.dsentryid", "=", " ")
				: new QFilter("materialentry.dsentryid", "!=", " ");
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "scp_saloutstock",
				"id,billno,materialentry.pobillno pobillno,materialentry.srcbillid srcbillid",
				new QFilter[] { new QFilter("materialentry.srcentryid", "in", orderEntryFilterIds)
						.and(new QFilter("billstatus", "=", "A")).and(qFilter) },
				"id")) {
			Set<Long> salOutStockBillIds = new HashSet<>(16);
			// 采购订单单号为Key，发货单号为值
			Map<String, Set<String>> poBillNoOfSalOutBillNos = new LinkedHashMap<>(16);
			Set<String> tempSet;
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long salId = row.getLong("id");
				String billno = row.getString("billno");
				String pobillno = row.getString("pobillno");
				salOutStockBillIds.add(salId);
				// Groups delivery note numbers by purchase order number. The LinkedHashMap keeps
				// the order in which purchase order numbers first appear, which fixes the line
				// order of the message.
				tempSet = poBillNoOfSalOutBillNos.get(pobillno);
				if (tempSet != null) {
					tempSet.add(billno);
					continue;
				}
				tempSet = new HashSet<>(16);
				tempSet.add(billno);
				poBillNoOfSalOutBillNos.put(pobillno, tempSet);
			}
			// If no drafts are found, resultMap is returned empty, so callers that merge it with
			// putAll change nothing.
			if (!(salOutStockBillIds.isEmpty() || poBillNoOfSalOutBillNos.isEmpty())) {
				resultMap.put("data", salOutStockBillIds);
				String tips = ResManager.loadKDString("订单", "PurOrderBillHelper_0", "scm-pur-business");
				String tips2 = ResManager.loadKDString("已存在草稿状态的发货单，", "PurOrderBillHelper_1",
						"scm-pur-business");
				String tips3 = ResManager.loadKDString("请及时处理。", "PurOrderBillHelper_2", "scm-pur-business");
				StringBuilder message = new StringBuilder();
				// The message has one line per purchase order number, not one per delivery note.
				// For example, two drafts on one order and one on another give two lines.
				poBillNoOfSalOutBillNos.forEach(
						(key, value) -> message.append(tips).append(key).append(tips2).append(tips3).append("\t\n"));
				poBillNoOfSalOutBillNos.clear();
				resultMap.put("message", message.toString());
			}
		}

		return resultMap;
	}

	/**
	 * 校验订单是否存在
	 * 
	 * @param orderBillIds 采购订单ID
	 * @return 存在的订单分录ID
	 */
	public static Set<Long> assembleAvailableBill(Set<Long> orderBillIds) {
		// Returns the material entry IDs of the given scp_order bills. An empty set means none of
		// the bills were found.
		Set<Long> allSalOutEntry = new HashSet<>(16);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "scp_order", "id,materialentry.id entryid",
				new QFilter[] { new QFilter("id", "in", orderBillIds) }, "id")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long entryid = row.getLong("entryid");
				allSalOutEntry.add(entryid);
			}
		}

		return allSalOutEntry;
	}

	/**
	 * 组装可生成发货单的分录数据
	 * 
	 * @param orderBillIds 采购订单ID
	 * @return 可生成发货单的订单分录ID
	 */
	public static Set<Long> assembleAvailableEntry(Set<Long> orderBillIds) {
		Set<Long> allSalOutEntry = new HashSet<>(16);
		/*
		 * sumrefundqty 累计剩退货数量 qty 订单数量<br> relateoutstockqty:关联发货单数量
		 */
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "scp_order", "id,materialentry.id entryid",
				new QFilter[] { new QFilter("id", "in", orderBillIds).and(QFilter
						.of("materialentry.relateoutstockqty < ( materialentry.qty + materialentry.sumrefundqty )")) },
				"id")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long entryid = row.getLong("entryid");
				allSalOutEntry.add(entryid);
			}
		}

		return allSalOutEntry;
	}

	/**
	 * 校验订单分录是否已无可发货的基本数量
	 *
	 * @param e 操作事件
	 * @param orderEntryIds 采购订单分录ID
	 * @return 未启用参数或全部分录无可发货数量时为true
	 */
	public static boolean check(BeforeDoOperationEventArgs e, List<Long> orderEntryIds) {
		// The parameters ask the availability service for delivery-note-side quantities, allocated
		// by relateoutstockbaseqty.
		Map<String, String> customParamMap = new HashMap<>(6);
		customParamMap.put("tgtbilltype", "scp_saloutstock");
		customParamMap.put("getvaluescene", "function");
		// 查询分配数量的依据
		customParamMap.put("valueproperty", "relateoutstockbaseqty");

		Map<Long, Map<String, BigDecimal>> orderAvailableDataMap = assembleOrderAvailableBasicQty(orderEntryIds,
				customParamMap);
		boolean flag = true;

		// The available quantities are queried before this parameter check. When the parameter is
		// off, the method returns true without looking at them.
		if (!orderToSalStandardQty()) {
			return flag;
		}
		// A single entry with an available "qty" above zero makes the result false. For example,
		// entries with 0 and 3 give false, and entries with 0 and 0 give true.
		for (Long id : orderEntryIds) {
			Map<String, BigDecimal> availableQtyMap = orderAvailableDataMap.get(id);
			BigDecimal qty = availableQtyMap.get("qty");
			if (qty.compareTo(BigDecimal.ZERO) > 0) {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * 获取是否将订单基本数量带到发货单
	 * 
	 * @return 是或否
	 */
	private static Boolean orderToSalStandardQty() {
		return ParamConfigUtil.getCacheBooleanParamConfig("orderToSalStandardQty");
	}

	/**
	 * 查询采购订单分录的可发货基本数量
	 * 
	 * @param orderEntryIds 采购订单分录ID
	 * @param customParamMap 查询参数
	 * @return 分录ID对应的数量Map
	 */
	public static Map<Long, Map<String, BigDecimal>> assembleOrderAvailableBasicQty(Collection<Long> orderEntryIds,
			Map<String, String> customParamMap) {
		// Calls the pur app's IPurAvailableStockBasicQtyService.getOrderStockBasicQty through the
		// dispatch service, and casts the untyped result to the per-entry quantity map.
		return (Map<Long, Map<String, BigDecimal>>) DispatchServiceHelper
				.invokeBizService("scm", "pur", "IPurAvailableStockBasicQtyService", "getOrderStockBasicQty",
						new Object[] { orderEntryIds, customParamMap });
	}

	/**
	 * @description 组装草稿单据确认弹出页
	 * @param customParam 参数信息
	 * @param closeCallBack 关闭回调
	 * @return 弹出页参数
	 */
	public static FormShowParameter assembleDraftBillConfirm(Map<String, Object> customParam,
			CloseCallBack closeCallBack) {
		// Opens the pbd_orderpushcmf form as a modal dialog, so the close callback receives the
		// user's choice.
		FormShowParameter param = new FormShowParameter();
		param.setFormId("pbd_orderpushcmf");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParams(customParam);
		param.setCloseCallBack(closeCallBack);
		return param;
	}

	/**
	 * 根据发货单Id-获取跳转参数
	 * 
	 * @param salOutStockBillIds 单据Id
	 * @param entryKey 单据标识
	 * @return 跳转参数，无单据Id时为null
	 */
	public static FormShowParameter getShowAcceptApplyParam(List<Long> salOutStockBillIds, String entryKey) {
		FormShowParameter formShowParameter = null;
		// A null or empty ID list returns null, and callers must handle that before showing a
		// form.
		if (salOutStockBillIds == null || salOutStockBillIds.isEmpty()) {
			return formShowParameter;
		}
		// Several IDs open a list of entryKey bills filtered to those IDs, in a new tab.
		if (salOutStockBillIds.size() > 1) {
			formShowParameter = new ListShowParameter();
			formShowParameter.setCustomParam("isOpenNewTab", true);
			((ListShowParameter) formShowParameter).setBillFormId(entryKey);
			((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters()
					.add(new QFilter("id", "in", salOutStockBillIds));
		} else {
			// A single ID opens that bill directly in view-only status.
			formShowParameter = new BillShowParameter();
			formShowParameter.setFormId(entryKey);
			((BillShowParameter) formShowParameter).setPkId(salOutStockBillIds.get(0));
			((BillShowParameter) formShowParameter).setBillStatus(BillOperationStatus.VIEW);
		}
		// Both the list and the single-bill case open as a new tab in the main page.
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		return formShowParameter;
	}

	public static FormShowParameter getShowParam(List<Long> salOutStockBillIds) {
		// Uses the pur_saloutstock form for the delivery notes to show.
		return getShowAcceptApplyParam(salOutStockBillIds, "pur_saloutstock");
	}
}
