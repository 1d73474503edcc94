// Stand-in for the host platform: the object-relational mapper.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMUtil;

/** Turns data sets into objects and creates objects of a type. */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** Reads the whole set: one plain object per row, a property per column, values as in the row. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return ORMUtil.toDynamicObjectCollection(dataSet, "plain");
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }
}
