/*
 * Hooks for a check bill: extra group and detail fields, copying of values from a source detail
 * into check entries and heads, and parameter and filter maps.
 */
package kd.sdk.scm.pur.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核对单扩展插件(扩展点 SCM_PUR_HANDCHECK_SUPPORT)：扩展字段、分组字段与过滤条件
 */
public interface IPurHandCheckSupport {

    /**
     * 单据标识 → 追加的核对分组字段
     */
    default Map<String, List<String>> getExtendCheckGroups() {
        // The default returns null rather than an empty map, so callers need a null check.
        return null;
    }

    /**
     * 需去掉的核对分组字段
     */
    default List<String> removeCheckGroups() {
        // This default also returns null.
        return null;
    }

    /**
     * 追加的核对明细字段
     */
    List<String> getExtendFields();

    /**
     * 来源单据标识 → 追加的核对明细字段
     */
    Map<String, List<String>> getEntityExtendFieldsMap();

    DynamicObject putCheckEntryFields(DynamicObject checkEntryDetail, DynamicObject sourceDetail);

    DynamicObject putCheckHeadFields(DynamicObject checkHeadDetail, DynamicObject sourceDetail);

    Map<String, Object> getParamsMap(Map<String, Object> extendParams);

    Map<String, Map<String, Object>> getFilterMap(Map<String, Object> paramsMap, String entityKey);
}
