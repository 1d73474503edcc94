/*
 * Sends purchase invoice data to the outside ERPs that create payables, splitting one request into
 * one part per ERP system type. Both public methods share sendInvoice and differ only by scene
 * code. plainValues copies the non-map values of one level, so per-type and top-level settings
 * travel with every part.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

/**
 * Sends purchase invoices to the outside ERP behind their joint channel, which creates the payables. Invoices on
 * a channel without an ERP are not sent.
 */
public class ApiUtil {

    /**
     * 全流程核销生成应付
     */
    public static String doInvoiceToAP(Map<String, Object> param) {
        return sendInvoice(param, "invoicetoap");
    }

    /**
     * 发票确认生成应付
     */
    public static String purInvoiceConfirm(Map<String, Object> param) {
        return sendInvoice(param, "invoiceconfirm");
    }

    /**
     * Splits data {srcType: {invoiceBillno: payload, botpNumber?}} by the ERP of each invoice's channel, sends each
     * part, and merges the replies {srcType: {invoiceBillno: result}}; "" when nothing was sent.
     */
    private static String sendInvoice(Map<String, Object> param, String scene) {
        // param must hold a "data" map shaped as in the method comment; every other key of param
        // is copied into each ERP request.
        Map<String, Object> data = (Map<String, Object>)param.get("data");
        // system type -> source type -> invoice billno -> payload
        Map<String, Map<String, Map<String, Object>>> billsBySystem = new HashMap<>(4);
        for (Map.Entry<String, Object> typeEntry : data.entrySet()) {
            if (!(typeEntry.getValue() instanceof Map)) {
                continue;
            }
            Map<String, Object> typeData = (Map<String, Object>)typeEntry.getValue();
            for (Map.Entry<String, Object> billEntry : typeData.entrySet()) {
                // Values beside the invoices, such as the type's botpNumber, go along with every part of the type.
                if (!(billEntry.getValue() instanceof Map)) {
                    continue;
                }
                Object invoiceId = ((Map<String, Object>)billEntry.getValue()).get("invoiceBillId");
                // Each invoice is loaded by its invoiceBillId to read its channel; a null load
                // result is skipped like an invoice with no ERP.
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle(Long.valueOf(invoiceId.toString()), "pur_invoice");
                String systemType = invoice == null ? null : SystemJointChannelHelper.getBillErpSystemType(invoice);
                if (systemType != null) {
                    // The first invoice of a source type for a system seeds that type's map with
                    // the type's plain values; e.g. {"A": {"botpNumber": "x", "INV1": {...}}}
                    // sends {"A": {"botpNumber": "x", "INV1": {...}}} to INV1's ERP.
                    billsBySystem.computeIfAbsent(systemType, k -> new HashMap<>(8))
                        .computeIfAbsent(typeEntry.getKey(), k -> plainValues(typeData))
                        .put(billEntry.getKey(), billEntry.getValue());
                }
            }
        }
        if (billsBySystem.isEmpty()) {
            // When no invoice is on an ERP channel, no call is made and the empty string is
            // returned instead of JSON.
            return "";
        }
        Map<String, Map<String, Object>> result = new HashMap<>(8);
        for (Map.Entry<String, Map<String, Map<String, Object>>> systemEntry : billsBySystem.entrySet()) {
            // Top-level values such as botpNumber and srcBillType go to every ERP.
            Map<String, Object> systemData = plainValues(data);
            systemData.putAll(systemEntry.getValue());
            Map<String, Object> systemParam = new HashMap<>(param);
            systemParam.put("data", systemData);
            String reply = SystemJointChannelHelper.executeErpScene(systemEntry.getKey(), scene, systemParam);
            Map<String, Map<String, Object>> replyMap = SerializationUtils.fromJsonString(reply, Map.class);
            // Replies are merged per source type and then per invoice billno, so parts from
            // different ERPs under the same type end up in one map.
            for (Map.Entry<String, Map<String, Object>> typeEntry : replyMap.entrySet()) {
                result.computeIfAbsent(typeEntry.getKey(), k -> new HashMap<>(8)).putAll(typeEntry.getValue());
            }
        }
        return SerializationUtils.toJsonString(result);
    }

    private static Map<String, Object> plainValues(Map<String, Object> map) {
        Map<String, Object> values = new HashMap<>(8);
        map.forEach((key, value) -> {
            if (!(value instanceof Map)) {
                values.put(key, value);
            }
        });
        return values;
    }
}
