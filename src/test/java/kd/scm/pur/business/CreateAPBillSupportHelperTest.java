/*
 * Checks how CreateAPBillSupportHelper merges the maps of two registered ICreateAPBillSupport
 * plug-ins, switched by the static flag on. While the flag is off, FirstPlugin returns null and
 * SecondPlugin an empty map, and all three merged results are expected empty, so null results are
 * skipped. While it is on, both plug-ins are found, and a key both supply takes the second
 * plug-in's value.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.testsupport.StoreTestBase;
import kd.sdk.scm.pur.extpoint.ICreateAPBillSupport;

class CreateAPBillSupportHelperTest extends StoreTestBase {

    /** Switches the registered test plug-ins on; they are inert otherwise. */
    static boolean on;

    public static class FirstPlugin implements ICreateAPBillSupport {
        @Override
        public Map<String, Object> assembleBillExtPro(DynamicObject bill) {
            return on ? Map.of("billno", bill.getString("billno"), "who", "first") : null;
        }

        @Override
        public Map<String, Object> assembleBillExtEntryPro(DynamicObject entry) {
            return on ? Map.of("qty", entry.getBigDecimal("qty"), "who", "first") : null;
        }

        @Override
        public Map<String, String> assembleCQBillExtPro(DynamicObject[] bills) {
            return on ? Map.of("count", String.valueOf(bills.length), "who", "first") : null;
        }
    }

    /**
     * Overrides only the head and entry hooks; the deprecated hook is inherited, so both plug-ins
     * answer who=first there.
     */
    public static class SecondPlugin extends FirstPlugin {
        @Override
        public Map<String, Object> assembleBillExtPro(DynamicObject bill) {
            return on ? Map.of("who", "second") : new HashMap<>();
        }

        @Override
        public Map<String, Object> assembleBillExtEntryPro(DynamicObject entry) {
            return on ? Map.of("who", "second") : new HashMap<>();
        }
    }

    @Test
    void J07_mergesRegisteredPluginFields() {
        DynamicObject bill = newObject("pur_invoice", "billno", "INV1");
        DynamicObject entry = addEntry(newObject("pur_order"), "materialentry", "qty", new BigDecimal("4"));
        DynamicObject[] bills = {bill, bill};
        assertTrue(CreateAPBillSupportHelper.getAllExtendFields(bill).isEmpty());
        assertTrue(CreateAPBillSupportHelper.getAllExtendEntryFields(entry).isEmpty());
        assertTrue(CreateAPBillSupportHelper.getAllExtendCQFields(bills).isEmpty());
        on = true;
        try {
            // Example: the head map joins billno INV1 from the first plug-in with who=second from
            // the second, and the deprecated hook gives count 2 from the two-element array.
            assertEquals(2, CreateAPBillSupportHelper.getExtendPlugin().size());
            assertEquals(Map.of("billno", "INV1", "who", "second"), CreateAPBillSupportHelper.getAllExtendFields(bill));
            assertEquals(Map.of("qty", new BigDecimal("4"), "who", "second"),
                    CreateAPBillSupportHelper.getAllExtendEntryFields(entry));
            assertEquals(Map.of("count", "2", "who", "first"), CreateAPBillSupportHelper.getAllExtendCQFields(bills));
        } finally {
            // Resetting in finally keeps the shared static flag off for other tests even when an
            // assertion fails.
            on = false;
        }
    }
}
