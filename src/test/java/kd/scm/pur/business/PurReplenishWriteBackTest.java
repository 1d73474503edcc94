/*
 * Tests how purchase order rows write ordered quantities back into replenishment request entries,
 * and how deleting and clearing undo that. data() saves pcs and box units, a material whose box
 * converts to pcs at 12, and a two-entry request in status "A". order() saves orders whose rows
 * point at request entries through srcentryid. The single test calls the three PurOrderBillHelper
 * methods in turn on the same request, so each step's expected values depend on the state the
 * previous step left.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.testsupport.StoreTestBase;

class PurReplenishWriteBackTest extends StoreTestBase {

    private DynamicObject req;
    private Object box;
    private Object pcs;
    private Object material;

    private void data() {
        pcs = save("bd_measureunits", "number", "pcs", "precision", 0).getPkValue();
        box = save("bd_measureunits", "number", "box", "precision", 2).getPkValue();
        DynamicObject m = newObject("bd_material", "number", "M1", "baseunit", pcs);
        addEntry(m, "unitconv", "convunit", box, "rate", BigDecimal.valueOf(12));
        material = save(m).getPkValue();
        req = newObject("pur_replenishreq", "billno", "RQ-1", "orderstatus", "A");
        // Two identical entries let a later step reset one entry while the other must keep its
        // values.
        for (int i = 0; i < 2; i++) {
            addEntry(req, "entryentity", "material", material, "unit", box, "baseunit", pcs);
        }
        save(req);
    }

    private String reqEntryId(int i) {
        return req.getDynamicObjectCollection("entryentity").get(i).getPkValue().toString();
    }

    private DynamicObject order(String billno, Object[]... rows) {
        DynamicObject bill = newObject("pur_order", "billno", billno);
        for (Object[] r : rows) {
            // r[0] is the request entry id, r[1] the order quantity in boxes and r[2] the base
            // quantity in pcs, both given as strings and parsed into BigDecimal.
            addEntry(bill, "materialentry", "srcentryid", r[0], "qty", new BigDecimal((String) r[1]),
                    "basicqty", new BigDecimal((String) r[2]), "material", material, "unit", box, "basicunit", pcs);
        }
        return save(bill);
    }

    private void assertEntry(int i, String qty, String baseQty, String orderNum) {
        DynamicObject entry = reload(req).getDynamicObjectCollection("entryentity").get(i);
        // BigDecimal.equals compares scale as well as value, so 3.00 would not equal 3 without
        // stripTrailingZeros.
        assertEquals(new BigDecimal(qty), entry.getBigDecimal("orderedqty").stripTrailingZeros());
        assertEquals(new BigDecimal(baseQty), entry.getBigDecimal("orderedbaseqty").stripTrailingZeros());
        assertEquals(orderNum, entry.getString("ordernum"));
    }

    @Test
    void J17_orderRowsWriteBackAndRestoreRequests() {
        data();
        // 3 boxes of entry 1 hold 35 pcs: orderedqty is the order's qty, not the base qty converted
        DynamicObject po1 = order("PO-1", new Object[] {reqEntryId(0), "2", "24"},
                new Object[] {reqEntryId(1), "3", "35"}, new Object[] {" ", "9", "9"});
        // The blank-srcentryid row in PO-1 matches no entry and must change nothing. PO-2 adds 1
        // box and 12 pcs to entry 0, so it totals 2+1=3 boxes and 24+12=36 pcs, and ordernum joins
        // both bill numbers with a comma in order.
        DynamicObject po2 = order("PO-2", new Object[] {reqEntryId(0), "1", "12"});
        PurOrderBillHelper.assembleJointXKReqUpdate(new DynamicObject[] {po1, po2});
        // Once the orders are written back, the request header is expected to move to "C".
        assertEquals("C", reload(req).getString("orderstatus"));
        assertEntry(0, "3", "36", "PO-1,PO-2");
        assertEntry(1, "3", "35", "PO-1");

        Map<String, Object> payload = Map.of("entryentity",
                List.of(Map.of("srcentryid", reqEntryId(0)), Map.of("srcentryid", " ")));
        // Deleting by srcentryid zeroes only entry 0's quantities, keeps its ordernum and sets the
        // header back to "A"; the blank id and entry 1 are left alone.
        PurOrderBillHelper.assembleJointXKDeleteReq(List.of(payload));
        assertEquals("A", reload(req).getString("orderstatus"));
        assertEntry(0, "0", "0", "PO-1,PO-2");
        assertEntry(1, "3", "35", "PO-1");

        // Clearing empties ordernum for every listed entry as well as zeroing its quantities.
        PurOrderBillHelper.assembleJointClearOrder(List.of(Map.of("entryentity",
                List.of(Map.of("srcentryid", reqEntryId(0)), Map.of("srcentryid", reqEntryId(1))))));
        assertEquals("A", reload(req).getString("orderstatus"));
        assertEntry(0, "0", "0", "");
        assertEntry(1, "0", "0", "");
    }
}
