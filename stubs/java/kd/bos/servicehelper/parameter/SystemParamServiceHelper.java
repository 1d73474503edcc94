// Stand-in for the host platform: system parameters (read from bos_parameter rows).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Parameters held in bos_parameter rows. App parameters: appid set, formid empty; bill parameters:
 * formid set. Org 0 is app level; org-level values override it. "true"/"false" read back as Boolean.
 */
public class SystemParamServiceHelper {

    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param,
            List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            AppParam orgParam = new AppParam(param.getAppId(), param.getViewType(), orgId, 0L);
            result.put(String.valueOf(orgId), loadAppParameterFromCache(orgParam));
        }
        return result;
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        QFilter filter = new QFilter("appid", "=", param.getAppId());
        long orgId = param.getOrgId() == null ? 0L : param.getOrgId();
        Map<String, Object> appLevel = new HashMap<>();
        Map<String, Object> orgLevel = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_parameter", "formid,org,paramkey,paramvalue",
                filter.toArray())) {
            if (!row.getString("formid").trim().isEmpty()) {
                continue;
            }
            long org = row.getLong("org");
            if (org == 0L) {
                appLevel.put(row.getString("paramkey"), value(row));
            } else if (org == orgId) {
                orgLevel.put(row.getString("paramkey"), value(row));
            }
        }
        appLevel.putAll(orgLevel);
        return appLevel;
    }

    public static Map<String, Object> loadBillParameterFromCache(String formId) {
        QFilter filter = new QFilter("formid", "=", formId);
        Map<String, Object> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_parameter", "paramkey,paramvalue", filter.toArray())) {
            result.put(row.getString("paramkey"), value(row));
        }
        return result;
    }

    private static Object value(DynamicObject row) {
        String text = row.getString("paramvalue");
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        return text;
    }
}
