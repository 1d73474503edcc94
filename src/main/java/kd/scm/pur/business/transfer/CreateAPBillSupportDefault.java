/*
 * Every hook returns a new empty mutable map, so callers that merge plug-in results get nothing
 * added by this default and may change the returned map.
 */
package kd.scm.pur.business.transfer;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scm.pur.extpoint.ICreateAPBillSupport;

/**
 * Default of the create-AP-bill extension point: no extra values.
 */
public class CreateAPBillSupportDefault implements ICreateAPBillSupport {

    @Override
    public Map<String, Object> assembleBillExtPro(DynamicObject bill) {
        return new HashMap<>();
    }

    @Override
    public Map<String, Object> assembleBillExtEntryPro(DynamicObject entry) {
        return new HashMap<>();
    }

    /**
     * Still implemented because the interface declares it abstract.
     */
    @Deprecated
    @Override
    public Map<String, String> assembleCQBillExtPro(DynamicObject[] bills) {
        return new HashMap<>();
    }
}
