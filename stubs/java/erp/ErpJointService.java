// Stand-in for the outside ERP: the joint service behind "eas"/"xkcloud" channels, with a small ledger of its own.
package erp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The outside ERP, registered as business service scm.sccore.IErpJointService. Each system type ("eas",
 * "xkcloud") keeps its own rows of the ledger entities erp_payable (payables made from invoices), erp_botprule
 * (conversion rules) and erp_stockledger (per source entry id: received, in-stock and verified quantities). Every
 * reply is computed from the request and the ledger.
 */
public class ErpJointService {

    private static final ObjectMapper MAPPER =
        new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    private static final String LEDGER_FIELDS = "id,systemtype,srcentryid,receiveqty,receivebaseqty,inqty,inbaseqty";

    /**
     * @param systemType ERP system type of the channel
     * @param scene scene code
     * @param requestJson request as a JSON object
     * @return reply JSON
     */
    public String execute(String systemType, String scene, String requestJson) {
        try {
            Map<String, Object> request = MAPPER.readValue(requestJson, Map.class);
            Object reply;
            switch (scene) {
                case "invoicetoap":
                case "invoiceconfirm":
                    reply = createPayables(systemType, (Map<String, Object>)request.get("data"));
                    break;
                case "botprule":
                    reply = queryRules(systemType, (Map<String, Object>)request.get("data"));
                    break;
                case "manualcheckstockmatchqty":
                    reply = unverifiedQty(systemType, request);
                    break;
                case "saloutstockavailableqty":
                    reply = stockedQty(systemType, (Collection<String>)request.get("entryids"));
                    break;
                case "orderunconfirm":
                case "saloutstockaudit":
                case "scpsaloutstocktautoreceive":
                case "scpsaloutstockdeletereceive":
                case "saloutstockunaudit":
                    reply = handleScene(systemType, scene, (List<Map<String, Object>>)request.get("bills"));
                    break;
                default:
                    throw new IllegalArgumentException("unknown scene " + scene);
            }
            return MAPPER.writeValueAsString(reply);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * {srcType: {invoiceBillno: payload, botpNumber?}, botpNumber?} -> {srcType: {invoiceBillno: {reason, status,
     * sumAmount, billNumber}}}; a type's own botpNumber goes before the top one.
     */
    private Map<String, Object> createPayables(String systemType, Map<String, Object> data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        for (Map.Entry<String, Object> typeEntry : data.entrySet()) {
            if (typeEntry.getValue() instanceof Map) {
                Map<String, Object> typeReply = new LinkedHashMap<>();
                Map<String, Object> bills = (Map<String, Object>)typeEntry.getValue();
                Object rule = bills.containsKey("botpNumber") ? bills.get("botpNumber") : data.get("botpNumber");
                for (Map.Entry<String, Object> bill : bills.entrySet()) {
                    if (bill.getValue() instanceof Map) {
                        typeReply.put(bill.getKey(), createPayable(systemType, typeEntry.getKey(), bill.getKey(),
                            (Map<String, Object>)bill.getValue(), rule));
                    }
                }
                reply.put(typeEntry.getKey(), typeReply);
            }
        }
        return reply;
    }

    /** One payable per invoice and source type, with a row per source entry id not yet paid by that invoice. */
    private Map<String, Object> createPayable(String systemType, String srcType, String billno,
        Map<String, Object> payload, Object rule) {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> qtys = (Map<String, Object>)payload.get("invoiceQty");
        Map<String, Object> amounts = (Map<String, Object>)payload.get("invoiceTaxAmount");
        Map<String, String> paid = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("erp_payable", "entryid,payableno", new QFilter[] {
            new QFilter("systemtype", "=", systemType), new QFilter("invoicebillno", "=", billno),
            new QFilter("srctype", "=", srcType)})) {
            paid.put(row.getString("entryid"), row.getString("payableno"));
        }
        Map<String, String> billNumber = new LinkedHashMap<>();
        BigDecimal sumAmount = BigDecimal.ZERO;
        String status = "200";
        String reason = "";
        if (rule != null && !QueryServiceHelper.exists("erp_botprule",
            new QFilter[] {new QFilter("systemtype", "=", systemType), new QFilter("number", "=", rule.toString())})) {
            reason = "转换规则不存在：" + rule;
        } else if (paid.keySet().containsAll(qtys.keySet())) {
            status = "500";
            reason = "发票" + billno + "已生成应付单：" + String.join(",", new TreeSet<>(paid.values()));
        } else {
            int count = QueryServiceHelper.query("erp_payable", "id",
                new QFilter[] {new QFilter("systemtype", "=", systemType)}).size();
            String payableNo = String.format("AP%06d", count + 1);
            List<DynamicObject> payables = new ArrayList<>();
            for (Map.Entry<String, Object> qty : qtys.entrySet()) {
                if (!paid.containsKey(qty.getKey())) {
                    BigDecimal amount = dec(amounts == null ? null : amounts.get(qty.getKey()));
                    DynamicObject payable = BusinessDataServiceHelper.newDynamicObject("erp_payable");
                    payable.set("systemtype", systemType);
                    payable.set("invoicebillno", billno);
                    payable.set("srctype", srcType);
                    payable.set("entryid", qty.getKey());
                    payable.set("payableno", payableNo);
                    payable.set("qty", dec(qty.getValue()));
                    payable.set("amount", amount);
                    payables.add(payable);
                    billNumber.put(qty.getKey(), payableNo);
                    sumAmount = sumAmount.add(amount);
                }
            }
            SaveServiceHelper.save(payables.toArray(new DynamicObject[0]));
        }
        result.put("reason", reason);
        result.put("status", status);
        result.put("sumAmount", sumAmount.toPlainString());
        result.put("billNumber", billNumber);
        return result;
    }

    /** Rules for data.srctype and data.targetBillType: [{number, name}], or [{error}] when either is missing. */
    private List<Map<String, Object>> queryRules(String systemType, Map<String, Object> data) {
        List<Map<String, Object>> rules = new ArrayList<>();
        Object srcType = data == null ? null : data.get("srctype");
        Object targetBillType = data == null ? null : data.get("targetBillType");
        if (srcType == null || targetBillType == null || srcType.toString().isEmpty()
            || targetBillType.toString().isEmpty()) {
            rules.add(Map.of("error", "缺少源单类型或目标单据类型"));
            return rules;
        }
        for (DynamicObject row : QueryServiceHelper.query("erp_botprule", "number,name", new QFilter[] {
            new QFilter("systemtype", "=", systemType), new QFilter("srctype", "=", srcType.toString()),
            new QFilter("targetbilltype", "=", targetBillType.toString())})) {
            Map<String, Object> rule = new LinkedHashMap<>();
            rule.put("number", row.getString("number"));
            rule.put("name", row.getString("name"));
            rules.add(rule);
        }
        return rules;
    }

    /** {srcentryid: {unverifyqty, unverifybaseqty}}: received (im_purreceivebill) or in-stock less verified. */
    private Map<String, Object> unverifiedQty(String systemType, Map<String, Object> request) {
        boolean receive = "im_purreceivebill".equals(request.get("srcbilltype"));
        Map<String, Object> reply = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("erp_stockledger",
            "srcentryid,receiveqty,receivebaseqty,inqty,inbaseqty,verifyqty,verifybaseqty",
            ledgerFilter(systemType, (Collection<String>)request.get("srcentryids")))) {
            Map<String, String> qty = new LinkedHashMap<>();
            qty.put("unverifyqty", row.getBigDecimal(receive ? "receiveqty" : "inqty")
                .subtract(row.getBigDecimal("verifyqty")).toPlainString());
            qty.put("unverifybaseqty", row.getBigDecimal(receive ? "receivebaseqty" : "inbaseqty")
                .subtract(row.getBigDecimal("verifybaseqty")).toPlainString());
            reply.put(row.getString("srcentryid"), qty);
        }
        return reply;
    }

    /** {entryid: {inBaseQtySum, receiveBaseQtySum}} of the ledger rows of those source entry ids. */
    private Map<String, Object> stockedQty(String systemType, Collection<String> entryIds) {
        Map<String, Object> reply = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("erp_stockledger", "srcentryid,receivebaseqty,inbaseqty",
            ledgerFilter(systemType, entryIds))) {
            Map<String, String> qty = new LinkedHashMap<>();
            qty.put("inBaseQtySum", row.getBigDecimal("inbaseqty").toPlainString());
            qty.put("receiveBaseQtySum", row.getBigDecimal("receivebaseqty").toPlainString());
            reply.put(row.getString("srcentryid"), qty);
        }
        return reply;
    }

    /**
     * Scenes on bills [{id, billno, entries: [{id, qty, basicqty}]}], keyed in the ledger by entry id. Unconfirming
     * an order or unauditing a sales-out is refused once the ERP has received or stocked against its entries, and
     * deleting the receipt once it has stocked; an audit registers the entries, an auto receipt adds the entries'
     * quantities to the received ones and deleting it takes them off. Reply {success, message}.
     */
    private Map<String, Object> handleScene(String systemType, String scene, List<Map<String, Object>> bills) {
        List<String> entryIds = new ArrayList<>();
        for (Map<String, Object> bill : bills) {
            for (Map<String, Object> entry : (List<Map<String, Object>>)bill.get("entries")) {
                entryIds.add(entry.get("id").toString());
            }
        }
        Map<String, DynamicObject> ledger = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("erp_stockledger", LEDGER_FIELDS,
            ledgerFilter(systemType, entryIds))) {
            ledger.put(row.getString("srcentryid"), row);
        }
        List<String> refused = new ArrayList<>();
        List<DynamicObject> changed = new ArrayList<>();
        for (Map<String, Object> bill : bills) {
            for (Map<String, Object> entry : (List<Map<String, Object>>)bill.get("entries")) {
                String entryId = entry.get("id").toString();
                DynamicObject row = ledger.get(entryId);
                boolean stocked = row != null && row.getBigDecimal("inqty").signum() > 0;
                boolean received = row != null && row.getBigDecimal("receiveqty").signum() > 0;
                if ("scpsaloutstockdeletereceive".equals(scene) ? stocked
                    : ("orderunconfirm".equals(scene) || "saloutstockunaudit".equals(scene)) && (stocked || received)) {
                    refused.add(bill.get("billno") + "(" + entryId + ")");
                    continue;
                }
                if (row == null && ("saloutstockaudit".equals(scene) || "scpsaloutstocktautoreceive".equals(scene))) {
                    row = BusinessDataServiceHelper.newDynamicObject("erp_stockledger");
                    row.set("systemtype", systemType);
                    row.set("srcentryid", entryId);
                    ledger.put(entryId, row);
                    changed.add(row);
                }
                if (row != null && "scpsaloutstocktautoreceive".equals(scene)) {
                    row.set("receiveqty", row.getBigDecimal("receiveqty").add(dec(entry.get("qty"))));
                    row.set("receivebaseqty", row.getBigDecimal("receivebaseqty").add(dec(entry.get("basicqty"))));
                    changed.add(row);
                } else if (row != null && "scpsaloutstockdeletereceive".equals(scene)) {
                    row.set("receiveqty", row.getBigDecimal("receiveqty").subtract(dec(entry.get("qty"))).max(BigDecimal.ZERO));
                    row.set("receivebaseqty",
                        row.getBigDecimal("receivebaseqty").subtract(dec(entry.get("basicqty"))).max(BigDecimal.ZERO));
                    changed.add(row);
                }
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        if (!refused.isEmpty()) {
            reply.put("success", false);
            reply.put("message", systemType + " " + scene + "：ERP已收货或入库，不能执行：" + String.join(",", refused));
            return reply;
        }
        SaveServiceHelper.save(changed.stream().distinct().toArray(DynamicObject[]::new));
        reply.put("success", true);
        reply.put("message", systemType + " " + scene + "：已处理分录" + entryIds.size() + "行");
        return reply;
    }

    private static QFilter[] ledgerFilter(String systemType, Collection<String> srcEntryIds) {
        return new QFilter[] {new QFilter("systemtype", "=", systemType), new QFilter("srcentryid", "in", srcEntryIds)};
    }

    private static BigDecimal dec(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
