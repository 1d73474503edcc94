/*
 * Prepares "pur_order" purchase orders around a save, and does so only when the ERP flag is set.
 * Before the save, handleBeforeExecute either sets logistics and confirm status on every order
 * when any order is closed, or flattens bills and material entries into maps and hands them to the
 * parent's add hooks. After the save, handleAfterExecute sets the modifier, recalculates entry
 * quantities and stores the orders. It then audits the qualifying orders and writes back the
 * auditor id held by the in-memory orders.
 */
package kd.scm.common.isc.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.eip.helper.PurOrderHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.enums.PurOrderSrcTypeEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.business.erp.IPurOrderQtyService;
import kd.scm.pur.business.erp.OrderQtyServiceFactory;

/**
 * 采购单据生成保存的Helper
 *
 */
public class PurOrderSaveUtil extends PurOrderHelper {
	private static Log log = LogFactory.getLog(PurOrderSaveUtil.class);

	/**
	 * Entity key used by getEntityKey, the quantity-service lookup, the audit call and the auditor
	 * reload.
	 */
	private static String ENTITY_KEY = "pur_order";

	protected String getEntityKey() {
		return ENTITY_KEY;
	}

	/**
	 * A single closed bill in the batch sends the whole batch down the status-only path, so the
	 * add hooks are skipped for every order, open ones included.
	 */
	public void handleBeforeExecute(final DynamicObject[] dyns, final boolean erpFlag) {
		if (erpFlag) {
			List<DynamicObject> dynsList = new ArrayList<>();
			for (DynamicObject dyn : dyns) {
				if (!BillStatusEnum.CLOSED.getVal().equals(dyn.getString("billstatus"))) {
					dynsList.add(dyn);
				}
			}
			if (dynsList.size() != dyns.length) {
				for (DynamicObject dyn : dyns) {
					// Orders that already carry a non-empty logistics status become all-in-stock
					// and confirmed; orders with a null or empty status only get the confirm
					// logistics status.
					if (null != dyn.get("logstatus") && !dyn.getString("logstatus").isEmpty()) {
						dyn.set("logstatus", LogisticsStatusEnum.ALLINSTOCK.getVal());
						dyn.set("cfmstatus", ConfirmStatusEnum.CONFIRM.getVal());
					} else {
						dyn.set("logstatus", LogisticsStatusEnum.CONFIRM.getVal());
					}
				}
				OrderUtil.updateOrderCfmStatus(dyns, true);
				return;
			}
			// A capacity of length / 0.75 fits one entry per bill without resizing under the
			// default load factor; for example, 3 bills give capacity 4.
			Map<String, Map<String, Object>> headDataMap = new HashMap<>((int) (dyns.length / 0.75));
			Map<String, Map<String, Object>> entryDataMap = new HashMap<>();
			DynamicObjectCollection entryCol = null;
			for (DynamicObject dyn : dynsList) {
				// Keys are lower-cased bill numbers, so bills whose numbers match or differ only
				// in case overwrite each other's head and entry data.
				String number = dyn.getString("billno").toLowerCase();
				headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
				entryCol = dyn.getDynamicObjectCollection("materialentry");
				for (DynamicObject entry : entryCol) {
					// The entry key joins bill number and entry seq; for example, bill "po001"
					// with seq 2 gives "po001_2".
					entryDataMap.put(number + "_" + entry.get("seq"), DynamicObjectUtil.plainObject2Map(entry));
				}
			}
			// This is reached only when no bill is closed, so the full array passed here holds the
			// same orders as dynsList.
			beforeAddEntity(Arrays.asList(dyns), headDataMap, entryDataMap);
			afterAddEntityTransaction(Arrays.asList(dyns), headDataMap, entryDataMap);
		}
	}

	/**
	 * The quantity service is chosen once, from the joint system type of the whole batch, and is
	 * then applied to every order's entries.
	 */
	public void handleAfterExecute(final DynamicObject[] dyns, final boolean erpFlag, boolean easConfig,
			boolean xkConfig) {
		if (erpFlag) {
			List<Object> newPKs = new ArrayList<>();

			boolean isnewversion = MalOrderParamUtil.getDefaultMalVersion();
			String bizFlowParam = MalOrderParamUtil.getBizFlowParam();
			String jointSystemType = PurJointChannelHelper.getJointSystemType(dyns);
			IPurOrderQtyService qtyService = OrderQtyServiceFactory.getJointOrderQtyService(jointSystemType,
					ENTITY_KEY);
			for (DynamicObject dyn : dyns) {
				// The creator is copied into modifier as an object; if that fails, the creator's
				// long id is used instead and the error is logged.
				try {
					dyn.set("modifier", dyn.getDynamicObject("creator"));
				} catch (Exception e) {
					dyn.set("modifier", dyn.getLong("creator"));
					log.error(e);
				}
				String srcType = dyn.getString("srctype");
				DynamicObjectCollection entryList = dyn.getDynamicObjectCollection(getEntryKey());
				if (null != entryList && !entryList.isEmpty()) {
					qtyService.qtyCalculate(entryList);
				}
				if (easConfig) {
					boolean isEasOrSelf = StringUtils.equals(PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_JD.getVal(),
							srcType)
							|| StringUtils.equals(PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_SELF.getVal(), srcType);
					// An order is set to submitted and queued for audit only when easConfig is on,
					// its source type equals the JD or SELF constant, and either the business flow
					// parameter is "3" (case-insensitive) or the default mall version flag is
					// true.
					if ((StringUtils.equalsIgnoreCase(bizFlowParam, "3") || isnewversion) && isEasOrSelf) {
						dyn.set("billstatus", BillStatusEnum.SUBMIT.getVal());
						newPKs.add(dyn.getPkValue());
					}
				}
			}
			// 保存订单
			SRMStoreDataTraceHelper.saveStoreData(dyns);
			// 如果存在审核，先审核，再修改审核人
			if (newPKs.size() > 0) {
				// The audit runs after the store above, with the right check passed as granted and
				// strict mode off.
				OperateOption option = OperateOption.create();
				option.setVariableValue("ishasright", String.valueOf(true));
				option.setVariableValue("isStrict", String.valueOf(false));
				OperationResult auditResult = OperationServiceHelper.executeOperate("audit", ENTITY_KEY,
						newPKs.toArray(), option);
				// A failed or partly failed audit is only logged; the auditor write-back below
				// still runs for whichever ids succeeded.
				if (!auditResult.isSuccess()) {
					log.info("@@@kd.scm.pur.opplugin.PurOrderDefaultOp审核异常，异常原因："
							+ ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
				}
				List<Object> successPkIds = auditResult.getSuccessPkIds();
				if (!CollectionUtils.isEmpty(successPkIds)) {
					// Maps each order id to the auditor_id held by the in-memory order, which
					// becomes the value written to the audited rows.
					Map<Long, Long> idAuditorMap = new HashMap<>(dyns.length);
					for (DynamicObject dyn : dyns) {
						idAuditorMap.put(dyn.getLong("id"), dyn.getLong("auditor_id"));
					}
					updateMalOrderAuditor(successPkIds, idAuditorMap);
				}
			}
		}
	}

	@Override
	public void beforeAddEntity(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap,
			Map<String, Map<String, Object>> entryDataMap) {
		super.beforeAddEntity(dynamicObjects, headDataMap, entryDataMap);
	}

	@Override
	public void afterAddEntityTransaction(List<DynamicObject> dynamicObjects,
			Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
		super.afterAddEntityTransaction(dynamicObjects, headDataMap, entryDataMap);
	}

	/**
	 * Reloads only audited orders whose stored creator differs from their auditor, sets each
	 * auditor to the mapped id and stores them. An empty load returns without storing.
	 */
	private void updateMalOrderAuditor(List<Object> successPkIds, Map<Long, Long> idAuditorMap) {
		log.info("idAuditorMap:" + idAuditorMap);
		QFilter qFilter = new QFilter("id", "in", successPkIds);
		qFilter.and(QFilter.of(" creator != auditor ", new Object[0]));
		DynamicObject[] dynList = BusinessDataServiceHelper.load(ENTITY_KEY, "id,creator,auditor",
				qFilter.toArray());
		if (dynList == null || dynList.length <= 0) {
			return;
		}
		for (DynamicObject dyn : dynList) {
			dyn.set("auditor_id", idAuditorMap.get(dyn.getLong("id")));
		}
		SRMStoreDataTraceHelper.saveStoreData(dynList);
	}

	/**
	 * Writes qty to propName and the base-unit equivalent to basePropName; an empty name skips
	 * that write.
	 */
	private void setPropValue(DynamicObject entrydyo, BigDecimal qty, String propName, String basePropName) {
		if (StringUtils.isNotEmpty(propName)) {
			entrydyo.set(propName, qty);
		}
		if (StringUtils.isNotEmpty(basePropName)) {
			entrydyo.set(basePropName, getSaloutQty(entrydyo, qty));
		}
	}

	/**
	 * Converts qty from the entry's unit to its base unit for the entry's material, through
	 * CommonUtil.getDesQtyConv.
	 */
	private BigDecimal getSaloutQty(DynamicObject entrydyo, BigDecimal qty) {
		DynamicObject materialObj = entrydyo.getDynamicObject("material");
		DynamicObject unitObj = entrydyo.getDynamicObject("unit");
		DynamicObject basicUnitObj = entrydyo.getDynamicObject("basicunit");
		return CommonUtil.getDesQtyConv(materialObj, unitObj, qty, basicUnitObj);
	}
}
