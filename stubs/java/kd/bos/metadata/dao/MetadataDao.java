// Stand-in for the host platform: reads form metadata.
package kd.bos.metadata.dao;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.FormMetadata;

/** Form metadata built from the entity metadata. */
public class MetadataDao {

    /** The form metadata of the entity, null when it has no metadata. */
    public static FormMetadata readFormMeta(String formNumber) {
        DynamicObjectType type;
        try {
            type = EntityMetadataCache.getDataEntityType(formNumber);
        } catch (IllegalArgumentException noMetadata) {
            return null;
        }
        Map<String, Map<String, String>> entries = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getEntryType() != null) {
                entries.put(dp.getName(), kinds(dp.getEntryType()));
            }
        }
        return new FormMetadata(formNumber, kinds(type), entries);
    }

    private static Map<String, String> kinds(DynamicObjectType type) {
        Map<String, String> kinds = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getEntryType() == null && !"id".equals(dp.getName()) && !"seq".equals(dp.getName())) {
                kinds.put(dp.getName(), dp.getKind());
            }
        }
        return kinds;
    }
}
