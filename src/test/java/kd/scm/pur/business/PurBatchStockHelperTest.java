/*
 * Checks how PurBatchStockHelper and the order and sales out helpers read plug-in field maps from
 * pbd_transfersetting rows. It also checks how they compute the qty still open on sales out-stock
 * entries and on purchase order rows. The settings resolve to TransferPlugin, which answers only
 * while the static on flag is set; each test that sets the flag clears it in finally. The later
 * tests build a material with box = 12 pcs and derive expectations from entry qtys, receipts and a
 * stock ledger row.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.testsupport.StoreTestBase;
import kd.sdk.scm.pur.extpoint.IBatchStockSupport;
import kd.sdk.scm.pur.extpoint.ICreateOrderSupport;
import kd.sdk.scm.scp.extpoint.IAutoStockSupport;

class PurBatchStockHelperTest extends StoreTestBase {

    /** Switches the registered test plug-in on; it is inert otherwise. */
    static boolean on;

    /**
     * Implements all three support interfaces, so one class answers for the batch stock, create
     * order and auto stock settings. It returns null while off.
     */
    public static class TransferPlugin implements IBatchStockSupport, ICreateOrderSupport, IAutoStockSupport {
        @Override
        public Map<String, String> getExtEntryFields() {
            return on ? Map.of("qty", "Qty", "material", "Material") : null;
        }

        @Override
        public Map<String, String> getExtHeadFields() {
            return on ? Map.of("billno", "Number") : null;
        }
    }

    private static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /**
     * Saves one transfer setting row with its key, number and interface class name.
     */
    private static void setting(String key, String number, String iface) {
        save("pbd_transfersetting", "transferkey", key, "number", number, "interface", iface);
    }

    @Test
    void J08_transferSettingsGivePluginMaps() {
        on = true;
        try {
            // Before any setting is saved, the auto-stock lookup returns an empty map.
            assertTrue(PurSalOutStockHelper.assembleAutoExtEntryPro().isEmpty());
            // a blank interface falls back to the helper's default
            setting("srmbatchstock", "SCM_PUR_BATCHSTOCK_SUPPORT", "");
            setting("srmcreateorder", "SCM_PUR_CREATEORDER_SUPPORT", ICreateOrderSupport.class.getName());
            setting("srmautostock", "SCM_SCP_AUTOSTOCK_SUPPORT", IAutoStockSupport.class.getName());
            // All three lookups end up with the same plug-in entry map.
            Map<String, String> entryPro = PurBatchStockHelper.assembleBatchExtEntryPro();
            assertEquals(Map.of("qty", "Qty", "material", "Material"), entryPro);
            assertEquals(Map.of("billno", "Number"), PurBatchStockHelper.assembleBatchExtHeadPro());
            assertEquals(entryPro, PurOrderBillHelper.assembleCreateOrderExtEntryPro());
            assertEquals(entryPro, PurSalOutStockHelper.assembleAutoExtEntryPro());

            DynamicObject m1 = save("bd_material", "number", "M1");
            DynamicObject bill = newObject("pur_saloutstock", "billno", "SO1");
            addEntry(bill, "materialentry", "material", m1, "qty", dec("2"));
            addEntry(bill, "materialentry", "qty", dec("3"));
            // Asks for the two entry fields, head field billno and an unknown nosuch. billno gives
            // SO1 and entry values join with commas in row order. A row lacking material leaves an
            // empty slot after the comma, and nosuch is dropped.
            Map<String, String> asked = new LinkedHashMap<>(entryPro);
            asked.put("billno", "");
            asked.put("nosuch", "");
            assertEquals(Map.of("billno", "SO1", "qty", "2,3", "material", m1.getPkValue() + ","),
                    PurBatchStockHelper.assembleExtStockData(save(bill), asked));
        } finally {
            on = false;
        }
    }

    @Test
    void transferSettingWithUnknownInterfaceGivesEmptyMap() {
        on = true;
        try {
            // An interface name that resolves to no known support gives an empty map.
            setting("srmcreateorder", "SCM_PUR_CREATEORDER_SUPPORT", "kd.sdk.scm.pur.extpoint.INoSuchSupport");
            assertTrue(PurOrderBillHelper.assembleCreateOrderExtEntryPro().isEmpty());
        } finally {
            on = false;
        }
    }

    private DynamicObject pcs;
    private DynamicObject material;

    /**
     * Sets pcs and material, which row() uses, and returns box, converting at 12 pcs.
     */
    private DynamicObject units() {
        pcs = save("bd_measureunits", "number", "pcs");
        DynamicObject box = save("bd_measureunits", "number", "box");
        material = newObject("bd_material", "number", "M1", "baseunit", pcs);
        addEntry(material, "unitconv", "convunit", box, "rate", dec("12"));
        save(material);
        return box;
    }

    private DynamicObject row(DynamicObject bill, DynamicObject unit, String qty, String basicqty, String receipt,
            String instock, String channel) {
        return addEntry(bill, "materialentry", "material", material, "unit", unit, "basicunit", pcs, "qty",
                dec(qty), "basicqty", dec(basicqty), "sumreceiptqty", dec(receipt),
                "suminstockqty", dec(instock), "jointdatachannelid", channel);
    }

    /**
     * Saves a pur_receipt whose single line points at a sales out entry through saloutentryid.
     */
    private static void receipt(Object saloutEntryId, String qty, boolean isReturn) {
        DynamicObject receipt = newObject("pur_receipt", "isreturn", isReturn);
        addEntry(receipt, "materialentry", "saloutentryid", saloutEntryId, "qty", dec(qty));
        save(receipt);
    }

    private static void assertQty(Map<Long, Map<String, BigDecimal>> result, DynamicObject row, String basicqty,
            String qty) {
        Map<String, BigDecimal> values = result.get((Long) row.getPkValue());
        assertEquals(0, dec(basicqty).compareTo(values.get("basicqty")), "basicqty " + values);
        assertEquals(0, dec(qty).compareTo(values.get("qty")), "qty " + values);
    }

    @Test
    void J09_releasableQtyOfSalOutEntries() {
        DynamicObject box = units();
        save("bd_jointdatachannel", "number", "own", "systemtype", "self", "isdefault", true, "enable", true);
        String eas = String.valueOf(save("bd_jointdatachannel", "systemtype", "eas", "enable", true).getPkValue());
        DynamicObject s1 = newObject("pur_saloutstock", "billno", "S1", "businesstype",
                save("bd_biztype", "number", "100"));
        // e1 is 5 boxes (60 pcs) on the eas channel, which has a ledger row. e2 with 10 pcs and e3
        // with 8 pcs have no channel. S1 has business type 100 and S2 has 110.
        DynamicObject e1 = row(s1, box, "5", "60", "1", "2", eas);
        DynamicObject e2 = row(s1, pcs, "10", "10", "3", "5", "");
        DynamicObject s2 = newObject("pur_saloutstock", "billno", "S2", "businesstype",
                save("bd_biztype", "number", "110"));
        DynamicObject e3 = row(s2, pcs, "8", "8", "1", "2", "");
        DynamicObject[] bills = {save(s1), save(s2)};
        save("erp_stockledger", "systemtype", "eas", "srcentryid", String.valueOf(e1.getPkValue()),
                "inbaseqty", dec("30"), "receivebaseqty", dec("36"));
        receipt(e3.getPkValue(), "3", false);
        receipt(e3.getPkValue(), "2", false);
        receipt(e3.getPkValue(), "4", true);
        receipt(e2.getPkValue(), "9", false);

        Map<Long, Map<String, BigDecimal>> result = PurBatchStockHelper.assembleSalOutStcokData(bills);
        // e1 gives the ledger's received 36 pcs, which is 3 boxes. e2 gives 10 less 5 in stock =
        // 5, without counting its receipt of 9. e3 gives 8 less the 3 + 2 received, and the
        // returned 4 isn't counted.
        assertQty(result, e1, "36", "3");
        assertQty(result, e2, "5", "5");
        assertQty(result, e3, "3", "3");
        // With availablestockqty on, e1 becomes 60 less 36 = 24 pcs, which is 2 boxes, while e2 is
        // unchanged.
        save("bos_parameter", "appid", "eae607fb000143ac", "formid", "", "paramkey", "availablestockqty",
                "paramvalue", "true");
        result = PurBatchStockHelper.assembleSalOutStcokData(bills);
        assertQty(result, e1, "24", "2");
        assertQty(result, e2, "5", "5");
    }

    @Test
    void J09_availableBasicQtyOfOrderRows() {
        DynamicObject order = newObject("pur_order", "billno", "PO1", "billstatus", "C");
        DynamicObject r1 = addEntry(order, "materialentry", "linetype",
                save("bd_linetype", "number", "LT1", "acceptance", true), "basicqty", dec("10"),
                "relateoutstockbaseqty", dec("4"), "sumoutstockbaseqty", dec("7"));
        DynamicObject r2 = addEntry(order, "materialentry", "basicqty", dec("3"),
                "relateoutstockbaseqty", dec("5"));
        save(order);
        // PO2 has no rows and is excluded by the billno filter.
        save(newObject("pur_order", "billno", "PO2"));
        QFilter filter = new QFilter("billno", "=", "PO1");
        List<DynamicObject> rows = PurBatchStockHelper.queryOrderDataCoreEntryIds(filter, new HashMap<>());
        // Rows carry linetypenumber and billstatus; the number is empty for r2, which has no line
        // type.
        assertEquals(List.of("LT1C", "C"), rows.stream()
                .map(r -> r.getString("linetypenumber") + r.getString("billstatus")).collect(Collectors.toList()));
        // By default the open qty is basicqty less relateoutstockbaseqty: 10 − 4 = 6. r2's 3 − 5
        // gives 0, not −2.
        Map<String, BigDecimal> available = PurBatchStockHelper.modifyOrderData(rows);
        assertEquals(0, dec("6").compareTo(available.get(String.valueOf(r1.getPkValue()))));
        assertEquals(0, BigDecimal.ZERO.compareTo(available.get(String.valueOf(r2.getPkValue()))));
        // valueproperty switches the subtracted field to sumoutstockbaseqty: 10 − 7 = 3.
        rows = PurBatchStockHelper.queryOrderDataCoreEntryIds(filter, Map.of("valueproperty", "sumoutstockbaseqty"));
        available = PurBatchStockHelper.modifyOrderData(rows);
        assertEquals(0, dec("3").compareTo(available.get(String.valueOf(r1.getPkValue()))));
    }
}
