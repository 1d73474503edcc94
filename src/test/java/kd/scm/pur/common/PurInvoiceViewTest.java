/*
 * Checks that PurInvoiceUtil sends its output to the view it is handed and to no other. A
 * recording IFormView logs every tip, refresh and form request in the order they arrive, and the
 * test compares that log.
 */
package kd.scm.pur.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.scm.testsupport.StoreTestBase;

class PurInvoiceViewTest extends StoreTestBase {

    /** Records what the code asks of the view. */
    static class View implements IFormView {
        /**
         * Tips are stored as tip:-prefixed text, refreshes as update and forms as the parameter
         * object itself, so one list keeps their order.
         */
        final List<Object> calls = new ArrayList<>();

        public void showTipNotification(String message) { calls.add("tip:" + message); }

        public void updateView() { calls.add("update"); }

        public void showForm(FormShowParameter parameter) { calls.add(parameter); }
    }

    @Test
    void J18_invoiceFormsOpenOnTheGivenView() {
        View view = new View();
        PurInvoiceUtil.showJdInvoiceLogistics(List.of(), view);
        // Both an empty list and null are expected to leave the view untouched.
        PurInvoiceUtil.showJdInvoiceLogistics(null, view);
        assertTrue(view.calls.isEmpty());
        PurInvoiceUtil.showJdInvoiceLogistics(List.of("JD-1", "JD-2"), view);
        FormShowParameter shown = (FormShowParameter) view.calls.get(0);
        assertEquals("pbd_logistics", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(Map.of("LOGISTICS_TYPE", "invoice", "JDCHILDORDERIDS", List.of("JD-1", "JD-2"), "platform", "jd"),
                shown.getCustomParams());

        // An audited (status C) invoice with one in-stock line; pushing it with the rule RULE-1 is
        // expected to show exactly one tip and then one refresh on the view passed in.
        DynamicObject invoice = newObject("pur_invoice", "billno", "INV-1", "billstatus", "C",
                "supplier", save("bd_supplier", "number", "S1").getPkValue(), "org", save("bos_org", "number", "O1").getPkValue());
        addEntry(invoice, "entryentity1", "srcbilltype1", "pur_instock", "srcbillid1", "1", "srcentryid1", "2");
        save(invoice);
        View other = new View();
        PurInvoiceUtil.toInvoice(new DynamicObject[] {invoice}, Map.of("instock", "RULE-1"), other);
        assertEquals(2, other.calls.size());
        assertTrue(other.calls.get(0).toString().startsWith("tip:"));
        assertEquals("update", other.calls.get(1));
    }
}
