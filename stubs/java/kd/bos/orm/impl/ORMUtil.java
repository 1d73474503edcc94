// Stand-in for the host platform: conversion of data sets to objects.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Data set rows as objects. */
public class ORMUtil {

    /**
     * Reads the whole set: one object per row of a plain type named {@code entityName} whose properties are the
     * columns; values as in the row; other names may be set on each object.
     */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entityName) {
        Field[] fields = dataSet.getRowMeta().getFields();
        DynamicObjectType type = new DynamicObjectType(entityName, true);
        for (Field f : fields) {
            type.addProperty(f.getName(), f.getDataType().getKind(), null);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                obj.setRaw(fields[i].getName(), row.get(i));
            }
            result.add(obj);
        }
        return result;
    }
}
