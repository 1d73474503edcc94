/*
 * Tests PurSalOutStockHelper's quantity write-backs from sales out-stock, acceptance and receipt
 * bills to purchase orders and delivery schedules, plus its parameter lookups. Before every test,
 * data() saves two units of precision 2, a material whose box unit converts to its pcs base unit
 * at rate 10, and org O1. bill() saves a bill of any entity whose rows default to that material in
 * pcs and then apply key/value pairs. order() saves purchase order rows matched by poentryid, and
 * param() saves a bos_parameter row. Assertions reload the bill and read its first entry row,
 * comparing decimals with compareTo so scale is ignored.
 */
package kd.scm.pur.business;

import static kd.scm.pur.business.PurSalOutStockHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.testsupport.StoreTestBase;

class PurSalOutStockWriteBackTest extends StoreTestBase {

    DynamicObject pcs;
    DynamicObject box;
    DynamicObject material;
    DynamicObject org;

    @BeforeEach
    void data() {
        pcs = save("bd_measureunits", "precision", 2);
        box = save("bd_measureunits", "precision", 2);
        material = newObject("bd_material", "baseunit", pcs);
        addEntry(material, "unitconv", "convunit", box, "rate", d(10));
        save(material);
        org = save("bos_org", "number", "O1");
    }

    /**
     * Accepts an Integer, a String or a BigDecimal by going through toString.
     */
    static BigDecimal d(Object v) {
        return new BigDecimal(v.toString());
    }

    static void assertQty(Object expected, DynamicObject bill, String field) {
        BigDecimal actual = reload(bill).getDynamicObjectCollection("materialentry").get(0).getBigDecimal(field);
        assertEquals(0, d(expected).compareTo(actual), field);
    }

    static String status(DynamicObject bill) {
        return reload(bill).getDynamicObjectCollection("materialentry").get(0).getString("entrystatus");
    }

    static Object entryId(DynamicObject bill) {
        return bill.getDynamicObjectCollection("materialentry").get(0).getPkValue();
    }

    DynamicObject schedule(int promise) {
        DynamicObject bill = newObject("pur_deliveryschedule");
        addEntry(bill, "materialentry", "promisebasicqty", d(promise));
        return save(bill);
    }

    /**
     * Map.equals compares BigDecimal values with equals, which includes scale, so every value is
     * rewritten in place as its plain stripped form to match d(4) and the like. The map passed in
     * must therefore be mutable.
     */
    static Map<String, BigDecimal> stripped(Map<String, BigDecimal> map) {
        map.replaceAll((k, v) -> d(v.stripTrailingZeros().toPlainString()));
        return map;
    }

    DynamicObject bill(String entity, String status, Object[]... entries) {
        DynamicObject bill = newObject(entity, "billstatus", status, "org", org);
        for (Object[] kv : entries) {
            DynamicObject row = addEntry(bill, "materialentry", "material", material, "unit", pcs, "basicunit", pcs);
            // kv is read as key/value pairs. Integer values become BigDecimal so quantity fields
            // get decimals, while strings and objects such as units pass through unchanged.
            for (int i = 0; i < kv.length; i += 2) {
                row.set((String) kv[i], kv[i + 1] instanceof Integer ? d(kv[i + 1]) : kv[i + 1]);
            }
        }
        return save(bill);
    }

    static Object[] kv(Object... kv) {
        return kv;
    }

    DynamicObject order(String... poEntryIds) {
        DynamicObject bill = newObject("pur_order", "billstatus", "C");
        for (String id : poEntryIds) {
            // Every order row starts open in status "A" with sumoutstockbaseqty 5, so order("P1",
            // "P1", "P2") yields two P1 rows and one P2 row.
            addEntry(bill, "materialentry", "poentryid", id, "entrystatus", "A", "sumoutstockbaseqty", d(5));
        }
        return save(bill);
    }

    static void param(Object org, String formId, String key, String value) {
        // An empty formId stores the parameter under the fixed appid; a non-empty formId stores it
        // with an empty appid.
        save("bos_parameter", "appid", formId.isEmpty() ? "eae607fb000143ac" : "", "formid", formId, "org", org,
            "paramkey", key, "paramvalue", value);
    }

    /**
     * The receipt is never saved; it only carries saloutentryid rows for closePurSaloutStock to
     * follow.
     */
    static DynamicObject[] receipt(Object... salOutEntryIds) {
        DynamicObject receipt = newObject("pur_receipt", "billno", "REC1");
        for (Object id : salOutEntryIds) {
            addEntry(receipt, "materialentry", "saloutentryid", id);
        }
        return new DynamicObject[] {receipt};
    }

    @Test
    void J19_closeAndReopenSalOutBehindReceipt() {
        // With auto-close off for O1, only s1, whose autorecbillno matches the receipt's REC1, is
        // expected to close; s3 carries X and keeps a blank status.
        param(org.getPkValue(), "", "recbillauditautoclose", "false");
        DynamicObject schedule = schedule(10);
        DynamicObject order = order("P1", "P2");
        DynamicObject s1 = bill("pur_saloutstock", "C", kv("poentryid", "P1", "qty", 6, "basicqty", 6,
            "suminstockqty", 4, "suminstockbaseqty", 4, "dsentryid", String.valueOf(entryId(schedule)),
            "autorecbillno", "REC1", "entrystatus", "A"));
        bill("pur_saloutstock", "A", kv("poentryid", "P1", "qty", 2, "basicqty", 2, "entrystatus", "A"));
        DynamicObject s3 = bill("pur_saloutstock", "C", kv("poentryid", "P2", "qty", 5, "autorecbillno", "X"));
        DynamicObject[] receipt = receipt(entryId(s1), entryId(s3));

        closePurSaloutStock(receipt, "audit");
        assertEquals("B", status(s1));
        assertEquals("", status(s3));
        // After closing, s1 counts only its 4 in-stock units. relateoutstockqty is 4 plus the
        // unaudited second bill's 2 = 6, and sumoutstockqty, which takes only s1 here, is 4. The
        // schedule row behind s1 also gets 4 of its promised 10 and stays in status "A".
        assertQty(6, order, "relateoutstockqty");
        assertQty(4, order, "sumoutstockqty");
        assertQty(4, schedule, "sumoutstockqty");
        assertEquals("A", status(schedule));

        closePurSaloutStock(receipt, "unaudit");
        // Unauditing reopens s1 at its full 6, giving relateoutstockqty 6+2=8 and sumoutstockqty 6
        // on both the order and the schedule.
        assertEquals("A", status(s1));
        assertQty(8, order, "relateoutstockqty");
        assertQty(6, order, "sumoutstockqty");
        assertQty(6, schedule, "sumoutstockqty");
    }

    @Test
    void closeAcceptanceByOrgParamWritesAcceptedTaxAmounts() {
        // An org-0 row says false and O1's own row says true, and a1 is expected to close, so O1's
        // own value takes effect.
        param(0L, "", "recbillauditautoclose", "false");
        param(org.getPkValue(), "", "recbillauditautoclose", "true");
        DynamicObject order = order("P1");
        DynamicObject a1 = bill("pur_accept_apply", "C", kv("poentryid", "P1", "taxamount", 100,
            "sumaccepttaxamount", 60, "entrystatus", "A"));
        a1.set("tarbilltype", "2");
        save(a1);
        bill("pur_accept_apply", "A", kv("poentryid", "P1", "taxamount", 30, "entrystatus", "A"));

        closePurSaloutStock(receipt(entryId(a1)), "audit");
        assertEquals("B", status(a1));
        // a1 closes at its accepted 60, so sumapaccepttaxamount is 60 and relateapaccepttaxamount
        // is 60 plus the unaudited bill's 30 = 90. Reopening restores 100 and 100+30=130.
        assertQty(60, order, "sumapaccepttaxamount");
        assertQty(90, order, "relateapaccepttaxamount");
        closePurSaloutStock(receipt(entryId(a1)), "unaudit");
        assertEquals("A", status(a1));
        assertQty(100, order, "sumapaccepttaxamount");
        assertQty(130, order, "relateapaccepttaxamount");
    }

    @Test
    void relatedOutStockQtyWriteBackAndRecalculation() {
        DynamicObject schedule = schedule(30);
        String ds = String.valueOf(entryId(schedule));
        DynamicObject bill = bill("pur_saloutstock", "A",
            kv("unit", box, "qty", 3, "basicqty", 30, "sumreceiptqty", 1, "dsentryid", ds),
            kv("qty", 4, "basicqty", 4, "suminstockqty", 1, "dsentryid", ds),
            kv("qty", 9, "basicqty", 9, "dsentryid", "0"));
        List<DynamicObject> rows = reload(bill).getDynamicObjectCollection("materialentry");

        // Row three's dsentryid "0" links no schedule. Rows one and two deduct what is already
        // received or in stock: qty (3−1)+(4−1)=5. The base quantity is 30 less row one's 1 box at
        // rate 10, i.e. 20, plus 4−1=3, giving 23.
        writeBackRelateOutStockQty(rows, false);
        assertQty(5, schedule, "relateoutstockqty");
        assertQty(23, schedule, "relateoutstockbasicqty");
        assertEquals("A", status(schedule));
        // With the flag true and only row one passed, the schedule's sumoutstockqty and
        // sumoutstockbaseqty both become 3.
        writeBackRelateOutStockQty(rows.subList(0, 1), true);
        assertQty(3, schedule, "sumoutstockqty");
        assertQty(3, schedule, "sumoutstockbaseqty");

        // Running twice shows recalculation rebuilds the totals rather than adding to them: 3+4=7
        // and 30+4=34 each time, and the schedule moves to status "B".
        for (int i = 0; i < 2; i++) {
            recalcDeliveryScheduleOutStockQty(rows);
            assertQty(7, schedule, "sumoutstockqty");
            assertQty(34, schedule, "relateoutstockbasicqty");
            assertEquals("B", status(schedule));
        }
    }

    @Test
    void orderQuantitiesByScene() {
        DynamicObject audited = bill("pur_saloutstock", "C", kv("unit", box, "poentryid", "P1", "qty", 2,
            "basicqty", 20, "entrystatus", "B", "suminstockqty", 1, "sumreceiptqty", 1, "sumreceiptbaseqty", 9));
        bill("pur_saloutstock", "B", kv("poentryid", "P1", "qty", 3, "basicqty", 3, "entrystatus", "A"));
        bill("pur_saloutstock", "C", kv("poentryid", "P2", "qty", 7, "basicqty", 7, "entrystatus", "E"));

        // In the save scene, the audited P1 row gives 2−1=1 box and 20−10=10 pcs, converting the 1
        // box at rate 10 rather than using the stored 9. Added to the second bill's 3, that makes
        // 4 and 13. P2's only row has entrystatus "E" and yields 0, as does P3, which has no rows,
        // so every requested id gets both keys.
        Map<String, BigDecimal> save = getPoEntryIdBasicQtyMap(Arrays.asList("P1", "P2", "P3"),
            BillStatusEnum.SAVE);
        assertEquals(Map.of("P1", d(4), "P1basicqty", d(13), "P2", d(0), "P2basicqty", d(0), "P3", d(0),
            "P3basicqty", d(0)), stripped(save));
        // The audit scene counts only the given reloaded bill, giving 1 and 10, and returns keys
        // only for its own poentryid.
        Map<String, BigDecimal> audit = getPoEntryIdBasicQtyMap(
            new DynamicObject[] {reload(audited)}, BillStatusEnum.AUDIT);
        assertEquals(Map.of("P1", d(1), "P1basicqty", d(10)), stripped(audit));
    }

    @Test
    void salOutStockBasicQtyRowsAndConsumeMoment() {
        order("P1", "P1", "P2");
        // The sumoutstockbaseqty of 5 is summed per poentryid, so P1's two order rows give 10.
        assertEquals(Map.of("P1", d(10), "P2", d(5)),
            stripped(getSalOutStockBasicQty(List.of("P1", "P2"))));

        DynamicObject bill = bill("pur_saloutstock", "A", kv("poentryid", "P1", "jointdatachannelid", "7"),
            kv("poentryid", "P2"));
        bill.set("billno", "SO1");
        save(bill);
        // Each entry becomes one row that carries the header id and billno, the entry id, its
        // channel and its poentryid.
        List<DynamicObject> rows = buildDynamicObjectData(new DynamicObject[] {reload(bill)});
        assertEquals(2, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(List.of(bill.getPkValue(), "SO1", entryId(bill), "7", "P1"), List.of(row.get("id"),
            row.get("billno"), row.get("entryid"), row.get("jointdatachannelid"), row.get("poentryid")));

        // Without a parameter the consume moment is "order"; an org-0 scp_moduleconsume parameter
        // switches it.
        assertEquals("order", getConsumeMoment());
        param(0L, "scp_moduleconsume", "consumemoment", "receipt");
        assertEquals("receipt", getConsumeMoment());
    }

    @Test
    void J20_autoReceiptAnswersPerOrg() {
        Long o1 = (Long) org.getPkValue();
        Long o2 = (Long) save("bos_org", "number", "O2").getPkValue();
        Long o3 = (Long) save("bos_org", "number", "O3").getPkValue();
        param(o1, "", "isautoreceive", "true");
        param(o2, "", "autocreatebilltype", "receiptnotice");
        List<Long> orgs = List.of(o1, o2, o3);
        // Both answers need isautoreceive; the bill type then picks receipt or notice. o1 has no
        // type and counts as receipt, and o2's notice type gives false because auto-receive is off
        // for o2.
        assertEquals(Map.of(o1, true, o2, false, o3, false), verifyAutoReceiptBill(orgs));
        assertEquals(Map.of(o1, false, o2, false, o3, false), verifyAutoReceiptNoticeBill(orgs));

        param(0L, "", "isautoreceive", "true");
        param(o3, "", "autocreatebilltype", "receiptbill");
        // The org-0 isautoreceive row now applies to o2 and o3 as well, so o2 answers for notices
        // and o3, typed receiptbill, for receipts.
        assertEquals(Map.of(o1, true, o2, false, o3, true), verifyAutoReceiptBill(orgs));
        assertEquals(Map.of(o1, false, o2, true, o3, false), verifyAutoReceiptNoticeBill(orgs));
    }
}
