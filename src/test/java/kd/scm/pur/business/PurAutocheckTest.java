/*
 * Drives the automatic purchase check end to end over an in-memory store. Master data and posted
 * source bills are saved, a pur_autocheck scheme is run by number through PurAutocheckExeTask, and
 * the resulting pur_check bills, the updated source entries and the pur_autocheck_log rows are
 * read back. The bill helper derives line amounts from qty and price, so every sum asserted can be
 * traced by hand. Other tests call PurAutocheckHelper and PurAutoCheckServiceImpl directly for
 * period dates, schedules, grouped sums and plug-in field merging. Any test that switches a static
 * plug-in flag resets it in a finally block.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.store.MemoryStore;
import kd.scm.pur.business.ext.PurHandCheckSupportImpl;
import kd.scm.testsupport.StoreTestBase;
import kd.sdk.scm.pur.extpoint.IPurHandCheckSupport;

class PurAutocheckTest extends StoreTestBase {

    DynamicObject org1, org2, acme, other, pcs, bolt, nut;

    /**
     * Saves one default, enabled self channel, two orgs, supplier Acme linked to a business
     * partner, supplier Other without one, a pcs unit of precision 2 and two materials based on
     * it. Every test that runs a scheme calls this first.
     */
    void masterData() {
        save("bd_jointdatachannel", "number", "self", "systemtype", "self", "isdefault", true, "enable", true);
        org1 = save("bos_org", "number", "1000");
        org2 = save("bos_org", "number", "2000");
        acme = save("bd_supplier", "number", "S1", "name", "Acme", "bizpartner", save("bd_bizpartner", "number", "P1"));
        other = save("bd_supplier", "number", "S2", "name", "Other");
        pcs = save("bd_measureunits", "number", "pcs", "precision", 2);
        bolt = save("bd_material", "number", "M1", "name", "Bolt", "baseunit", pcs);
        nut = save("bd_material", "number", "M2", "name", "Nut", "baseunit", pcs);
    }

    /**
     * Returns the given day of the month addMonth months from now, at 10:00. For example, day(-1,
     * 10) is the 10th of last month; the tests only pass days 10 to 20.
     */
    static Date day(int addMonth, int day) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, addMonth);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 10);
        return c.getTime();
    }

    /** lines: material, qty, tax-included price */
    DynamicObject bill(String entity, String billno, Date date, DynamicObject supplier, DynamicObject org, Object... lines) {
        // Lines come in triples. Each line gets unmatchqty equal to qty, amount and taxamount both
        // qty × price, and tax 1, so bolt, 10, "2.50" gives 25.00. Values go through toString, so
        // ints and strings both work. A lines array whose length isn't a multiple of three runs
        // past its end.
        DynamicObject bill = newObject(entity, "billno", billno, "billdate", date, "billstatus", "C",
                "supplier", supplier, "org", org);
        for (int i = 0; i < lines.length; i += 3) {
            BigDecimal qty = new BigDecimal(lines[i + 1].toString()), price = new BigDecimal(lines[i + 2].toString());
            addEntry(bill, "materialentry", "material", lines[i], "unit", pcs, "basicunit", pcs, "qty", qty,
                    "basicqty", qty, "unmatchqty", qty, "price", price, "priceandtax", price,
                    "amount", qty.multiply(price), "taxamount", qty.multiply(price), "tax", BigDecimal.ONE);
        }
        return save(bill);
    }

    /**
     * The scheme every run targets as AC1: enabled and limited to supplier Acme.
     */
    DynamicObject scheme() {
        return save("pur_autocheck", "number", "AC1", "name", "Acme monthly", "isenable", true,
                "checkstartdate", "1", "supplier", acme);
    }

    /**
     * Passes only monitornumber. An absent, unknown or disabled number yields no checks and no
     * log, as noNumberUnknownOrDisabledSchemeDoesNothing asserts.
     */
    static void run(Object number) {
        Map<String, Object> params = new HashMap<>();
        params.put("monitornumber", number);
        new PurAutocheckExeTask().execute(RequestContext.get(), params);
    }

    /**
     * Loads every pur_check with the listed fields and copies the array into an ArrayList so
     * callers can sort it.
     */
    static List<DynamicObject> checks() {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("pur_check",
                "billno,org,supplier,bizpartner,billstatus,origin,dept,operatorgroup,operator,taxtype,sumamount,sumamount_in,"
                        + "sumtaxamount,deductsumtaxamount,"
                        + "materialentry.qty,materialentry.intaxamount,materialentry.pobillid,materialentry.inbillno,"
                        + "deductentry.deductbillno,deductentry.deducttaxamount", new QFilter[0])));
    }

    static List<DynamicObject> logs() {
        return MemoryStore.all("pur_autocheck_log");
    }

    static BigDecimal srcEntry(DynamicObject bill, int row, String field) {
        return reload(bill).getDynamicObjectCollection("materialentry").get(row).getBigDecimal(field);
    }

    /**
     * Compares by value and ignores scale, so "5" matches 5.00.
     */
    static void assertNum(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " <> " + actual);
    }

    @Test
    void J01_autoCheckCreatesChecksPerGroupOnce() {
        masterData();
        // Sets checkbillstatus to C, which the new check's billstatus is asserted against below.
        save("bos_parameter", "appid", "eae607fb000143ac", "formid", "", "paramkey", "checkbillstatus", "paramvalue", "C");
        scheme();
        // IN1 holds 10 × 2.50 = 25.00 and 4 × 0.80 = 3.20, and IN2 holds 6 × 2.50 = 15.00, so
        // org1's tax-included total is 43.20.
        DynamicObject in1 = bill("pur_instock", "IN1", day(-1, 10), acme, org1, bolt, 10, "2.50", nut, 4, "0.80");
        DynamicObject in2 = bill("pur_instock", "IN2", day(-1, 20), acme, org1, bolt, 6, "2.50");
        List<DynamicObject> head = List.of(save("bos_adminorg", "number", "D1"), save("bd_operatorgroup", "number", "G1"),
                save("bd_operator", "number", "B1"), save("bd_taxtype", "number", "T1"));
        String[] headFields = {"dept", "operatorgroup", "operator", "taxtype"};
        // Copies dept, operator group, operator and tax type onto both org1 bills. It also lowers
        // each line's amount by its tax of 1, so the three lines give 43.20 − 3 = 40.20 without
        // tax.
        for (DynamicObject in : List.of(in1, in2)) {
            for (int i = 0; i < headFields.length; i++) {
                in.set(headFields[i], head.get(i));
            }
            in.getDynamicObjectCollection("materialentry").forEach(e -> e.set("amount",
                    e.getBigDecimal("taxamount").subtract(e.getBigDecimal("tax"))));
            save(in);
        }
        // IN3 differs only by org and must form a second check worth 5. IN4's supplier is outside
        // the scheme and IN5 lies two months back, so both keep their full unmatchqty.
        bill("pur_instock", "IN3", day(-1, 12), acme, org2, nut, 5, "1");
        DynamicObject in4 = bill("pur_instock", "IN4", day(-1, 12), other, org1, bolt, 7, "2");
        DynamicObject in5 = bill("pur_instock", "IN5", day(-2, 12), acme, org1, bolt, 8, "2");
        run("AC1");

        List<DynamicObject> checks = checks();
        // The sort puts org1 first only if org1, saved first, has the smaller id.
        checks.sort(Comparator.comparing(c -> c.getLong("org")));
        assertEquals(2, checks.size());
        DynamicObject c1 = checks.get(0), c2 = checks.get(1);
        assertEquals(org1.getPkValue(), c1.getLong("org"));
        assertEquals(acme.getPkValue(), c1.getLong("supplier"));
        assertEquals(acme.getLong("bizpartner"), c1.getLong("bizpartner"));
        assertEquals("C", c1.getString("billstatus"));
        assertEquals("2", c1.getString("origin"));
        for (int i = 0; i < headFields.length; i++) {
            assertEquals(head.get(i).getPkValue(), c1.getLong(headFields[i]), headFields[i]);
        }
        List<String> inbillnos = new ArrayList<>();
        c1.getDynamicObjectCollection("materialentry").forEach(e -> inbillnos.add(e.getString("inbillno")));
        // Entries come out IN2 first, then both IN1 lines, and each head field copied onto the
        // sources reappears on the check.
        assertEquals(List.of("IN2", "IN1", "IN1"), inbillnos);
        assertNum("43.20", c1.getBigDecimal("sumamount_in"));
        assertNum("40.20", c1.getBigDecimal("sumamount"));
        assertEquals(org2.getPkValue(), c2.getLong("org"));
        assertEquals(1, c2.getDynamicObjectCollection("materialentry").size());
        assertNum("5", c2.getBigDecimal("sumamount_in"));
        // Checking writes back to the source: checkedqty rises to the full 10 and unmatchqty falls
        // to 0.
        assertNum("10", srcEntry(in1, 0, "checkedqty"));
        assertNum("0", srcEntry(in1, 0, "unmatchqty"));
        assertNum("7", srcEntry(in4, 0, "unmatchqty"));
        assertNum("8", srcEntry(in5, 0, "unmatchqty"));
        // One run writes a single success log, and its exelog names both new check numbers.
        assertEquals(1, logs().size());
        assertEquals("1", logs().get(0).getString("successflag"));
        String exelog = logs().get(0).getString("exelog");
        assertTrue(exelog.contains(c1.getString("billno")) && exelog.contains(c2.getString("billno")), exelog);

        // A second run adds nothing, because every qualifying source line is now fully matched.
        run("AC1");
        assertEquals(2, checks().size());
    }

    @Test
    void getDataSumsQuantityAndPricePerGroup() {
        masterData();
        bill("pur_instock", "IN1", day(-1, 10), acme, org1, bolt, 10, "2.50", nut, 4, "0.80");
        bill("pur_instock", "IN2", day(-1, 11), acme, org2, nut, 5, "1");
        bill("pur_instock", "IN3", day(-1, 11), other, org1, nut, 6, "1");
        // The filter is shaped field → operator → value. Sum rows add qty and price per org: org1
        // gets 10 + 4 = 14 and 2.50 + 0.80 = 3.3, so prices are added, not averaged. Org2 gets 5
        // and 1 and comes first in the result, and Other's IN3 is filtered out.
        Map<String, Map<String, Object>> filter = new HashMap<>();
        filter.put("supplier", new HashMap<>(Map.of("=", acme.getPkValue())));
        Map<String, Object> data = new PurAutoCheckServiceImpl(null, null, null, null, true).getData(filter, new HashMap<>());
        List<String> sums = new ArrayList<>();
        for (Object o : (List<?>) data.get("sum")) {
            DynamicObject sum = (DynamicObject) o;
            sums.add(sum.getLong("org") + ":" + sum.getBigDecimal("qty").stripTrailingZeros().toPlainString() + ":"
                    + sum.getBigDecimal("price").stripTrailingZeros().toPlainString());
        }
        assertEquals(List.of(org2.getPkValue() + ":5:1", org1.getPkValue() + ":14:3.3"), sums);
    }

    @Test
    void noNumberUnknownOrDisabledSchemeDoesNothing() {
        masterData();
        DynamicObject scheme = scheme();
        bill("pur_instock", "IN1", day(-1, 10), acme, org1, bolt, 10, "2");
        // Three runs must all be ignored: one with no monitornumber, one with a number that
        // matches no scheme, and AC1 after it is disabled. A bill ready to check exists
        // throughout.
        new PurAutocheckExeTask().execute(RequestContext.get(), new HashMap<>());
        run("NO-SUCH");
        scheme.set("isenable", false);
        save(scheme);
        run("AC1");
        assertEquals(0, checks().size());
        assertEquals(0, logs().size());
    }

    @Test
    void deductionBillsGoToDeductEntryOnce() {
        masterData();
        scheme();
        // A static flag on T1DeductCheckMappingService. The finally block clears it, so later
        // tests run with it off.
        T1DeductCheckMappingService.on = true;
        try {
            bill("pur_instock", "IN1", day(-1, 10), acme, org1, bolt, 100, "10");
            // The deduction line of 1 × 50 lands in deductentry as −50. The check's tax total
            // becomes 1000 − 50 = 950, while the instock total stays 1000.
            DynamicObject ded = bill("t1_deductbill", "DED1", day(-1, 11), acme, org1, bolt, 1, "50");
            run("AC1");
            // Running twice shows the deduction isn't taken again: there is one check, and the
            // deduction's unmatchqty is already 0.
            run("AC1");
            List<DynamicObject> checks = checks();
            assertEquals(1, checks.size());
            DynamicObject check = checks.get(0);
                assertEquals(1, check.getDynamicObjectCollection("materialentry").size());
            DynamicObject deduct = check.getDynamicObjectCollection("deductentry").get(0);
            assertEquals("DED1", deduct.getString("deductbillno"));
            assertNum("-50", deduct.getBigDecimal("deducttaxamount"));
            assertNum("-50", check.getBigDecimal("deductsumtaxamount"));
            assertNum("1000", check.getBigDecimal("sumamount_in"));
            assertNum("950", check.getBigDecimal("sumtaxamount"));
            assertNum("0", srcEntry(ded, 0, "unmatchqty"));
        } finally {
            T1DeductCheckMappingService.on = false;
        }
    }

    @Test
    void partlyCheckedAndReturnLinesAreSignedAndScaled() {
        masterData();
        scheme();
        DynamicObject in1 = bill("pur_instock", "IN1", day(-1, 10), acme, org1, bolt, 10, "2");
        DynamicObject entry = reload(in1);
        // IN1 already has 4 of 10 checked, so only 6 × 2 = 12 is left to check, and afterwards
        // checkedqty reaches 10.
        entry.getDynamicObjectCollection("materialentry").get(0).set("checkedqty", new BigDecimal("4"));
        save(entry);
        DynamicObject in2 = reload(bill("pur_instock", "IN2", day(-1, 11), acme, org1, bolt, 3, "2"));
        // IN2 is an instock in return direction. It and the pur_return RT1 come out negative: −3 ×
        // 2 = −6 and −2 × 3 = −6.
        in2.set("businessdirect", "return");
        save(in2);
        bill("pur_return", "RT1", day(-1, 12), acme, org1, nut, 2, "3");
        run("AC1");
        DynamicObject check = checks().get(0);
        List<String> lines = new ArrayList<>();
        for (DynamicObject e : check.getDynamicObjectCollection("materialentry")) {
            lines.add(e.getBigDecimal("qty").stripTrailingZeros().toPlainString() + "/"
                    + e.getBigDecimal("intaxamount").stripTrailingZeros().toPlainString());
        }
        // The entries are sorted as strings because their order isn't what is asserted.
        Collections.sort(lines);
        assertEquals(List.of("-2/-6", "-3/-6", "6/12"), lines);
        assertNum("10", srcEntry(in1, 0, "checkedqty"));
        assertNum("0", srcEntry(in2, 0, "unmatchqty"));
    }

    @Test
    void batchesFollowMaxCheckRowAndStopOverTheLimit() {
        masterData();
        scheme();
        // These settings cap a check at 2 rows and the run at 2 checks, as the two saved checks
        // below show, so the five lines of IN1 can't all fit.
        save("bos_parameter", "formid", "scp_check", "paramkey", "maxcheckdata", "paramvalue", "2");
        save("pur_updateparamconfig", "paramkey", "maxAutoCheckTimes", "paramvalue", "2");
        bill("pur_instock", "IN1", day(-1, 10), acme, org1, bolt, 1, "1", bolt, 2, "1", bolt, 3, "1", nut, 4, "1", nut, 5, "1");
        // The run throws after saving two checks of two rows each. The exception message and the
        // third log's errorlog carry the same text.
        KDException e = assertThrows(KDException.class, () -> run("AC1"));
        assertTrue(e.getMessage().contains("超过了4"), e.getMessage());
        assertEquals(2, checks().size());
        assertEquals(2, checks().get(1).getDynamicObjectCollection("materialentry").size());
        List<String> flags = new ArrayList<>();
        logs().forEach(l -> flags.add(l.getString("successflag")));
        // Two success logs are followed by one failure log.
        assertEquals(List.of("1", "1", "0"), flags);
        assertTrue(logs().get(2).getString("errorlog").contains("超过了4"));
    }

    @Test
    void periodAndScheduleHelpers() {
        Calendar c = Calendar.getInstance();
        // The string "last" gives the current month's last day, and a number string gives that
        // day.
        assertEquals(c.getActualMaximum(Calendar.DAY_OF_MONTH), PurAutocheckHelper.getCheckDay("last"));
        assertEquals(10, PurAutocheckHelper.getCheckDay("10"));
        c.clear();
        c.set(2025, Calendar.MARCH, 15, 12, 30, 0);
        c.set(Calendar.MILLISECOND, 500);
        Date now = c.getTime();
        // Milliseconds must be set on their own, because Calendar.set(year, …, second) leaves them
        // unchanged. Now carries 500 ms, and the expected values carry 0 or 999.
        c.set(Calendar.MILLISECOND, 0);
        c.set(2025, Calendar.FEBRUARY, 10, 0, 0, 0);
        // From 15 March, the previous month's day 10 starts at 00:00:00.000 on 10 February, and
        // day 31 is clamped to 28 February.
        assertEquals(c.getTime(), PurAutocheckHelper.getPreMonthDay(now, "10", -1));
        c.set(2025, Calendar.FEBRUARY, 28, 0, 0, 0);
        assertEquals(c.getTime(), PurAutocheckHelper.getPreMonthDay(now, "31", -1));
        c.set(Calendar.MILLISECOND, 999);
        c.set(2025, Calendar.MARCH, 9, 23, 59, 59);
        // getCurMonthDay ends at 23:59:59.999 on the day before the given day: day 10 gives 9
        // March, and day 1 gives 28 February.
        assertEquals(c.getTime(), PurAutocheckHelper.getCurMonthDay(now, "10", 0));
        c.set(2025, Calendar.FEBRUARY, 28, 23, 59, 59);
        assertEquals(c.getTime(), PurAutocheckHelper.getCurMonthDay(now, "1", 0));

        DynamicObject job = save("sch_schedule", "number", "J1", "job", "autocheck");
        String jobId = String.valueOf(job.getPkValue());
        DynamicObject planned = save("pur_autocheck", "number", "A1", "sheduleplanid", jobId);
        DynamicObject unplanned = save("pur_autocheck", "number", "A2");
        // A scheme with a schedule plan id reports true even with a null job id, and a scheme
        // without one reports false even when the job exists. For an unknown scheme id, the answer
        // follows whether the job id exists.
        assertTrue(PurAutocheckHelper.isExistSchedule(planned.getPkValue(), null));
        assertFalse(PurAutocheckHelper.isExistSchedule(unplanned.getPkValue(), jobId));
        assertTrue(PurAutocheckHelper.isExistSchedule(999L, jobId));
        assertFalse(PurAutocheckHelper.isExistSchedule(999L, "998"));
    }

    @Test
    void J02_handCheckPluginShapesAutoCheckGroupsAndFields() {
        masterData();
        scheme();
        DynamicObject x = save("bd_biztype", "number", "110"), y = save("bd_biztype", "number", "120");
        DynamicObject[] bills = {bill("pur_instock", "IN1", day(-1, 10), acme, org1, bolt, 1, "1"),
            bill("pur_instock", "IN2", day(-1, 11), acme, org2, bolt, 2, "1"),
            bill("pur_instock", "IN3", day(-1, 12), acme, org1, nut, 3, "1")};
        // IN1 and IN2 share business type 110 but differ in org, while IN3 has type 120 and the
        // same org as IN1. Each first line gets pobillid PO0 to PO2.
        for (int i = 0; i < 3; i++) {
            DynamicObject b = reload(bills[i]);
            b.set("businesstype", i < 2 ? x : y);
            b.getDynamicObjectCollection("materialentry").get(0).set("pobillid", "PO" + i);
            save(b);
        }
        // With this flag on, IN1 and IN2 end up in one check and IN3 in its own, so grouping
        // follows business type and no longer org.
        T1HandCheckSupport.on = true;
        try {
            run("AC1");
        } finally {
            T1HandCheckSupport.on = false;
        }
        List<DynamicObject> checks = checks();
        checks.sort(Comparator.comparing(c -> c.getDynamicObjectCollection("materialentry").size()));
        assertEquals(2, checks.size());
        assertEquals(1, checks.get(0).getDynamicObjectCollection("materialentry").size());
        assertEquals("PO2", checks.get(0).getDynamicObjectCollection("materialentry").get(0).getString("pobillid"));
        List<String> pos = new ArrayList<>();
        checks.get(1).getDynamicObjectCollection("materialentry").forEach(e -> pos.add(e.getString("pobillid")));
        Collections.sort(pos);
        assertEquals(List.of("PO0", "PO1"), pos);
    }

    @Test
    void extendHelpersMergeWhatPluginsReturn() {
        // The default support contributes nothing, so every merge helper returns empty.
        // getExtendPlugin finds exactly one registered support, T1HandCheckSupport.
        List<IPurHandCheckSupport> defaults = List.of(new PurHandCheckSupportImpl());
        assertTrue(PurAutocheckHelper.getAllExtendFields(defaults).isEmpty());
        assertTrue(PurAutocheckHelper.getExtendFieldsMap(defaults).isEmpty());
        assertTrue(PurAutocheckHelper.getExtendCheckGroupFields(defaults).isEmpty());
        assertTrue(PurAutocheckHelper.removeCheckGroupFields(defaults).isEmpty());
        List<IPurHandCheckSupport> registered = PurAutocheckHelper.getExtendPlugin();
        assertEquals(1, registered.size());
        assertInstanceOf(T1HandCheckSupport.class, registered.get(0));

        IPurHandCheckSupport p1 = new PurHandCheckSupportImpl() {
            public List<String> getExtendFields() { return List.of("a", "b"); }
            public Map<String, List<String>> getEntityExtendFieldsMap() {
                Map<String, List<String>> m = new HashMap<>();
                m.put("pur_instock", List.of("x"));
                m.put("pur_return", null);
                return m;
            }
            public Map<String, List<String>> getExtendCheckGroups() { return Map.of("pur_check", List.of("g1")); }
            public List<String> removeCheckGroups() { return List.of("org"); }
        };
        IPurHandCheckSupport p2 = new PurHandCheckSupportImpl() {
            public List<String> getExtendFields() { return List.of("b", "c"); }
            public Map<String, List<String>> getEntityExtendFieldsMap() { return Map.of("pur_instock", List.of("y")); }
            public Map<String, List<String>> getExtendCheckGroups() {
                return Map.of("pur_check", List.of("g2"), "scp_check", List.of());
            }
        };
        // Merging takes the union across plug-ins. Lists a,b and b,c give a,b,c, and x and y join
        // under pur_instock. A null or empty list still yields its key with an empty set, and the
        // trailing default adds nothing.
        List<IPurHandCheckSupport> both = List.of(p1, p2, new PurHandCheckSupportImpl());
        assertEquals(Set.of("a", "b", "c"), PurAutocheckHelper.getAllExtendFields(both));
        assertEquals(Map.of("pur_instock", Set.of("x", "y"), "pur_return", Set.of()),
                PurAutocheckHelper.getExtendFieldsMap(both));
        assertEquals(Map.of("pur_check", Set.of("g1", "g2"), "scp_check", Set.of()),
                PurAutocheckHelper.getExtendCheckGroupFields(both));
        assertEquals(Set.of("org"), PurAutocheckHelper.removeCheckGroupFields(both));
    }
}
