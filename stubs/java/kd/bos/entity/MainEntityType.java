// Stand-in for the host platform: the type of a bill (main entity).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A bill type read from metadata; an entity declared "sameAs" another shares its table and properties. */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** A type named {@code name} over the properties of {@code base}. */
    public MainEntityType(String name, MainEntityType base) {
        super(name, base.properties, false);
    }

    /** Stand-in internal: the store table (the entity whose rows this one shares). */
    public String getTable() {
        return EntityMetadataCache.getTableName(getName());
    }
}
