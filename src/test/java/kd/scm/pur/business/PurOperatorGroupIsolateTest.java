/*
 * Checks isPisolate, which reads the foperatorgroupisolate parameter stored per org for one app
 * and reports whether isolation applies. Given an org list, it decides from those orgs. Given null
 * or an empty list, it takes the user's permitted orgs and caches them in AppCache, under a key
 * built from the user id, the form id and the "15" argument. The AfterEach removes that key so one
 * test's cache does not reach another.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.testsupport.StoreTestBase;

class PurOperatorGroupIsolateTest extends StoreTestBase {

    private static final String APP = "eae607fb000143ac";

    private static long org(String number) {
        return (Long) save("bos_org", "number", number).getPkValue();
    }

    /**
     * The parameter row is stored with an empty formid.
     */
    private static void isolate(long org, String app, String value) {
        save("bos_parameter", "appid", app, "formid", "", "org", org, "paramkey", "foperatorgroupisolate",
                "paramvalue", value);
    }

    private boolean isPisolate(List<Long> orgs) {
        return PurOpraterGroupPisolateHelper.isPisolate(orgs, "pur_order", "15", (Long) user.getPkValue(), APP);
    }

    @AfterEach
    void clearCache() {
        AppCache.get("pur_operatorPisolate").remove("permissionOrgs_" + user.getPkValue() + "_pur_order_15");
    }

    @Test
    void J15_isolatedWhenAnyOrgParameterIsOn() {
        long o1 = org("O1");
        long o2 = org("O2");
        long o3 = org("O3");
        isolate(o1, APP, "false");
        isolate(o2, APP, "true");
        isolate(o3, "otherapp", "true");
        // One org with "true" is enough; a "true" stored under another app does not count.
        assertTrue(isPisolate(List.of(o1, o2)));
        assertFalse(isPisolate(List.of(o1, o3)));
        // A row for org 0 stands in for orgs without their own row: o1 keeps its "false", while o3
        // takes the "true".
        isolate(0L, APP, "true");
        assertFalse(isPisolate(List.of(o1)));
        assertTrue(isPisolate(List.of(o3)));
    }

    @Test
    void permittedOrgsWhenNoneGivenAreCached() {
        long o1 = org("O1");
        long o2 = org("O2");
        isolate(o1, APP, "yes");
        isolate(o2, APP, "true");
        // With no permitted orgs the result is false.
        assertFalse(isPisolate(null));
        DynamicObject perm = save("bos_orgperm", "user", user.getPkValue(), "org", o2);
        // An empty list also falls back to the permitted orgs, now o2.
        assertTrue(isPisolate(List.of()));
        OperationServiceHelper.executeOperate("delete", "bos_orgperm", new Object[] {perm.getPkValue()}, null);
        // The permission is gone, but the cached org list still holds o2.
        assertTrue(isPisolate(null));
        clearCache();
        save("bos_orgperm", "user", user.getPkValue(), "org", o1);
        // With the cache cleared the permitted org is o1, and only "true" counts, so its "yes"
        // reads as off.
        assertFalse(isPisolate(null));
    }
}
