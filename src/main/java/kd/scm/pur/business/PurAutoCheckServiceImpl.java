/*
 * Builds purchase reconciliation (pur_check) bills from stock data and logs each automatic run.
 * getData runs every registered check-mapping plugin through a PurCheckServiceImpl and unions
 * their result sets, newest first. It then turns the rows into pur_check detail objects, fills in
 * line type, data channel, control criterion, group key and material name, and adds one summary
 * row per group key with its decimal fields totalled. createCheckBySumData takes such summary and
 * detail lists and turns each summary row into a new saved-state pur_check. Detail lines with a
 * matching group key become material entries, and deduction-type lines move to the deduction
 * entry. savelog writes one pur_autocheck_log record per run.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.checkmapping.PurCheckServiceImpl;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.check.HandCheckUtil;
import kd.scm.common.util.invoice.PurInvoiceDeductionUtils;
import kd.scm.sccore.business.CheckAvailableBasicQtyHelper;
import kd.sdk.scm.common.extpoint.IPurInstockCheckMappingService;

/**
 * 采购自动生成对账单
 *
 */
public class PurAutoCheckServiceImpl {
    private final Log log = LogFactory.getLog(PurAutoCheckServiceImpl.class);
    private Set<String> extendFields;
    private Map<String, Set<String>> extendFieldsMap;
    private Map<String, Set<String>> extendGroups;
    private Set<String> removeGroups;
    private Boolean isPur;

    /**
     * The five values are passed unchanged to each PurCheckServiceImpl created in getData;
     * extendGroups and removeGroups also decide which fields make up the group key.
     */
    public PurAutoCheckServiceImpl(Set<String> extendFields, Map<String, Set<String>> extendFieldsMap,
            Map<String, Set<String>> extendGroups, Set<String> removeGroups, Boolean isPur) {
        this.extendFields = extendFields;
        this.extendFieldsMap = extendFieldsMap;
        this.extendGroups = extendGroups;
        this.removeGroups = removeGroups;
        this.isPur = isPur;
    }

    /**
     * Returns a map with "detail" (every row as a pur_check object) and, when any group exists,
     * "sum" (one totalled row per group key). It returns an empty map when no plugin yields data.
     */
    public Map<String, Object> getData(Map<String, Map<String, Object>> filterMap, Map<String, Object> customParams) {
        Map<String, Object> objectMap = new HashMap<>();
        List<String> plugins = PurCheckMappingUtils.findPurCheckMappingPlugin();
        PurCheckServiceImpl checkService = new PurCheckServiceImpl(extendFields, extendFieldsMap, extendGroups,
                removeGroups, isPur);
        DataSet dataSet = null;
        for (String plugin : plugins) {
            try {
                // Each plugin gets its own shallow copy of filterMap, so top-level keys added or
                // removed for one plugin do not carry into the next; the inner maps are still
                // shared.
                Map<String, Map<String, Object>> filterParamsMap = new HashMap<>();
                filterParamsMap.putAll(filterMap);
                Object newInstance = TypesContainer.createInstance(plugin);
                // Configured class names whose instance is not an IPurInstockCheckMappingService
                // are skipped without error.
                if (!(newInstance instanceof IPurInstockCheckMappingService)) {
                    continue;
                }
                IPurInstockCheckMappingService pluginService = (IPurInstockCheckMappingService)newInstance;
                // detailDataSet is closed when this block ends, so each non-null result is copied
                // before it is kept or unioned onto the accumulated set.
                try (DataSet detailDataSet = checkService.getData(pluginService, filterParamsMap, customParams, true)) {
                    if (detailDataSet != null) {
                        if (dataSet == null) {
                            dataSet = detailDataSet.copy();
                        } else {
                            // Results accumulate by union in plugin order. For example, plugins
                            // yielding 3 and 2 rows give a 5-row set.
                            dataSet = dataSet.union(detailDataSet.copy());
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including one thrown by a plugin, ends the loop and is rethrown as
                // a KDException carrying the original message and cause.
                throw new KDException(new ErrorCode("exception", e.getMessage()), "", e);
            }
        }

        if (dataSet == null) {
            return objectMap;
        }
        try {
            // 获得分组字段
            String[] groupby = checkService.getGrroupByFields(extendGroups, removeGroups, true);
            DynamicObject jointDataCache = SystemJointChannelHelper.getDefaultJointChannelData();
            List<String> decimalField = getDecimalFields();
            // Sorting by bill date, then bill number, both descending, fixes the detail order.
            // Because the first row seen for each group key becomes that group's summary template,
            // the template is the newest row in the group.
            dataSet = dataSet.orderBy(new String[] {"billdate desc", "billno desc"});
            // This copy is what is converted to objects, while the sorted dataSet itself is closed
            // in the finally block.
            try (DataSet detailDataSet = dataSet.copy()) {
                DynamicObjectCollection detailList =
                        ORMUtil.toDynamicObjectCollection(detailDataSet, "pur_check");

                Set<String> deductBill = PurCheckMappingUtils.getDeductBill();
                Map<String, Long> lineTypeByNumber = LineTypeUtil.getControlcriterionLineType();
                CheckAvailableBasicQtyHelper.assembleDetailBusinessDirect(detailList);
                for (DynamicObject detail : detailList) {
                    // 设置行类型、数据通道与控制标准
                    initClaimData(jointDataCache, deductBill, lineTypeByNumber, detail);
                    // The group key is computed after initClaimData, so any defaulted line type,
                    // channel or control criterion is already set if those fields are part of the
                    // group-by list.
                    detail.set("groupkey", checkService.getGroupKey(detail, groupby));
                }
                // Materials for all rows are fetched in one query before names are filled in.
                Map<Object, DynamicObject> materialDys = getMaterialsByIds(detailList);
                DataEntityPropertyCollection properties = detailList.getDynamicObjectType().getProperties();
                // The map holds the same collection object, so the material names set below also
                // appear in the returned "detail" list.
                objectMap.put("detail", detailList);
                for (DynamicObject detail : detailList) {
                    setMaterialName(materialDys, detail);
                }
                DynamicObjectCollection sumList = new DynamicObjectCollection();
                List<String> groupKeyList = new ArrayList<>(8);
                // This keeps group keys in first-appearance order. Each new key clones its first
                // detail row, which supplies all non-decimal values of the summary row.
                for (DynamicObject detail : detailList) {
                    String groupKeyStr = detail.getString("groupkey");
                    if (!groupKeyList.contains(groupKeyStr)) {
                        groupKeyList.add(groupKeyStr);
                        Object dynamicObjectNew = OrmUtils.clone(detail, false, false);
                        sumList.add((DynamicObject)dynamicObjectNew);
                    }
                }

                // For every summary row and every decimal property of pur_check, the values are
                // summed over the details with the same group key, replacing the cloned value. For
                // example, two rows in group K with amounts 10 and 5 give 15. The cost grows with
                // groups times properties times rows.
                for (DynamicObject sum : sumList) {
                    String groupKeyStr = sum.getString("groupkey");
                    for (IDataEntityProperty pro : properties) {
                        String name = pro.getName();
                        if (decimalField.contains(name)) {
                            BigDecimal value = BigDecimal.ZERO;
                            for (DynamicObject detail : detailList) {
                                String groupKeyDetailStr = detail.getString("groupkey");
                                if (groupKeyStr.equals(groupKeyDetailStr)) {
                                    value = value.add(detail.getBigDecimal(name));
                                }
                            }
                            sum.set(name, value);
                        }
                    }
                }
                if (!CollectionUtils.isEmpty(sumList)) {
                    objectMap.put("sum", sumList);
                }
            }
            return objectMap;
        }
        finally {
            // This closes the sorted result set on both the normal and the exceptional path after
            // the copy has been read.
            if(dataSet!=null) {
                dataSet.close();
            }
        }
    }

    /**
     * Distinct material ids are gathered into a set, so repeated materials are queried once. The
     * result is keyed by id; an empty detail list gives an empty map with no query.
     */
    private static Map<Object, DynamicObject> getMaterialsByIds(List<DynamicObject> purDetailList) {
        // 收集物料id
        Set<Long> materialIdSet = new HashSet<>(8);

        for (DynamicObject detail : purDetailList) {
            long materialId = detail.getLong("material");
            materialIdSet.add(materialId);
        }

        if (!CollectionUtils.isEmpty(materialIdSet)) {
            // 按物料id检索
            QFilter qf = new QFilter("id", "in", materialIdSet.toArray());
            Map<Object, DynamicObject> materialDys = BusinessDataServiceHelper.loadFromCache(
                    "bd_material", "id,number,name", new QFilter[] {qf});
            return materialDys;
        } else {
            return new HashMap<>(1);
        }
    }

    /**
     * A material name already present on the row is kept. The name from bd_material is filled in
     * only when the text is blank and the material was found in the loaded map.
     */
    private static void setMaterialName(Map<Object, DynamicObject> materialDys, DynamicObject detail) {
        if (StringUtils.isBlank(detail.getString("materialnametext"))) {
            Long materialId = detail.getLong("material");
            if (materialId != null) {
                DynamicObject materialDy = materialDys.get(materialId);
                if (materialDy != null) {
                    detail.set("materialnametext", materialDy.getString("name"));
                }
            }
        }
    }

    /**
     * 初始化明细的行类型、数据通道与控制标准
     */
    private void initClaimData(DynamicObject jointDataCache, Set<String> deductBill,
            Map<String, Long> lineTypeByNumber, DynamicObject detail) {
        // Rows whose source bill type is a deduction type get their line type from the
        // control-criterion mapping and are always switched to the default joint data channel.
        // Other rows only get the default channel when theirs is null, empty or a single space.
        String srcbilltype = detail.getString("srcbilltype");
        if (deductBill != null && deductBill.contains(srcbilltype)) {
            String controlcriterion = detail.getString("controlcriterion");
            if (lineTypeByNumber != null) {
                // The lookup uses the control criterion as read before the "0" default below is
                // applied.
                detail.set("linetype", lineTypeByNumber.get(controlcriterion));
            }
            detail.set("jointdatachannelid", jointDataCache.getString("id"));
        } else {
            String jointdatachannelid = detail.getString("jointdatachannelid");
            if (jointdatachannelid == null || "".equals(jointdatachannelid) || " ".equals(jointdatachannelid)) {
                detail.set("jointdatachannelid", jointDataCache.getString("id"));
            }
        }
        // A blank control criterion defaults to "0" for every row, deduction or not.
        String controlcriterion = detail.getString("controlcriterion");
        if(StringUtils.isBlank(controlcriterion)) {
            detail.set("controlcriterion", "0");
        }
    }

    /**
     * Reads the pur_check form metadata and returns the property keys that getData totals per
     * group.
     */
    private List<String> getDecimalFields() {
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData("pur_check");
        List<String> decimalField = PurCheckMappingUtils.getProQtyOrPriceEntitykey(formmeta);
        return decimalField;
    }

    /**
     * Builds one unsaved pur_check per summary row and returns them in sumList order. The dates
     * passed in fill datefrom and dateto. If either list is empty, it returns an empty list.
     */
    public List<DynamicObject> createCheckBySumData(List<DynamicObject> sumList, List<DynamicObject> purDetailList,
            Date curMonthStartdate, Date curMonthEnddate, Date nowdate) {
        List<DynamicObject> checkListDy = new ArrayList<>(8);
        if (CollectionUtils.isEmpty(sumList) || CollectionUtils.isEmpty(purDetailList)) {
            return checkListDy;
        }

        // Property keys are read only from the first summary row and the first detail row and then
        // applied to every row, so all rows of each list are expected to share one type.
        Map<String, String> keyMap = DynamicObjectUtil.getDynamicObjectKeyMap(sumList.get(0));
        Map<String, String> detailKeyMap = DynamicObjectUtil.getDynamicObjectKeyMap(purDetailList.get(0));
        Set<String> deductBill = PurCheckMappingUtils.getDeductBill();
        // These calls run on the detail list before any entry is copied, so whatever they set on
        // the details is carried into the entries.
        HandCheckUtil.buildVirtualData(purDetailList, "pur_instock");
        HandCheckUtil.buildVirtualData(purDetailList, "pur_return");
        for (DynamicObject sumdy : sumList) {
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("pur_check");
            String groupkey = sumdy.getString("groupkey");
            // Only properties that also exist on pur_check are copied from the summary row.
            for (Map.Entry<String, String> entry : keyMap.entrySet()) {
                String key = entry.getKey();
                if (newDynamicObject.containsProperty(key)) {
                    newDynamicObject.set(key, sumdy.get(key));
                }
            }
            // 关联供应商，带出往来单位
            Object supplier = newDynamicObject.get("supplier");
            if (supplier != null) {
                newDynamicObject.set("bizpartner", BizPartnerUtil.getBizPartnerBySupplier(supplier));
            }
            DynamicObjectCollection materialentrydy = newDynamicObject.getDynamicObjectCollection("materialentry");
            BigDecimal outSumAmount = BigDecimal.ZERO;
            BigDecimal inSumAmount = BigDecimal.ZERO;
            BigDecimal sumDiffamt = BigDecimal.ZERO;
            BigDecimal sumTax = BigDecimal.ZERO;
            Boolean inputamountBool = true;
            // 扣款金额
            BigDecimal deductsumtaxamount = BigDecimal.ZERO;
            Long deptPk = 0L;
            Long operatorgroupPk = 0L;
            Long operatorPk = 0L;
            Object taxtype = null;
            int seq = 1;
            // Each detail with the same group key becomes a material entry, so a bill is built by
            // scanning the whole detail list once per summary row.
            for (DynamicObject detaildy : purDetailList) {
                String groupkeydetail = detaildy.getString("groupkey");
                if (groupkey.equals(groupkeydetail)) {
                    DynamicObject addNew = materialentrydy.addNew();
                    for (Map.Entry<String, String> entry : detailKeyMap.entrySet()) {
                        String key = entry.getKey();
                        if (addNew.containsProperty(key)) {
                            addNew.set(key, detaildy.get(key));
                        }
                    }
                    String srcBillType = detaildy.getString("srcbilltype");
                    // Deduction lines keep their tax-inclusive amount out of the material totals:
                    // their amount and actual check amount are zeroed and their intaxamount goes
                    // only to deductsumtaxamount. Other lines feed both inSumAmount and
                    // outSumAmount.
                    if (deductBill.contains(srcBillType)) {
                        addNew.set("amount", BigDecimal.ZERO);
                        addNew.set("actcheckamount", BigDecimal.ZERO);
                        deductsumtaxamount =
                                deductsumtaxamount.add(CommonUtil.getBigDecimalPro(detaildy.get("intaxamount")));

                    } else {
                        inSumAmount = inSumAmount.add(CommonUtil.getBigDecimalPro(detaildy.get("intaxamount")));
                        outSumAmount = outSumAmount.add(CommonUtil.getBigDecimalPro(detaildy.get("amount")));
                        // The bill's tax type comes from the first non-deduction line of the
                        // group.
                        if (taxtype == null) {
                            taxtype = detaildy.get("taxtype");
                        }
                    }

                    // Sequence numbers run across all matched lines, deductions included. Removing
                    // deduction lines afterwards does not renumber the rest, so kept entries may
                    // read 1, 3, 4.
                    addNew.set("seq", seq);
                    seq++;

                    // Difference amount and tax are summed over all matched lines, deduction lines
                    // included.
                    sumDiffamt = sumDiffamt.add(CommonUtil.getBigDecimalPro(detaildy.get("diffamt")));
                    sumTax = sumTax.add(CommonUtil.getBigDecimalPro(detaildy.get("tax")));
                    Boolean inputamount = detaildy.getBoolean("inputamount");
                    // The bill-level inputamount stays true only if every matched line has it
                    // true; one null or false line makes it false.
                    if (inputamount == null || !inputamount) {
                        inputamountBool = false;
                    }
                    Object dept = detaildy.get("dept");
                    // Department, operator group and operator take the primary key from the last
                    // matched line that has one; if none do, they stay 0.
                    if (dept instanceof DynamicObject) {
                        deptPk = (Long)((DynamicObject)dept).getPkValue();
                    }
                    Object operatorgroup = detaildy.get("operatorgroup");
                    if (operatorgroup instanceof DynamicObject) {
                        operatorgroupPk = (Long)((DynamicObject)operatorgroup).getPkValue();
                    }
                    Object operator = detaildy.get("operator");
                    if (operator instanceof DynamicObject) {
                        operatorPk = (Long)((DynamicObject)operator).getPkValue();
                    }
                }
            }
            // 把应扣款的分录给移除物料行分录放置到扣款说明分录中
            DynamicObjectCollection entrys = newDynamicObject.getDynamicObjectCollection("materialentry");
            List<DynamicObject> deductEntrys = new ArrayList<>(8);
            // References are collected before removeIf runs, so the removed entries can still be
            // read when the deduction rows are filled.
            for (DynamicObject entry : entrys) {
                String srcBillType = entry.getString("srcbilltype");
                if (deductBill.contains(srcBillType)) {
                    // 如果是应扣款的分录，将其记录并放在扣款说明中
                    deductEntrys.add(entry);
                }
            }
            entrys.removeIf(entry -> deductBill.contains(entry.getString("srcbilltype")));
            if (!CollectionUtils.isEmpty(deductEntrys)) {
                DynamicObjectCollection deductentrys = newDynamicObject.getDynamicObjectCollection("deductentry");
                int seqIndex = 1;
                for (DynamicObject checkDeductEntry : deductEntrys) {
                    BigDecimal actchecktaxamount = checkDeductEntry.getBigDecimal("actchecktaxamount");
                    // 跳过含税金额为0的扣款分录
                    if (BigDecimal.ZERO.compareTo(actchecktaxamount) == 0) {
                        continue;
                    }
                    // Each kept deduction line becomes a new deduction row numbered consecutively
                    // from 1 and filled from the removed material entry.
                    DynamicObject deductentry = ORM.create().newDynamicObject(deductentrys.getDynamicObjectType());
                    deductentry.set("seq", seqIndex);
                    PurInvoiceDeductionUtils.setDeductInfo(deductentry, checkDeductEntry, "");
                    deductentrys.add(deductentry);
                    seqIndex++;
                }
                // The collections are set back on the bill only when at least one deduction line
                // existed.
                newDynamicObject.set("materialentry", entrys);
                newDynamicObject.set("deductentry", deductentrys);
            }
            // 生成单据，来源是自动生成，单据状态是暂存，确认状态是未确认，单据日期是当前日期
            newDynamicObject.set("billdate", new Date());
            newDynamicObject.set("origin", "2");
            newDynamicObject.set("datefrom", curMonthStartdate);
            newDynamicObject.set("dateto", curMonthEnddate);
            // Creator and modifier are both the user of the current request context.
            newDynamicObject.set("creator", Long.valueOf(RequestContext.get().getUserId()));
            newDynamicObject.set("createtime", new Date());
            newDynamicObject.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
            newDynamicObject.set("modifytime", new Date());
            newDynamicObject.set("billstatus", BillStatusEnum.SAVE.getVal());
            newDynamicObject.set("cfmstatus", ConfirmStatusEnum.UNCONFIRM.getVal());
            newDynamicObject.set("invtype", "1");
            newDynamicObject.set("invtypeid", 961639799666521088L);
            newDynamicObject.set("invdetail", "1");
            // 扣款金额按明细汇总带入
            newDynamicObject.set("deductsumtaxamount", deductsumtaxamount);
            // The total tax-inclusive amount is the non-deduction intaxamount plus the deduction
            // total. For example, 113 plus 20 gives 133, while sumamount_in stays 113.
            BigDecimal sumtaxamount = inSumAmount.add(deductsumtaxamount);
            newDynamicObject.set("sumtaxamount", sumtaxamount);
            newDynamicObject.set("sumamount", outSumAmount);
            newDynamicObject.set("sumamount_in", inSumAmount);
            newDynamicObject.set("sumdiffamt", sumDiffamt);
            newDynamicObject.set("sumtax", sumTax);
            newDynamicObject.set("inputamount", inputamountBool);
            newDynamicObject.set("dept", deptPk);
            newDynamicObject.set("operatorgroup", operatorgroupPk);
            newDynamicObject.set("operator", operatorPk);
            newDynamicObject.set("taxtype", taxtype);
            checkListDy.add(newDynamicObject);
        }
        return checkListDy;
    }

    /**
     * The run counts as failed when errorMsg is non-empty. In that case the message is stored with
     * flag "0"; otherwise flag "1" is stored with each bill's billno on its own line. startdate is
     * the caller's nowdate and enddate is the time of saving.
     */
    public void savelog(DynamicObject scheme, List<DynamicObject> checkListDy, StringBuilder errorMsg, Date nowdate,
            String errorlog_tag) {
        // 保存执行日志
        DynamicObject purautocheckdy = BusinessDataServiceHelper.newDynamicObject("pur_autocheck_log");
        String userName = RequestContext.get().getUserName();
        purautocheckdy.set("username", userName);
        purautocheckdy.set("opdate", new Date());
        purautocheckdy.set("opname", scheme.getString("name"));
        purautocheckdy.set("opdesc", scheme.getString("name"));

        purautocheckdy.set("autocheckid", scheme.getLong("id"));
        purautocheckdy.set("autochecknumber", scheme.getString("number"));
        purautocheckdy.set("autocheckname", scheme.getString("name"));
        purautocheckdy.set("startdate", nowdate);
        purautocheckdy.set("enddate", new Date());
        purautocheckdy.set("traceid", RequestContext.get().getTraceId());
        if (errorMsg.length() > 0) {
            purautocheckdy.set("successflag", "0");
            purautocheckdy.set("errorlog", errorMsg.toString());
        } else {
            StringBuilder sb = new StringBuilder();
            for (DynamicObject dy : checkListDy) {
                String billno = dy.getString("billno");
                sb.append(billno).append(System.lineSeparator());
            }
            purautocheckdy.set("successflag", "1");
            purautocheckdy.set("exelog", sb.toString());
        }
        // The tag is written only when the caller provides one.
        if(errorlog_tag!=null) {
            purautocheckdy.set("errorlog_tag", errorlog_tag);
        }
        SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[] {purautocheckdy});
    }

}
