/*
 * Tests how PurStockAvailableMatchBasicQtyHelper computes each entry's unverified quantity and
 * base quantity for matching. channel() saves a joint data channel, and ledger() saves an ERP
 * stock ledger row whose verified figures are always 3 and 36. bill() saves a bill whose base
 * fields are 12 times its quantity fields. match() runs assembleMatchAvailableBasicQty over the
 * entry ids and keys the results by 1-based row position as "qty/baseqty". Rows on an ERP channel
 * are expected to take the ledger's in minus verified figures; other rows take their own unmatched
 * amounts.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.testsupport.StoreTestBase;

class PurStockAvailableMatchBasicQtyHelperTest extends StoreTestBase {

    private static BigDecimal d(Object v) {
        return new BigDecimal(v.toString());
    }

    private static String channel(String systemType, boolean isDefault) {
        return save("bd_jointdatachannel", "number", systemType, "systemtype", systemType, "isdefault", isDefault)
            .getPkValue().toString();
    }

    /**
     * Because verification is fixed at 3/36, a ledger of 10/120 leaves 7/84 unverified.
     */
    private static void ledger(String systemType, String srcEntryId, int inQty, int inBaseQty) {
        save("erp_stockledger", "systemtype", systemType, "srcentryid", srcEntryId, "inqty", d(inQty),
            "inbaseqty", d(inBaseQty), "verifyqty", d(3), "verifybaseqty", d(36));
    }

    /** A stored bill with one entry row per {channel, srcentryid, unmatchqty}; qty = unmatchqty + 1. */
    private static DynamicObject bill(String entity, Object[][] rows, Object... head) {
        DynamicObject bill = newObject(entity, head);
        for (Object[] r : rows) {
            int unmatched = (Integer) r[2];
            // For example, unmatched 6 gives qty 7, basicqty 84 and unmatchbaseqty 72.
            addEntry(bill, "materialentry", "jointdatachannelid", r[0], "srcentryid", r[1], "qty", d(unmatched + 1),
                "basicqty", d(12 * (unmatched + 1)), "unmatchqty", d(unmatched), "unmatchbaseqty", d(12 * unmatched));
        }
        return save(bill);
    }

    /** entry row seq (1-based) → "unverifyqty/unverifybaseqty". */
    private static Map<Integer, String> match(String entity, DynamicObject bill) {
        List<DynamicObject> entries = bill.getDynamicObjectCollection("materialentry");
        // Results are keyed by the entry id as a string, so any entry missing from the result
        // would make the lookup below throw.
        Map<String, Map<String, BigDecimal>> result = PurStockAvailableMatchBasicQtyHelper
            .assembleMatchAvailableBasicQty(entity, entries.stream().map(e -> (Long) e.getPkValue())
                .collect(Collectors.toList()), new HashMap<>());
        Map<Integer, String> bySeq = new HashMap<>();
        for (int i = 0; i < entries.size(); i++) {
            Map<String, BigDecimal> q = result.get(entries.get(i).getPkValue().toString());
            bySeq.put(i + 1, q.get("unverifyqty").toPlainString() + "/" + q.get("unverifybaseqty").toPlainString());
        }
        return bySeq;
    }

    @Test
    void J04_erpChannelRowsTakeErpFiguresOtherRowsTheirUnmatchedQty() {
        channel("self", true);
        String eas = channel("eas", false);
        ledger("eas", "9001", 10, 120);
        ledger("eas", "9002", 9, 108);
        DynamicObject in = bill("pur_instock", new Object[][] {{eas, "9001", 6}, {"", "9002", 4}}, "billno", "IN-1");

        // Row one is on eas, so it takes ledger 9001's 10−3 and 120−36 = 7/84 instead of its own
        // 6/72. Row two has a blank channel, the default here is self, so it keeps its own 4/48.
        // Both entity names give the same answer.
        assertEquals(Map.of(1, "7/84", 2, "4/48"), match("pur_instock", in));
        assertEquals(Map.of(1, "7/84", 2, "4/48"), match("scp_instock", in));

        // assembleJointBill gives one row per entry with the header id and billno, the channel,
        // the srcentryid and an empty srcbilltype. getErpMatchBasicQty then returns figures keyed
        // by srcentryid for the eas row only.
        List<DynamicObject> rows = PurStockAvailableMatchBasicQtyHelper
            .assembleJointBill(reload(in).getDynamicObjectCollection("materialentry"));
        assertEquals(2, rows.size());
        assertEquals(in.getPkValue(), rows.get(0).getLong("id"));
        assertEquals("IN-1", rows.get(0).getString("billno"));
        assertEquals(eas + "/9001/", rows.get(0).getString("jointdatachannelid") + "/"
            + rows.get(0).getString("srcentryid") + "/" + rows.get(0).getString("srcbilltype"));
        Map<String, Map<String, BigDecimal>> erp =
            PurStockAvailableMatchBasicQtyHelper.getErpMatchBasicQty(rows, new HashMap<>());
        assertEquals(Map.of("9001", Map.of("unverifyqty", d(7), "unverifybaseqty", d(84))), erp);

        // An empty list of entry ids is rejected with the message checked below.
        RuntimeException e = assertThrows(RuntimeException.class, () -> PurStockAvailableMatchBasicQtyHelper
            .assembleMatchAvailableBasicQty("pur_instock", List.of(), new HashMap<>()));
        assertEquals("参数:orderEntryIds不允许为空，请检查入参。", e.getMessage());
    }

    @Test
    void localQuantitiesAreNegatedForRedFlushedReceiptsReturnsAndReturnDirectionButErpFiguresAreNot() {
        channel("self", true);
        String eas = channel("eas", false);
        ledger("eas", "9001", 10, 120);
        Object[][] rows = {{"", "1", 4}, {"", "2", -2}, {eas, "9001", 6}};

        // On return bills, whether isreturn is true, the entity is pur_return or businessdirect is
        // "return", the positive local 4 comes out as -4/-48. The row already at -2 stays -2/-24
        // in every case, and the ERP row keeps 7/84.
        assertEquals(Map.of(1, "-4/-48", 2, "-2/-24", 3, "7/84"),
            match("pur_receipt", bill("pur_receipt", rows, "isreturn", true)));
        assertEquals(Map.of(1, "4/48", 2, "-2/-24", 3, "7/84"),
            match("pur_receipt", bill("pur_receipt", rows, "isreturn", false)));
        assertEquals(Map.of(1, "-4/-48", 2, "-2/-24", 3, "7/84"), match("pur_return", bill("pur_return", rows)));
        assertEquals(Map.of(1, "-4/-48", 2, "-2/-24", 3, "7/84"),
            match("pur_instock", bill("pur_instock", rows, "businessdirect", "return")));
        assertEquals(Map.of(1, "4/48", 2, "-2/-24", 3, "7/84"),
            match("pur_instock", bill("pur_instock", rows, "businessdirect", "normal")));
    }

    @Test
    void eachRowIsAskedOfTheErpBehindItsOwnChannelAndBlankMeansTheDefaultChannel() {
        channel("eas", true);
        String xk = channel("xkcloud", false);
        String self = channel("self", false);
        ledger("eas", "9001", 10, 120);
        ledger("eas", "9002", 20, 240);
        ledger("xkcloud", "9002", 5, 60);
        ledger("eas", "9003", 20, 240);
        DynamicObject in = bill("pur_instock", new Object[][] {{"", "9001", 1}, {xk, "9002", 1}, {self, "9003", 1}});

        // eas is the default here, so blank row one reads eas ledger 9001 as 7/84. Row two reads
        // the xkcloud ledger, 5−3=2/24, not eas's 20. Row three is on self and keeps its own 1/12
        // even though eas has a 9003 ledger.
        assertEquals(Map.of(1, "7/84", 2, "2/24", 3, "1/12"), match("pur_instock", in));
    }
}
