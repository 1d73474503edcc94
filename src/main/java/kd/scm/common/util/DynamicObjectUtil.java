/*
 * Turns dynamic objects and form metadata into flat maps and comma-separated select-field strings
 * for queries. The map builders walk the runtime type's properties in declaration order, kept by
 * LinkedHashMap. The select builders read form metadata instead, so they list the designed fields
 * whether or not an object is loaded.
 */
package kd.scm.common.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 动态对象工具
 */
public class DynamicObjectUtil {

    /**
     * 简单属性(不含分录)→ 值，引用属性取主键
     */
    public static Map<String, Object> plainObject2Map(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>(32);
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(property.getName());
            // Entry collections are skipped, so the map holds header-level values only.
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            // A reference goes in as its primary key and a plain value goes in unchanged, nulls
            // included.
            map.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return map;
    }

    /**
     * 对象类型的全部属性名 → 属性类型(元数据 kind，无则为属性名)
     */
    public static Map<String, String> getDynamicObjectKeyMap(DynamicObject obj) {
        Map<String, String> map = new LinkedHashMap<>(32);
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // Properties that are not DynamicProperty have no kind to report and map to their own
            // name.
            map.put(name, property instanceof DynamicProperty ? ((DynamicProperty) property).getKind() : name);
        }
        return map;
    }

    /**
     * 单据表头字段的查询字段串(逗号分隔)；withId 为 true 时带上 id
     */
    public static String getSelectfields(String entity, boolean withId) {
        StringJoiner fields = new StringJoiner(",");
        if (withId) {
            fields.add("id");
        }
        // Keys follow the metadata order; with withId, id comes first, giving a string such as
        // "id,f1,f2".
        MetadataDao.readFormMeta(entity).getFieldKinds().keySet().forEach(fields::add);
        return fields.toString();
    }

    /**
     * 分录字段的查询字段串(entryKey.字段，逗号分隔)；includeFields 不为 null 时只取其中的字段，withId 为 true 时带上分录 id
     */
    public static String getEntrySelectfields(Collection<String> includeFields, String entity, String entryKey,
            boolean withId) {
        StringJoiner fields = new StringJoiner(",");
        if (withId) {
            fields.add(entryKey + ".id");
        }
        // An entryKey absent from the metadata makes get return null and the loop throw
        // NullPointerException; an empty includeFields selects nothing but the optional id.
        for (String key : MetadataDao.readFormMeta(entity).getEntryFieldKinds().get(entryKey).keySet()) {
            if (includeFields == null || includeFields.contains(key)) {
                fields.add(entryKey + "." + key);
            }
        }
        return fields.toString();
    }
}
