/*
 * Flattens a nested filter map into one QFilter per field and operator pair and loads the selected
 * fields of the entity with them. An empty map passes no filters.
 */
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads bills with a filter map: field → {operator → value}, all conditions ANDed.
 */
public final class ORMUtil {

    private ORMUtil() {
    }

    public static DynamicObject[] load(String entity, String selectFields, Map<String, Map<String, Object>> filterMap) {
        List<QFilter> filters = new ArrayList<>();
        // A field with two operators, such as qty with ">" and "<", yields two filters on that
        // field.
        filterMap.forEach((field, ops) -> ops.forEach((op, value) -> filters.add(new QFilter(field, op, value))));
        return BusinessDataServiceHelper.load(entity, selectFields, filters.toArray(new QFilter[0]));
    }
}
