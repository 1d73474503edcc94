/*
 * Picks one line type for each control standard by scanning every bd_linetype row in a single
 * query.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 行类型工具
 */
public class LineTypeUtil {

    /**
     * 行类型控制标准 → 行类型主键(同一控制标准取编码最小的行类型)
     */
    public static Map<String, Long> getControlcriterionLineType() {
        Map<String, Long> lineTypes = new HashMap<>(16);
        Map<String, String> numbers = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_linetype", "id,number,controlcriterion", new QFilter[0])) {
            String controlcriterion = row.getString("controlcriterion");
            String number = row.getString("number");
            // Numbers are compared as strings, so "10" sorts before "9". For rows "02" then "01"
            // under one standard, "01" replaces "02", and its id is kept in the parallel map.
            if (!numbers.containsKey(controlcriterion) || number.compareTo(numbers.get(controlcriterion)) < 0) {
                numbers.put(controlcriterion, number);
                lineTypes.put(controlcriterion, row.getLong("id"));
            }
        }
        return lineTypes;
    }
}
