// Stand-in for the host platform: a list of dynamic objects (an entry collection or query result).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Objects of one item type; rows added to an entry collection get the bill as parent. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType itemType;
    private final transient Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    /** The item type, also when the collection is empty. */
    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    /** Appends a new object of the item type and returns it. */
    public DynamicObject addNew() {
        DynamicObject obj = new DynamicObject(itemType);
        add(obj);
        return obj;
    }

    @Override
    public boolean add(DynamicObject obj) {
        if (parent != null) {
            obj.setParent(parent);
        }
        return super.add(obj);
    }
}
