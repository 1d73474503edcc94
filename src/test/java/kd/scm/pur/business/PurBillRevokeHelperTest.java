/*
 * Checks the revoke path for invoice bills. getData sorts primary keys into named lists by
 * billstatus and ecinvoicestate. revokeListBill then takes two of those lists and sets the bills
 * back to status A, so getData's output feeds revokeListBill. The second test covers which message
 * the result carries and how unknown keys become errors without stopping the remaining bills.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.testsupport.StoreTestBase;

class PurBillRevokeHelperTest extends StoreTestBase {

    /**
     * Stores a bill with the given status and ecinvoicestate; an empty ecState stands for no
     * state.
     */
    static DynamicObject invoice(String entity, String billno, String status, String ecState) {
        return save(entity, "billno", billno, "billstatus", status, "ecinvoicestate", ecState);
    }

    /**
     * Reloads from the store, so the value reflects what revokeListBill wrote rather than the
     * in-memory object.
     */
    static String status(DynamicObject bill) {
        return reload(bill).getString("billstatus");
    }

    @Test
    void J11_revokeBills() {
        DynamicObject audited = invoice("pur_invoice", "IV-1", "C", "");
        DynamicObject issued = invoice("pur_invoice", "IV-2", "C", "4");
        DynamicObject voided = invoice("pur_invoice", "IV-3", "C", "6");
        DynamicObject submitted = invoice("pur_invoice", "IV-4", "B", "4");
        DynamicObject saved = invoice("pur_invoice", "IV-5", "A", "");
        // 999L is not a stored bill and must land in none of the lists.
        Map<String, List> data = PurBillRevokeHelper.getData(new Object[] {audited.getPkValue(), issued.getPkValue(),
                voided.getPkValue(), submitted.getPkValue(), saved.getPkValue(), 999L}, "pur_invoice");
        assertEquals(List.of(audited.getPkValue()), data.get("auditList"));
        // Status C bills with ecinvoicestate 4 or 6 go to malauditList, with their bill numbers in
        // billnos in input order. Status C with an empty state went to auditList above.
        assertEquals(List.of(issued.getPkValue(), voided.getPkValue()), data.get("malauditList"));
        assertEquals(List.of("IV-2", "IV-3"), data.get("billnos"));
        // Status B and A go to submitList whatever their ecinvoicestate.
        assertEquals(List.of(submitted.getPkValue(), saved.getPkValue()), data.get("submitList"));

        OperationResult result = PurBillRevokeHelper.revokeListBill(data.get("submitList"), data.get("auditList"),
                "pur_invoice");
        assertTrue(result.isSuccess());
        assertEquals("反审核成功", result.getMessage());
        // Success keys list the audit list first, then the submit list.
        assertEquals(List.of(audited.getPkValue(), submitted.getPkValue(), saved.getPkValue()), result.getSuccessPkIds());
        assertEquals("A", status(audited));
        assertEquals("A", status(submitted));
        // Bills in malauditList are not passed to revokeListBill, so issued keeps status C.
        assertEquals("C", status(issued));

        // With both lists empty nothing is revoked and the result is null, not an empty result.
        assertNull(PurBillRevokeHelper.revokeListBill(List.of(), List.of(), "pur_invoice"));
    }

    @Test
    void J11_messagesAndFailures() {
        DynamicObject submitted = invoice("scp_invoice", "IV-1", "B", "");
        OperationResult result = PurBillRevokeHelper.revokeListBill(List.of((Long) submitted.getPkValue()), List.of(),
                "scp_invoice");
        // Only the submit list was given, so the other message is used.
        assertEquals("撤销成功", result.getMessage());
        assertEquals("A", status(submitted));

        DynamicObject audited = invoice("pur_invoice", "IV-2", "C", "");
        // A missing key in the submit list records one error and clears success. The audit list is
        // still processed and its message kept.
        result = PurBillRevokeHelper.revokeListBill(List.of(999L), List.of((Long) audited.getPkValue()), "pur_invoice");
        assertFalse(result.isSuccess());
        assertEquals("反审核成功", result.getMessage());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals("A", status(audited));

        result = PurBillRevokeHelper.revokeListBill(List.of(), List.of(998L), "pur_invoice");
        assertFalse(result.isSuccess());
        // When nothing succeeds, no message is set.
        assertNull(result.getMessage());
    }
}
