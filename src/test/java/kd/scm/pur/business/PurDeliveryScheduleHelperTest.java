/*
 * Checks how delivery-schedule rows write quantities back to the purchase-order entry their
 * srcentryid names. writeBackScheduleQty and promiseWriteBackScheduleQty move the order's
 * scheduleqty and schedulebaseqty down or up. updateRelateSalOutQty adds sales-out quantities to a
 * schedule row. The same stored order is changed by each call in turn, so every expected value
 * builds on the one before it. Only rows in the selected set whose srcentryid names a real entry
 * take part.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.testsupport.StoreTestBase;

class PurDeliveryScheduleHelperTest extends StoreTestBase {

    /**
     * BigDecimal shorthand; expectations are compared with compareTo, so scale does not matter.
     */
    static BigDecimal n(int v) {
        return BigDecimal.valueOf(v);
    }

    /**
     * Set by storeOrder and read by oe and assertSchedule, so storeOrder must run first in each
     * test.
     */
    DynamicObject order;

    /** A stored order with two entries, schedule quantities 10/20 and 30/60. */
    void storeOrder() {
        order = newObject("pur_order", "billno", "PO-1", "billstatus", "C");
        addEntry(order, "materialentry", "qty", n(50), "scheduleqty", n(10), "schedulebaseqty", n(20));
        addEntry(order, "materialentry", "qty", n(50), "scheduleqty", n(30), "schedulebaseqty", n(60));
        save(order);
    }

    /**
     * The string form of the entry id, as srcentryid stores it.
     */
    String oe(int i) {
        return order.getDynamicObjectCollection("materialentry").get(i).getPkValue().toString();
    }

    /** Schedule entry: srcentryid, entrystatus, promisestatus, qty, promiseqty, relateoutstockqty (base = 2x). */
    static void row(DynamicObject ds, String src, String status, String promise, int qty, int promiseQty, int related) {
        addEntry(ds, "materialentry", "srcentryid", src, "entrystatus", status, "promisestatus", promise, "qty", n(qty),
                "basicqty", n(2 * qty), "promiseqty", n(promiseQty), "promisebasicqty", n(2 * promiseQty),
                "relateoutstockqty", n(related), "relateoutstockbasicqty", n(2 * related));
    }

    /**
     * Reloads the order so the check sees the stored write-back, not the cached object.
     */
    void assertSchedule(int entry, int qty, int baseQty) {
        DynamicObject row = reload(order).getDynamicObjectCollection("materialentry").get(entry);
        assertEquals(0, n(qty).compareTo(row.getBigDecimal("scheduleqty")));
        assertEquals(0, n(baseQty).compareTo(row.getBigDecimal("schedulebaseqty")));
    }

    static Set<Long> ids(DynamicObject bill) {
        return bill.getDynamicObjectCollection("materialentry").stream().map(r -> (Long) r.getPkValue())
                .collect(Collectors.toSet());
    }

    @Test
    void J12_scheduleQtyWriteBack() {
        storeOrder();
        DynamicObject ds = newObject("pur_deliveryschedule", "billno", "DS-1");
        row(ds, oe(0), "B", "B", 9, 6, 2);
        row(ds, oe(0), "b", "A", 3, 0, 0);
        row(ds, oe(1), "A", "C", 5, 9, 1);
        save(ds);
        // The reloaded copy is what the helpers get; ds itself is read again later only for a row
        // id.
        DynamicObject[] bills = {reload(ds)};
        PurDeliveryScheduleHelper.writeBackScheduleQty(bills, ids(ds), true);
        // Entry 0 loses 4 (base 8) through row 0 and 3 (base 6) through row 1, whose status b
        // still counts. Row 2 has entrystatus A and leaves entry 1 at 30/60.
        assertSchedule(0, 10 - 4 - 3, 20 - 8 - 6);
        assertSchedule(1, 30, 60);
        // This overload takes no selection. With false it leaves entry 0 as it is and adds 4 (base
        // 8) to entry 1 through row 2.
        PurDeliveryScheduleHelper.writeBackScheduleQty(bills, false);
        assertSchedule(0, 3, 6);
        assertSchedule(1, 30 + 4, 60 + 8);
        PurDeliveryScheduleHelper.promiseWriteBackScheduleQty(bills, ids(ds), true);
        // The promise pass subtracts qty less promiseqty: 9 - 6 and 3 - 0 take 3 each from entry
        // 0. Row 2 gives 5 - 9 = -4, so entry 1 grows by 4.
        assertSchedule(0, 3 - 3 - 3, 6 - 6 - 6);
        assertSchedule(1, 34 + 4, 68 + 8);
        // With false the same differences are added back, restoring 3/6 and 34/68.
        PurDeliveryScheduleHelper.promiseWriteBackScheduleQty(bills, ids(ds), false);
        assertSchedule(0, 3, 6);
        assertSchedule(1, 34, 68);

        DynamicObject dsRow = ds.getDynamicObjectCollection("materialentry").get(0);
        // The map is keyed by schedule entry id and carries the sales-out qty and basicqty.
        PurDeliveryScheduleHelper.updateRelateSalOutQty(Map.of((Long) dsRow.getPkValue(), Map.of("qty", n(5), "basicqty", n(10))));
        DynamicObject stored = reload(ds).getDynamicObjectCollection("materialentry").get(0);
        String[] keys = {"sumoutstockqty", "sumoutstockbaseqty", "relateoutstockqty", "relateoutstockbasicqty", "promiseqty"};
        // The sums take the new 5/10, the related quantities grow from 2/4 to 7/14, and promiseqty
        // stays 6.
        int[] values = {5, 10, 7, 14, 6};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(0, n(values[i]).compareTo(stored.getBigDecimal(keys[i])), keys[i]);
        }
        assertEquals("A", stored.getString("entrystatus"));
        // A further 1/2 raises the related qty to 8, and the row status becomes B.
        PurDeliveryScheduleHelper.updateRelateSalOutQty(Map.of((Long) dsRow.getPkValue(), Map.of("qty", n(1), "basicqty", n(2))));
        assertEquals("B", reload(ds).getDynamicObjectCollection("materialentry").get(0).getString("entrystatus"));
    }

    @Test
    void J12_onlySelectedRowsWithASourceCount() {
        storeOrder();
        DynamicObject ds = newObject("pur_deliveryschedule", "billno", "DS-1");
        // Row 0 has promise status D and row 3 has X. Rows 1 and 2 have source ids "0" and "",
        // which name no order entry.
        row(ds, oe(0), "B", "D", 9, 6, 8);
        row(ds, "0", "B", "A", 4, 0, 0);
        row(ds, "", "B", "A", 4, 0, 0);
        row(ds, oe(1), "B", "X", 4, 4, 0);
        row(ds, oe(1), "B", "A", 5, 0, 0);
        save(ds);
        DynamicObject[] bills = {reload(ds)};
        Set<Long> selected = ids(ds);
        // Row 4, the only row left that would move entry 1, is taken out of the selection.
        selected.remove(ds.getDynamicObjectCollection("materialentry").get(4).getPkValue());
        PurDeliveryScheduleHelper.writeBackScheduleQty(bills, selected, true);
        // None of the selected rows moves anything in this pass.
        assertSchedule(0, 10, 20);
        assertSchedule(1, 30, 60);
        // An empty selection changes nothing.
        PurDeliveryScheduleHelper.writeBackScheduleQty(bills, Set.of(), true);
        PurDeliveryScheduleHelper.promiseWriteBackScheduleQty(bills, selected, true);
        // The promise pass does count row 0 despite status D: 9 less 6 takes 3 (base 18 less 12,
        // so 6) off entry 0. Row 3 has qty equal to promiseqty, so entry 1 stays.
        assertSchedule(0, 10 - 3, 20 - 6);
        assertSchedule(1, 30, 60);
    }
}
