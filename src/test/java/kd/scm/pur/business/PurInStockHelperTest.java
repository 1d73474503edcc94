/*
 * Checks the in-stock helper. tryProxySaveKeyUpdate picks qualifying in-stock bills and logs their
 * keys. A claim kept in an execute cache stops a bill from being handled twice.
 * updateAutoConfirmStatus moves the cfmstatus of linked orders. The proxy save is seen only
 * through the helper's log, so a handler on its logger collects every message with the ISCSAVE
 * prefix. Claims outlive a test, so every bill a test creates is recorded and released afterwards.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.testsupport.StoreTestBase;

class PurInStockHelperTest extends StoreTestBase {

    /**
     * Log prefix that marks a proxy-save message; the rest of such a message is the list of bill
     * keys.
     */
    private static final String ISCSAVE = "调用iscsave：";
    /**
     * Captured key lists, one string per proxy-save message, in log order.
     */
    private final List<String> iscsaved = new ArrayList<>();
    /**
     * Keys of in-stock bills created by the current test, released in cleanUp.
     */
    private final List<String> claimed = new ArrayList<>();
    private final Logger logger = Logger.getLogger(PurInStockHelper.class.getName());
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord r) {
            // Messages without the prefix are ignored.
            if (r.getMessage().startsWith(ISCSAVE)) {
                iscsaved.add(r.getMessage().substring(ISCSAVE.length()));
            }
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @BeforeEach
    void listen() {
        logger.addHandler(handler);
    }

    @AfterEach
    void cleanUp() {
        logger.removeHandler(handler);
        // Releases each recorded claim so later tests start with none left over.
        claimed.forEach(PurInStockHelper::deletePurInStockExecuteCache);
    }

    /**
     * Stores a status C in-stock bill with one entry pointing at the given poentryid, and records
     * it for release.
     */
    DynamicObject inStock(String poEntryId, int qty, int unmatchQty) {
        DynamicObject bill = newObject("pur_instock", "billno", "IN-" + poEntryId, "billstatus", "C");
        addEntry(bill, "materialentry", "poentryid", poEntryId, "qty", BigDecimal.valueOf(qty), "unmatchqty",
                BigDecimal.valueOf(unmatchQty));
        save(bill);
        claimed.add(bill.getPkValue().toString());
        return bill;
    }

    /**
     * Order entries carry the same poentryid string as the in-stock entry, which is how
     * updateAutoConfirmStatus links them.
     */
    static DynamicObject order(String cfmStatus, String poEntryId) {
        DynamicObject bill = newObject("pur_order", "billno", "PO-" + poEntryId, "billstatus", "C", "cfmstatus", cfmStatus);
        addEntry(bill, "materialentry", "poentryid", poEntryId, "qty", BigDecimal.TEN);
        return save(bill);
    }

    @Test
    void J13_inStockUpdatesSourceOrders() {
        DynamicObject whole = inStock("P1", 10, 0);
        DynamicObject partly = inStock("P2", 10, 4);
        DynamicObject[] bills = {reload(whole), reload(partly)};
        PurInStockHelper.tryProxySaveKeyUpdate("pur_instock", bills);
        // Only whole is logged, as a bracketed list; partly has 4 of its 10 still unmatched.
        assertEquals(List.of("[" + whole.getPkValue() + "]"), iscsaved);
        PurInStockHelper.tryProxySaveKeyUpdate("pur_instock", bills);
        // The second call finds whole already claimed and logs nothing.
        assertEquals(1, iscsaved.size());
        PurInStockHelper.deletePurInStockExecuteCache(whole.getPkValue().toString());
        // After release the bill can be claimed once; a second claim returns false.
        assertEquals(true, PurInStockHelper.tryExecuteInStockUpdate(whole.getPkValue().toString()));
        assertEquals(false, PurInStockHelper.tryExecuteInStockUpdate(whole.getPkValue().toString()));

        DynamicObject unconfirmed = order("A", "P1");
        DynamicObject confirmed = order("B", "P2");
        DynamicObject other = order("A", "P3");
        PurInStockHelper.updateAutoConfirmStatus(bills);
        DynamicObject stored = reload(unconfirmed);
        // Only the linked order with cfmstatus A changes, to C. Its billstatus and qty stay as
        // they were.
        assertEquals("C", stored.getString("cfmstatus"));
        assertEquals("C", stored.getString("billstatus"));
        assertEquals(0, BigDecimal.TEN.compareTo(stored.getDynamicObjectCollection("materialentry").get(0).getBigDecimal("qty")));
        assertEquals("B", reload(confirmed).getString("cfmstatus"));
        assertEquals("A", reload(other).getString("cfmstatus"));
    }

    @Test
    void J13_partlyMatchedEntriesAndRepeatedClaims() {
        DynamicObject unmatched = inStock("P1", 10, 10);
        DynamicObject overMatched = inStock("P2", 10, 12);
        DynamicObject partly = newObject("pur_instock", "billno", "IN-P3");
        addEntry(partly, "materialentry", "qty", BigDecimal.TEN, "unmatchqty", BigDecimal.TEN);
        addEntry(partly, "materialentry", "qty", BigDecimal.TEN, "unmatchqty", BigDecimal.ONE);
        save(partly);
        claimed.add(partly.getPkValue().toString());
        // unmatched is claimed before the proxy call.
        PurInStockHelper.tryExecuteInStockUpdate(unmatched.getPkValue().toString());
        // one unclaimed bill is enough for the whole array to be processed
        PurInStockHelper.tryProxySaveKeyUpdate("pur_instock", new DynamicObject[] {unmatched, overMatched, partly});
        // Entries with all of qty unmatched (10 of 10) or more than qty (12 of 10) qualify. partly
        // has an entry with 1 of 10 unmatched and is left out, although its other entry alone
        // would qualify.
        assertEquals(List.of("[" + unmatched.getPkValue() + ", " + overMatched.getPkValue() + "]"), iscsaved);

        // The non-try form logs nothing for partly alone either.
        PurInStockHelper.proxySaveKeyUpdate("pur_instock", new DynamicObject[] {partly});
        assertEquals(1, iscsaved.size());
    }
}
