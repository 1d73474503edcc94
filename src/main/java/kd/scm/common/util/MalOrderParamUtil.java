/*
 * Reads the mall-order switches from app-level parameters of APP_ID, leaving the cached lookup to
 * ParamUtil.
 */
package kd.scm.common.util;

import java.util.Map;

/**
 * Mall order parameters: app parameters of the purchase app, keys "defaultmalversion" (Boolean)
 * and "bizflowparam" (text).
 */
public class MalOrderParamUtil {

    private static final String APP_ID = "eae607fb000143ac";

    /** Whether the new default mall version is on; false when unset. */
    public static boolean getDefaultMalVersion() {
        // Only the text "true", in any case, counts as on, as getBooleanParam reads it.
        return ParamUtil.getBooleanParam(APP_ID, "defaultmalversion");
    }

    /** The business-flow setting, "" when unset. */
    public static String getBizFlowParam() {
        Map<String, Object> params = ParamUtil.getSysParameter(APP_ID, "0");
        Object value = params.get("bizflowparam");
        return value == null ? "" : value.toString();
    }
}
