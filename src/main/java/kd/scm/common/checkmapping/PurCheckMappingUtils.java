/*
 * Helpers around check bills: reading form metadata, turning scheme values into query conditions,
 * discovering mapping plugins from service registration files, and saving check bills. save is the
 * main path: it saves and numbers new bills, writes checked quantities back to source entries
 * through writeBackCheckedQty, then runs submit and audit as the target status requires.
 * getDeductBill creates every registered plugin on each call, and the write-back uses it to leave
 * deduction sources out of the quantity update. getUnmatchAmount is shared with
 * PurCheckServiceImpl, so detail rows and check entries price unmatched quantities the same way.
 */
package kd.scm.common.checkmapping;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.sdk.scm.common.extpoint.IPurInstockCheckMappingService;

/**
 * 核对单映射工具：表单字段、查询条件、来源映射插件、核对单保存及已核对数量回写
 */
public class PurCheckMappingUtils {
    /**
     * This is the same path as a ServiceLoader registration file for the interface. It is read
     * line by line in findPurCheckMappingPlugin, and the plugins are then created through
     * TypesContainer.
     */
    private static final String PLUGIN_RESOURCE =
            "META-INF/services/" + IPurInstockCheckMappingService.class.getName();
    private static final String ENTRY_KEY = "materialentry";

    /**
     * 按表单标识读取表单元数据
     */
    public static FormMetadata getFormMetaData(String formNumber) {
        return MetadataDao.readFormMeta(formNumber);
    }

    /**
     * 把表单的字段追加为映射字段(不含 id)；headOnly 为 true 时只取表头字段，否则也取各分录字段
     */
    public static void getBillProkey(FormMetadata meta, List<PurCheckMappingFieldProp> fieldProps, boolean headOnly) {
        // Head keys come first, in the order the metadata map returns them. Only the head's id key
        // is excluded; entry keys are added as given.
        for (String key : meta.getFieldKinds().keySet()) {
            if (!"id".equals(key)) {
                fieldProps.add(new PurCheckMappingFieldProp(key));
            }
        }
        if (!headOnly) {
            for (Map<String, String> entryFields : meta.getEntryFieldKinds().values()) {
                for (String key : entryFields.keySet()) {
                    fieldProps.add(new PurCheckMappingFieldProp(key));
                }
            }
        }
    }

    /**
     * 把方案上一个字段的值转为查询条件(字段 → {操作符 → 值})。空值不作条件；
     * 基础资料取主键 "="，多选基础资料取主键 "in"；勾选项是方案选项，放入 customParams。
     */
    public static void buildCondition(Object value, String field, Map<String, Object> customParams,
            Map<String, Map<String, Object>> filterMap) {
        // A Boolean true goes into customParams only, and a supplier object becomes "=" with its
        // primary key. An empty multi-select, a blank string or 0.00 adds nothing.
        if (value == null) {
            return;
        }
        if (value instanceof Boolean) {
            customParams.put(field, value);
            return;
        }
        String cp = "=";
        Object condition = value;
        if (value instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>(8);
            for (DynamicObject row : (DynamicObjectCollection) value) {
                ids.add(row.getPkValue());
            }
            if (ids.isEmpty()) {
                return;
            }
            cp = "in";
            condition = ids;
        } else if (value instanceof DynamicObject) {
            condition = ((DynamicObject) value).getPkValue();
        } else if (value instanceof String && StringUtils.isBlank((String) value)) {
            return;
        } else if (value instanceof Number && new BigDecimal(value.toString()).signum() == 0) {
            return;
        }
        // Calling again with the same field and operator replaces the earlier value; a different
        // operator is added beside it.
        filterMap.computeIfAbsent(field, k -> new HashMap<>(2)).put(cp, condition);
    }

    /**
     * 登记在 META-INF/services/kd.sdk.scm.common.extpoint.IPurInstockCheckMappingService 中的插件类名
     * (各资源文件按行读取，# 之后为注释，重复的只取一次)
     */
    public static List<String> findPurCheckMappingPlugin() {
        List<String> plugins = new ArrayList<>(8);
        try {
            // getResources returns every class-path resource with this name, so registrations
            // spread over several archives are all read.
            Enumeration<URL> resources = PurCheckMappingUtils.class.getClassLoader().getResources(PLUGIN_RESOURCE);
            while (resources.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(resources.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int comment = line.indexOf('#');
                        // Lines that are empty after trimming are skipped, and the list keeps
                        // first-seen order.
                        String name = (comment < 0 ? line : line.substring(0, comment)).trim();
                        if (!name.isEmpty() && !plugins.contains(name)) {
                            plugins.add(name);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A read failure stops discovery with an unchecked exception instead of returning a
            // partial list.
            throw new UncheckedIOException(e);
        }
        return plugins;
    }

    /**
     * 扣款类来源单据标识：登记的映射插件中 isDeductBill 为 true 的来源单据
     */
    public static Set<String> getDeductBill() {
        Set<String> deductBills = new HashSet<>(4);
        for (String plugin : findPurCheckMappingPlugin()) {
            Object instance = TypesContainer.createInstance(plugin);
            // Class names whose instances do not implement the interface are ignored rather than
            // failing.
            if (instance instanceof IPurInstockCheckMappingService
                    && ((IPurInstockCheckMappingService) instance).isDeductBill()) {
                deductBills.add(((IPurInstockCheckMappingService) instance).getSrcEntity());
            }
        }
        return deductBills;
    }

    /**
     * 核对单物料分录中数量、单价类字段
     */
    public static List<String> getProQtyOrPriceEntitykey(FormMetadata meta) {
        List<String> keys = new ArrayList<>(16);
        // A form without a materialentry entry yields an empty list. Fields are matched by kind,
        // so the keys are whatever qty and price kind fields the entry declares.
        Map<String, String> entryFields = meta.getEntryFieldKinds().getOrDefault(ENTRY_KEY, Collections.emptyMap());
        for (Map.Entry<String, String> field : entryFields.entrySet()) {
            if ("qty".equals(field.getValue()) || "price".equals(field.getValue())) {
                keys.add(field.getKey());
            }
        }
        return keys;
    }

    /**
     * 按未核对数量(unmatchqty+后缀)乘含税单价(priceandtax+后缀，无则单价 price+后缀)重算金额字段，保留两位小数
     */
    public static void assembleDetailUnmatchtaxamount(DynamicObject row, String amountField, String suffix) {
        // With suffix "", unmatchqty 4, priceandtax 0 and price 0.805, amountField is set to 4 ×
        // 0.805 = 3.22.
        row.set(amountField, getUnmatchAmount(row, CommonUtil.getBigDecimalPro(row.get("unmatchqty" + suffix)), suffix));
    }

    /**
     * 未核对数量乘行上的含税单价(priceandtax+后缀，无则单价 price+后缀)，保留两位小数
     */
    static BigDecimal getUnmatchAmount(DynamicObject row, BigDecimal unmatchqty, String suffix) {
        BigDecimal price = CommonUtil.getBigDecimalPro(row.get("priceandtax" + suffix));
        // A zero tax-inclusive price falls back to the plain price. For example, 3 × 2.345 =
        // 7.035, which rounds half up to 7.04.
        if (price.signum() == 0) {
            price = CommonUtil.getBigDecimalPro(row.get("price" + suffix));
        }
        return unmatchqty.multiply(price).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 保存核对单：新单按 "PC"+yyyyMMdd+主键 编号，回写来源分录已核对数量，再按目标状态提交(B)、提交并审核(C)；
     * 提交、审核失败的信息追加到 errorMsg。
     */
    public static void save(String entity, List<DynamicObject> bills, String billStatus, StringBuilder errorMsg) {
        DynamicObject[] objs = bills.toArray(new DynamicObject[0]);
        List<DynamicObject> newBills = new ArrayList<>(objs.length);
        for (DynamicObject bill : objs) {
            // New bills are picked out before the first save: a primary key that is null or 0L
            // marks a bill not yet stored.
            Object pk = bill.getPkValue();
            if (pk == null || Long.valueOf(0L).equals(pk)) {
                newBills.add(bill);
            }
        }
        // The keys returned by this first save are the ones submitted below.
        Object[] pks = SaveServiceHelper.save(objs);
        if (!newBills.isEmpty()) {
            // Numbering waits until after the first save because it reads the primary key then, so
            // new bills are saved a second time.
            String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
            for (DynamicObject bill : newBills) {
                bill.set("billno", "PC" + date + bill.getPkValue());
            }
            SaveServiceHelper.save(newBills.toArray(new DynamicObject[0]));
        }
        // Source quantities are written back as soon as saving returns, before submit and audit
        // and regardless of their outcome.
        writeBackCheckedQty(bills);
        boolean audit = BillStatusEnum.AUDIT.getVal().equals(billStatus);
        // Any other target status leaves the bills saved only.
        if (audit || BillStatusEnum.SUBMIT.getVal().equals(billStatus)) {
            OperationResult result = OperationServiceHelper.executeOperate("submit", entity, pks, OperateOption.create());
            appendError(result, errorMsg);
            // Audit receives only the keys that submitted successfully. When none did, audit is
            // skipped and only submit errors are reported.
            pks = result.getSuccessPkIds().toArray();
            if (audit && pks.length > 0) {
                appendError(OperationServiceHelper.executeOperate("audit", entity, pks, OperateOption.create()), errorMsg);
            }
        }
    }

    /**
     * Appends nothing on success. On failure it prefers the detailed error and validation text and
     * falls back to the result message when that text is blank. Messages are appended without a
     * separator.
     */
    private static void appendError(OperationResult result, StringBuilder errorMsg) {
        if (!result.isSuccess()) {
            String details = ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo());
            errorMsg.append(StringUtils.isBlank(details) ? result.getMessage() : details);
        }
    }

    /**
     * 回写来源分录：已核对数量 checkedqty 加上核对数量(与来源数量同号)，
     * 未核对数量 unmatchqty = qty - checkedqty，未核对基本数量按比例折算。扣款分录的来源行整行核对。
     */
    private static void writeBackCheckedQty(List<DynamicObject> bills) {
        // Check quantities are first summed per source entity and source entry id. Each source
        // entity is then loaded once, updated and saved once.
        Set<String> deductBills = getDeductBill();
        Map<String, Map<Long, BigDecimal>> checkQtyBySrc = new HashMap<>(4);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY_KEY)) {
                String srcBillType = entry.getString("srcbilltype");
                String srcEntryId = entry.getString("srcentryid");
                // Rows without a source type or entry id, and rows whose source is a deduction
                // bill, are not written back.
                if (StringUtils.isBlank(srcBillType) || StringUtils.isBlank(srcEntryId)
                        || deductBills.contains(srcBillType)) {
                    continue;
                }
                // Quantities are summed as absolute values, so rows of 3 and -2 against one entry
                // add 5; the sign is restored from the source quantity below.
                checkQtyBySrc.computeIfAbsent(srcBillType, k -> new HashMap<>(64))
                        .merge(Long.valueOf(srcEntryId), entry.getBigDecimal("qty").abs(), BigDecimal::add);
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("deductentry")) {
                String srcEntryId = entry.getString("deductsrcentryid");
                if (StringUtils.isNotBlank(srcEntryId)) {
                    // A null quantity marks the deduction source entry for a full check. It
                    // replaces any quantity summed earlier for the same entry.
                    checkQtyBySrc.computeIfAbsent(entry.getString("deductsrcbilltype"), k -> new HashMap<>(64))
                            .put(Long.valueOf(srcEntryId), null);
                }
            }
        }
        for (Map.Entry<String, Map<Long, BigDecimal>> src : checkQtyBySrc.entrySet()) {
            Map<Long, BigDecimal> checkQtyMap = src.getValue();
            // Whole source bills containing any listed entry are loaded, so entries not in the map
            // are skipped below.
            DynamicObject[] srcBills = BusinessDataServiceHelper.load(src.getKey(),
                    "materialentry.qty,materialentry.basicqty,materialentry.checkedqty,materialentry.unmatchqty,materialentry.unmatchbaseqty",
                    new QFilter[] {new QFilter("materialentry.id", "in", checkQtyMap.keySet())});
            for (DynamicObject srcBill : srcBills) {
                for (DynamicObject srcEntry : srcBill.getDynamicObjectCollection(ENTRY_KEY)) {
                    if (!checkQtyMap.containsKey(srcEntry.getPkValue())) {
                        continue;
                    }
                    BigDecimal checkQty = checkQtyMap.get(srcEntry.getPkValue());
                    BigDecimal qty = srcEntry.getBigDecimal("qty");
                    if (checkQty == null) {
                        // Full check: qty 10 with checkedqty 4 gives a check quantity of 6,
                        // leaving checkedqty 10 and unmatchqty 0.
                        checkQty = qty.abs().subtract(srcEntry.getBigDecimal("checkedqty").abs());
                    }
                    BigDecimal basicqty = srcEntry.getBigDecimal("basicqty");
                    BigDecimal checkedqty = srcEntry.getBigDecimal("checkedqty")
                            .add(qty.signum() < 0 ? checkQty.negate() : checkQty);
                    BigDecimal unmatchqty = qty.subtract(checkedqty);
                    srcEntry.set("checkedqty", checkedqty);
                    srcEntry.set("unmatchqty", unmatchqty);
                    // The base quantity is prorated with at least four decimals, so basicqty 20,
                    // qty 10 and unmatchqty 4 give 8.0000. A zero qty gives zero instead of
                    // dividing.
                    srcEntry.set("unmatchbaseqty", qty.signum() == 0 ? BigDecimal.ZERO
                            : basicqty.multiply(unmatchqty).divide(qty, Math.max(4, basicqty.scale()), RoundingMode.HALF_UP));
                }
            }
            SaveServiceHelper.save(srcBills);
        }
    }
}
