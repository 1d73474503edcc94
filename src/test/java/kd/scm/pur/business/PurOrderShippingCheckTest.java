/*
 * Checks what a purchase order goes through before shipping. The checks cover whether a closed
 * quantity can be reopened, whether selected rows can still be stocked out, and whether draft
 * sales-out bills block them. They also cover whether quantities pass under a standard-quantity
 * parameter. Orders are built from compact strings whose values fill QTYS in order, and draft
 * sales-out bills point at entry 0 of an order. The standard-quantity parameter is cached in
 * AppCache, so each test clears it afterwards.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.scm.testsupport.StoreTestBase;

class PurOrderShippingCheckTest extends StoreTestBase {

    /**
     * Field order used by the order builder; a row string with fewer values leaves the later
     * fields unset.
     */
    private static final String[] QTYS = {"qty", "basicqty", "scheduleqty", "sumrefundqty", "relateoutstockqty",
            "relateoutstockbaseqty"};

    /** Each row gives the quantities of QTYS, space separated. */
    private static DynamicObject order(String billno, String... rows) {
        DynamicObject bill = newObject("pur_order", "billno", billno, "billstatus", "C");
        for (String r : rows) {
            DynamicObject entry = addEntry(bill, "materialentry");
            String[] v = r.split(" ");
            for (int i = 0; i < v.length; i++) {
                entry.set(QTYS[i], new BigDecimal(v[i]));
            }
        }
        return save(bill);
    }

    private static long entryId(DynamicObject bill, int i) {
        return (Long) bill.getDynamicObjectCollection("materialentry").get(i).getPkValue();
    }

    /**
     * The draft always points at entry 0 of the order; ds goes into dsentryid, and an empty string
     * stands for no schedule.
     */
    private static void draftSalOut(String billno, DynamicObject order, String status, String ds) {
        DynamicObject bill = newObject("pur_saloutstock", "billno", billno, "billstatus", status);
        addEntry(bill, "materialentry", "srcentryid", String.valueOf(entryId(order, 0)), "pobillno",
                order.getString("billno"), "dsentryid", ds);
        save(bill);
    }

    private static Map<Long, Collection<Long>> checkMap(Object orderId, Long... entryIds) {
        Map<Long, Collection<Long>> map = new HashMap<>();
        map.put((Long) orderId, new ArrayList<>(List.of(entryIds)));
        return map;
    }

    @AfterEach
    void clearParamCache() {
        AppCache.get("scm-pur-paramconfig").remove("orderToSalStandardQty");
    }

    @Test
    void J16_orderChecksBeforeShipping() {
        DynamicObject po = order("PO-1", "10 10 6 2 4 4", "5 5 5 0 5 5");
        long e0 = entryId(po, 0);
        long e1 = entryId(po, 1);
        // 999L names no entry and does not appear in the result. e0 can take 6 back, while e1
        // cannot take even 0.01.
        Map<Long, BigDecimal> verify = new HashMap<>(Map.of(e0, BigDecimal.valueOf(6), e1, new BigDecimal("0.01"),
                999L, BigDecimal.ONE));
        assertEquals(Map.of(e0, true, e1, false), PurOrderBillHelper.verifySrcQtyCanUnClose(verify));

        draftSalOut("SO-1", po, "A", "");
        draftSalOut("SO-2", po, "C", "");
        // Drafts on e0 do not fail the check; they are listed in data and named in the message.
        Map<String, Object> result = PurOrderBillHelper.verifyOrderRowCanStock(checkMap(po.getPkValue(), e0, e1));
        assertEquals(Boolean.TRUE, result.get("succed"));
        assertEquals(1, ((Set<?>) result.get("data")).size());
        assertTrue(((String) result.get("message")).contains("PO-1"));

        // Once the verifydraftbill parameter of scp_saloutstock is "true", the draft lookup is
        // skipped and the result holds only succed.
        save("bos_parameter", "appid", "", "formid", "scp_saloutstock", "paramkey", "verifydraftbill",
                "paramvalue", "true");
        result = PurOrderBillHelper.verifyOrderRowCanStock(checkMap(po.getPkValue(), e0));
        assertEquals(Map.of("succed", true), result);

        BeforeDoOperationEventArgs e = new BeforeDoOperationEventArgs();
        // Without the orderToSalStandardQty parameter every row passes.
        assertTrue(PurOrderBillHelper.check(e, List.of(e0, e1)));
        save("pur_updateparamconfig", "paramkey", "orderToSalStandardQty", "paramvalue", "Y");
        // With the parameter set to Y, e0 fails and makes the whole list fail, while e1 alone
        // passes.
        assertFalse(PurOrderBillHelper.check(e, List.of(e0, e1)));
        assertTrue(PurOrderBillHelper.check(e, List.of(e1)));
        // No result is checked: the call must only complete, even though PO-2 is not stored.
        PurOrderBillHelper.queryLogisticsNumber(Set.of("PO-1", "PO-2"));
    }

    @Test
    void missingFullyShippedAndScheduledDrafts() {
        // relateoutstockqty 6 exceeds qty 5, and the row is refused.
        DynamicObject shipped = order("PO-2", "5 5 0 1 6");
        Map<String, Object> result = PurOrderBillHelper.verifyOrderRowCanStock(checkMap(shipped.getPkValue(), entryId(shipped, 0)));
        assertEquals(Boolean.FALSE, result.get("succed"));
        assertTrue(((String) result.get("message")).contains("已全部生成发货单"));
        DynamicObject partly = order("PO-3", "5 5 0 1 5");
        // A draft that carries a dsentryid does not block the row in verifyOrderRowCanStock.
        draftSalOut("SO-3", partly, "A", "DS-1");
        assertEquals(Map.of("succed", true), PurOrderBillHelper.verifyOrderRowCanStock(checkMap(partly.getPkValue(), entryId(partly, 0))));
        // Entry ids are passed as strings here.
        Set<String> rows = Set.of("" + entryId(partly, 0), "" + entryId(shipped, 0));
        draftSalOut("SO-4", shipped, "A", "DS-2");
        // With FALSE the drafts tied to schedule entries are reported, one per order, and the
        // message names both orders.
        result = PurOrderBillHelper.verifySalOutDraftData(rows, Boolean.FALSE);
        assertEquals(2, ((Set<?>) result.get("data")).size());
        String message = (String) result.get("message");
        assertTrue(message.contains("PO-2") && message.contains("PO-3"), message);
        // With TRUE the same rows give an empty map.
        assertTrue(PurOrderBillHelper.verifySalOutDraftData(rows, Boolean.TRUE).isEmpty());

        // An order id that is not stored gives a failure result rather than an exception.
        result = PurOrderBillHelper.verifyOrderRowCanStock(checkMap(4242L, 1L));
        assertEquals(Boolean.FALSE, result.get("succed"));
        assertTrue(((String) result.get("message")).contains("不存在"));
    }
}
