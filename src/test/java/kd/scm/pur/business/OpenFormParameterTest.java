/*
 * Checks how the purchase helpers build form-opening parameters from bill ids. Several ids yield a
 * list parameter filtered to those bills and opened in a new main tab, one id yields a bill
 * parameter opened for viewing, and empty or null input yields null. The listed helper turns a
 * list parameter back into ids by running its filters against the store, so assertions compare the
 * bills shown rather than the shape of the filters. The last block checks the modal confirm form,
 * which carries the custom params and the caller's close callback.
 */
package kd.scm.pur.business;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.testsupport.StoreTestBase;

class OpenFormParameterTest extends StoreTestBase {

    /**
     * Asserts the list targets the entity, then queries that entity with the list's own filters.
     * For example, filters built for ids a and b return exactly {a, b} even though SO-3 is also
     * stored.
     */
    private static Set<Long> listed(ListShowParameter list, String entity) {
        assertEquals(entity, list.getBillFormId());
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id",
                list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    void J18_showParametersForOneOrSeveralBills() {
        long a = (Long) save("pur_saloutstock", "billno", "SO-1").getPkValue();
        long b = (Long) save("pur_saloutstock", "billno", "SO-2").getPkValue();
        // SO-3 is stored but never requested, so any filter that lets extra bills through fails
        // the set comparison.
        save("pur_saloutstock", "billno", "SO-3");

        ListShowParameter list = (ListShowParameter) PurOrderBillHelper.getShowParam(List.of(a, b));
        assertEquals(Set.of(a, b), listed(list, "pur_saloutstock"));
        assertEquals(Boolean.TRUE, list.getCustomParam("isOpenNewTab"));
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        // A single id goes to the bill form named by the second argument, opened in view status,
        // instead of to the list.
        BillShowParameter bill = (BillShowParameter) PurOrderBillHelper.getShowAcceptApplyParam(List.of(b), "pur_receipt");
        assertEquals("pur_receipt", bill.getFormId());
        assertEquals(b, bill.getPkId());
        assertEquals(BillOperationStatus.VIEW, bill.getBillStatus());
        assertNull(PurOrderBillHelper.getShowParam(List.of()));
        assertNull(PurOrderBillHelper.getShowParam(null));

        // Ids given in the order b, a still match, because listed compares sets.
        list = (ListShowParameter) PurSalOutStockHelper.assembleShowParameter("pur_saloutstock", "pur_saloutstock_v",
                List.of(b, a));
        assertEquals(Set.of(a, b), listed(list, "pur_saloutstock"));
        bill = (BillShowParameter) PurSalOutStockHelper.assembleShowParameter("pur_saloutstock", "pur_saloutstock_v",
                List.of(a));
        assertEquals("pur_saloutstock_v", bill.getFormId());
        assertEquals(a, bill.getPkId());
        assertNull(PurSalOutStockHelper.assembleShowParameter("pur_saloutstock", "pur_saloutstock_v", List.of()));

        CloseCallBack callBack = new CloseCallBack(this, "confirm");
        FormShowParameter confirm = PurOrderBillHelper.assembleDraftBillConfirm(Map.of("billids", List.of(a)), callBack);
        assertEquals("pbd_orderpushcmf", confirm.getFormId());
        assertEquals(ShowType.Modal, confirm.getOpenStyle().getShowType());
        assertEquals(List.of(a), confirm.getCustomParam("billids"));
        assertSame(callBack, confirm.getCloseCallBack());
    }
}
