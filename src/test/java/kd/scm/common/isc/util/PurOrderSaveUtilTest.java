/*
 * Runs PurOrderSaveUtil's before-execute and after-execute hooks, plus the add-entity step of the
 * request and return save utilities, against bills saved through StoreTestBase, then reloads the
 * bills to check stored fields. Fixture helpers build a material whose box unit converts to its
 * base unit pcs at rate 12, and orders of two boxes, so a converted base quantity of 24 is
 * expected. RecordingSaveUtil captures the head and entry maps that handleBeforeExecute passes on,
 * so tests can check their keys.
 */
package kd.scm.common.isc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.testsupport.StoreTestBase;

class PurOrderSaveUtilTest extends StoreTestBase {

    /** Records the maps that reach the add-entity flow. */
    static class RecordingSaveUtil extends PurOrderSaveUtil {
        /**
         * These stay null until beforeAddEntity runs, which is how a test tells that the
         * add-entity flow was skipped.
         */
        Map<String, Map<String, Object>> heads;
        Map<String, Map<String, Object>> entries;

        @Override
        public void beforeAddEntity(List<DynamicObject> bills, Map<String, Map<String, Object>> headDataMap,
                Map<String, Map<String, Object>> entryDataMap) {
            super.beforeAddEntity(bills, headDataMap, entryDataMap);
            heads = headDataMap;
            entries = entryDataMap;
        }
    }

    private DynamicObject box;
    private DynamicObject pcs;
    private DynamicObject material;

    private void units() {
        pcs = save("bd_measureunits", "number", "pcs");
        box = save("bd_measureunits", "number", "box");
        material = newObject("bd_material", "number", "M1", "baseunit", pcs);
        addEntry(material, "unitconv", "convunit", box, "rate", BigDecimal.valueOf(12));
        save(material);
    }

    /**
     * Creator and auditor are both set to the given user, and every order gets one entry of two
     * boxes.
     */
    private DynamicObject order(String billno, String status, String srctype, DynamicObject creator) {
        DynamicObject bill = newObject("pur_order", "billno", billno, "billstatus", status, "srctype", srctype,
                "creator", creator, "auditor", creator);
        addEntry(bill, "materialentry", "material", material, "unit", box, "basicunit", pcs, "qty",
                BigDecimal.valueOf(2));
        return save(bill);
    }

    private static void param(String key, String value) {
        // Saves a parameter row under a fixed app id with an empty form id; the tests below expect
        // such rows to change the hooks' outcome.
        save("bos_parameter", "appid", "eae607fb000143ac", "formid", "", "paramkey", key, "paramvalue", value);
    }

    @Test
    void J05_beforeAndAfterExecuteStoreOrders() {
        units();
        DynamicObject closed = order("PO1", "D", "jd", user);
        closed.set("logstatus", "A");
        DynamicObject open = order("PO2", "A", "jd", user);
        // With the flag on, the bill in status D is expected to get logstatus and cfmstatus B,
        // while the bill in status A keeps its values.
        new PurOrderSaveUtil().handleBeforeExecute(new DynamicObject[] {closed, open}, true);
        assertEquals("B", reload(closed).getString("logstatus"));
        assertEquals("B", reload(closed).getString("cfmstatus"));
        assertEquals("A", reload(open).getString("logstatus"));
        assertEquals("", reload(open).getString("cfmstatus"));

        param("bizflowparam", "3");
        DynamicObject erpUser = save("bos_user", "number", "erp");
        DynamicObject jd = order("PO3", "A", "jd", erpUser);
        DynamicObject other = order("PO4", "A", "mall", erpUser);
        // Only the order with srctype jd is expected to be audited to C, with auditor and modifier
        // set to the ERP user and a base quantity of 2 boxes × 12 = 24; the mall order stays A.
        new PurOrderSaveUtil().handleAfterExecute(new DynamicObject[] {jd, other}, true, true, false);
        DynamicObject storedJd = reload(jd);
        assertEquals("C", storedJd.getString("billstatus"));
        assertEquals(erpUser.getPkValue(), storedJd.getLong("auditor"));
        assertEquals(erpUser.getPkValue(), storedJd.getLong("modifier"));
        assertEquals(0, BigDecimal.valueOf(24).compareTo(
                storedJd.getDynamicObjectCollection("materialentry").get(0).getBigDecimal("basicqty")));
        assertEquals("A", reload(other).getString("billstatus"));
    }

    @Test
    void beforeExecuteBuildsMapsWithoutClosedBills() {
        units();
        DynamicObject a = order("PO-A", "", "jd", user);
        // Adds a second entry without units, so bill a carries two entries and bill b one, three
        // in all.
        addEntry(a, "materialentry", "material", material, "qty", BigDecimal.ONE);
        save(a);
        DynamicObject b = order("po-b", "C", "jd", user);
        RecordingSaveUtil util = new RecordingSaveUtil();
        util.handleBeforeExecute(new DynamicObject[] {a, b}, false);
        // With the flag off the add-entity step is never reached, so the recorded maps stay null.
        assertEquals(null, util.heads);
        util.handleBeforeExecute(new DynamicObject[] {a, b}, true);
        // Head keys are the bill number in lower case, and entry keys add an underscore and the
        // entry's position, as in po-a_2; the stored billno keeps its original case.
        assertEquals("PO-A", util.heads.get("po-a").get("billno"));
        assertEquals(user.getPkValue(), util.heads.get("po-b").get("creator"));
        assertEquals(3, util.entries.size());
        assertEquals(a.getDynamicObjectCollection("materialentry").get(1).getPkValue(),
                util.entries.get("po-a_2").get("id"));
        // The bill saved with an empty status is expected to come back with status A.
        assertEquals("A", a.getString("billstatus"));
    }

    private static String afterExecute(DynamicObject bill, boolean erpFlag, boolean easConfig) {
        // easConfig and its negation fill the last two flags, so exactly one of them is true.
        new PurOrderSaveUtil().handleAfterExecute(new DynamicObject[] {bill}, erpFlag, easConfig, !easConfig);
        return reload(bill).getString("billstatus");
    }

    @Test
    void afterExecuteAuditsOnlyUnderEasConfigAndParameter() {
        units();
        DynamicObject erpUser = save("bos_user", "number", "erp");
        DynamicObject self = order("PO1", "A", "self", erpUser);
        // Without the defaultmalversion parameter, the self-sourced order stays A even with both
        // flags on; once it is set, both erpFlag and easConfig are needed to reach C.
        assertEquals("A", afterExecute(self, true, true));
        param("defaultmalversion", "true");
        assertEquals("A", afterExecute(self, true, false));
        assertEquals("A", afterExecute(self, false, true));
        assertEquals("C", afterExecute(self, true, true));
        assertEquals(erpUser.getPkValue(), reload(self).getLong("auditor"));
        // creator is the auditing user: auditor kept; an unsaved bill fails the audit and stays submitted
        DynamicObject own = order("PO2", "A", "jd", user);
        // This auditor is never saved, so the stored auditor is still the creator, and the test
        // expects it unchanged after the audit.
        own.set("auditor", erpUser);
        DynamicObject unsaved = newObject("pur_order", "billno", "PO3", "srctype", "jd", "creator", user);
        new PurOrderSaveUtil().handleAfterExecute(new DynamicObject[] {own, unsaved}, true, true, false);
        assertEquals(user.getPkValue(), reload(own).getLong("auditor"));
        assertEquals("C", reload(own).getString("billstatus"));
        assertEquals("B", reload(unsaved).getString("billstatus"));
    }

    @Test
    void J06_requestAndReturnAddEntityMapBiztype() {
        // Map.of makes the outer maps immutable, so addEntity may only write into the inner
        // HashMaps keyed rq1 and rq1_1.
        Map<String, Map<String, Object>> heads = Map.of("rq1", new HashMap<>());
        Map<String, Map<String, Object>> entries = Map.of("rq1_1", new HashMap<>());
        DynamicObject r1 = newObject("pur_request", "billno", "RQ1", "biztype", "111");
        DynamicObject row = addEntry(r1, "materialentry", "qty", BigDecimal.ONE, "seq", 1);
        DynamicObject r2 = newObject("pur_request", "billno", "RQ2", "biztype", "112");
        DynamicObject r3 = newObject("pur_request", "billno", "RQ3", "biztype", "9");
        new PurRequestSaveUtil().addEntity(List.of(r1, r2, r3), heads, entries);
        // biztype 111 gives rettype 1 and replenishtype 3, 112 gives 1 and 1, and 9 leaves both
        // empty; every bill is expected to be stored with biztype 1 and cfmstatus B.
        assertStored(r1, "1", "3");
        assertStored(r2, "1", "1");
        assertStored(r3, "", "");
        assertEquals(r1.getPkValue(), heads.get("rq1").get("id"));
        assertEquals(row.getPkValue(), entries.get("rq1_1").get("id"));

        DynamicObject t1 = newObject("pur_return", "billno", "RT1", "biztype", "112");
        DynamicObject t2 = newObject("pur_return", "billno", "RT2", "biztype", "111");
        new PurReturnSaveUtil().addEntity(List.of(t1, t2), new HashMap<>(), new HashMap<>());
        // Return bills follow the same mapping: 112 gives 1 and 1, and 111 gives 1 and 3.
        assertStored(t1, "1", "1");
        assertStored(t2, "1", "3");
    }

    private static void assertStored(DynamicObject bill, String rettype, String replenishtype) {
        DynamicObject stored = reload(bill);
        assertEquals("1", stored.getString("biztype"));
        assertEquals("B", stored.getString("cfmstatus"));
        assertEquals(rettype, stored.getString("rettype"));
        assertEquals(replenishtype, stored.getString("replenishtype"));
    }
}
