package kd.sdk.scm.pur.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point SCM_PUR_CREATEAPBILL_SUPPORT: extra values for the payable bill built from an
 * invoice.
 */
public interface ICreateAPBillSupport {

    /** Extra head values of the bill. */
    Map<String, Object> assembleBillExtPro(DynamicObject bill);

    /** Extra values of one entry row. */
    Map<String, Object> assembleBillExtEntryPro(DynamicObject entry);

    /** Extra values of the bills. */
    @Deprecated
    Map<String, String> assembleCQBillExtPro(DynamicObject[] bills);
}
