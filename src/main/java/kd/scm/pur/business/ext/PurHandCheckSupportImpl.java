/*
 * Provides the purchase hand-check extension point with no behaviour of its own: each method that
 * builds a map or list returns null, and each field-copy hook hands back its target object
 * unchanged.
 */
package kd.scm.pur.business.ext;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scm.pur.extpoint.IPurHandCheckSupport;

public class PurHandCheckSupportImpl implements IPurHandCheckSupport {
    @Override
    public Map<String, List<String>> getEntityExtendFieldsMap() {
        return null;
    }

    @Override
    public List<String> getExtendFields() {
        return null;
    }

    /**
     * Reads nothing from sourceDetail and returns the same checkEntryDetail instance, so a caller
     * that uses the result sees no added fields.
     */
    public DynamicObject putCheckEntryFields(DynamicObject checkEntryDetail, DynamicObject sourceDetail) {
        return checkEntryDetail;
    }

    public DynamicObject putCheckHeadFields(DynamicObject checkHeadDetail, DynamicObject sourceDetail) {
        return checkHeadDetail;
    }


    public Map<String, Object> getParamsMap(Map<String, Object> extendParams) {
        return null;
    }

    public Map<String, Map<String, Object>> getFilterMap(Map<String, Object> paramsMap, String entityKey) {
        return null;
    }
}
