// Stand-in for the host platform: the type of dynamic objects (a bill, an entry row or a plain row).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Named set of properties. A plain type (query rows, converted data sets) accepts values for names it does not
 * have; a bill or entry type does not.
 */
public class DynamicObjectType {

    private final String name;
    protected final Map<String, DynamicProperty> properties;
    private final boolean plain;

    public DynamicObjectType(String name) {
        this(name, new LinkedHashMap<>(), false);
    }

    public DynamicObjectType(String name, boolean plain) {
        this(name, new LinkedHashMap<>(), plain);
    }

    protected DynamicObjectType(String name, Map<String, DynamicProperty> properties, boolean plain) {
        this.name = name;
        this.properties = properties;
        this.plain = plain;
    }

    public String getName() {
        return name;
    }

    public boolean isPlain() {
        return plain;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection result = new DataEntityPropertyCollection();
        result.addAll(properties.values());
        return result;
    }

    /** The property of that name, null when absent. */
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DynamicProperty addProperty(String name, String kind, DynamicObjectType entryType) {
        DynamicProperty p = new DynamicProperty(name, kind, entryType);
        properties.put(name, p);
        return p;
    }
}
