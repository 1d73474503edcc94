/*
 * Supports hand-built check bills in two ways: reading the per-check row limit from bill
 * parameters, and back-filling check details from their source bills. buildVirtualData groups
 * details by source entry id and finds which detail properties are non-value fields on the source
 * form. It reads those fields in one query and writes them onto details whose value is still
 * empty.
 */
package kd.scm.common.util.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingUtils;

/**
 * 核对单工具：单次核对行数参数、按来源单据补全明细
 */
public class HandCheckUtil {
    private static final int DEFAULT_MAX_CHECK_ROW = 1000;
    private static final String ENTRY_KEY = "materialentry";

    /**
     * 单据参数中单次核对的最大行数；未设置或不大于 0 时取 1000
     */
    public static Integer getMaxCheckRow(String entity, String paramKey) {
        Map<String, Object> params = SystemParamServiceHelper.loadBillParameterFromCache(entity);
        Object value = params == null ? null : params.get(paramKey);
        int maxRow = 0;
        if (value instanceof Number) {
            maxRow = ((Number) value).intValue();
        } else if (value != null && StringUtils.isNotBlank(value.toString())) {
            // Text such as " 500 " is trimmed and parsed to 500; non-numeric text makes parseInt
            // throw NumberFormatException.
            maxRow = Integer.parseInt(value.toString().trim());
        }
        // Example: 0 or -5 gives 1000, and 200 gives 200.
        return maxRow > 0 ? maxRow : DEFAULT_MAX_CHECK_ROW;
    }

    /**
     * 来源为 srcEntity 的核对明细：明细上为空的文本、引用列，按 srcentryid 从来源单据同名字段补全
     */
    public static void buildVirtualData(List<DynamicObject> details, String srcEntity) {
        Map<Long, List<DynamicObject>> detailsByEntryId = new HashMap<>(16);
        for (DynamicObject detail : details) {
            String srcEntryId = detail.getString("srcentryid");
            // Only details of srcEntity that have a source entry id take part; details sharing an
            // entry id all get the same source row.
            if (srcEntity.equals(detail.getString("srcbilltype")) && StringUtils.isNotBlank(srcEntryId)) {
                detailsByEntryId.computeIfAbsent(Long.valueOf(srcEntryId), k -> new ArrayList<>(2)).add(detail);
            }
        }
        if (detailsByEntryId.isEmpty()) {
            // With no matching detail, neither metadata nor source rows are read.
            return;
        }
        FormMetadata meta = PurCheckMappingUtils.getFormMetaData(srcEntity);
        Map<String, String> entryKinds = meta.getEntryFieldKinds().getOrDefault(ENTRY_KEY, Collections.emptyMap());
        List<String> fields = new ArrayList<>(16);
        StringJoiner select = new StringJoiner(",");
        select.add(ENTRY_KEY + ".id entryid");
        // The field list comes from the first detail's type, so every detail is expected to share
        // that type.
        for (IDataEntityProperty property : details.get(0).getDynamicObjectType().getProperties()) {
            String name = property.getName();
            String kind = meta.getFieldKinds().get(name);
            String path = name;
            // A name that is not a header field is looked up among the materialentry fields and
            // selected as materialentry.name; header fields win when both exist.
            if (kind == null) {
                kind = entryKinds.get(name);
                path = ENTRY_KEY + "." + name;
            }
            if (kind != null && !isValueKind(kind)) {
                fields.add(name);
                // Each column is aliased to the detail property name, so srcRow.get(field) below
                // reads it under that name.
                select.add(path + " " + name);
            }
        }
        if (fields.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter(ENTRY_KEY + ".id", "in", detailsByEntryId.keySet());
        for (DynamicObject srcRow : QueryServiceHelper.query(srcEntity, select.toString(), new QFilter[] {filter})) {
            for (DynamicObject detail : detailsByEntryId.getOrDefault(srcRow.getLong("entryid"), Collections.emptyList())) {
                for (String field : fields) {
                    Object value = detail.get(field);
                    // Empty means null, blank text or a Long zero; any other value already on a
                    // detail is kept.
                    if (value == null || StringUtils.isBlank(value.toString()) || Long.valueOf(0L).equals(value)) {
                        detail.set(field, srcRow.get(field));
                    }
                }
            }
        }
    }

    /**
     * 数量、金额、勾选类字段带方向或业务含义，不从来源补全
     */
    private static boolean isValueKind(String kind) {
        return "qty".equals(kind) || "price".equals(kind) || "amount".equals(kind) || "decimal".equals(kind)
                || "bool".equals(kind) || "date".equals(kind) || "int".equals(kind);
    }
}
