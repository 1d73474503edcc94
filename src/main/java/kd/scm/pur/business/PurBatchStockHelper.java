/*
 * Supports supplier batch stocking in three ways. It gathers the extension-point field maps set up
 * for "srmbatchstock" transfer. It works out, for each material row of distribution sales-out
 * bills, how much basic quantity and quantity can still be released. It queries purchase orders
 * and their available-to-stock basic quantities through OrderAvailableStockQtyHelper. The two SDK
 * methods share the same configuration lookup and differ only in whether entry-level or head-level
 * properties come back. The release calculation first builds goods-purchasing receipt totals keyed
 * by row id, then walks every row of every bill and keeps one basicqty/qty pair per row id.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.SRMBillEntityTypeHelper;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.helper.transfer.SRMTransferDataHelper;
import kd.scm.common.helper.transfer.entity.TransferInfo;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.transfer.BatchStockSupportDefault;
import kd.scm.sccore.business.OrderAvailableStockQtyHelper;
import kd.scm.sccore.business.SalOutStockAvailableBasicQtyHelper;

/**
 * @description 供应商批量备货服务类
 */
public final class PurBatchStockHelper {

	//日志
	private static final Log log = LogFactory.getLog(PurBatchStockHelper.class.getName());

	/**
	 * 组装跨业务组装域外数据
	 *
	 * @param bill         批量备货数据
	 * @param extEntryProMap 跨业务需要的字段
	 * @return 跨业务组装域外数据
	 */
	public static Map<String, String> assembleExtStockData(DynamicObject bill,
	                                                       Map<String, String> extEntryProMap) {
		// A fresh LinkedHashMap keeps the order that SDKTransferHelper returns its entries in, and
		// the caller gets its own map.
		Map<String, String> extStockData = new LinkedHashMap<>(16);

		// 获取SDK实现外部数据
		extStockData.putAll(SDKTransferHelper.executeTransfer(bill, extEntryProMap));

		return extStockData;
	}

	/**
	 * @return java.util.Map<java.lang.String, java.lang.String>
	 * @description 获取批量备货行扩展的SDK属性
	 */

	public static Map<String, String> assembleBatchExtEntryPro() {
		// The result is empty, never null, when no transfer settings exist or the extension
		// interface cannot be resolved.
		Map<String, String> sdkEntryMap = new LinkedHashMap<>(16);

		//获取传输单据设置中批量备货参数 key
		TransferInfo transferInfo = SRMTransferDataHelper.getTransferInfo("srmbatchstock");
		Map<String, Object> transferTypeMap = transferInfo.getTransferTypeMap();
		// An empty type map means batch stocking has no transfer configuration, so the SDK lookup
		// is skipped.
		if (!transferTypeMap.isEmpty()) {
			// When the keys are missing, the configured number and interface name fall back to
			// these built-in defaults; the casts assume both values are strings.
			String number = (String) transferTypeMap.getOrDefault("number", "SCM_PUR_BATCHSTOCK_SUPPORT");
			String anInterface = (String) transferTypeMap.getOrDefault("interface", "kd.sdk.scm.pur.extpoint.IBatchStockSupport");
			Class<?> type = null;
			try {
				// The interface class is resolved by name, and BatchStockSupportDefault is passed
				// as the implementation that getSDKEntryMap falls back to.
				type = TypesContainer.getOrRegister(anInterface);
				sdkEntryMap.putAll(SDKTransferHelper.getSDKEntryMap(number, type, BatchStockSupportDefault.class));
			} catch (Throwable throwable) {
				// Any failure, class loading errors included, is logged and swallowed, so the
				// caller gets an empty map instead of an exception.
				log.error(throwable);
			}

		}
		return sdkEntryMap;
	}

	/**
	 * @return java.util.Map<java.lang.String, java.lang.String>
	 * @description 获取批量备货表头扩展的SDK属性
	 */

	public static Map<String, String> assembleBatchExtHeadPro() {
		// Follows the same flow as assembleBatchExtEntryPro, but collects header-level properties
		// through getSDKHeadMap.
		Map<String, String> sdkEntryMap = new LinkedHashMap<>(16);

		//获取传输单据设置中批量备货参数 key
		TransferInfo transferInfo = SRMTransferDataHelper.getTransferInfo("srmbatchstock");
		Map<String, Object> transferTypeMap = transferInfo.getTransferTypeMap();
		if (!transferTypeMap.isEmpty()) {
			String number = (String) transferTypeMap.getOrDefault("number", "SCM_PUR_BATCHSTOCK_SUPPORT");
			String anInterface = (String) transferTypeMap.getOrDefault("interface", "kd.sdk.scm.pur.extpoint.IBatchStockSupport");
			Class<?> type = null;
			try {
				type = TypesContainer.getOrRegister(anInterface);
				sdkEntryMap.putAll(SDKTransferHelper.getSDKHeadMap(number, type, BatchStockSupportDefault.class));
			} catch (Throwable throwable) {
				log.error(throwable);
			}

		}
		return sdkEntryMap;
	}



	/**
	 * 组装分销销售出库单可释放量
	 *
	 * @param dynamicObjects 供应商批量备货
	 * @return 销售出库单 可释放量
	 */
	public static Map<Long, Map<String, BigDecimal>> assembleSalOutStcokData(
			DynamicObject[] dynamicObjects) {

		// 组装可释放量数据
		Map<Long, Map<String, BigDecimal>> availableSalOutMap = new HashMap<>(1024);

		//1.2.3.查询分销销售出库单和执行单据
		List<DynamicObject> salOutStockData = SalOutStockAvailableBasicQtyHelper
				.getJointSalOutStockData(dynamicObjects);

		// This boolean parameter decides whether ERP-side received and stocked totals are queried.
		// When it is off, the ERP map stays empty, so every row uses only the synced receipt and
		// stock totals.
		Boolean callErpStockQty = ParamUtil.getBooleanParam("eae607fb000143ac",
				"availablestockqty");
		//1.2.3.分销销售出库单可释放量
		Map<String, Map<String, BigDecimal>> salOutStockAvailableBasicQty = new HashMap<>(1024);
		if (callErpStockQty) {
			salOutStockAvailableBasicQty = SalOutStockAvailableBasicQtyHelper
					.assmibleSalOutStockAvailableBasicQty(salOutStockData, new HashMap<>());
		}

		//商品采购的分销出库单分录id对应的收货总数量
		Map<Long, BigDecimal> saloutEntryId2Qty = buildSaloutEntryId2QtyMapForGoodsPurchasing(dynamicObjects);

		// Goods-purchasing receipt totals were collected before this loop in one query for all
		// bills, so no query runs per row.
		for (DynamicObject dynamicObject : dynamicObjects) {
			// 当前是否为商品采购
			DynamicObject businesstype = dynamicObject.getDynamicObject("businesstype");
			// For goods-purchasing bills, the receipt totals count as released, and the basic
			// quantity is later set equal to the quantity.
			boolean isGoodsBizType = MalNewOrderUtils.checkIsGoodsBizType(businesstype);

			DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : rows) {
				DynamicObject material = row.getDynamicObject("material");
				DynamicObject unit = row.getDynamicObject("unit");
				DynamicObject basicUnit = row.getDynamicObject("basicunit");

				// 关联单据体id
				Long entryId = row.getLong("id");
				// 累计收货数量
				BigDecimal sumreceiptqty = row.getBigDecimal("sumreceiptqty");
				// 换算累计收货基本数量,数量精度
				BigDecimal sumreceiptBasicqty = CommonUtil.getDesQtyConv(material, unit,
						sumreceiptqty, basicUnit);

				// 累计入库数量
				BigDecimal suminstockqty = row.getBigDecimal("suminstockqty");
				// 换算累计入库基本数量,数量精度
				BigDecimal suminstockBaseqty = CommonUtil.getDesQtyConv(material, unit, suminstockqty, basicUnit);

				// 基本数量
				BigDecimal basicQty = row.getBigDecimal("basicqty");
				// 数量
				BigDecimal qty = row.getBigDecimal("qty");

				// 销售出库单-可释放量
				Map<String, BigDecimal> erpStockBasicQtyMap = salOutStockAvailableBasicQty
						.get(String.valueOf(entryId));

				/** 更新逻辑：
				 * 1.如果erp电子超市没有起能释放库存量，则采用累计收货/入库中较大的数。
				 * 2.若存在erp电子超市释放量，则在累计收货/入库的较大值和erp入库/收货基本数量的较大值中选一个较大数
				 */
				//累计收货基本数量/累计入库基本数量 取较大数,作为可释放量
				BigDecimal maxErpStock = sumreceiptBasicqty.compareTo(suminstockBaseqty) >= 0 ? sumreceiptBasicqty : suminstockBaseqty;
				// 电子超市-商品采购-查询所有关联该分销出库单的收货数量
				BigDecimal allReceiptQty = saloutEntryId2Qty.get(entryId);
				// 收货数量大于可释放量，使用收货数量
				if (isGoodsBizType && allReceiptQty != null) {
					// maxErpStock ends as the largest of all the candidates that apply. Example:
					// receipt basic 30 and in-stock basic 40 give 40; a goods receipt total of 50
					// raises it to 50; ERP totals of 45 in and 60 received then raise it to 60.
					maxErpStock = allReceiptQty.compareTo(maxErpStock) >=0 ? allReceiptQty : maxErpStock;
				}
				if (erpStockBasicQtyMap != null) {
					// The ERP entry is looked up by the row id as a string, and the larger of its
					// stocked and received basic totals is used.
					BigDecimal inBaseQtySum = erpStockBasicQtyMap.get("inBaseQtySum");
					BigDecimal receiveBaseQtySum = erpStockBasicQtyMap
							.get("receiveBaseQtySum");
					// 入库基本数量 / 收货基本数量 取较大值
					BigDecimal erpSumStockBasicQty =
							inBaseQtySum.compareTo(receiveBaseQtySum) >= 0 ? inBaseQtySum : receiveBaseQtySum;
					// 跟 同步累计收货/入库 较大值取较大作为可释放量
					maxErpStock = maxErpStock.compareTo(erpSumStockBasicQty) >= 0 ? maxErpStock : erpSumStockBasicQty;
				}

				// 可释放量//表示 基本数量 大于可释放量数，可释放量=基本数量-可释放量数；否则，可释放量=0
				BigDecimal availableSalBasicQty =
						basicQty.compareTo(maxErpStock) > 0 ? basicQty.subtract(maxErpStock) : BigDecimal.ZERO;
				// 表示 数量 大于可释放量数，可释放量=数量-可释放量数；否则，可释放量=0
				BigDecimal availableSalQty =
						qty.compareTo(maxErpStock) > 0 ? qty.subtract(maxErpStock) : BigDecimal.ZERO;

				// 商品采购：直接使用数量
				if (isGoodsBizType) {
					// 和数量一样
					availableSalBasicQty = availableSalQty;
					// 非商品采购直接换算
				} else if (unit != null && basicUnit != null) {
					// 单位一样, 使用基本数量
					if (unit.getPkValue().equals(basicUnit.getPkValue())) {
						// For a non-goods row, the quantity is rebuilt from the basic result. With
						// the same unit it is copied; otherwise it is converted from the basic
						// unit. Example: basicQty 100 minus 60 gives 40 basic, and at 10 basic per
						// unit the conversion gives 4. If either unit is missing, qty keeps its
						// direct subtraction.
						availableSalQty = availableSalBasicQty;
					} else {
						// 从基本单位转到单位即为可释放量
						availableSalQty = CommonUtil.getDesQtyConv(material, basicUnit,
								availableSalBasicQty, unit);
					}
				}

				// 更新可释放量
				Map<String, BigDecimal> rowMap = new HashMap<>(2);
				// Callers read the two release amounts under the keys "basicqty" and "qty".
				rowMap.put("basicqty", availableSalBasicQty);
				rowMap.put("qty", availableSalQty);
				// Entries are keyed by row id, so a repeated id overwrites the earlier row's
				// result.
				availableSalOutMap.put(entryId, rowMap);
			}
		}
		return availableSalOutMap;
	}

	/**
	 * 构造分销出库单：分销出库单据体id对应的商品采购收货数量（不含退货）
	 * @param dynamicObjects
	 * @return 收货数量：sum(materialentry.qty)
	 */
	private static Map<Long, BigDecimal> buildSaloutEntryId2QtyMapForGoodsPurchasing(
			DynamicObject[] dynamicObjects) {
		// Rows of bills that are not goods purchasing never get a key, so the caller's lookup
		// returns null for them.
		Map<Long, BigDecimal> saloutEntryId2Qty = new HashMap<>(16);

		// 分销出库单分录id
		Set<Long> saloutEntryId = new HashSet<>(16);
		for (DynamicObject dynamicObject : dynamicObjects) {
			// 当前是否为商品采购
			DynamicObject businesstype = dynamicObject.getDynamicObject("businesstype");
			boolean isGoodsBizType = MalNewOrderUtils.checkIsGoodsBizType(businesstype);
			// 商品采购时，收集分录id
			if (isGoodsBizType) {
				DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("materialentry");
				for (DynamicObject row : rows) {
					// Only rows of goods-purchasing bills are collected; a set removes repeated
					// ids.
					saloutEntryId.add(row.getLong("id"));
				}
			}
		}

		// Return receipts are left out, so the totals count forward receipts only.
		QFilter qFilter = new QFilter("materialentry.saloutentryid", "in", saloutEntryId);
		qFilter.and("isreturn", "=", false);
		// Querying entry fields gives one result row per matching receipt entry, so a receipt with
		// several matching entries adds several times.
		DynamicObjectCollection receipts = QueryServiceHelper.query("pur_receipt", "id,materialentry.saloutentryid,materialentry.qty", qFilter.toArray());
		for (DynamicObject receipt : receipts) {
			Long saloutentryid = receipt.getLong("materialentry.saloutentryid");
			BigDecimal qty = receipt.getBigDecimal("materialentry.qty");

			// Quantities are summed per referenced row id; for example, receipt entries of 20 and
			// 30 for the same id total 50.
			if (!saloutEntryId2Qty.containsKey(saloutentryid)) {
				saloutEntryId2Qty.put(saloutentryid, qty);
			} else {
				saloutEntryId2Qty.put(saloutentryid, saloutEntryId2Qty.get(saloutentryid).add(qty));
			}
		}


		return saloutEntryId2Qty;
	}

	/**
	 * 获取采购订单单据数据
	 *
	 * @param qFilters 条件
	 */

	public static List<DynamicObject> queryOrderDataCoreEntryIds(QFilter qFilters,
	                                                             Map<String, String> customParamMap) {

		Collection<String> properties = OrderAvailableStockQtyHelper.assmibleMustProperties();
		// Status, bill status and business type are added to the mandatory field list before it
		// becomes the pur_order field string.
		properties.add("entrystatus");
		properties.add("billstatus");
		properties.add("businesstype");//多维度信息
		// 采购订单
		String entityFields = SRMBillEntityTypeHelper.getEntityFields("pur_order", properties);

		// Two line-type fields are put first under the aliases acceptance and linetypenumber,
		// ahead of the entity fields.
		return OrderAvailableStockQtyHelper.queryOrderData(qFilters,
				"materialentry.linetype.acceptance acceptance,materialentry.linetype.number linetypenumber,"
						+ entityFields, null, customParamMap);
	}

	/**
	 * 基本数量
	 *
	 * @param orderData 传入数据参数
	 * @return 采购订单中可备货基本数量字段
	 */
	public static Map<String, BigDecimal> modifyOrderData(List<DynamicObject> orderData) {

		// 计算采购订单可备货基本数量
		Map<String, BigDecimal> orderAvailableQtyMap =
				OrderAvailableStockQtyHelper.assembleOrderAvailableBasicQty(orderData);

		// The map is serialized only when info logging is on, which avoids JSON work otherwise.
		if (log.isInfoEnabled()) {
			log.info("PurBatchStockHelper#modifyOrderData#orderAvailableQtyMap:{}", SerializationUtils.toJsonString(orderAvailableQtyMap));
		}
		return orderAvailableQtyMap;
	}

}
