/*
 * Wraps SystemParamServiceHelper's cached loaders for bill and application parameters; the other
 * util classes read their settings through these methods.
 */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads bill and application parameters.
 */
public class ParamUtil {

    /** The raw bill parameter of the form: Boolean for checkboxes, text otherwise, or null. */
    public static Object getBillParam(String entity, String key) {
        return SystemParamServiceHelper.loadBillParameterFromCache(entity).get(key);
    }

    /** The app-level parameter as Boolean; a missing one is false. */
    public static Boolean getBooleanParam(String appId, String key) {
        // String.valueOf turns a missing key into "null", which Boolean.valueOf reads as false;
        // only "true", in any case, gives true.
        return Boolean.valueOf(String.valueOf(getSysParameter(appId, "0").get(key)));
    }

    /** The app parameters of the org (org-level values over app-level ones); org "0" is app level. */
    public static Map<String, Object> getSysParameter(String appId, String orgId) {
        // orgId must be numeric text; other text makes Long.valueOf throw NumberFormatException.
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, null, Long.valueOf(orgId), 0L));
    }
}
