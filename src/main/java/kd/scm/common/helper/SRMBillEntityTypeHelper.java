/*
 * Turns a list of field keys into a comma-separated query select list by checking each key against
 * the entity's head metadata and its materialentry metadata.
 */
package kd.scm.common.helper;

import java.util.Collection;
import java.util.StringJoiner;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Builds select lists from an entity's metadata.
 */
public class SRMBillEntityTypeHelper {

    private static final String ENTRY = "materialentry";

    /**
     * Select list of the given fields: a head field as "f", a materialentry field as
     * "materialentry.f f"; fields the entity lacks are skipped.
     */
    public static String getEntityFields(String entity, Collection<String> props) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicProperty entry = type.getProperty(ENTRY);
        DynamicObjectType entryType = entry == null ? null : entry.getEntryType();
        StringJoiner fields = new StringJoiner(",");
        for (String prop : props) {
            DynamicProperty head = type.getProperty(prop);
            // A head property of kind "entry" is a collection rather than a column, so it falls
            // through to the entry check; e.g. props [billno, qty, foo] on a bill with qty only in
            // materialentry give "billno,materialentry.qty qty".
            if (head != null && !"entry".equals(head.getKind())) {
                fields.add(prop);
            } else if (entryType != null && entryType.getProperty(prop) != null) {
                fields.add(ENTRY + "." + prop + " " + prop);
            }
        }
        return fields.toString();
    }
}
