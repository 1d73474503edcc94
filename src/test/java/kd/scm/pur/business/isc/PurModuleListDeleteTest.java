/*
 * Tests deleting pur_modulelist records two ways. PurModuleListDeleteHelper.delete finds lists by
 * the billno nested in the data map and answers with the outer billno as id and type DELETE.
 * PurModuleListHelper.unAuditAndDeletePurModuleList works from mftorderentryid values instead.
 * consume() saves a pur_moduleconsume bill whose rows reference lists by id through
 * srcbillentryid, and a referenced list is expected to survive both paths.
 */
package kd.scm.pur.business.isc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.scm.pur.business.PurModuleListHelper;
import kd.scm.testsupport.StoreTestBase;

class PurModuleListDeleteTest extends StoreTestBase {

    private static DynamicObject list(String billno, String status, String mftEntryId) {
        return save("pur_modulelist", "billno", billno, "billstatus", status, "mftorderentryid", mftEntryId);
    }

    private static void consume(String billno, DynamicObject... lists) {
        DynamicObject bill = newObject("pur_moduleconsume", "billno", billno);
        for (DynamicObject l : lists) {
            addEntry(bill, "materialentry", "srcbillentryid", l.getPkValue().toString());
        }
        save(bill);
    }

    private static Map<String, Object> param(String billno) {
        return Map.of("billno", "MO-1", "data", Map.of("billno", billno));
    }

    @Test
    void J14_deleteComponentListsOfBill() {
        DynamicObject audited = list("ML-1", "C", "9001");
        DynamicObject other = list("ML-2", "C", "9002");
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) PurModuleListDeleteHelper.delete(param("ML-1"));
        // ML-1 is deleted even though it is audited, while ML-2, which has another bill number, is
        // untouched.
        assertEquals(Map.of("id", "MO-1", "type", "DELETE"), result);
        assertNull(reload(audited));
        assertNotNull(reload(other));
    }

    @Test
    void consumedListsAreKeptAndReported() {
        DynamicObject a = list("ML-1", "C", "9001");
        DynamicObject b = list("ML-2", "A", "9002");
        DynamicObject c = list("ML-3", "C", "9003");
        consume("MC-1", a);
        // MC-2 references c twice; the message must still name it once in a list that does not end
        // with a comma.
        consume("MC-2", c, c);
        // 9001 and 9003 are consumed, so their lists are kept and c stays audited. Only 9002's
        // list is deleted and returned in ids, and success is false.
        Map<String, Object> result = PurModuleListHelper.unAuditAndDeletePurModuleList(List.of("9001", "9002", "9003"));
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals(List.of("9002"), result.get("ids"));
        String message = (String) result.get("message");
        assertTrue(message.contains("MC-1") && message.contains("MC-2"), message);
        assertFalse(message.endsWith(","));
        assertNotNull(reload(a));
        assertEquals("C", reload(c).getString("billstatus"));
        assertNull(reload(b));

        // A consumed list makes delete throw with the consuming bill number in the message. An
        // unknown bill number still answers normally, and an unknown entry id gives success with
        // an empty message and the id echoed back.
        KDBizException e = assertThrows(KDBizException.class, () -> PurModuleListDeleteHelper.delete(param("ML-1")));
        assertTrue(e.getMessage().contains("MC-1"), e.getMessage());
        assertNotNull(reload(a));
        assertEquals(Map.of("id", "MO-1", "type", "DELETE"), PurModuleListDeleteHelper.delete(param("ML-9")));
        Map<String, Object> none = PurModuleListHelper.unAuditAndDeletePurModuleList(List.of("7777"));
        assertEquals(Map.of("success", true, "message", "", "ids", List.of("7777")), none);
    }
}
