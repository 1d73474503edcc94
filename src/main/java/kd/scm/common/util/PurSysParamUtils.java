/*
 * Reads two purchase-app settings from cached application parameters through ParamUtil, each with
 * a fallback when the value is absent.
 */
package kd.scm.common.util;

/**
 * Purchase system parameters (app parameters of the purchase app).
 */
public class PurSysParamUtils {

    private static final String APP_ID = "eae607fb000143ac";

    /** Target status of auto-generated check bills: app parameter "checkbillstatus", default "A". */
    public static String checkbillstatus() {
        Object value = ParamUtil.getSysParameter(APP_ID, "0").get("checkbillstatus");
        // Empty text counts as unset, so both null and empty give "A".
        return value == null || value.toString().isEmpty() ? "A" : value.toString();
    }

    /** Org parameter "recbillauditautoclose" (close on receipt audit), default false. */
    public static boolean recbillauditautocloseByOrg(Long orgId) {
        // A null orgId becomes the text "null", which Long.valueOf in getSysParameter rejects with
        // NumberFormatException.
        return Boolean.parseBoolean(String.valueOf(ParamUtil.getSysParameter(APP_ID, String.valueOf(orgId))
                .get("recbillauditautoclose")));
    }
}
