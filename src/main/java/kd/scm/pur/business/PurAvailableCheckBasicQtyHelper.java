/*
 * Works out how much of each purchase check entry or check detail row can still be checked against
 * its source in-stock, receipt, outsourced completion or process settlement entry. Each public
 * entry point first groups source entry ids by source bill type. In-stock rows whose business type
 * is outsourcing are moved into a license-dependent group. assembleFullMatchQty turns each group
 * into an entity and asks PurStockAvailableMatchBasicQtyHelper for unverified quantities, keyed by
 * the source entry id as a string. Callers then either subtract invoiced quantities from them or
 * write them back into detail rows before recomputing unmatched amounts.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.CheckUtils;
import kd.scm.common.util.CommonUtil;
import kd.scm.sccore.business.CheckAvailableBasicQtyHelper;

/**
 * 采购核对单查询来源入库单或收货单时计算可核对数量
 */
public final class PurAvailableCheckBasicQtyHelper {

	/**
	 * Only used to dump the finished result map when debug logging is on.
	 */
	private final static Log log = LogFactory.getLog(PurAvailableCheckBasicQtyHelper.class);

	/**
	* 功能说明: 计算核对单分录的可核对数量
	*         业务说明:
	        可核对基本数量：来源单据未核对基本数量（无则取本单基本数量） - 本单已开票基本数量
	        可核对数量：来源单据未核对数量（无则取本单数量） - 本单已开票数量
	*/
	public static Map<Long, Map<String, BigDecimal>> assembleMatchAvailableBasicQty(Collection<Long> checkEntryIds, Map<String, String> customParamMap) {
		// Each field gets an alias, and the loops below read values by that alias, so renaming one
		// alias means changing its getter too.
		StringBuilder selectProperties = new StringBuilder();
		selectProperties.append("materialentry.id entryid");
		selectProperties.append(",materialentry.businesstype_in.number businesstype");
		selectProperties.append(",materialentry.material material");
		selectProperties.append(",materialentry.unit unit");
		selectProperties.append(",materialentry.basicunit basicunit");
		selectProperties.append(",materialentry.qty qty");
		selectProperties.append(",materialentry.basicqty basicqty");
		selectProperties.append(",materialentry.linetype.controlcriterion controlcriterion");
		selectProperties.append(",materialentry.inqty inqty");
		selectProperties.append(",materialentry.unmatchqty unmatchqty");
		selectProperties.append(",materialentry.srcentryid srcentryid");
		selectProperties.append(",materialentry.suminvqty suminvqty");
		selectProperties.append(",materialentry.srcbilltype srcbilltype");
		// The returned rows are walked twice: first to group source ids and collect material and
		// unit ids, then to compute the available quantities.
		List<DynamicObject> queryStockData = PurStockAvailableMatchBasicQtyHelper.queryData("pur_check", new QFilter("materialentry.id", "in", checkEntryIds),
				selectProperties.toString(), "");
		// 按来源单据类型分组的来源分录id
		Map<String, Collection<Long>> checkData = new HashMap<>(1024);
		// Material and unit ids are gathered so conversion data can be loaded from cache in two
		// bulk calls instead of once per row.
		Collection<Long> materialIds = new HashSet<>(1024);
		Collection<Long> unitIds = new HashSet<>(1024);
		for (DynamicObject bill : queryStockData) {
			materialIds.add(bill.getLong("material"));
			unitIds.add(bill.getLong("unit"));
			unitIds.add(bill.getLong("basicunit"));
			String srcBillType = bill.getString("srcbilltype");
			String businesstype = bill.getString("businesstype");
			// A purchase in-stock source with an outsourcing business type is queried as an
			// outsourced source instead, so its group key changes.
			if (CheckUtils.isPurInstock(srcBillType) && BussinessTypeUtils.isOmBussinessType(businesstype)) {
				srcBillType = changeSrcBillTypeByXkOrXh();
			}
			// Gets or creates the id set for this type; putting it back each time is how a newly
			// created set enters the map.
			Collection<Long> stepSrcEntryIds = checkData.get(srcBillType);
			if (stepSrcEntryIds == null) {
				stepSrcEntryIds = new HashSet<>(1024);
			}
			String srcEntryId = bill.getString("srcentryid");
			// Every check entry must carry a numeric srcentryid, otherwise parseLong throws and
			// the whole calculation stops.
			stepSrcEntryIds.add(Long.parseLong(srcEntryId));
			checkData.put(srcBillType, stepSrcEntryIds);
		}
		// key为核对单分录id,  map的key为basicqty，qty
		Map<Long, Map<String, BigDecimal>> checkAvailableDataMap = new HashMap<>(1024);

		// key为来源单据分录id,  map的key为unverifybaseqty，unverifyqty
		Map<String, Map<String, BigDecimal>> matchAvailableBasicQty = new HashMap<>(1024);
		// The result is keyed by the source entry id as a string, which is why the second loop
		// looks it up with getString rather than getLong.
		matchAvailableBasicQty.putAll(assembleFullMatchQty(checkData, customParamMap));
		Map<Object, DynamicObject> materialCaches = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), "bd_material");
		Map<Object, DynamicObject> measureunitsCache = BusinessDataServiceHelper.loadFromCache(unitIds.toArray(), "bd_measureunits");
		Map<String, BigDecimal> stepBasicQty = null;
		Map<String, BigDecimal> rowMap = null;
		BigDecimal suminvBasicQty = BigDecimal.ZERO;
		for (DynamicObject bill : queryStockData) {
			String srcEntryId = bill.getString("srcentryid");
			Long entryId = bill.getLong("entryid");
			BigDecimal qty = bill.getBigDecimal("qty");
			BigDecimal suminvqty = bill.getBigDecimal("suminvqty");
			BigDecimal basicQty = bill.getBigDecimal("basicqty");
			Object material = bill.get("material");
			Object unit = bill.get("unit");
			Object basicunit = bill.get("basicunit");
			// A null here means the source was not queried or returned nothing, and the row's own
			// quantities are used instead.
			stepBasicQty = matchAvailableBasicQty.get(srcEntryId);
			BigDecimal availableQty = BigDecimal.ZERO;
			BigDecimal availableBasicQty = BigDecimal.ZERO;
			// 转换开票数量为基本数量
			if (unit.equals(basicunit)) {
				suminvBasicQty = suminvqty;
			} else {
				// Converts the invoiced quantity through the material's unit conversion, for
				// example 5 boxes at 12 per box gives 60. A null or zero result falls back to the
				// unconverted invoiced quantity.
				suminvBasicQty = CommonUtil.getDesQtyConv(materialCaches.get(material), measureunitsCache.get(unit), suminvqty, measureunitsCache.get(basicunit));
				if (suminvBasicQty == null || suminvBasicQty.compareTo(BigDecimal.ZERO) == 0) {
					suminvBasicQty = suminvqty;
				}
			}
			// For example, unverifyqty 10 and suminvqty 4 give an available qty of 6, and
			// unverifybaseqty 120 minus a converted 48 gives 72. Nothing clamps the result, so it
			// goes negative when more has been invoiced than is unverified.
			if (stepBasicQty != null) {
				BigDecimal unverifyqty = stepBasicQty.get("unverifyqty");
				BigDecimal unverifybaseqty = stepBasicQty.get("unverifybaseqty");
				availableQty = unverifyqty.subtract(suminvqty);
				availableBasicQty = unverifybaseqty.subtract(suminvBasicQty);
			} else {
				// Without a source result the row's own qty and basicqty are the starting point,
				// so 10 ordered with 4 invoiced still gives 6.
				availableQty = qty.subtract(suminvqty);
				availableBasicQty = basicQty.subtract(suminvBasicQty);
			}
			// A fresh two-key map per entry, so no two entries share one result map.
			rowMap = new HashMap<>(2);
			rowMap.put("basicqty", availableBasicQty);
			rowMap.put("qty", availableQty);
			// 以核对单分录id为键，方便后续赋值
			checkAvailableDataMap.put(entryId, rowMap);
		}
		// The guard avoids serializing the whole map to JSON when debug output is off.
		if (log.isDebugEnabled()) {
			log.debug("PurAvailableStockBasicQtyService#getOrderStockBasicQty#orderAvailableDataMap:{}", SerializationUtils.toJsonString(checkAvailableDataMap));
		}
		return checkAvailableDataMap;
	}

	// 按许可模式将源单类型改为工序结算单或委外完工入库单
	private static String changeSrcBillTypeByXkOrXh(){
		String srcBillType;
		// Mode types 2 and 4 select the process settlement bill; any other value selects the
		// outsourced completion in-bill.
		int modeType = LicenseServiceHelper.getModeType();
		boolean isxk = modeType == 2 || modeType == 4;
		if(isxk) {
			srcBillType = "sfc_processsettlebill";
		} else {
			srcBillType = "im_mdc_omcmplinbill";
		}
		return srcBillType;
	}

	/**
	*  选单参数确定后回写明细表
	* @param purDetailList
	*/
	public static void assembleDetailmatchQty(Collection<DynamicObject> purDetailList) {
		// 按来源单据类型分组的来源分录id
		Map<String, Collection<Long>> checkData = new HashMap<String, Collection<Long>>(1024);
		// Here the outsourcing test compares the row's business type id against these ids, not a
		// business type number as in assembleMatchAvailableBasicQty.
		List<Long> pmOmBussnissTypeIds = BussinessTypeUtils.getOmBussnissTypeIds();
		for (DynamicObject row : purDetailList) {
			String srcBillType = row.getString("srcbilltype");
			// In these detail rows the source entry id is held in the entryid field.
			String srcEntryId = row.getString("entryid");
			Long businesstypeId = row.getLong("businesstype_in");
			if (CheckUtils.isPurInstock(srcBillType) && pmOmBussnissTypeIds.contains(businesstypeId)) {
				srcBillType = changeSrcBillTypeByXkOrXh();
			}
			Collection<Long> stepSrcEntryIds = checkData.get(srcBillType);
			if (stepSrcEntryIds == null) {
				stepSrcEntryIds = new HashSet<Long>(1024);
			}
			// 分录id为字符串，需要转long类型进行查询
			stepSrcEntryIds.add(Long.parseLong(srcEntryId));
			checkData.put(srcBillType, stepSrcEntryIds);
		}

		Map<String, BigDecimal> matchAvailableBasicQty = new HashMap<>(1024);
		// Starts empty; assembleFullMatchQty writes the srcbilltype entry into it for each group
		// it queries.
		Map<String, String> customParamMap =  new HashMap<String, String>(8);
		// An empty list skips the source query entirely, and every row keeps its own unmatchqty.
		if (!checkData.isEmpty()) {
			// 查询来源单据可核对数量
			matchAvailableBasicQty.putAll(assembleAvailableMatchQty(checkData, customParamMap));	
		}

		BigDecimal availableMatchQty = null;
		// The unmatched tax amount is recomputed for every row, including rows whose quantity was
		// left unchanged.
		for (DynamicObject row : purDetailList) {
			BigDecimal unmatchqty = row.getBigDecimal("unmatchqty");
			// 无来源可核对数量时保留原未核对数量
			String srcEntryId = row.getString("entryid");
			// With source 3 and row 5, the row becomes 3; with no source entry it keeps 5. If the
			// source maps the key to null, getOrDefault returns null.
			availableMatchQty = matchAvailableBasicQty.getOrDefault(srcEntryId, unmatchqty);
			// A null from the lookup leaves the field as it was instead of clearing it.
			if (availableMatchQty != null) {
				row.set("unmatchqty",availableMatchQty);
			}
			//金额处理
			PurCheckMappingUtils.assembleDetailUnmatchtaxamount(row,"unmatchtaxamount","");
		}
	}

	/**
	 * purcheckdetail 选单参数确定后回写明细表
	 * @param purDetailList
	 */
	public static void assembleDetailmatchQtyToPurCheck(Collection<DynamicObject> purDetailList) {
		// 按来源单据类型分组的来源分录id
		Map<String, Collection<Long>> checkData = new HashMap<String, Collection<Long>>(1024);
		List<Long> pmOmBussnissTypeIds = BussinessTypeUtils.getOmBussnissTypeIds();
		for (DynamicObject row : purDetailList) {
			String srcBillType = row.getString("srcbilltype");
			// This variant reads the source id from srcentryid and writes the recomputed amount to
			// unmatchamt instead of unmatchtaxamount.
			String srcEntryId = row.getString("srcentryid");
			Long businesstypeId = row.getLong("businesstype_in");

			if (CheckUtils.isPurInstock(srcBillType) && pmOmBussnissTypeIds.contains(businesstypeId)) {
				srcBillType = changeSrcBillTypeByXkOrXh();
			}
			Collection<Long> stepSrcEntryIds = checkData.get(srcBillType);
			if (stepSrcEntryIds == null) {
				stepSrcEntryIds = new HashSet<Long>(1024);
			}
			// 分录id为字符串，需要转long类型进行查询
			if (srcEntryId != null) {
				// Rows without a source id are left out of the query, and a group is stored only
				// once it holds an id.
				stepSrcEntryIds.add(Long.parseLong(srcEntryId));
				checkData.put(srcBillType, stepSrcEntryIds);
			}
		}
		Map<String, BigDecimal> matchAvailableBasicQty = new HashMap<>(1024);
		Map<String, String> customParamMap =  new HashMap<String, String>(8);
		if (!checkData.isEmpty()) {
			// 查询来源单据可核对数量
			matchAvailableBasicQty.putAll(assembleAvailableMatchQty(checkData, customParamMap));	
		}
		BigDecimal availableMatchQty = null;
		for (DynamicObject row : purDetailList) {
			BigDecimal unmatchqty = row.getBigDecimal("unmatchqty");
			// 无来源可核对数量时保留原未核对数量
			String srcEntryId = row.getString("srcentryid");
			// Rows skipped above have no matching key and so keep their own unmatchqty.
			availableMatchQty = matchAvailableBasicQty.getOrDefault(srcEntryId, unmatchqty);
			if (availableMatchQty != null) {
				row.set("unmatchqty",availableMatchQty);
			}
			//金额处理
			PurCheckMappingUtils.assembleDetailUnmatchtaxamount(row,"unmatchamt","");
		}
	}

	/**
	 * 购进类取值方案
	 * @param purDetailList
	 */
	public static void assembleDetailBusinessDirect(Collection<DynamicObject> purDetailList) {
		// Delegates wholly to the shared sccore helper.
		CheckAvailableBasicQtyHelper.assembleDetailBusinessDirect(purDetailList);
	}

	/**
	 *  明细添加后勾选来源单带出回写明细表
	 * @param purDetailList
	 */
	public static void modifyDetailmatchQty(Collection<DynamicObject> purDetailList) {
		// 按来源单据类型分组的来源分录id
		Map<String, Collection<Long>> checkData = new HashMap<String, Collection<Long>>(1024);
		List<Long> pmOmBussnissTypeIds = BussinessTypeUtils.getOmBussnissTypeIds();
		for (DynamicObject row : purDetailList) {
			// These rows keep their fields with a suffix of 3, so every read, write and the amount
			// call below use the suffixed names.
			String srcBillType = row.getString("srcbilltype3");
			String srcEntryId = row.getString("entryid3");
			Object businesstypeObj = row.get("businesstype_in3");
			// The business type may be unset, null or 0; it then stays 0 and the outsourcing
			// regrouping does not apply.
			long businesstypeId = 0;
			if(businesstypeObj != null && !businesstypeObj.equals(0)) {
				businesstypeId = ((DynamicObject)businesstypeObj).getLong("id");
			}

			if (CheckUtils.isPurInstock(srcBillType) && pmOmBussnissTypeIds.contains(businesstypeId)) {
				srcBillType = changeSrcBillTypeByXkOrXh();
			}
			Collection<Long> stepSrcEntryIds = checkData.get(srcBillType);
			if (stepSrcEntryIds == null) {
				stepSrcEntryIds = new HashSet<Long>(1024);
			}
			// 分录id为字符串，需要转long类型进行查询
			stepSrcEntryIds.add(Long.parseLong(srcEntryId));
			checkData.put(srcBillType, stepSrcEntryIds);
		}
		Map<String, BigDecimal> matchAvailableBasicQty = new HashMap<>(1024);
		Map<String, String> customParamMap =  new HashMap<String, String>(8);
		if (!checkData.isEmpty()) {
			// 查询来源单据可核对数量
			matchAvailableBasicQty.putAll(assembleAvailableMatchQty(checkData, customParamMap));	
		}
		BigDecimal availableMatchQty = null;
		for (DynamicObject row : purDetailList) {
			String srcEntryId = row.getString("entryid3");
			// Same fallback as the other detail methods, applied to the suffixed field.
			BigDecimal unmatchqty = row.getBigDecimal("unmatchqty3");
			// 无来源可核对数量时保留原未核对数量
			availableMatchQty = matchAvailableBasicQty.getOrDefault(srcEntryId, unmatchqty);
			if (availableMatchQty != null) {
				// 赋值未核对数量
				row.set("unmatchqty3",availableMatchQty);
			}
			//金额处理
			PurCheckMappingUtils.assembleDetailUnmatchtaxamount(row,"unmatchtaxamount3","3");
		}
	}
	/**
	 * 查询来源单据单据可核对的数量
	 * @param checkData
	 * @param customParamMap
	 * @return Map<k,v> k-entryId v-未核对数量
	 */
	public static Map<String, BigDecimal> assembleAvailableMatchQty(Map<String, Collection<Long>> checkData, Map<String, String> customParamMap) {

		// key为来源单据分录id, value为未核对数量
		Map<String, BigDecimal> checkAvailableDataMap = new HashMap<>(1024);
		// Only unverifyqty is kept; the basic quantity computed per source entry is dropped here.
		Map<String, Map<String, BigDecimal>> matchAvailableBasicQty = assembleFullMatchQty(checkData, customParamMap);
		Map<String, BigDecimal> stepBasicQty = null;
		for(Map.Entry<String, Map<String, BigDecimal>> entry : matchAvailableBasicQty.entrySet()){
			String entryKey = entry.getKey();
			stepBasicQty = entry.getValue();
			// Entries with a null inner map are skipped, so those rows keep their own quantity.
			if (stepBasicQty != null) {
				checkAvailableDataMap.put(entryKey, stepBasicQty.get("unverifyqty"));
			}
		}
		return checkAvailableDataMap;
	}

	/**
	* 功能说明: 按来源单据类型查询来源单据的未核对数量
	*/
	private static Map<String, Map<String, BigDecimal>> assembleFullMatchQty(Map<String, Collection<Long>> checkData, Map<String, String> customParamMap) {
		// key为来源单据分录id,  map的key为unverifybaseqty，unverifyqty
		Map<String, Map<String, BigDecimal>> checkAvailableDataMap = new HashMap<>(1024);
		// entity is not reset between groups, so a group matching no branch keeps the previous
		// group's value, though such groups are not queried.
		String srcBillType = null;
		String entity = null;
		for(Map.Entry<String, Collection<Long>> entry : checkData.entrySet()){
			// The key sent to the stock helper is the group type for in-stock and receipt groups,
			// and pur_instock for the outsourced and process settlement groups.
			String entryNumber = entry.getKey();
			srcBillType = entry.getKey();
			if (CheckUtils.isPurInstock(srcBillType)) {
				entity = "im_purinbill";
			} else if (CheckUtils.isPurReciept(srcBillType)) {
				entity = "im_purreceivebill";
			}
			if ("im_mdc_omcmplinbill".equals(srcBillType)) {
				entity = "im_mdc_omcmplinbill";
				entryNumber = "pur_instock";
			}
			if ("sfc_processsettlebill".equals(srcBillType)) {
				entity = "sfc_processsettlebill";
				entryNumber = "pur_instock";
			}
			// One map is shared by every group and overwritten each time, so the helper only sees
			// the current group's entity. The caller's map is changed as well.
			customParamMap.put("srcbilltype", entity);

			// 只查询采购入库、采购收货、委外完工入库及工序结算来源
			if (CheckUtils.isPurInstock(srcBillType) || CheckUtils.isPurReciept(srcBillType)
					|| "im_mdc_omcmplinbill".equals(srcBillType) || "sfc_processsettlebill".equals(srcBillType)) {
				// Only purchase in-stock, purchase receipt, outsourced completion in-bill and
				// process settlement groups are queried; rows in any other group find no source
				// quantity and fall back to their own quantities.
				checkAvailableDataMap.putAll(PurStockAvailableMatchBasicQtyHelper.assembleMatchAvailableBasicQty(entryNumber, entry.getValue(), customParamMap));
			}
		}
		// Results from all groups are merged with putAll, so an id returned by two groups keeps
		// whichever group ran last.
		return checkAvailableDataMap;
	}

}
