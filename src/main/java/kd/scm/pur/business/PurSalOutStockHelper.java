/*
 * Recomputes purchase out-stock quantities and writes them back to purchase orders and delivery
 * schedules, builds show parameters for the resulting bills, and reads the parameters that decide
 * automatic receipt. The main path is closePurSaloutStock. From receipt entries it finds the
 * linked out-stock entries, sets their entry status and saves them. It then either sums acceptance
 * tax amounts onto orders, or runs getPoEntryIdBasicQtyMap and updateSrcOrderData once per scene
 * before recalcDeliveryScheduleOutStockQty. Quantities pass between methods in maps keyed by the
 * order entry id as a string, with a second key of the id plus the suffix basicqty for base-unit
 * figures. The class keeps no state apart from its logger.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.helper.transfer.SRMTransferDataHelper;
import kd.scm.common.helper.transfer.entity.TransferInfo;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.PurSysParamUtils;

/**
 * pur_saloutstock采购出库单-帮助类
 */
public final class PurSalOutStockHelper {

    /**
     * Logger shared by the static methods: it records the quantity map built in
     * getPoEntryIdBasicQtyMap and failures in assembleAutoExtEntryPro.
     */
    private static final Log log = LogFactory.getLog(PurSalOutStockHelper.class);

    /**
     * 构建打开单据的显示参数：多条时打开列表，一条时以查看状态打开单据
     *
     * @param pkSet 主表单据id
     * @return 显示参数，pkSet 为空时返回 null
     */
    public static FormShowParameter assembleShowParameter(String entityNumber, String formNumber, List<Long> pkSet) {
        // Stays null when pkSet is null or empty, so callers must check the result before showing
        // it.
        FormShowParameter formShowParameter = null;
        if (pkSet != null && !pkSet.isEmpty()) {
            // More than one id opens a list of entityNumber filtered to those ids. A single id
            // opens the bill form formNumber directly, so the two branches use different form
            // numbers.
            if (pkSet.size() > 1) {
                formShowParameter = new ListShowParameter();
                // Custom flag read by the list form; it is set only in the list branch.
                formShowParameter.setCustomParam("isOpenNewTab", Boolean.TRUE);
                ((ListShowParameter) formShowParameter).setBillFormId(entityNumber);
                ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", pkSet));
            } else {
                formShowParameter = new BillShowParameter();
                formShowParameter.setFormId(formNumber);
                ((BillShowParameter) formShowParameter).setPkId(pkSet.get(0));
                ((BillShowParameter) formShowParameter).setBillStatus(BillOperationStatus.VIEW);
            }
            // Both kinds of parameter open as a new tab in the main page.
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        }
        return formShowParameter;
    }

    /**
     * 按 dsentryid 汇总分录剩余数量，回写订货提前期的关联出库数量
     *
     * @param rowList 分录数据包
     * @param isClose 是否关闭
     */
    public static void writeBackRelateOutStockQty(List<DynamicObject> rowList, boolean isClose) {
        // Keyed by the delivery schedule entry id parsed as a long. Insertion order keeps the
        // order in which links first appear when the map is handed on.
        Map<Long, Map<String, BigDecimal>> paramMap = new LinkedHashMap<>(56);
        for (DynamicObject row : rowList) {
            String dsentryid = row.getString("dsentryid");
            // Rows without a schedule link (empty or "0") are skipped. The value read must not be
            // null, since isEmpty is called on it directly.
            if (!dsentryid.isEmpty() && !"0".equals(dsentryid)) {
                Long srcEntryId = Long.parseLong(dsentryid);
                // Per-row remaining quantity in the order unit and base unit, negated when closing
                // (see assembleMinQty).
                Map<String, BigDecimal> rowDataMap = assembleMinQty(row, isClose);
                Map<String, BigDecimal> dataMap = paramMap.get(srcEntryId);
                if (dataMap != null) {
                    // 同一 dsentryid 的多行数量合并
                    dataMap.put("qty", dataMap.get("qty").add(rowDataMap.get("qty")));
                    dataMap.put("basicqty", dataMap.get("basicqty").add(rowDataMap.get("basicqty")));
                    paramMap.put(srcEntryId, dataMap);
                } else {
                    paramMap.put(srcEntryId, rowDataMap);
                }
            }
        }
        // Nothing is written back when no row carries a link.
        if (!paramMap.isEmpty()) {
            // Hands the per-entry qty and basicqty deltas to PurDeliveryScheduleHelper, which
            // applies them to the related out-stock quantities.
            PurDeliveryScheduleHelper.updateRelateSalOutQty(paramMap);
        }
    }

    /**
     * Remaining quantity of a row is qty minus the larger of received and stocked-in, taken as the
     * smaller of the two differences. Example: qty 10, received 6, stocked-in 4 gives 6 and 4, so
     * 4. Null received or stocked-in counts as zero, but qty itself must be present.
     */
    private static Map<String, BigDecimal> assembleMinQty(DynamicObject materialRow, Boolean ifClose) {
        // 数量
        BigDecimal qty = materialRow.getBigDecimal("qty");
        // 累计收货数量
        BigDecimal sumreceiptqty = materialRow.getBigDecimal("sumreceiptqty");
        sumreceiptqty = sumreceiptqty == null ? BigDecimal.ZERO : sumreceiptqty;
        // 累计入库数量
        BigDecimal suminstockqty = materialRow.getBigDecimal("suminstockqty");
        suminstockqty = suminstockqty == null ? BigDecimal.ZERO : suminstockqty;
        // 数量-累计入库数量
        BigDecimal qtyLessInstock = qty.subtract(suminstockqty);
        // 数量-累计收货数量
        BigDecimal qtyLessReceipt = qty.subtract(sumreceiptqty);
        // 取两者较小值
        BigDecimal minSubtract = qtyLessInstock.min(qtyLessReceipt);
        // 计量单位
        DynamicObject unitObj = materialRow.getDynamicObject("unit");
        // 基本单位
        DynamicObject basicUnitObj = materialRow.getDynamicObject("basicunit");
        // 物料
        DynamicObject materialObj = materialRow.getDynamicObject("material");
        // 换算为基本单位数量
        BigDecimal minBaseSubtract = CommonUtil.getDesQtyConv(materialObj, unitObj, minSubtract, basicUnitObj);

        // The base figure comes from converting minSubtract with the material's conversion from
        // unit to basicunit. The map holds exactly the keys qty and basicqty, which
        // writeBackRelateOutStockQty adds up.
        Map<String, BigDecimal> rowMap = new HashMap<>(2);
        // When closing, both figures are negated so the receiving sum lowers the schedule; in the
        // example above a close passes -4.
        rowMap.put("qty", ifClose ? minSubtract.negate() : minSubtract);
        rowMap.put("basicqty", ifClose ? minBaseSubtract.negate() : minBaseSubtract);
        return rowMap;

    }

    /**
     * 重新计算订货提前期出库数量（pur_deliveryschedule）。
     * 按引用同一订货提前期分录的全部采购出库单分录全量重算。
     *
     * @param rowList 本次操作涉及的采购出库单行数据包（用于提取 dsentryid，定位受影响的订货提前期分录）
     */
    @SuppressWarnings("checkstyle:MethodLength")
    public static void recalcDeliveryScheduleOutStockQty(List<DynamicObject> rowList) {
        // Step 1: 从当前单据行中收集所有关联的 dsentryid
        Set<String> dsEntryIds = new HashSet<>(64);
        // Collects the distinct schedule entry ids of the operated rows; an empty value or "0"
        // means no link.
        for (DynamicObject row : rowList) {
            String dsentryid = row.getString("dsentryid");
            if (StringUtils.isEmpty(dsentryid) || "0".equals(dsentryid)) {
                continue;
            }
            dsEntryIds.add(dsentryid);
        }
        // Without any linked entry, neither the query nor the save runs.
        if (dsEntryIds.isEmpty()) {
            return;
        }

        // Step 2: 查询所有引用上述 dsentryid 的采购出库单分录，用于重算
        QFilter dsFilter = new QFilter("materialentry.dsentryid", "in", dsEntryIds);
        // Fields are aliased so the Row getters below use short names. Both order-unit and
        // base-unit receipt and stock-in sums are read because closed entries are counted from
        // them.
        String selectFields = "materialentry.dsentryid dsentryid,"
            + "materialentry.qty qty,"
            + "materialentry.basicqty basicqty,"
            + "materialentry.entrystatus entrystatus,"
            + "materialentry.sumreceiptqty sumreceiptqty,"
            + "materialentry.sumreceiptbaseqty sumreceiptbaseqty,"
            + "materialentry.suminstockqty suminstockqty,"
            + "materialentry.suminstockbaseqty suminstockbaseqty";
        // Totals per schedule entry are summed over every stored out-stock entry referencing it,
        // not only the rows passed in. The result therefore replaces the schedule figures outright
        // instead of adjusting them.
        Map<Long, BigDecimal> dsEntryQtyMap = new HashMap<>(64);  // 每个 dsentryid 对应的合计数量
        Map<Long, BigDecimal> dsEntryBasicQtyMap = new HashMap<>(64);  // 每个 dsentryid 对应的合计基本数量
        // try-with-resources closes the DataSet even when parsing a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("recalcDSOutStockQty",
            "pur_saloutstock", selectFields, new QFilter[] {dsFilter}, "id")) {
            while (dataSet.hasNext()) {
                Row dataRow = dataSet.next();
                String dsentryidStr = dataRow.getString("dsentryid");
                if (StringUtils.isEmpty(dsentryidStr) || "0".equals(dsentryidStr)) {
                    continue;
                }
                Long dsEntryId = Long.parseLong(dsentryidStr);
                String entrystatus = dataRow.getString("entrystatus");
                BigDecimal effectiveQty;
                BigDecimal effectiveBasicQty;
                // A closed entry (B) counts what actually arrived: the larger of received and
                // stocked-in, with nulls as zero. Example: received 6, stocked-in 8 gives 8. Any
                // other status counts the full entry quantity.
                if ("B".equals(entrystatus)) {
                    // B: 取累计收货数量与累计入库数量的较大值
                    BigDecimal sumreceiptqty = dataRow.getBigDecimal("sumreceiptqty");
                    sumreceiptqty = sumreceiptqty == null ? BigDecimal.ZERO : sumreceiptqty;
                    BigDecimal suminstockqty = dataRow.getBigDecimal("suminstockqty");
                    suminstockqty = suminstockqty == null ? BigDecimal.ZERO : suminstockqty;
                    effectiveQty = sumreceiptqty.max(suminstockqty);
                    // B: 基本数量也取累计收货基本数量与累计入库基本数量的较大值
                    BigDecimal sumreceiptbaseqty = dataRow.getBigDecimal("sumreceiptbaseqty");
                    sumreceiptbaseqty = sumreceiptbaseqty == null ? BigDecimal.ZERO : sumreceiptbaseqty;
                    BigDecimal suminstockbaseqty = dataRow.getBigDecimal("suminstockbaseqty");
                    suminstockbaseqty = suminstockbaseqty == null ? BigDecimal.ZERO : suminstockbaseqty;
                    effectiveBasicQty = sumreceiptbaseqty.max(suminstockbaseqty);
                } else {
                    // 其他状态: 取分录数量
                    effectiveQty = dataRow.getBigDecimal("qty");
                    // These are taken as stored. If one open entry of qty 5 and one closed entry
                    // with received 3 share a schedule entry, the total becomes 8.
                    effectiveBasicQty = dataRow.getBigDecimal("basicqty");
                }
                // 同一订货提前期分录可能被多行引用，累加
                dsEntryQtyMap.merge(dsEntryId, effectiveQty, BigDecimal::add);
                dsEntryBasicQtyMap.merge(dsEntryId, effectiveBasicQty, BigDecimal::add);
            }
        }

        // Step 3: 加载对应的订货提前期物料分录（含状态和承诺基本数量用于状态计算）
        Set<Long> dsEntrylongIds = dsEntryIds.stream().map(Long::parseLong).collect(Collectors.toSet());
        // Loads the schedule bills owning the affected entries, with only the listed entry fields,
        // so that they can be changed and saved.
        DynamicObject[] deliveryschedules = BusinessDataServiceHelper.load("pur_deliveryschedule",
            "id,billno," +
                "materialentry.entrystatus," +
                "materialentry.promisebasicqty," +
                "materialentry.sumoutstockqty," +
                "materialentry.sumoutstockbaseqty," +
                "materialentry.relateoutstockqty," +
                "materialentry.relateoutstockbasicqty",
            new QFilter[] {new QFilter("materialentry.id", "in", dsEntrylongIds)});
        // Step 4: 遍历每个订货提前期分录，用合计数量回写，并重算状态
        for (DynamicObject bill : deliveryschedules) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("materialentry");
            // Properties are resolved once per bill from the entry type and then written with
            // setValue on each entry.
            DynamicObjectType entryType = entries.getDynamicObjectType();
            DynamicProperty entrystatusProp = entryType.getProperty("entrystatus");
            DynamicProperty promisebasicqtyProp = entryType.getProperty("promisebasicqty");
            DynamicProperty sumoutstockqtyProp = entryType.getProperty("sumoutstockqty");
            DynamicProperty sumoutstockbaseqtyProp = entryType.getProperty("sumoutstockbaseqty");
            DynamicProperty relateoutstockqtyProp = entryType.getProperty("relateoutstockqty");
            DynamicProperty relateoutstockbasicqtyProp = entryType.getProperty("relateoutstockbasicqty");
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                // A loaded bill may hold entries that were not affected; those keep their current
                // values and status.
                if (!dsEntrylongIds.contains(entryId)) {
                    continue;
                }
                // 用重算结果覆盖分录的出库数量
                BigDecimal newQty = dsEntryQtyMap.getOrDefault(entryId, BigDecimal.ZERO);
                BigDecimal newBasicQty = dsEntryBasicQtyMap.getOrDefault(entryId, BigDecimal.ZERO);
                // The cumulative and the related out-stock fields receive the same recomputed
                // totals.
                sumoutstockqtyProp.setValue(entry, newQty);
                sumoutstockbaseqtyProp.setValue(entry, newBasicQty);
                // 更新关联出库单数量
                relateoutstockqtyProp.setValue(entry, newQty);
                relateoutstockbasicqtyProp.setValue(entry, newBasicQty);
                // 重新计算状态:
                // promisebasicqty > newBasicQty → A; 否则 → B
                BigDecimal promiseBasicQty = (BigDecimal) promisebasicqtyProp.getValue(entry);
                // Status rule: A while the promised base quantity still exceeds the out-stock base
                // total, otherwise B. Example: promise 10 with total 8 gives A, and a total of 10
                // gives B. promisebasicqty must not be null.
                if (promiseBasicQty.compareTo(newBasicQty) > 0) {
                    entrystatusProp.setValue(entry, "A");
                } else {
                    entrystatusProp.setValue(entry, "B");
                }
            }
        }

        // Saves only when some schedule bill was loaded.
        if (deliveryschedules.length > 0) {
            SRMStoreDataTraceHelper.saveStoreData(deliveryschedules);
        }
    }

    /**
     * 查询已确认采购订单中状态为 A 的分录的累计出库基本数量
     *
     * @return 采购订单分录id 对应 基本数量已出库
     */
    public static Map<String, BigDecimal> getSalOutStockBasicQty(List<String> pmOrderEntryIds) {
        // Result keyed by poentryid as a string. Ids with no matching order row are absent rather
        // than zero.
        Map<String, BigDecimal> haveStockBasicQtyMap = new HashMap<>();
        // Reads purchase order entries whose poentryid is in the list, limited to bill status C
        // and entry status A.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "pur_order",
                "materialentry.poentryid poentryid,materialentry.sumoutstockbaseqty sumoutstockbaseqty",
                new QFilter[]{new QFilter("materialentry.poentryid", "in", pmOrderEntryIds)
                        .and(new QFilter("billstatus", "=", "C")
                                .and(new QFilter("materialentry.entrystatus", "=", "A")))},
                "id");
             DataSet groupDataSet = dataSet.groupBy(new String[]{"poentryid", "sumoutstockbaseqty"}).sum(
                 "sumoutstockbaseqty").finish()) {
            // Grouping uses both poentryid and the summed field, so one id can come back as
            // several rows. The loop adds those rows back together per poentryid.
            while (groupDataSet.hasNext()) {
                Row row = groupDataSet.next();
                String poentryid = row.getString("poentryid");
                BigDecimal basicQty = haveStockBasicQtyMap.get(poentryid);
                if (basicQty == null) {
                    basicQty = BigDecimal.ZERO;
                }
                basicQty = basicQty.add(row.getBigDecimal("sumoutstockbaseqty"));
                haveStockBasicQtyMap.put(poentryid, basicQty);
            }
        }

        return haveStockBasicQtyMap;
    }

    /**
     * 更新关联的采购出库单（或验收申请）分录状态，并回写采购订单和订货提前期
     *
     * @param objs 单据数据包
     */
    public static void closePurSaloutStock(DynamicObject[] objs, String billOperationKey) {
        // Maps each linked out-stock entry id to the billno of the document in objs that
        // references it; a later document with the same link replaces an earlier one.
        Map<Long, String> saloutentryidMap = new HashMap<>(8);
        for (DynamicObject dyn : objs) {
            String receiptbillno = dyn.getString("billno");
            DynamicObjectCollection materialentrys = dyn.getDynamicObjectCollection("materialentry");
            for (DynamicObject entrydyn : materialentrys) {
                Long saloutentryid = entrydyn.getLong("saloutentryid");
                // Entries with a null or zero link carry no out-stock source and are ignored.
                if (saloutentryid == null || saloutentryid.longValue() == 0) {
                    continue;
                }
                saloutentryidMap.put(saloutentryid, receiptbillno);
            }
        }
        // Returns before any query when no entry is linked.
        if (saloutentryidMap.isEmpty()) {
            return;
        }

        String selectFields =
                "id,org,tarbilltype,materialentry.id entryid,materialentry.poentryid poentryid,materialentry.autorecbillno autorecbillno,"
                        + "materialentry.entrystatus entrystatus";
        QFilter qf = new QFilter("materialentry.id", "in", saloutentryidMap.keySet());
        // One result row per matching out-stock entry, carrying its bill id, org, target bill type
        // and auto receipt number.
        DynamicObjectCollection query = QueryServiceHelper.query("pur_saloutstock", selectFields, new QFilter[]{qf});

        List<Long> ids = new ArrayList<>();
        // Starts as "1" and is overwritten by every row with a non-empty tarbilltype. The last
        // such row therefore decides which entity all collected ids are loaded as.
        String tarbilltype = "1";
        for (DynamicObject dyn : query) {
            Long id = dyn.getLong("id");
            Long entryid = dyn.getLong("entryid");
            String autorecbillno = dyn.getString("autorecbillno");
            String receiptbillno = saloutentryidMap.get(entryid);
            String rowTarbilltype = dyn.getString("tarbilltype");
            Long org = dyn.getLong("org");
            if (!StringUtils.isEmpty(rowTarbilltype)) {
                tarbilltype = rowTarbilltype;
            }
            // The org parameter for closing on receipt audit is looked up once per result row.
            boolean recbillauditautoclose = PurSysParamUtils.recbillauditautocloseByOrg(org);
            // 分录自动生成的单据编号与当前单据一致时，不受组织参数控制
            if (StringUtils.isEmpty(receiptbillno) || !receiptbillno.equals(autorecbillno)) {
                if (!recbillauditautoclose) {
                    continue;
                }
            }
            // The same bill id can be added more than once when several of its entries match.
            ids.add(id);
        }
        if (ids.isEmpty()) {
            return;
        }

        String billKey = "pur_saloutstock";
        // Target type "2" means the linked bills are acceptance applications.
        if ("2".equals(tarbilltype)) {//验收申请
            billKey = "pur_accept_apply";
        }
        // Gathers the poentryid of every entry of the loaded bills, not only the entries that were
        // matched.
        Collection<String> srcPoEntryIds = new HashSet<>(1024);
        List<DynamicObject> rowList = new ArrayList<>(8);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(billKey);
        // Full bills are loaded because entry status is changed and the bills are saved back.
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), dt);
        for (DynamicObject dy : load) {
            DynamicObjectCollection materialentrys = dy.getDynamicObjectCollection("materialentry");
            // Every entry of each loaded bill gets its status set, not just the entry that was
            // linked.
            for (DynamicObject materialentry : materialentrys) {
                String poentryid = materialentry.getString("poentryid");
                srcPoEntryIds.add(poentryid);
                // 反审核 恢复分录状态
                if ("unaudit".equals(billOperationKey)) {
                    // 存在累计收货数量时状态为B，否则为A
                    if (materialentry.containsProperty("sumreceiptqty") && materialentry.containsProperty("sumreceiptbaseqty")) {
                        BigDecimal sumreceiptqty = materialentry.getBigDecimal("sumreceiptqty");
                        BigDecimal sumreceiptbaseqty = materialentry.getBigDecimal("sumreceiptbaseqty");
                        if (sumreceiptqty.compareTo(BigDecimal.ZERO) > 0 || sumreceiptbaseqty.compareTo(BigDecimal.ZERO) > 0) {
                            materialentry.set("entrystatus", "B");
                        } else {
                            materialentry.set("entrystatus", "A");
                        }
                    } else {
                        materialentry.set("entrystatus", "A");
                    }
                } else {
                    // 关闭分录行
                    materialentry.set("entrystatus", "B");
                }

                // Collected so the delivery schedule recalculation can find the schedule links of
                // these entries.
                rowList.add(materialentry);
            }
        }
        // Status changes are saved before the write-back below, whose queries read entry status
        // from the stored out-stock entries.
        SRMStoreDataTraceHelper.saveStoreData(load);
        // 回写源单
        if ("2".equals(tarbilltype)) {//验收申请
            // 回写采购订单分录的验收含税金额
            reverseWriteAcceptTaxAmount(srcPoEntryIds);
        } else {
            // 按暂存、提交、审核状态的出库单回写采购订单关联出库数量
            Map<String, BigDecimal> poEntryBasicQtyMapSave = getPoEntryIdBasicQtyMap(srcPoEntryIds, BillStatusEnum.SAVE);
            // The SAVE scene counts saved, submitted and audited bills and fills the related
            // quantity fields. The AUDIT pass that follows counts audited bills only and fills the
            // cumulative fields.
            updateSrcOrderData(poEntryBasicQtyMapSave, BillStatusEnum.SAVE);
            // 按已审核的出库单回写采购订单累计出库数量
            Map<String, BigDecimal> poEntryBasicQtyMap = getPoEntryIdBasicQtyMap(srcPoEntryIds, BillStatusEnum.AUDIT);
            updateSrcOrderData(poEntryBasicQtyMap, BillStatusEnum.AUDIT);
            // 重新计算订货提前期出库数量
            recalcDeliveryScheduleOutStockQty(rowList);
        }
    }

    /**
     * 汇总验收申请的含税金额并回写采购订单分录
     *
     * @param srcPoEntryIds 采购订单分录ids
     */
    public static void reverseWriteAcceptTaxAmount(Collection<String> srcPoEntryIds) {
        //按采购订单分录过滤
        QFilter qFilter = new QFilter("materialentry.poentryid", "in", srcPoEntryIds);

        //已确认金额、累计确认金额
        Map<String, BigDecimal> taxamountSum = new HashMap<>(8);
        // One row per acceptance application entry linked to the given order entries, with its
        // bill status and both amount fields.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("getPoEntryIdAcceptTaxAmountMap", "pur_accept_apply",
                "id,billstatus,materialentry.poentryid poentryid," +
                        "materialentry.entrystatus entrystatus," +
                        "materialentry.taxamount taxamount," +
                        "materialentry.sumaccepttaxamount sumaccepttaxamount", new QFilter[]{qFilter}, "id")) {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                BigDecimal relateapaccepttaxamount = BigDecimal.ZERO;
                BigDecimal sumapaccepttaxamount = BigDecimal.ZERO;
                String poEntryId = row.getString("poentryid");
                String entrystatus = row.getString("entrystatus");
                String billstatus = row.getString("billstatus");
                BigDecimal taxamount = row.getBigDecimal("taxamount");
                BigDecimal sumaccepttaxamount = row.getBigDecimal("sumaccepttaxamount");
                // A closed entry (B) counts its cumulative accepted amount for both totals; any
                // other entry counts its tax amount.
                if ("B".equals(entrystatus)) {
                    sumapaccepttaxamount = sumaccepttaxamount;
                    relateapaccepttaxamount = sumaccepttaxamount;
                } else {
                    sumapaccepttaxamount = taxamount;
                    relateapaccepttaxamount = taxamount;
                }
                // Bill status A or B overrides the above: nothing adds to the cumulative total,
                // and the related total takes the tax amount. Example: entry B with accepted 80
                // and tax 100 gives related 100, cumulative 0 under bill status A, but 80 and 80
                // under C.
                if ("A".equals(billstatus) || "B".equals(billstatus)) {
                    sumapaccepttaxamount = BigDecimal.ZERO;
                    //已确认金额
                    relateapaccepttaxamount = taxamount;
                }
                // Both totals share one map under composite keys of poentryid plus a suffix, and
                // they are summed across all applications of the same order entry.
                BigDecimal relateapaccepttaxamountOld = taxamountSum.get(poEntryId + "relateapaccepttaxamount") == null ?
                        BigDecimal.ZERO : taxamountSum.get(poEntryId + "relateapaccepttaxamount");
                BigDecimal sumaccepttaxamountOld = taxamountSum.get(poEntryId + "sumaccepttaxamount") == null ?
                        BigDecimal.ZERO : taxamountSum.get(poEntryId + "sumaccepttaxamount");
                //已确认金额
                taxamountSum.put(poEntryId + "relateapaccepttaxamount", relateapaccepttaxamountOld.add(relateapaccepttaxamount));
                //累计确认金额
                taxamountSum.put(poEntryId + "sumaccepttaxamount", sumaccepttaxamountOld.add(sumapaccepttaxamount));
            }
        }

        // 查询关联的采购订单
        Collection<Long> srcOrderIds = new HashSet<>(1024);
        // Finds the orders that contain any of the given entries, so only those are loaded and
        // changed.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("updateSrcOrderData", "pur_order", "id",
                new QFilter[]{new QFilter("materialentry.poentryid", "in", srcPoEntryIds)
                }, "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                srcOrderIds.add(row.getLong("id"));
            }
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(srcOrderIds.toArray(),
                EntityMetadataCache.getDataEntityType("pur_order"));
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("materialentry");
            DynamicObjectType rowsDynamicObjectType = rows.getDynamicObjectType();
            // 累计确认金额
            DynamicProperty sumapaccepttaxamountProperty = rowsDynamicObjectType.getProperty("sumapaccepttaxamount");
            // 已确认金额
            DynamicProperty relateapaccepttaxamountProperty = rowsDynamicObjectType.getProperty("relateapaccepttaxamount");
            for (DynamicObject row : rows) {
                // An order entry with no computed total keeps its current amount, because each
                // field is set only when its key exists.
                String poEntryId = row.getString("poentryid");
                //已确认金额
                String relateapaccepttaxamountKey = poEntryId + "relateapaccepttaxamount";
                BigDecimal relateapaccepttaxamount = taxamountSum.get(relateapaccepttaxamountKey);
                //累计确认金额
                String sumaccepttaxamountKey = poEntryId + "sumaccepttaxamount";
                BigDecimal sumaccepttaxamount = taxamountSum.get(sumaccepttaxamountKey);
                if (sumaccepttaxamount != null) {
                    sumapaccepttaxamountProperty.setValue(row, sumaccepttaxamount);
                }
                if (relateapaccepttaxamount != null) {
                    relateapaccepttaxamountProperty.setValue(row, relateapaccepttaxamount);
                }
            }
        }

        // The keys passed on are the composite keys with suffixes, not bare order entry ids.
        OrderUtil.updateOrderCfmStatus(dynamicObjects, new ArrayList<>(taxamountSum.keySet()));
    }


    /**
     * 获取 采购出库单 出库的数量和基本数量
     *
     * @param dynamicObjects 出库单
     * @return key为 poEntryId 时为数量，key为 poEntryId+"basicqty" 时为基本数量
     */
    public static Map<String, BigDecimal> getPoEntryIdBasicQtyMap(DynamicObject[] dynamicObjects, BillStatusEnum updateScene) {
        //收集采购订单分录id
        Collection<String> srcPoEntryIds = new HashSet<>(1024);
        // Collects the poentryid of every entry across all bills into a set, which removes
        // duplicates, then delegates to the collection overload.
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                String poEntryId = row.getString("poentryid");
                srcPoEntryIds.add(poEntryId);
            }
        }
        return getPoEntryIdBasicQtyMap(srcPoEntryIds, updateScene);
    }

    /**
     * 获取 采购出库单 已出库的数量和基本数量
     *
     * @param srcPoEntryIds 采购订单分录id
     * @return key为 poEntryId 时为数量，key为 poEntryId+"basicqty" 时为基本数量
     */
    public static Map<String, BigDecimal> getPoEntryIdBasicQtyMap(Collection<String> srcPoEntryIds, BillStatusEnum updateScene) {
        // Both DataSets are declared outside the try so that the finally block can close them on
        // any exit.
        DataSet queryDataSet = null;
        DataSet dataSet = null;
        try {
            Map<String, BigDecimal> poEntryBasicQtyMap = new HashMap<>(64);
            QFilter qFilter = new QFilter("materialentry.poentryid", "in", srcPoEntryIds);
            // The SAVE scene widens the filter to saved, submitted and audited bills; any other
            // scene matches its own status only. A null scene applies no status filter.
            if (updateScene != null) {
                if (BillStatusEnum.SAVE.getVal().equals(updateScene.getVal())) {
                    List<String> statusScene = new ArrayList<>(8);
                    statusScene.add(updateScene.getVal());
                    statusScene.add(BillStatusEnum.SUBMIT.getVal());
                    statusScene.add(BillStatusEnum.AUDIT.getVal());
                    qFilter.and(new QFilter("billstatus", "in", statusScene));
                } else {
                    qFilter.and(new QFilter("billstatus", "=", updateScene.getVal()));
                }
            }
            // Reads one row per out-stock entry linked to the given order entries, with units and
            // material for base-unit conversion.
            queryDataSet = QueryServiceHelper.queryDataSet("getPoEntryIdBasicQtyMap", "scp_saloutstock",
                    "materialentry.material material,materialentry.basicunit basicunit,materialentry.unit unit,"
                            + "materialentry.qty qty,materialentry.basicqty basicqty,"
                            + "materialentry.entrystatus entrystatus, "
                            + "materialentry.sumreceiptqty sumreceiptqty,materialentry.suminstockqty suminstockqty,"
                            + "materialentry.poentryid poentryid,materialentry.sumreceiptbaseqty sumreceiptbaseqty,materialentry.suminstockbaseqty suminstockbaseqty",
                    new QFilter[]{qFilter}, "id");
            // The copy is taken before the original is read. The first pass only gathers material
            // and unit ids; the second computes quantities.
            dataSet = queryDataSet.copy();
            Collection<Long> materialIds = new HashSet<>(1024);
            Collection<Long> unitIds = new HashSet<>(1024);
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                materialIds.add(row.getLong("material"));
                unitIds.add(row.getLong("unit"));
                unitIds.add(row.getLong("basicunit"));
            }
            // Materials and units are fetched in two batch cache loads so that the second pass can
            // convert without a lookup per row.
            Map<Object, DynamicObject> materialCaches = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(),
                    "bd_material");
            Map<Object, DynamicObject> measureunitsCache = BusinessDataServiceHelper.loadFromCache(unitIds.toArray(),
                    "bd_measureunits");
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String poEntryId = row.getString("poentryid");
                String poEntryIdBasicQtyKey = poEntryId + "basicqty";
                BigDecimal basicQty = row.getBigDecimal("basicqty");
                BigDecimal qty = row.getBigDecimal("qty");
                String entrystatus = row.getString("entrystatus");

                Object material = row.get("material");
                Object unit = row.get("unit");
                Object basicunit = row.get("basicunit");
                //累计入库
                BigDecimal suminstockqty = row.getBigDecimal("suminstockqty");
                // Base stocked-in quantity stays zero unless the stocked-in quantity is positive.
                // It is then the stored base value when unit and basic unit are the same,
                // otherwise the stocked-in quantity converted from unit to basic unit.
                BigDecimal suminstockbaseqty = BigDecimal.ZERO;
                if (suminstockqty.compareTo(BigDecimal.ZERO) > 0) {
                    if (suminstockbaseqty.compareTo(BigDecimal.ZERO) == 0) {
                        if (unit.equals(basicunit)) {
                            suminstockbaseqty = row.getBigDecimal("suminstockbaseqty");
                        } else {
                            suminstockbaseqty = CommonUtil.getDesQtyConv(materialCaches.get(material), measureunitsCache.get(unit), suminstockqty, measureunitsCache.get(basicunit));
                        }
                    } else {
                        suminstockbaseqty = row.getBigDecimal("suminstockbaseqty");
                    }
                }
                //累计收货
                BigDecimal sumreceiptqty = row.getBigDecimal("sumreceiptqty");
                BigDecimal sumreceiptBasicqty = row.getBigDecimal("sumreceiptbaseqty");
                // Received base quantity starts from the stored value and, when the received
                // quantity is positive, is taken or converted by the same unit rule.
                if (sumreceiptqty.compareTo(BigDecimal.ZERO) > 0) {
                    if (sumreceiptBasicqty.compareTo(BigDecimal.ZERO) == 0) {
                        if (unit.equals(basicunit)) {
                            sumreceiptBasicqty = row.getBigDecimal("sumreceiptbaseqty");
                        } else {
                            sumreceiptBasicqty = CommonUtil.getDesQtyConv(materialCaches.get(material), measureunitsCache.get(unit), sumreceiptqty, measureunitsCache.get(basicunit));
                        }
                    } else {
                        sumreceiptBasicqty = row.getBigDecimal("sumreceiptbaseqty");
                    }
                }
                BigDecimal maxStockQty = null;
                BigDecimal maxStockBasicQty = null;

                // 状态A取分录数量，状态B取累计入库与累计收货中的较大值，按采购订单分录累加
                BigDecimal orderQty = poEntryBasicQtyMap.get(poEntryId);
                if (orderQty == null) {
                    orderQty = BigDecimal.ZERO;
                }
                BigDecimal orderBasicQty = poEntryBasicQtyMap.get(poEntryIdBasicQtyKey);
                if (orderBasicQty == null) {
                    orderBasicQty = BigDecimal.ZERO;
                }
                // Picks the larger of stocked-in and received in the order unit and takes the base
                // figure from the same source; ties go to stocked-in. Example: stocked-in 5,
                // received 3 gives 5 with the stocked-in base figure.
                if (suminstockqty.compareTo(sumreceiptqty) >= 0) {
                    maxStockQty = suminstockqty;
                    maxStockBasicQty = suminstockbaseqty;
                } else {
                    maxStockQty = sumreceiptqty;
                    maxStockBasicQty = sumreceiptBasicqty;
                }
                // Status B adds the larger actual figure and status A adds the full entry
                // quantity. Any other status adds nothing, but its keys are still stored with the
                // running totals.
                if ("B".equals(entrystatus)) {
                    orderBasicQty = orderBasicQty.add(maxStockBasicQty);
                    orderQty = orderQty.add(maxStockQty);
                } else if ("A".equals(entrystatus)) {
                    orderBasicQty = orderBasicQty.add(basicQty);
                    orderQty = orderQty.add(qty);
                }
                // Example keys: entry "123" stores the unit total under "123" and the base total
                // under "123basicqty".
                poEntryBasicQtyMap.put(poEntryId, orderQty);
                poEntryBasicQtyMap.put(poEntryIdBasicQtyKey, orderBasicQty);
            }
            // Every requested id receives both keys, zero when no bill matched. updateSrcOrderData
            // therefore resets such order entries instead of skipping them.
            srcPoEntryIds.forEach(row -> {
                String poEntryIdBasicQtyKey = row + "basicqty";
                if (!poEntryBasicQtyMap.containsKey(row)) {
                    poEntryBasicQtyMap.put(row, BigDecimal.ZERO);
                }
                if (!poEntryBasicQtyMap.containsKey(poEntryIdBasicQtyKey)) {
                    poEntryBasicQtyMap.put(poEntryIdBasicQtyKey, BigDecimal.ZERO);
                }
            });
            if (log.isInfoEnabled()) {
                log.info("ScpSalOutStockBillHelper#getPoEntryIdBasicQtyMap#poEntryBasicQtyMap:{}", SerializationUtils.toJsonString(poEntryBasicQtyMap));
            }
            return poEntryBasicQtyMap;
        } finally {
            if (queryDataSet != null) {
                queryDataSet.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }


    }

    /**
     * 获取 scp_moduleconsume 的 consumemoment 参数
     *
     * @return 参数值，为空时返回 order
     */
    public static String getConsumeMoment() {
        String consumeMoment = null;
        // Any failure reading the parameter is recorded through the exception trace helper and
        // treated as unset.
        try {
            consumeMoment = (String) ParamUtil.getBillParam("scp_moduleconsume", "consumemoment");
        } catch (Exception exception) {
            SRMStoreExceptionTraceHelper.saveExceptionData(exception);
        }
        // A null or empty value falls back to "order".
        return StringUtils.isEmpty(consumeMoment) ? "order" : consumeMoment;
    }

    /**
     * 按场景回写采购订单分录的出库数量：审核场景回写累计出库数量，暂存场景回写关联出库数量
     *
     * @param poEntryBasicQtyMap 采购订单分录id对应数量及基本数量
     */
    public static void updateSrcOrderData(Map<String, BigDecimal> poEntryBasicQtyMap, BillStatusEnum updateScene) {
        // 查询关联的采购订单
        Collection<Long> srcOrderIds = new HashSet<>(1024);
        // The filter uses every key of the map, both bare ids and the suffixed ones.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("updateSrcOrderData", "scp_order", "id",
                new QFilter[]{new QFilter("materialentry.poentryid", "in", poEntryBasicQtyMap.keySet())
                }, "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                srcOrderIds.add(row.getLong("id"));
            }
        }
        // Loads full order bills so that entry fields can be set.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(srcOrderIds.toArray(),
                EntityMetadataCache.getDataEntityType("scp_order"));
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("materialentry");
            DynamicObjectType rowsDynamicObjectType = rows.getDynamicObjectType();
            //关联采购出库单-数量
            DynamicProperty relateOutStockQtyProperty = rowsDynamicObjectType.getProperty("relateoutstockqty");
            //关联采购出库单-基本数量
            DynamicProperty relateOutStockBaseQtyProperty = rowsDynamicObjectType.getProperty("relateoutstockbaseqty");
            //累计采购出库单-数量
            DynamicProperty sumOutStockQtyProperty = rowsDynamicObjectType.getProperty("sumoutstockqty");
            //累计采购出库单-基本数量
            DynamicProperty sumOutStockBaseQtyProperty = rowsDynamicObjectType.getProperty("sumoutstockbaseqty");
            for (DynamicObject row : rows) {
                String poEntryId = row.getString("poentryid");
                BigDecimal orderQty = poEntryBasicQtyMap.get(poEntryId);
                String poEntryIdBasicQtyKey = poEntryId + "basicqty";
                BigDecimal orderBasicQty = poEntryBasicQtyMap.get(poEntryIdBasicQtyKey);
                // Entries lacking either total are left unchanged.
                if (orderBasicQty == null || orderQty == null) {
                    continue;
                }
                // The AUDIT scene writes the cumulative out-stock fields and the SAVE scene writes
                // the related fields. Any other scene changes no field, but the orders are still
                // passed to updateOrderCfmStatus.
                if (BillStatusEnum.AUDIT.equals(updateScene)) {
                    sumOutStockBaseQtyProperty.setValue(row, orderBasicQty);
                    sumOutStockQtyProperty.setValue(row, orderQty);
                } else if (BillStatusEnum.SAVE.equals(updateScene)) {
                    relateOutStockBaseQtyProperty.setValue(row, orderBasicQty);
                    relateOutStockQtyProperty.setValue(row, orderQty);
                }
            }
        }
        OrderUtil.updateOrderCfmStatus(dynamicObjects, new ArrayList<>(poEntryBasicQtyMap.keySet()));
    }

    /**
     * 获取自动入库扩展点的 SDK 分录映射
     *
     * @return SDK 分录映射
     */
    public static Map<String, String> assembleAutoExtEntryPro(){
        Map<String, String> sdkEntryMap = new LinkedHashMap<>(16);
        // Reads the transfer configuration registered under srmautostock.
        TransferInfo transferInfo = SRMTransferDataHelper.getTransferInfo("srmautostock");
        Map<String, Object> transferTypeMap = transferInfo.getTransferTypeMap();
        // An empty type map yields an empty result.
        if (!transferTypeMap.isEmpty()) {
            // Missing keys fall back to the built-in extension number and interface name.
            String number = (String) transferTypeMap.getOrDefault("number", "SCM_SCP_AUTOSTOCK_SUPPORT");
            String anInterface = (String) transferTypeMap.getOrDefault("interface",
                    "kd.sdk.scm.scp.extpoint.IAutoStockSupport");
            Class<?> type = null;
            try {
                // Resolves the interface type by name, then builds the entry mapping with
                // AutoPurAcceptBillSupportDefault as the default implementation.
                type = TypesContainer.getOrRegister(anInterface);
                sdkEntryMap.putAll(SDKTransferHelper.getSDKEntryMap(number, type, AutoPurAcceptBillSupportDefault.class));
            } catch (Throwable throwable) {
                log.error(throwable);
            }
        }
        return sdkEntryMap;
    }

    /**
     * Flattens the entries of all bills into plain objects with six fields each: bill id, billno,
     * entry id, jointdatachannelid, poentryid and business type number.
     */
    public static List<DynamicObject> buildDynamicObjectData(DynamicObject[] dynamicObjects) {
        List<DynamicObject> dynamicObjectList = new ArrayList<>(1024);
        // Entries are gathered first, so the iterator walks them bill by bill in array order.
        Collection<DynamicObject> allRows = new ArrayList<>(1024);
        for (DynamicObject bill : dynamicObjects) {
            allRows.addAll(bill.getDynamicObjectCollection("materialentry"));
        }
        DataSet dataSet = null;
        try {
            Iterator<DynamicObject> allRowsIterator = allRows.iterator();
            // The field order here must match the order of the array returned by next().
            RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DataType.LongType), new Field("billno", DataType.StringType), new Field("entryid", DataType.LongType), new Field("jointdatachannelid", DataType.StringType), new Field("poentryid", DataType.StringType), new Field("businesstype", DataType.StringType)});
            // The anonymous iterator feeds rows lazily; each entry is read only when the DataSet
            // pulls it.
            dataSet = Algo.create("buildDynamicObjectData").createDataSet(new Iterator<Object[]>() {

                @Override
                public boolean hasNext() {
                    return allRowsIterator.hasNext();
                }

                @Override
                public Object[] next() {
                    DynamicObject row = allRowsIterator.next();
                    // Bill-level values come from the entry's parent object.
                    DynamicObject bill = (DynamicObject)row.getParent();
                    Long id = bill.getLong("id");
                    String billNo = bill.getString("billno");
                    Long entryid = row.getLong("id");
                    String jointdatachannelid = row.getString("jointdatachannelid");
                    String poentryid = row.getString("poentryid");
                    DynamicObject businesstype = bill.getDynamicObject("businesstype");
                    // An empty string stands for a bill without a business type.
                    String businesstypeNumber = "";
                    if (businesstype != null) {
                        businesstypeNumber = businesstype.getString("number");
                    }

                    return new Object[]{id, billNo, entryid, jointdatachannelid, poentryid, businesstypeNumber};
                }
            }, rowMeta);
            ORM orm = ORM.create();
            // Converting the DataSet consumes every row and copies the results into the returned
            // list.
            dynamicObjectList.addAll(orm.toPlainDynamicObjectCollection(dataSet));
            return dynamicObjectList;
        } finally {
            // The DataSet is closed even when the conversion fails.
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * Decides per org whether receipt bills are created automatically, combining the global flag,
     * the org flag and the org's bill type parameter.
     */
    public static Map<Long, Boolean> verifyAutoReceiptBill(Collection<Long> unitOrgIds){
        String paramKey = "autocreatebilltype";
        Map<Long, Boolean> resultMap = new HashMap<>(unitOrgIds.size());
        for (Long unitOrg : unitOrgIds) {
            // The default flag is read again for every org; the org-level value replaces it when
            // present.
            Boolean isAutoReceive = ParamUtil.getBooleanParam("eae607fb000143ac", "isautoreceive");
            Map<String, Object> sysParaMap =
                    ParamUtil.getSysParameter("eae607fb000143ac", unitOrg.toString());
            Object paramValue = sysParaMap.get(paramKey);
            // 组织级参数覆盖单据级参数
            Object orgAutoReceive = sysParaMap.get("isautoreceive");
            if (orgAutoReceive != null) {
                isAutoReceive = Boolean.valueOf(orgAutoReceive.toString());
            }
            // When a bill type is configured, the result is true only if auto receive is on and
            // the type is "receiptbill". Example: flag on with "receiptnotice" gives false.
            // Without a configured type the flag itself is returned.
            if (paramValue != null) {
                if (isAutoReceive && "receiptbill".equals(paramValue)) {
                    resultMap.put(unitOrg, Boolean.TRUE);
                } else {
                    resultMap.put(unitOrg, Boolean.FALSE);
                }
            } else {
                resultMap.put(unitOrg, isAutoReceive);
            }
        }
        return resultMap;
    }

    /**
     * Same parameter reading as verifyAutoReceiptBill, but it tests for receipt notices.
     */
    public static Map<Long, Boolean> verifyAutoReceiptNoticeBill(Collection<Long> unitOrgIds){
        String paramKey = "autocreatebilltype";
        //默认false
        Map<Long, Boolean> resultMap = new HashMap<>(unitOrgIds.size());
        for (Long unitOrg : unitOrgIds) {
            Boolean isAutoReceive = ParamUtil.getBooleanParam("eae607fb000143ac", "isautoreceive");
            Map<String, Object> sysParaMap =
                    ParamUtil.getSysParameter("eae607fb000143ac", unitOrg.toString());
            Object paramValue = sysParaMap.get(paramKey);
            // 组织级参数覆盖单据级参数
            Object orgAutoReceive = sysParaMap.get("isautoreceive");
            if (orgAutoReceive != null) {
                isAutoReceive = Boolean.valueOf(orgAutoReceive.toString());
            }
            // Unlike verifyAutoReceiptBill, a missing bill type gives false here, because it never
            // equals "receiptnotice".
            if (isAutoReceive && "receiptnotice".equals(paramValue)) {
                resultMap.put(unitOrg, Boolean.TRUE);
            } else {
                resultMap.put(unitOrg, Boolean.FALSE);
            }
        }
        return resultMap;
    }
}
