/*
 * Checks how the purchase helpers turn a list selection into a map from bill id to selected entry
 * ids, and how they then find downstream bills. The lookup goes through the entry rows'
 * srcbilltype, srcbillid and srcentryid, or through a sales-out row's dsentryid. Each test first
 * stores bills through StoreTestBase, building downstream bills with drawn so their source fields
 * point at real stored ids. It then feeds the selection map to the verify methods. Their results
 * map entry id to Boolean, and an entry that is left out means something different from one mapped
 * to false.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.scm.testsupport.StoreTestBase;

class PurBillHelperTest extends StoreTestBase {

    /**
     * Casts the stored primary key to Long, so the object must already have been saved before the
     * call.
     */
    static long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    /** A stored bill with one entry row per source (type, bill, entry). */
    static DynamicObject drawn(String entity, Object... src) {
        DynamicObject bill = newObject(entity, "billno", entity);
        for (int i = 0; i < src.length; i += 3) {
            addEntry(bill, "materialentry", "srcbilltype", src[i], "srcbillid", String.valueOf(id((DynamicObject) src[i + 1])),
                    "srcentryid", String.valueOf(id((DynamicObject) src[i + 2])));
        }
        return save(bill);
    }

    /**
     * Arguments come in pairs of bill key and entry key; a null entry key stands for a whole bill
     * chosen without entries.
     */
    static List<ListSelectedRow> rows(Object... pkPairs) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (int i = 0; i < pkPairs.length; i += 2) {
            rows.add(new ListSelectedRow(pkPairs[i], pkPairs[i + 1]));
        }
        return rows;
    }

    @Test
    void J10_selectedRowsAndTheirDownstreamBills() {
        DynamicObject a = newObject("pur_order", "billno", "PO-1");
        DynamicObject a1 = addEntry(a, "materialentry");
        DynamicObject a2 = addEntry(a, "materialentry");
        DynamicObject a3 = addEntry(a, "materialentry");
        save(a);
        DynamicObject b = save("pur_order", "billno", "PO-2");
        DynamicObject ds = drawn("pur_deliveryschedule", "pur_order", a, a1);
        DynamicObject dsRow = ds.getDynamicObjectCollection("materialentry").get(0);
        DynamicObject undrawn = save("pur_deliveryschedule", "billno", "DS-2");
        DynamicObject so = drawn("scp_saloutstock", "scp_order", a, a1, "scp_order", a, a2);
        so.getDynamicObjectCollection("materialentry").get(0).set("dsentryid", String.valueOf(id(dsRow)));
        save(so);

        // The selection repeats a/a1 and picks b with no entry, so the map must merge repeats
        // under one key and keep b with an empty collection.
        List<ListSelectedRow> selected = rows(id(a), id(a1), id(a), id(a2), id(a), id(a3), id(b), null, id(a), id(a1));
        Map<Long, Collection<Long>> checkMap = PurBillHelper.assembleBillOfEntry(selected);
        // Comparing against a list checks key order too: a comes first because it was selected
        // first.
        assertEquals(Arrays.asList(id(a), id(b)), List.copyOf(checkMap.keySet()));
        assertEquals(Set.of(id(a1), id(a2), id(a3)), Set.copyOf(checkMap.get(id(a))));
        assertEquals(Set.of(), Set.copyOf(checkMap.get(id(b))));
        String json = SerializationUtils.toJsonString(selected);
        // Null entry keys are skipped when the JSON form is read back, leaving only the three
        // entry ids of a.
        assertEquals(Set.of(id(a1), id(a2), id(a3)), PurDeliveryScheduleHelper.assembleSelectRowIds(json));

        // Only a1, whose sales-out line carries a dsentryid, maps to true. a2 has a sales-out line
        // without one and a3 has no sales-out line, and both map to false.
        assertEquals(Map.of(id(a1), true, id(a2), false, id(a3), false), PurOrderBillHelper.verifyCanSalOutStock(checkMap));
        // a1's sales-out line is tied to a schedule entry, so a1 is dropped; a2's line is not
        assertEquals(Map.of(id(a2), true, id(a3), false), PurOrderBillHelper.verifyRowCanDeliverySchedule(checkMap));
        // Only the schedule drawn from a1 records pur_order as its source type, so a2, a3 and the
        // entry-less b produce no keys.
        assertEquals(Map.of(id(a1), true), PurBillHelper.verifyTarget("pur_order", checkMap.keySet()));
        assertEquals(Map.of(id(a1), true, id(a2), true), PurBillHelper.verifyTarget("scp_order", Set.of(id(a))));

        // ds has a row with a source, while undrawn was stored with no rows.
        assertEquals(true, PurDeliveryScheduleHelper.verifyIsDraw(id(ds)));
        assertEquals(false, PurDeliveryScheduleHelper.verifyIsDraw(id(undrawn)));
        // The lookup runs from a schedule entry id to the sales-out bills whose rows name it in
        // dsentryid. a3 is no schedule entry, so the list comes back empty rather than null.
        assertEquals(List.of(id(so)), PurDeliveryScheduleHelper.assembleLinkSalOutBillIds(id(dsRow)));
        assertEquals(List.of(), PurDeliveryScheduleHelper.assembleLinkSalOutBillIds(id(a3)));
    }

    @Test
    void J10_targetsOfUnselectedEntriesOrOtherBillsDoNotCount() {
        DynamicObject a = newObject("pur_order", "billno", "PO-1");
        DynamicObject a1 = addEntry(a, "materialentry");
        DynamicObject a2 = addEntry(a, "materialentry");
        save(a);
        DynamicObject b = newObject("pur_order", "billno", "PO-2");
        DynamicObject b1 = addEntry(b, "materialentry");
        save(b);
        // no downstream bill yet: selected entries are absent, not FALSE
        assertEquals(Map.of(), PurBillHelper.verifyRowTarget("pur_order", "materialentry",
                PurBillHelper.assembleBillOfEntry(rows(id(a), id(a1)))));

        // From here a has a downstream bill on a2 only, and b has one on b1 only.
        drawn("scp_scheduledelivery", "scp_order", a, a2);
        drawn("pur_deliveryschedule", "pur_order", b, b1);
        // a1 is selected but has no target of its own, so it maps to false. a2's and b1's targets
        // add no keys, because a2 was not selected and b1 is on another bill.
        assertEquals(Map.of(id(a1), false), PurBillHelper.verifyRowTarget("pur_order", "materialentry",
                PurBillHelper.assembleBillOfEntry(rows(id(a), id(a1)))));
        // a bill selected without entries is checked as a whole
        assertEquals(Map.of(id(a2), true), PurBillHelper.verifyRowTarget("pur_order", "materialentry",
                PurBillHelper.assembleBillOfEntry(rows(id(a), null))));
        // a schedule alone is no sales-out
        assertEquals(Map.of(), PurOrderBillHelper.verifyRowCanDeliverySchedule(
                PurBillHelper.assembleBillOfEntry(rows(id(b), id(b1)))));
    }

    @Test
    void J10_selectionJson() {
        // A blank string yields an empty set rather than an error.
        assertEquals(Set.of(), PurBillHelper.assembleSelectRowIds(" "));
        assertEquals(Set.of(), PurBillHelper.assembleSelectRowIds(SerializationUtils.toJsonString(rows(7L, null))));
        // The entry key may be a JSON string; it is parsed to a Long.
        assertEquals(Set.of(8L), PurBillHelper.assembleSelectRowIds("[{\"primaryKeyValue\":7,\"entryPrimaryKeyValue\":\"8\"}]"));
        // A non-numeric entry key is not skipped: parsing fails and the exception reaches the
        // caller.
        assertThrows(NumberFormatException.class,
                () -> PurBillHelper.assembleSelectRowIds(SerializationUtils.toJsonString(rows(7L, "x"))));
    }
}
