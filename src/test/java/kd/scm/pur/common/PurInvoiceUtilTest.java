/*
 * Runs PurInvoiceUtil against data built fresh before each test. That data is three joint data
 * channels (a default own-system one, an eas one and an xkcloud one), a supplier with one bank
 * account, an org and two eas conversion rules that target ap_finapbill. Helpers build source
 * bills and invoices whose lines point back at those bills. Each test calls the utility and checks
 * two things: the map it returns, and what it leaves in the store, meaning the erp_payable rows
 * and the fields written back onto the invoices and their lines.
 */
package kd.scm.pur.common;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.testsupport.StoreTestBase;

class PurInvoiceUtilTest extends StoreTestBase {

    /**
     * Each channel is named after its system type: self is the only one marked isdefault, while
     * eas and xk carry the system types eas and xkcloud.
     */
    private DynamicObject self;
    private DynamicObject eas;
    private DynamicObject xk;
    private DynamicObject supplier;
    private DynamicObject org;

    /**
     * JUnit runs the inherited resetHost before this method, so these rows go into a store that
     * has just been cleared and hold no leftovers from other tests.
     */
    @BeforeEach
    void data() {
        self = save("bd_jointdatachannel", "number", "self", "systemtype", "self", "isdefault", true, "enable", true);
        eas = save("bd_jointdatachannel", "number", "eas", "systemtype", "eas", "enable", true);
        xk = save("bd_jointdatachannel", "number", "xk", "systemtype", "xkcloud", "enable", true);
        // The supplier is built unsaved so its bank row can be added before the single save;
        // getInfo is later expected to report that account, 6222, as xhf_yhzh.
        supplier = newObject("bd_supplier", "number", "S01", "name", "Sup");
        addEntry(supplier, "entry_bank", "bankaccount", "6222");
        save(supplier);
        org = save("bos_org", "number", "O01", "name", "Org");
        // Saves one rule per source type, R-instock and R-receipt, both eas rules targeting
        // ap_finapbill; J24 expects getBotpRule to find exactly these, and J23 passes their
        // numbers in.
        for (String type : new String[] {"instock", "receipt"}) {
            save("erp_botprule", "systemtype", "eas", "srctype", type, "targetbilltype", "ap_finapbill",
                "number", "R-" + type, "name", type);
        }
    }

    /** A source bill (pur_instock, pur_return, pur_receipt) with one line drawn from srcBill/srcEntry. */
    private DynamicObject src(String entity, String srcType, Object srcBill, Object srcEntry) {
        DynamicObject bill = newObject(entity, "billno", entity);
        // Only a line drawn from pur_order keeps the plain ids as its order keys; any other source
        // type prefixes them with PO. For example, src("pur_receipt", "pur_receiveapply", 811,
        // 812) gets pobillid PO811 and poentryid PO812, which is why the xkcloud test expects
        // those keys under receipt.
        String po = "pur_order".equals(srcType) ? "" : "PO";
        addEntry(bill, "materialentry", "srcbilltype", srcType, "srcbillid", String.valueOf(srcBill),
            "srcentryid", String.valueOf(srcEntry), "pobillid", po + srcBill, "poentryid", po + srcEntry,
            "qty", BigDecimal.TEN);
        return save(bill);
    }

    /**
     * Gives the primary key of a DynamicObject and the value itself otherwise, both as text, so
     * channels, bills, lines and plain numbers can all go into id fields the same way.
     */
    private static String id(Object o) {
        return String.valueOf(o instanceof DynamicObject ? ((DynamicObject)o).getPkValue() : o);
    }

    /**
     * src adds exactly one materialentry row, so the first row is the whole source line.
     */
    private static DynamicObject line(DynamicObject bill) {
        return bill.getDynamicObjectCollection("materialentry").get(0);
    }

    /** An invoice with one line per source bill, with the order keys of the source line. */
    private DynamicObject invoice(String billno, DynamicObject channel, DynamicObject... srcBills) {
        // The channel is stored by its id as text in jointdatachannelid; the own-system channel
        // self is what makes an invoice reach no ERP in the tests.
        DynamicObject inv = newObject("pur_invoice", "billno", billno, "supplier", supplier, "org", org,
            "jointdatachannelid", id(channel));
        // One invoice-number row with check status 1; getInfo is expected to report
        // invoiceCheckout false where this status is 2 instead.
        addEntry(inv, "entryentity", "invno", "N-" + billno, "invcode", "C1", "invcheckstatus", "1");
        // Each source bill gives one entryentity1 line with quantity 2 and tax amount 20. An
        // invoice over two source bills therefore totals 40, which is the payableamt J23 expects
        // after the push.
        for (DynamicObject src : srcBills) {
            addEntry(inv, "entryentity1", "srcbilltype1", src.getDynamicObjectType().getName(),
                "srcbillid1", id(src), "srcentryid1", id(line(src)), "pobillid1", line(src).getString("pobillid"),
                "poentryid1", line(src).getString("poentryid"), "qty1", new BigDecimal("2"),
                "taxamount1", new BigDecimal("20"), "actchecktaxamount", new BigDecimal("20"));
        }
        return save(inv);
    }

    /** An expense-control invoice: its one line is in materialentry, drawn from order 905 line 906. */
    private DynamicObject fee(String billno) {
        // Unlike invoice, this one puts its line in materialentry, with order keys 905/906 and no
        // source bill type. The tests expect it to be grouped and pushed as instock, with the 30
        // of its single line.
        DynamicObject inv = newObject("pur_invoice", "billno", billno, "supplier", supplier, "org", org,
            "jointdatachannelid", id(eas));
        addEntry(inv, "materialentry", "pobillid", "905", "poentryid", "906", "qty", BigDecimal.ONE,
            "taxamount", new BigDecimal("30"), "actchecktaxamount", new BigDecimal("30"));
        return save(inv);
    }

    /**
     * Reloads first, so the values are those the utility saved, in entryentity1 row order, rather
     * than the in-memory ones the test built.
     */
    private static List<String> lines(DynamicObject inv, String field) {
        return reload(inv).getDynamicObjectCollection("entryentity1").stream()
            .map(e -> e.getString(field)).collect(Collectors.toList());
    }

    /** The ERP's payables as "invoice/srctype/entryid/payableno", sorted. */
    private static List<String> payables() {
        // Sorting makes the list independent of query order. Because the strings start with the
        // invoice number and then the source type, INV1 rows come before INV2 rows, and instock
        // before receipt.
        return QueryServiceHelper.query("erp_payable", "invoicebillno,srctype,entryid,payableno", new QFilter[0])
            .stream().map(d -> d.getString("invoicebillno") + "/" + d.getString("srctype") + "/"
                + d.getString("entryid") + "/" + d.getString("payableno")).sorted().collect(Collectors.toList());
    }

    /**
     * Takes the text after the last slash, which is the payable number, or an empty string when
     * none was set.
     */
    private static String no(String payable) {
        return payable.substring(payable.lastIndexOf('/') + 1);
    }

    @Test
    void J23_invoicesToPayables() {
        // INV1 has an in-stock line (order 901/902) and a receipt line (801/802); INV2 has one
        // in-stock line (903/904). All three lines are on the eas channel.
        DynamicObject inv1 = invoice("INV1", eas, src("pur_instock", "pur_order", 901, 902),
            src("pur_receipt", "pur_order", 801, 802));
        DynamicObject inv2 = invoice("INV2", eas, src("pur_instock", "pur_order", 903, 904));
        DynamicObject[] invs = {inv1, inv2};
        Map<String, String> rules = Map.of("instock", "R-instock", "receipt", "R-receipt");
        Map<String, Object> result = PurInvoiceUtil.toInvoice(invs, rules);
        // The failure message is passed as the assertion text so a failed push shows the utility's
        // reason.
        assertEquals(true, result.get("success"), String.valueOf(result.get("msg")));
        List<String> payables = payables();
        // Expects one payable per source line, three in all, keyed by invoice, source type and the
        // 902/802/904 entry ids.
        assertEquals(3, payables.size());
        assertTrue(payables.get(0).startsWith("INV1/instock/902/") && payables.get(1).startsWith("INV1/receipt/802/")
            && payables.get(2).startsWith("INV2/instock/904/"), payables.toString());
        DynamicObject stored = reload(inv1);
        // After a successful push the invoice is expected to be marked with cfmstatus B and ispay
        // 1, and to carry payableamt 40, which is 2 lines × 20.
        assertEquals("B", stored.getString("cfmstatus"));
        assertEquals("1", stored.getString("ispay"));
        assertEquals(0, new BigDecimal("40").compareTo(stored.getBigDecimal("payableamt")));
        // Each line gets back the number of the payable that covers it, in line order.
        assertEquals(List.of(no(payables.get(0)), no(payables.get(1))), lines(inv1, "entrypaybillno"));
        assertEquals(List.of("1", "1"), lines(inv1, "isentrypay"));
        assertEquals(List.of(no(payables.get(2))), lines(inv2, "entrypaybillno"));
        // The returned message is expected to name the payable made for INV2.
        assertTrue(result.get("msg").toString().contains(no(payables.get(2))));

        // paid lines are left out of the next push: nothing is sent
        result = PurInvoiceUtil.toInvoice(new DynamicObject[] {reload(inv1), reload(inv2)}, rules);
        // The whole reply must equal this two-key map, so no payable numbers or other keys may
        // come back when every line is already paid.
        assertEquals(Map.of("success", false, "msg", "未返回数据。"), result);
        // Comparing against the earlier snapshot proves the second push wrote no new payable rows.
        assertEquals(payables, payables());

        // Only the instock rule is given; the fee invoice still yields an instock payable whose
        // amount is the 30 of its one line.
        PurInvoiceUtil.toInvoice(new DynamicObject[] {fee("FEE")}, Map.of("instock", "R-instock"));
        assertEquals(0, new BigDecimal("30").compareTo(QueryServiceHelper.queryOne("erp_payable", "amount",
            new QFilter[] {new QFilter("invoicebillno", "=", "FEE"), new QFilter("srctype", "=", "instock")})
            .getBigDecimal("amount")));
    }

    @Test
    void toInvoiceReportsReasonsAndWriteOffMarksAllPaid() {
        DynamicObject in = src("pur_instock", "pur_order", 901, 902);
        DynamicObject bad = invoice("INV4", eas, in);
        // R-none is not among the saved erp_botprule rows, so the push must fail with a message
        // naming that rule.
        Map<String, Object> result = PurInvoiceUtil.toInvoice(new DynamicObject[] {bad}, Map.of("instock", "R-none"));
        assertEquals(false, result.get("success"));
        assertTrue(result.get("msg").toString().contains("R-none"));
        // A failed push must leave the invoice unconfirmed (empty cfmstatus) and create no
        // payable.
        assertEquals("", reload(bad).getString("cfmstatus"));
        assertEquals(List.of(), payables());

        // the ERP already holds the payable of every line: status 500, which only write-off turns into "paid"
        DynamicObject inv = invoice("INV3", eas, in);
        // Pre-loads a payable for INV3's only line under entry id 902, so the ERP already holds
        // every line the push would send.
        save("erp_payable", "systemtype", "eas", "invoicebillno", "INV3", "srctype", "instock", "entryid", "902",
            "payableno", "AP-OLD");
        result = PurInvoiceUtil.toInvoice(new DynamicObject[] {inv}, Map.of("instock", "R-instock"));
        assertEquals(false, result.get("success"));
        assertTrue(result.get("msg").toString().contains("AP-OLD"));
        // Without the write-off parameter the line is not marked as paid, and the old payable
        // number is only reported in the message.
        assertEquals(List.of(""), lines(inv, "isentrypay"));
        // Sets the writeoffkey parameter to Y; the same push is then still a failure, but it marks
        // the line as paid with payment type 1 while cfmstatus stays empty.
        save("pur_updateparamconfig", "paramkey", "writeoffkey", "paramvalue", "Y");
        result = PurInvoiceUtil.toInvoice(new DynamicObject[] {inv}, Map.of("instock", "R-instock"));
        assertEquals(false, result.get("success"));
        assertEquals(List.of("1"), lines(inv, "isentrypay"));
        assertEquals(List.of("1"), lines(inv, "entrypaytype"));
        assertEquals("", reload(inv).getString("cfmstatus"));

        // an invoice on the own system's channel reaches no ERP
        DynamicObject own = invoice("INV5", self, src("pur_instock", "pur_order", 903, 904));
        assertEquals("未返回数据。", PurInvoiceUtil.toInvoice(new DynamicObject[] {own}, Map.of()).get("msg"));
    }

    @Test
    void xkcloudSplitsReturnsReceiptApplicationsAndOrderChecks() {
        // rc2 comes from a receive application, so its order keys are PO811/PO812 rather than
        // 811/812.
        DynamicObject rc2 = src("pur_receipt", "pur_receiveapply", 811, 812);
        // rc2's line is covered by a check drawn from an order check; the other receipt line by none
        DynamicObject oc = newObject("pur_ordercheck");
        addEntry(oc, "entryentity", "srcbillid", id(rc2), "srcentryid", id(line(rc2)));
        save(oc);
        DynamicObject check = newObject("pur_check", "billno", "CK");
        addEntry(check, "materialentry", "srcbilltype", "pur_ordercheck", "srcbillid", id(oc),
            "srcentryid", id(line(rc2)));
        save(check);
        // One xkcloud invoice with four kinds of line: in-stock from an order, return from an
        // order, receipt from a receive application, and in-stock from PUR_PropertyConvert.
        DynamicObject inv = invoice("INV1", xk, src("pur_instock", "pur_order", 901, 902),
            src("pur_return", "pur_order", 905, 906), src("pur_receipt", "pur_receiveapply", 801, 802),
            src("pur_instock", "PUR_PropertyConvert", 907, 908));
        DynamicObject[] invs = {inv, invoice("INV2", xk, rc2)};
        Map<String, Object> ids = PurInvoiceUtil.getBillIdInfo(invs);
        // Expected grouping: in-stock from an order is instock, a return is instockreturn, an
        // unchecked receipt from a receive application is appurreced, and a property conversion is
        // propertyconvert. Only the checked receipt rc2 stays receipt, and it is keyed by its
        // PO-prefixed order ids.
        assertEquals(Map.of("instock", Map.of("billId", Set.of("901"), "entryId", Set.of("902")),
            "instockreturn", Map.of("billId", Set.of("905"), "entryId", Set.of("906")),
            "appurreced", Map.of("billId", Set.of("801"), "entryId", Set.of("802")),
            "propertyconvert", Map.of("billId", Set.of("907"), "entryId", Set.of("908")),
            "receipt", Map.of("billId", Set.of("PO811"), "entryId", Set.of("PO812"))), ids);
        // No rules are passed on the xkcloud channel; the push is still expected to succeed.
        Map<String, Object> result = PurInvoiceUtil.toInvoice(invs, Map.of());
        assertEquals(true, result.get("success"), String.valueOf(result.get("msg")));
        // Payable numbers are cut off so only invoice, type and entry id are compared; five rows
        // are expected, one per line.
        assertEquals(List.of("INV1/appurreced/802/", "INV1/instock/902/", "INV1/instockreturn/906/",
            "INV1/propertyconvert/908/", "INV2/receipt/PO812/"),
            payables().stream().map(p -> p.substring(0, p.lastIndexOf('/') + 1)).collect(Collectors.toList()));
        // No INV1 line may be left without a payable number.
        assertFalse(lines(inv, "entrypaybillno").contains(""), lines(inv, "entrypaybillno").toString());
        assertEquals(List.of("1"), lines(invs[1], "isentrypay"));
    }

    @Test
    void getInfoSumsPerSourceEntryAndSkipsWhatDoesNotQualify() {
        DynamicObject in = src("pur_instock", "pur_order", 901, 902);
        // No channel is set and the invoice is never saved; getInfo works from the object in
        // memory.
        DynamicObject inv = newObject("pur_invoice", "billno", "INV1", "supplier", supplier, "org", org);
        addEntry(inv, "entryentity", "invno", "N1", "invcheckstatus", "2");
        // Three lines on the same source entry. The first has quantity 2 and checked amount 20;
        // the second has 3 and 30 plus discount fields; the third has 7 but entry status E. Each
        // line's taxamount1 is only 1.
        addEntry(inv, "entryentity1", "srcbilltype1", "pur_instock", "srcbillid1", id(in), "srcentryid1", id(line(in)),
            "qty1", new BigDecimal("2"), "taxamount1", BigDecimal.ONE, "actchecktaxamount", new BigDecimal("20"));
        addEntry(inv, "entryentity1", "srcbilltype1", "pur_instock", "srcbillid1", id(in), "srcentryid1", id(line(in)),
            "qty1", new BigDecimal("3"), "taxamount1", BigDecimal.ONE, "actchecktaxamount", new BigDecimal("30"),
            "deductamount", BigDecimal.ONE, "afterdeductdiscounttype", "A", "afterdeductdctrate", new BigDecimal("5"));
        addEntry(inv, "entryentity1", "srcbilltype1", "pur_instock", "srcbillid1", id(in), "srcentryid1", id(line(in)),
            "qty1", new BigDecimal("7"), "taxamount1", BigDecimal.ONE, "entrystatus1", "E");
        Map<String, Object> info = PurInvoiceUtil.getInfo(inv, "instock", Set.of());
        // 5 = 2 + 3, so the E line is expected to be left out. The 50 = 20 + 30 shows the tax
        // amount is summed from actchecktaxamount, not from taxamount1.
        assertEquals(Map.of("902", new BigDecimal("5")), info.get("invoiceQty"));
        assertEquals(Map.of("902", new BigDecimal("50")), info.get("invoiceTaxAmount"));
        assertEquals(Map.of("901", Set.of("902")), info.get("entry"));
        // The discount rate 5 and type A come from the second line, the only one that sets them.
        assertEquals(Map.of("902", new BigDecimal("5")), info.get("discountRate"));
        assertEquals(Map.of("902", "A"), info.get("discountType"));
        assertEquals(List.of("S01", "O01", "6222", "instock", List.of("N1")), List.of(info.get("supplierNumber"),
            info.get("companyNumber"), info.get("xhf_yhzh"), info.get("srcBillType"), info.get("invoiceNo")));
        assertEquals(false, ((List<Map<String, Object>>)info.get("invoicedetail")).get(0).get("invoiceCheckout"));
        // There is no receipt line, so asking for receipt gives null; excluding pur_instock
        // through the set also gives null.
        assertNull(PurInvoiceUtil.getInfo(inv, "receipt"));
        assertNull(PurInvoiceUtil.getInfo(inv, "instock", Set.of("pur_instock")));
        // The two-argument form is expected to give the same map as passing an empty exclusion
        // set.
        assertEquals(info, PurInvoiceUtil.getInfo(inv, "instock"));

        DynamicObject fee = newObject("pur_invoice", "billno", "FEE", "supplier", supplier, "org", org);
        // A line in materialentry with no source bill type is still expected to be grouped by its
        // order keys PO1/POE1, even when receipt is asked for.
        addEntry(fee, "materialentry", "pobillid", "PO1", "poentryid", "POE1", "qty", BigDecimal.ONE,
            "taxamount", BigDecimal.TEN);
        assertEquals(Map.of("PO1", Set.of("POE1")), PurInvoiceUtil.getInfo(fee, "receipt", Set.of()).get("entry"));

        // With no bos_parameter row the split flag is false. It is true for the text true, and
        // false again once the value is 1.
        assertFalse(PurInvoiceUtil.isInvoicePushapSplit());
        DynamicObject param = save("bos_parameter", "formid", "pur_invoice", "paramkey", "isinvoicepushapsplit",
            "paramvalue", "true");
        assertTrue(PurInvoiceUtil.isInvoicePushapSplit());
        param.set("paramvalue", "1");
        save(param);
        assertFalse(PurInvoiceUtil.isInvoicePushapSplit());
    }

    @Test
    void J24_conversionRulesPerSourceType() {
        DynamicObject[] invs = {invoice("INV1", eas, src("pur_instock", "pur_order", 901, 902),
            src("pur_receipt", "pur_order", 801, 802)), invoice("INV2", eas, src("pur_instock", "pur_order", 903, 904))};
        // Ids are merged per source type across both invoices into sets, so 901 and 903 share the
        // instock entry.
        assertEquals(Map.of("instock", Map.of("billId", Set.of("901", "903"), "entryId", Set.of("902", "904")),
            "receipt", Map.of("billId", Set.of("801"), "entryId", Set.of("802"))), PurInvoiceUtil.getBillIdInfo(invs));
        Map<String, String> rules = PurInvoiceUtil.getBotpRule(invs, "ap_finapbill");
        assertEquals(Set.of("instock", "receipt"), rules.keySet());
        assertTrue(rules.get("instock").contains("R-instock") && rules.get("receipt").contains("R-receipt"), rules.toString());

        // An ap_busbill rule exists only for instock, so a query for that target returns only the
        // instock key.
        save("erp_botprule", "systemtype", "eas", "srctype", "instock", "targetbilltype", "ap_busbill", "number", "B-1");
        assertEquals(Set.of("instock"), PurInvoiceUtil.getBotpRule(invs, "ap_busbill").keySet());
        String error = "[{\"error\":\"缺少源单类型或目标单据类型 \"}]";
        // An empty target bill type yields the same error text for every source type rather than
        // an empty result.
        assertEquals(Map.of("instock", error, "receipt", error), PurInvoiceUtil.getBotpRule(invs, ""));
        DynamicObject own = invoice("INV3", self, src("pur_instock", "pur_order", 905, 906));
        // The own-system channel yields no rules at all, not an error.
        assertEquals(Map.of(), PurInvoiceUtil.getBotpRule(new DynamicObject[] {own}, "ap_finapbill"));
        DynamicObject[] fees = {fee("FEE")};
        // Set comparison makes the order of ids irrelevant; the fee's 905/906 join INV1's in-stock
        // 901/902.
        assertEquals(Map.of("instock", Map.of("billId", Set.of("905", "901"), "entryId", Set.of("906", "902")),
            "receipt", Map.of("billId", Set.of("801"), "entryId", Set.of("802"))),
            PurInvoiceUtil.getBillIdInfo(new DynamicObject[] {fees[0], invs[0]}));
        assertEquals(Set.of("instock"), PurInvoiceUtil.getBotpRule(fees, "ap_finapbill").keySet());
    }

    @Test
    void J25_businessTypeOfTheOrder() {
        // Business types 110 (goods) and 150 (outsourcing); the expected results depend only on
        // which order carries which type.
        DynamicObject goods = save("bd_biztype", "number", "110", "name", "goods");
        DynamicObject outsourcing = save("bd_biztype", "number", "150", "name", "outsourcing");
        // Each order has two lines carrying its own bill number as pobillid.
        for (Object[] o : new Object[][] {{"PO-A", goods}, {"PO-B", outsourcing}}) {
            DynamicObject order = newObject("pur_order", "billno", o[0], "businesstype", o[1]);
            addEntry(order, "materialentry", "pobillid", o[0]);
            addEntry(order, "materialentry", "pobillid", o[0]);
            save(order);
        }
        DynamicObject inv = newObject("pur_invoice", "billno", "INV1");
        // An invoice without lines gives 0L.
        assertEquals(0L, PurInvoiceUtil.getBizTypeId(inv));
        // The receipt line on PO-B comes first and the in-stock line on PO-A second; the expected
        // type is PO-B's.
        addEntry(inv, "entryentity1", "srcbilltype1", "pur_receipt", "pobillid1", "PO-B");
        addEntry(inv, "entryentity1", "srcbilltype1", "pur_instock", "pobillid1", "PO-A");
        assertEquals(outsourcing.getPkValue(), PurInvoiceUtil.getBizTypeId(inv));
        assertEquals(goods.getPkValue(), PurInvoiceUtil.getBizTypeIdByPoBillId("PO-A"));
        // An order number with no stored order gives 0L and is not reported as goods.
        assertEquals(0L, PurInvoiceUtil.getBizTypeIdByPoBillId("PO-X"));
        assertTrue(PurInvoiceUtil.checkIsGoodsBizTypeId("PO-A"));
        assertFalse(PurInvoiceUtil.checkIsGoodsBizTypeId("PO-B"));
        assertFalse(PurInvoiceUtil.checkIsGoodsBizTypeId("PO-X"));
    }
}
