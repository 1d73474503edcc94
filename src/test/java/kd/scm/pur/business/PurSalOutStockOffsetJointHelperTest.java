/*
 * Tests how the statically imported PurSalOutStockOffsetJointHelper methods are gated per joint
 * data channel. Before each test, channels() saves a default "self" channel and enabled "eas" and
 * "xkcloud" channels, keeping the last two ids as strings. bill() saves a one-row bill on a
 * channel, scheme() saves an execute scheme for a scene on a channel, and ledger() queries
 * erp_stockledger by system type and the bill's first entry id. The tests expect a scene to be
 * skipped only when every bill's channel has an enabled scheme for it; otherwise it runs and
 * writes or checks the stock ledger.
 */
package kd.scm.pur.business;

import static kd.scm.pur.business.PurSalOutStockOffsetJointHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.testsupport.StoreTestBase;

class PurSalOutStockOffsetJointHelperTest extends StoreTestBase {

    String eas;
    String xk;

    @BeforeEach
    void channels() {
        save("bd_jointdatachannel", "systemtype", "self", "isdefault", true, "enable", true);
        eas = String.valueOf(save("bd_jointdatachannel", "systemtype", "eas", "enable", true).getPkValue());
        xk = String.valueOf(save("bd_jointdatachannel", "systemtype", "xkcloud", "enable", true).getPkValue());
    }

    static DynamicObject bill(String entity, String channel, long qty) {
        DynamicObject bill = newObject(entity, "billno", entity + channel);
        addEntry(bill, "materialentry", "jointdatachannelid", channel, "qty", BigDecimal.valueOf(qty),
            "basicqty", BigDecimal.valueOf(qty));
        return save(bill);
    }

    static void scheme(String scene, String channel, boolean enable) {
        DynamicObject sceneObj = save("pbd_executescene", "number", scene);
        // The scheme stores the channel as a Long, so the string id kept by channels() is parsed
        // back.
        save("pbd_dataexecutescheme", "executescene", sceneObj, "executechannel", Long.valueOf(channel), "enable", enable);
    }

    static String entryId(DynamicObject bill) {
        return bill.getDynamicObjectCollection("materialentry").get(0).getString("id");
    }

    static DynamicObject ledger(String systemType, DynamicObject bill) {
        return QueryServiceHelper.queryOne("erp_stockledger", "receiveqty", new QFilter[] {
            new QFilter("systemtype", "=", systemType), new QFilter("srcentryid", "=", entryId(bill))});
    }

    @Test
    void J21_scenesRunUnlessEveryChannelHasEnabledScheme() {
        DynamicObject onEas = bill("pur_saloutstock", eas, 3);
        DynamicObject onXk = bill("pur_saloutstock", xk, 4);
        scheme("pursaloutstockaudit", eas, true);
        DynamicObject[] easOnly = {onEas};

        // The eas channel has an enabled audit scheme and only the eas bill is passed, so the call
        // succeeds with a start time but writes no eas ledger row.
        ScDataHandleResult skipped = executeSalOutAudit(easOnly);
        assertTrue(skipped.isSuccess() && skipped.getStartTime() != null);
        assertNull(ledger("eas", onEas));

        // The xk bill's channel has no scheme, so adding it makes the whole batch run and write
        // ledger rows for both bills.
        assertTrue(executeSalOutAudit(new DynamicObject[] {onEas, onXk}).isSuccess());
        assertNotNull(ledger("eas", onEas));
        assertNotNull(ledger("xkcloud", onXk));

        assertTrue(executeAuditAutoCreateBill(easOnly).isSuccess());
        // Auto-create sets receiveqty to the bill's 3; compareTo is used so the stored scale does
        // not matter.
        assertEquals(0, new BigDecimal(3).compareTo(ledger("eas", onEas).getBigDecimal("receiveqty")));
        // Unaudit is refused while the ledger still shows a received quantity, and the message
        // names the bill number. After auto-delete brings receiveqty to zero (signum 0), the same
        // unaudit succeeds.
        ScDataHandleResult refused = executeSalOutUnAudit(easOnly);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains(onEas.getString("billno")));
        assertTrue(executeUnAuditAutoDeleteBill(easOnly).isSuccess());
        assertEquals(0, ledger("eas", onEas).getBigDecimal("receiveqty").signum());
        assertTrue(executeSalOutUnAudit(easOnly).isSuccess());
    }

    @Test
    void disabledSchemeOrDefaultChannelStillRuns() {
        DynamicObject order = bill("pur_order", xk, 5);
        DynamicObject own = bill("pur_order", "", 5);
        // A ledger row with inqty 1 against the xk order is what makes unconfirm fail whenever it
        // actually runs.
        save("erp_stockledger", "systemtype", "xkcloud", "srcentryid", entryId(order), "inqty", BigDecimal.ONE);
        // A disabled scheme does not skip the scene, so the batch runs and fails on the ledger
        // row.
        scheme("orderunconfirm", xk, false);
        assertFalse(executeOrderUnConfirm(new DynamicObject[] {order, own}).isSuccess());
        scheme("orderunconfirm", xk, true);
        // With the scheme enabled, the xk-only batch is skipped and succeeds. Adding the
        // blank-channel order makes the batch run and fail again, while that order alone has no
        // ledger row and succeeds.
        assertTrue(executeOrderUnConfirm(new DynamicObject[] {order}).isSuccess());
        assertFalse(executeOrderUnConfirm(new DynamicObject[] {order, own}).isSuccess());
        assertTrue(executeOrderUnConfirm(new DynamicObject[] {own}).isSuccess());
    }
}
