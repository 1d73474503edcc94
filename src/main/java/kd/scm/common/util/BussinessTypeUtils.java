/*
 * Recognises the outsourcing business types, numbered "150" or "151". It either checks a number
 * against that fixed list or queries bd_biztype for the ids of the rows with those numbers; the
 * list is the only state the two methods share.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务类型工具
 */
public class BussinessTypeUtils {
    /** 委外业务类型编码 */
    private static final List<String> OM_BUSINESS_TYPE_NUMBERS = Arrays.asList("150", "151");

    /**
     * 是否委外业务类型(按编码)
     */
    public static boolean isOmBussinessType(String bizTypeNumber) {
        return OM_BUSINESS_TYPE_NUMBERS.contains(bizTypeNumber);
    }

    /**
     * 委外业务类型的主键
     */
    public static List<Long> getOmBussnissTypeIds() {
        List<Long> ids = new ArrayList<>(2);
        // One query with an in filter on number; the list comes back empty when no bd_biztype row
        // carries either number.
        for (DynamicObject row : QueryServiceHelper.query("bd_biztype", "id",
                new QFilter[] {new QFilter("number", "in", OM_BUSINESS_TYPE_NUMBERS)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
