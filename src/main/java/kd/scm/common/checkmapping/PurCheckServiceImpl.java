/*
 * Reads source bill entries through a mapping plugin and returns them as a DataSet of check detail
 * rows with one fixed column layout. getData builds the columns through getFields and
 * getGrroupByFields and resolves each mapped field on the source form with resolvePath. It then
 * queries audited entries, turns each into an array through buildRow, and swaps department and
 * operator keys for loaded objects in loadObjectFields. Quantities and amounts are cut to the part
 * not yet checked and negated on return rows. The constructor's extension and grouping settings
 * fix the extra columns, so every source returns the same columns for one instance.
 */
package kd.scm.common.checkmapping;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.check.HandCheckUtil;
import kd.sdk.scm.common.extpoint.IPurInstockCheckMappingService;

/**
 * 核对明细取数服务：按来源映射插件查询来源单据中未核对完的分录，转为核对明细列
 */
public class PurCheckServiceImpl {
    private static final Log log = LogFactory.getLog(PurCheckServiceImpl.class);
    private static final String ENTRY_KEY = "materialentry";
    /**
     * Alias for the source entry's checkedqty column, kept apart from the mapped target names.
     */
    private static final String CHECKED_ALIAS = "src_checkedqty";
    /** 默认核对分组字段，每组生成一张核对单 */
    private static final String[] DEFAULT_GROUP_FIELDS = {"org", "supplier", "jointdatachannelid"};
    /** 核对明细固定列：每个插件返回的列及类型相同 */
    private static final Field[] BASE_FIELDS = {
        new Field("billdate", DataType.DateType), new Field("billno", DataType.StringType),
        new Field("org", DataType.LongType), new Field("supplier", DataType.LongType),
        new Field("dept", DataType.ObjectType), new Field("operatorgroup", DataType.ObjectType),
        new Field("operator", DataType.ObjectType), new Field("taxtype", DataType.LongType),
        new Field("businesstype_in", DataType.LongType), new Field("jointdatachannelid", DataType.StringType),
        new Field("srcbilltype", DataType.StringType), new Field("srcbillid", DataType.StringType),
        new Field("srcentryid", DataType.StringType), new Field("poentryid", DataType.StringType),
        new Field("inbillno", DataType.StringType), new Field("material", DataType.LongType),
        new Field("materialnametext", DataType.StringType), new Field("unit", DataType.LongType),
        new Field("basicunit", DataType.LongType), new Field("linetype", DataType.LongType),
        new Field("controlcriterion", DataType.StringType), new Field("qty", DataType.BigDecimalType),
        new Field("basicqty", DataType.BigDecimalType), new Field("unmatchqty", DataType.BigDecimalType),
        new Field("price", DataType.BigDecimalType), new Field("priceandtax", DataType.BigDecimalType),
        new Field("taxrate", DataType.BigDecimalType), new Field("amount", DataType.BigDecimalType),
        new Field("tax", DataType.BigDecimalType), new Field("intaxamount", DataType.BigDecimalType),
        new Field("actcheckamount", DataType.BigDecimalType), new Field("actchecktaxamount", DataType.BigDecimalType),
        new Field("unmatchamt", DataType.BigDecimalType), new Field("diffamt", DataType.BigDecimalType),
        new Field("inputamount", DataType.BooleanType), new Field("groupkey", DataType.StringType)};
    /** 以对象带出的引用列(核对单表头取其主键) */
    private static final Set<String> OBJECT_FIELDS = new HashSet<>(Arrays.asList("dept", "operatorgroup", "operator"));
    /** 部分已核对时按未核对比例折算的列 */
    private static final Set<String> SCALED_FIELDS = new HashSet<>(Arrays.asList("basicqty", "amount", "tax", "intaxamount"));
    /** 退货方向取负的数量、金额列 */
    private static final Set<String> SIGNED_FIELDS = new HashSet<>(Arrays.asList("qty", "basicqty", "unmatchqty",
            "amount", "tax", "intaxamount", "actcheckamount", "actchecktaxamount", "unmatchamt"));

    private final Set<String> extendFields;
    private final Map<String, Set<String>> extendFieldsMap;
    private final Map<String, Set<String>> extendGroups;
    private final Set<String> removeGroups;
    private final boolean isPur;

    /**
     * @param extendFields 各来源都追加的明细字段
     * @param extendFieldsMap 来源单据标识 → 该来源追加的明细字段
     * @param extendGroups 核对单标识 → 追加的分组字段
     * @param removeGroups 去掉的分组字段
     * @param isPur 采购方核对单(pur_check)，否则为供应方(scp_check)
     */
    public PurCheckServiceImpl(Set<String> extendFields, Map<String, Set<String>> extendFieldsMap,
            Map<String, Set<String>> extendGroups, Set<String> removeGroups, Boolean isPur) {
        // Null extension settings become empty collections, while grouping settings are kept as
        // given because getGrroupByFields accepts null for both. A null isPur counts as the
        // purchasing side.
        this.extendFields = extendFields == null ? Collections.emptySet() : extendFields;
        this.extendFieldsMap = extendFieldsMap == null ? Collections.emptyMap() : extendFieldsMap;
        this.extendGroups = extendGroups;
        this.removeGroups = removeGroups;
        this.isPur = isPur == null || isPur;
    }

    /**
     * 查询插件来源单据中已审核、满足 filterMap(来源表头字段 → {操作符 → 值})的分录，
     * onlyUnchecked 为 true 时只取已核对数量小于数量的分录；未核对数量 = 数量 - 已核对数量。
     * 每次最多 customParams.maxcheckrow(无则核对参数 maxcheckdata)行。返回的列固定，另加扩展字段。
     */
    public DataSet getData(IPurInstockCheckMappingService plugin, Map<String, Map<String, Object>> filterMap,
            Map<String, Object> customParams, boolean onlyUnchecked) {
        String srcEntity = plugin.getSrcEntity();
        // The plugin's mapping runs from target column to source field path. It is copied so the
        // additions below do not alter it.
        Map<String, String> mapping = new LinkedHashMap<>(plugin.getFieldMapping());
        FormMetadata srcMeta = PurCheckMappingUtils.getFormMetaData(srcEntity);
        List<String> groupFields = Arrays.asList(getGrroupByFields(extendGroups, removeGroups, isPur));
        Field[] fields = getFields(groupFields);
        // 扩展字段未在插件映射中时，按同名字段取数(本来源专属的扩展字段只从本来源取)
        Set<String> srcExtendFields = extendFieldsMap.getOrDefault(srcEntity, Collections.emptySet());
        // Only columns after the fixed ones are considered. Such a column maps to the same-named
        // source field when it is an extension field for all sources, an extension field for this
        // source, or a group field.
        for (int i = BASE_FIELDS.length; i < fields.length; i++) {
            String name = fields[i].getName();
            if (!mapping.containsKey(name) && (extendFields.contains(name) || srcExtendFields.contains(name)
                    || groupFields.contains(name))) {
                mapping.put(name, name);
            }
        }
        StringJoiner select = new StringJoiner(",");
        Map<String, String> resolved = new HashMap<>(mapping.size());
        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            // Mapped fields whose first segment is not on the source form are left out of the
            // query, and their columns are filled from a null value.
            String path = resolvePath(srcMeta, entry.getValue());
            if (path != null) {
                resolved.put(entry.getKey(), path);
                select.add(path + " " + entry.getKey());
            }
        }
        // checkedqty is always selected so the unchecked quantity can be computed even when the
        // plugin maps no such column.
        select.add(ENTRY_KEY + ".checkedqty " + CHECKED_ALIAS);

        List<QFilter> filters = new ArrayList<>(8);
        // Only audited source bills are read, whatever filterMap contains.
        filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        for (Map.Entry<String, Map<String, Object>> condition : filterMap.entrySet()) {
            // Condition keys are target names translated through the mapping. A key with no
            // mapping is tried as a same-named source field, and one that resolves nowhere is
            // skipped with a warning.
            String path = resolvePath(srcMeta, mapping.getOrDefault(condition.getKey(), condition.getKey()));
            if (path == null) {
                log.warn("核对条件字段 {} 在 {} 上不存在，已忽略", condition.getKey(), srcEntity);
                continue;
            }
            for (Map.Entry<String, Object> cp : condition.getValue().entrySet()) {
                filters.add(new QFilter(path, cp.getKey(), cp.getValue()));
            }
        }
        List<DynamicObject> srcRows;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(PurCheckServiceImpl.class.getName(), srcEntity,
                select.toString(), filters.toArray(new QFilter[0]), null)) {
            // The whole query result is materialized before the row limit is applied.
            srcRows = ORM.create().toPlainDynamicObjectCollection(dataSet);
        }

        Object maxRowParam = customParams == null ? null : customParams.get("maxcheckrow");
        // A maxcheckrow in customParams is parsed from its string form. Otherwise the limit comes
        // from HandCheckUtil with scp_check and maxcheckdata, even on the purchasing side.
        int maxRow = maxRowParam == null ? HandCheckUtil.getMaxCheckRow("scp_check", "maxcheckdata")
                : Integer.parseInt(maxRowParam.toString());
        List<Object[]> rows = new ArrayList<>(Math.min(maxRow, srcRows.size()));
        for (DynamicObject srcRow : srcRows) {
            BigDecimal qty = srcRow.getBigDecimal("qty");
            BigDecimal checkedQty = srcRow.getBigDecimal(CHECKED_ALIAS);
            // Comparing absolute values also covers returns: qty -10 with checkedqty -10 is
            // complete and skipped.
            if (onlyUnchecked && checkedQty.abs().compareTo(qty.abs()) >= 0) {
                continue;
            }
            // Skipped rows do not count toward the limit. With a limit of 2 and rows full, open,
            // full, open, open, the first two open rows are kept.
            if (rows.size() >= maxRow) {
                break;
            }
            // The unchecked quantity is qty minus checkedqty, e.g. 10 - 4 = 6. The plugin decides
            // per source row whether it is a return.
            rows.add(buildRow(fields, srcRow, srcEntity, resolved.keySet(), qty.subtract(checkedQty),
                    plugin.isReturn(srcRow)));
        }
        // Runs after all rows are built because it loads the referenced objects in one batch per
        // column.
        loadObjectFields(fields, rows, srcMeta, resolved);
        return Algo.create(PurCheckServiceImpl.class.getName()).createDataSet(rows.iterator(), new RowMeta(fields));
    }

    private Object[] buildRow(Field[] fields, DynamicObject srcRow, String srcEntity, Set<String> selected,
            BigDecimal uncheckedQty, boolean isReturn) {
        BigDecimal qty = srcRow.getBigDecimal("qty");
        // 部分已核对时，数量外的基本数量、金额按未核对比例折算
        BigDecimal ratio = qty.signum() == 0 || qty.compareTo(uncheckedQty) == 0 ? null
                : uncheckedQty.divide(qty, 10, RoundingMode.HALF_UP);
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            // Columns not selected from the source are converted from null. This gives "" for
            // text, 0 for long and int, false for boolean and null for object columns.
            values[i] = convert(selected.contains(name) ? srcRow.get(name) : null, fields[i].getDataType());
            if (ratio != null && SCALED_FIELDS.contains(name)) {
                BigDecimal value = (BigDecimal) values[i];
                // Scaled values keep their own scale, so amount 25.00 with ratio 0.6 becomes
                // 15.00.
                values[i] = value.multiply(ratio).setScale(value.scale(), RoundingMode.HALF_UP);
            }
        }
        // Derived values overwrite whatever the mapping supplied for these columns. actcheckamount
        // and actchecktaxamount copy amount and intaxamount after scaling.
        Map<String, Object> derived = new HashMap<>(8);
        derived.put("srcbilltype", srcEntity);
        derived.put("qty", uncheckedQty);
        derived.put("unmatchqty", uncheckedQty);
        // Uses the query row's priceandtax or price columns with no suffix, e.g. 6 × 2.50 = 15.00.
        derived.put("unmatchamt", PurCheckMappingUtils.getUnmatchAmount(srcRow, uncheckedQty, ""));
        derived.put("actcheckamount", values[indexOf(fields, "amount")]);
        derived.put("actchecktaxamount", values[indexOf(fields, "intaxamount")]);
        for (Map.Entry<String, Object> entry : derived.entrySet()) {
            values[indexOf(fields, entry.getKey())] = entry.getValue();
        }
        for (int i = 0; i < fields.length; i++) {
            // Only positive values are negated, so a value already negative stays negative. On a
            // return row an unchecked qty of 6 becomes -6.
            if (isReturn && SIGNED_FIELDS.contains(fields[i].getName()) && ((BigDecimal) values[i]).signum() > 0) {
                values[i] = ((BigDecimal) values[i]).negate();
            }
        }
        return values;
    }

    /**
     * 部门、业务组、业务员按主键加载为对象
     */
    private void loadObjectFields(Field[] fields, List<Object[]> rows, FormMetadata srcMeta, Map<String, String> resolved) {
        // For dept, operatorgroup and operator, the metadata kind of the source field names the
        // entity to load. A nested or unresolved path gives no kind, and the column becomes null
        // in every row.
        for (String name : OBJECT_FIELDS) {
            int index = indexOf(fields, name);
            String refEntity = getKind(srcMeta, resolved.get(name));
            Set<Object> ids = new HashSet<>(16);
            for (Object[] row : rows) {
                // Null and 0 keys are not loaded. Keys with no loaded object, 0 included, end up
                // null in the row.
                if (row[index] != null && !Long.valueOf(0L).equals(row[index])) {
                    ids.add(row[index]);
                }
            }
            Map<Object, DynamicObject> objs = ids.isEmpty() || refEntity == null ? Collections.emptyMap()
                    : BusinessDataServiceHelper.loadFromCache(ids.toArray(), refEntity);
            for (Object[] row : rows) {
                row[index] = objs.get(row[index]);
            }
        }
    }

    /**
     * 核对分组字段：默认分组字段 + 扩展分组(pur_check 或 scp_check) - 去掉的分组
     */
    public String[] getGrroupByFields(Map<String, Set<String>> extendGroups, Set<String> removeGroups, boolean isPur) {
        // Defaults keep their order, extension groups are appended sorted, and removals apply
        // last, so they can drop a default too. For example, extension {dept, taxtype} with
        // removal {jointdatachannelid} gives org, supplier, dept, taxtype.
        Set<String> groups = new LinkedHashSet<>(Arrays.asList(DEFAULT_GROUP_FIELDS));
        Set<String> extendGroup = extendGroups == null ? null : extendGroups.get(isPur ? "pur_check" : "scp_check");
        if (extendGroup != null) {
            groups.addAll(new TreeSet<>(extendGroup));
        }
        if (removeGroups != null) {
            groups.removeAll(removeGroups);
        }
        return groups.toArray(new String[0]);
    }

    /**
     * 按分组字段的值(引用取主键)拼出分组键
     */
    public String getGroupKey(DynamicObject detail, String[] groupBy) {
        StringJoiner key = new StringJoiner("|");
        for (String field : groupBy) {
            Object value = detail.get(field);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // Null values become empty parts, so org 100, supplier 200 and no channel give
            // "100|200|".
            key.add(value == null ? "" : String.valueOf(value));
        }
        return key.toString();
    }

    /**
     * 固定列 + 扩展字段、扩展分组字段(类型取核对单上同名字段)
     */
    private Field[] getFields(List<String> groupFields) {
        // Extension fields of every source are included, not only those of the source being
        // queried, so all sources share one column list sorted by name.
        Set<String> extra = new TreeSet<>(extendFields);
        extendFieldsMap.values().forEach(extra::addAll);
        extra.addAll(groupFields);
        List<Field> fields = new ArrayList<>(Arrays.asList(BASE_FIELDS));
        FormMetadata checkMeta = PurCheckMappingUtils.getFormMetaData(isPur ? "pur_check" : "scp_check");
        for (String name : extra) {
            // Names already among the fixed columns keep their fixed type and position.
            if (indexOf(BASE_FIELDS, name) < 0) {
                // The type comes from the field's kind on pur_check or scp_check. A name not on
                // that form becomes an object column.
                fields.add(new Field(name, toDataType(getKind(checkMeta, name))));
            }
        }
        return fields.toArray(new Field[0]);
    }

    /**
     * 字段路径补上分录前缀；首段不是该单据的字段时返回 null
     */
    private static String resolvePath(FormMetadata meta, String path) {
        if (path == null) {
            return null;
        }
        String first = path.split("\\.")[0];
        // A head field, id, or an explicit materialentry path is returned as given. A bare entry
        // field gets the prefix, so qty becomes materialentry.qty while supplier.name stays
        // unchanged.
        if ("id".equals(first) || ENTRY_KEY.equals(first) || meta.getFieldKinds().containsKey(first)) {
            return path;
        }
        Map<String, String> entryFields = meta.getEntryFieldKinds().get(ENTRY_KEY);
        return entryFields != null && entryFields.containsKey(first) ? ENTRY_KEY + "." + path : null;
    }

    /**
     * 字段类型(元数据中的 kind)，路径含下级属性时为 null
     */
    private static String getKind(FormMetadata meta, String path) {
        if (path == null) {
            return null;
        }
        // Head fields are looked up before materialentry fields. A nested path such as
        // supplier.name has no single kind.
        String key = path.startsWith(ENTRY_KEY + ".") ? path.substring(ENTRY_KEY.length() + 1) : path;
        if (key.contains(".")) {
            return null;
        }
        String kind = meta.getFieldKinds().get(key);
        if (kind == null) {
            kind = meta.getEntryFieldKinds().getOrDefault(ENTRY_KEY, Collections.emptyMap()).get(key);
        }
        return kind;
    }

    private static DataType toDataType(String kind) {
        if (kind == null) {
            return DataType.ObjectType;
        }
        switch (kind) {
            case "text":
                return DataType.StringType;
            case "int":
                return DataType.IntegerType;
            case "bool":
                return DataType.BooleanType;
            case "date":
                return DataType.DateType;
            case "qty":
            case "price":
            case "amount":
            case "decimal":
                return DataType.BigDecimalType;
            default:
                // long 及引用字段(取主键)
                return DataType.LongType;
        }
    }

    private static Object convert(Object value, DataType type) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (type == DataType.StringType) {
            return value == null ? "" : String.valueOf(value);
        } else if (type == DataType.LongType || type == DataType.ObjectType && value instanceof Number) {
            return value instanceof Number ? ((Number) value).longValue()
                    : value == null || StringUtils.isBlank(value.toString()) ? 0L : Long.parseLong(value.toString());
        } else if (type == DataType.IntegerType) {
            return value instanceof Number ? ((Number) value).intValue() : value == null ? 0 : Integer.parseInt(value.toString());
        } else if (type == DataType.BigDecimalType) {
            return CommonUtil.getBigDecimalPro(value);
        } else if (type == DataType.BooleanType) {
            // Only a Boolean, "1" or "true" counts as true; anything else, null included, is
            // false.
            return value instanceof Boolean ? value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
        }
        // Object columns with non-numeric values pass through unchanged, after any reference
        // object has been reduced to its key.
        return value;
    }

    private static int indexOf(Field[] fields, String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        // -1 means absent, which getFields relies on. buildRow and loadObjectFields look up only
        // fixed columns.
        return -1;
    }
}
