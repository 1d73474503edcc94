/*
 * Checks how PurAvailableCheckBasicQtyHelper works out the quantity still open for checking on
 * check entries and on detail rows. Before each test, master data sets a box of 12 pcs, two
 * business types, a default self channel plus eas and xkcloud channels, and ERP stock ledger rows
 * keyed by srcentryid. Sources on a channel with a ledger row take their open qty from the ledger,
 * and others use their own unmatched qty. Check entries then subtract suminvqty. The row helper
 * builds loose detail rows, and the helper overwrites their fields in place.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.scm.testsupport.StoreTestBase;

class PurAvailableCheckBasicQtyHelperTest extends StoreTestBase {

    private DynamicObject pcs;
    private DynamicObject box;
    private DynamicObject mat;
    private DynamicObject goods;
    private DynamicObject om;
    private String eas;
    private String xk;

    private static BigDecimal d(Object v) {
        return new BigDecimal(v.toString());
    }

    private static String id(DynamicObject o) {
        return o.getPkValue().toString();
    }

    @BeforeEach
    void masterData() {
        pcs = save("bd_measureunits", "number", "pcs", "precision", 2);
        box = save("bd_measureunits", "number", "box", "precision", 2);
        mat = newObject("bd_material", "number", "M1", "baseunit", pcs.getPkValue());
        addEntry(mat, "unitconv", "convunit", box.getPkValue(), "rate", d(12));
        save(mat);
        goods = save("bd_biztype", "number", "110");
        om = save("bd_biztype", "number", "150");
        save("bd_jointdatachannel", "number", "self", "systemtype", "self", "isdefault", true);
        eas = id(save("bd_jointdatachannel", "number", "eas", "systemtype", "eas"));
        xk = id(save("bd_jointdatachannel", "number", "xk", "systemtype", "xkcloud"));
        // Ledger 9001 on eas has 10 in and 3 verified, and ledger 9005 on xkcloud also has 8
        // received.
        save("erp_stockledger", "systemtype", "eas", "srcentryid", "9001", "inqty", d(10), "inbaseqty", d(120),
            "verifyqty", d(3), "verifybaseqty", d(36));
        save("erp_stockledger", "systemtype", "xkcloud", "srcentryid", "9005", "receiveqty", d(8),
            "receivebaseqty", d(96), "inqty", d(10), "inbaseqty", d(120), "verifyqty", d(3), "verifybaseqty", d(36));
    }

    /** A stored source entry row (its bill saved) on the channel, keyed in the ERP by srcentryid. */
    private static DynamicObject source(String entity, String channel, String srcEntryId, int unmatched) {
        // basicqty and unmatchbaseqty are 12 × unmatched. Check entries point at the returned
        // entry through its id as srcentryid.
        DynamicObject bill = newObject(entity, "billno", entity + srcEntryId);
        DynamicObject e = addEntry(bill, "materialentry", "jointdatachannelid", channel, "srcentryid", srcEntryId,
            "qty", d(unmatched), "basicqty", d(12 * unmatched), "unmatchqty", d(unmatched),
            "unmatchbaseqty", d(12 * unmatched));
        save(bill);
        return e;
    }

    /** "qty/basicqty" available per check entry {srcbilltype, srcentryid, biztype, unit, qty, suminvqty}. */
    private List<String> available(Object[]... entries) {
        // basicqty is 12 × qty only for the box unit. Results are read back by the saved entry
        // ids, so the list keeps input order.
        DynamicObject check = newObject("pur_check", "billno", "PC");
        for (Object[] c : entries) {
            int qty = (Integer) c[4];
            addEntry(check, "materialentry", "srcbilltype", c[0], "srcentryid", c[1], "businesstype_in", c[2],
                "material", mat.getPkValue(), "unit", c[3], "basicunit", pcs.getPkValue(), "qty", d(qty),
                "basicqty", d(c[3] == box.getPkValue() ? 12 * qty : qty), "suminvqty", d(c[5]));
        }
        List<Long> ids = save(check).getDynamicObjectCollection("materialentry").stream()
            .map(e -> (Long) e.getPkValue()).collect(Collectors.toList());
        Map<Long, Map<String, BigDecimal>> result =
            PurAvailableCheckBasicQtyHelper.assembleMatchAvailableBasicQty(ids, new HashMap<>());
        return ids.stream().map(i -> result.get(i).get("qty").toPlainString() + "/"
            + result.get(i).get("basicqty").toPlainString()).collect(Collectors.toList());
    }

    private static DynamicObject row(Object... kv) {
        // Each call builds a fresh type with a decimal property for BigDecimal values and text
        // otherwise, so a row has exactly the fields passed.
        DynamicObjectType type = new DynamicObjectType("pur_checkdetail", true);
        DynamicObject row = new DynamicObject(type);
        for (int i = 0; i < kv.length; i += 2) {
            type.addProperty((String) kv[i], kv[i + 1] instanceof BigDecimal ? "decimal" : "text", null);
            row.set((String) kv[i], kv[i + 1]);
        }
        return row;
    }

    private static String written(DynamicObject row, String qtyField, String amountField) {
        return row.getBigDecimal(qtyField).toPlainString() + "/" + row.getBigDecimal(amountField).toPlainString();
    }

    @Test
    void J03_checkEntriesAndDetailRowsTakeSourceUnverifiedQty() {
        DynamicObject e1 = source("pur_instock", eas, "9001", 6);
        DynamicObject e2 = source("pur_instock", "", "9002", 4);
        DynamicObject e3 = source("scp_instock", "", "9003", 4);
        // Eas ledger 10 in less 3 verified is 7, and less 2 invoiced gives 5 boxes, 60.00 in pcs.
        // Local sources give unmatched 4 less 1 = 3, and base 48 less 1 = 47. The ap_finapbill
        // entry uses its own 8 less 3 = 5.
        assertEquals(Arrays.asList("5/60.00", "3/47", "3/47", "5/5"), available(
            new Object[] {"pur_instock", id(e1), goods.getPkValue(), box.getPkValue(), 10, 2},
            new Object[] {"pur_instock", id(e2), goods.getPkValue(), pcs.getPkValue(), 5, 1},
            new Object[] {"scp_instock", id(e3), goods.getPkValue(), pcs.getPkValue(), 5, 1},
            new Object[] {"ap_finapbill", "555", 0L, pcs.getPkValue(), 8, 3}));

        List<DynamicObject> rows = Arrays.asList(
            row("srcbilltype", "pur_instock", "entryid", id(e1), "businesstype_in", goods.getPkValue(),
                "unmatchqty", d(1), "priceandtax", d("2.5")),
            row("srcbilltype", "pur_instock", "entryid", "777", "unmatchqty", d(2), "price", d(3)));
        // A detail row keyed by entryid gets the ledger's 7 times priceandtax: 7 × 2.5 = 17.50. An
        // unknown entry id keeps its 2 and is priced by price: 2 × 3 = 6.00.
        PurAvailableCheckBasicQtyHelper.assembleDetailmatchQty(rows);
        assertEquals("7/17.50", written(rows.get(0), "unmatchqty", "unmatchtaxamount"));
        assertEquals("2/6.00", written(rows.get(1), "unmatchqty", "unmatchtaxamount"));
        // An empty list must not throw.
        PurAvailableCheckBasicQtyHelper.assembleDetailmatchQty(List.of());

        rows = Arrays.asList(row("srcbilltype", "pur_instock", "srcentryid", id(e2), "unmatchqty", d(1),
            "priceandtax", d(2)), row("srcbilltype", "pur_instock", "unmatchqty", d(5), "priceandtax", d(2)));
        // This variant looks up srcentryid and writes unmatchamt: e2's 4 × 2 = 8.00. A row without
        // srcentryid keeps 5 and gets 10.00.
        PurAvailableCheckBasicQtyHelper.assembleDetailmatchQtyToPurCheck(rows);
        assertEquals("4/8.00", written(rows.get(0), "unmatchqty", "unmatchamt"));
        assertEquals("5/10.00", written(rows.get(1), "unmatchqty", "unmatchamt"));

        rows = Arrays.asList(
            row("srcbilltype3", "pur_instock", "entryid3", id(e1), "businesstype_in3", goods, "unmatchqty3", d(1),
                "priceandtax3", d(2)),
            row("srcbilltype3", "pur_instock", "entryid3", id(e2), "businesstype_in3", 0, "unmatchqty3", d(1),
                "priceandtax3", d(2)));
        // Fields suffixed 3 are read and written here, and the business type may be an object or
        // 0. The ledger's 7 or the source's 4 is priced at 2.
        PurAvailableCheckBasicQtyHelper.modifyDetailmatchQty(rows);
        assertEquals("7/14.00", written(rows.get(0), "unmatchqty3", "unmatchtaxamount3"));
        assertEquals("4/8.00", written(rows.get(1), "unmatchqty3", "unmatchtaxamount3"));
    }

    @Test
    void receiptSourcesAskReceivedQtyAndOtherSourceTypesUseTheirOwnQty() {
        DynamicObject r = source("pur_receipt", xk, "9005", 4);
        DynamicObject i = source("pur_instock", xk, "9005", 6);
        DynamicObject ret = source("pur_return", eas, "9001", 2);
        // On xkcloud, the receipt takes received 8 less verified 3 less invoiced 1 = 4, with base
        // 96 − 36 − 1 = 59. The instock takes 10 − 3 − 1 = 6 and 120 − 36 − 1 = 83. The return
        // gives its own 9 less 1 = 8.
        assertEquals(Arrays.asList("4/59", "6/83", "8/8"), available(
            new Object[] {"pur_receipt", id(r), goods.getPkValue(), pcs.getPkValue(), 9, 1},
            new Object[] {"pur_instock", id(i), goods.getPkValue(), pcs.getPkValue(), 9, 1},
            new Object[] {"pur_return", id(ret), goods.getPkValue(), pcs.getPkValue(), 9, 1}));
    }

    @Test
    void outsourcedInStockSourcesAreRoutedByLicenceMode() {
        DynamicObject e1 = source("pur_instock", eas, "9001", 6);
        DynamicObject e2 = source("pur_instock", eas, "9001", 6);
        // Both sources share ledger entry 9001, one under business type 150 and one under goods
        // type 110.
        Object[] omEntry = {"pur_instock", id(e1), om.getPkValue(), pcs.getPkValue(), 9, 1};
        Object[] goodsEntry = {"pur_instock", id(e2), goods.getPkValue(), pcs.getPkValue(), 9, 1};
        DynamicObject licence = save("bos_license", "modetype", 0);
        // In every licence mode tried, both entries get the same ledger-based 6/83, and the detail
        // rows get the ledger's 7.
        for (int mode : new int[] {0, 1, 2, 4}) {
            licence.set("modetype", mode);
            save(licence);
            assertEquals(Arrays.asList("6/83", "6/83"), available(omEntry, goodsEntry),
                "mode " + mode);
            List<DynamicObject> rows = Arrays.asList(
                row("srcbilltype", "pur_instock", "entryid", id(e1), "businesstype_in", om.getPkValue(),
                    "unmatchqty", d(1)),
                row("srcbilltype3", "pur_instock", "entryid3", id(e1), "businesstype_in3", om, "unmatchqty3", d(1)));
            PurAvailableCheckBasicQtyHelper.assembleDetailmatchQty(rows.subList(0, 1));
            PurAvailableCheckBasicQtyHelper.modifyDetailmatchQty(rows.subList(1, 2));
            assertEquals("7", rows.get(0).getBigDecimal("unmatchqty").toPlainString(), "mode " + mode);
            assertEquals("7", rows.get(1).getBigDecimal("unmatchqty3").toPlainString(), "mode " + mode);
        }
    }

    @Test
    void businessDirectNegatesReturnRowsOnly() {
        List<DynamicObject> rows = Arrays.asList(row("srcbilltype", "pur_return", "qty", d(5), "amount", d(10)),
            row("srcbilltype", "pur_instock", "businessdirect", "return", "qty", d(5), "amount", d(-10)),
            row("srcbilltype", "pur_instock", "businessdirect", "normal", "qty", d(5), "amount", d(10)));
        // Return rows always end negative, whatever their input sign. The pur_return 5/10 becomes
        // −5/−10, an instock in return direction with amount −10 also ends at −5/−10, and a normal
        // instock stays positive.
        PurAvailableCheckBasicQtyHelper.assembleDetailBusinessDirect(rows);
        assertEquals(Arrays.asList("-5/-10", "-5/-10", "5/10"),
            rows.stream().map(r -> written(r, "qty", "amount")).collect(Collectors.toList()));
    }
}
