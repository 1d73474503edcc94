/*
 * Turns purchase invoices into payable-bill requests for an external accounting channel and writes
 * the channel's reply back onto the invoices. toInvoice reloads the invoices and drops entries
 * already marked paid. It then builds a payload grouped by source type (getBillInfo calling
 * getInfo per type), sends it through ApiUtil and passes the reply to handleAfterPay.
 * handleAfterPay sets confirmation status, payable amount and per-entry paid markers, saves the
 * invoices and runs an "attrpush" operation. getBotpRule and getBillIdInfo collect source bill and
 * entry ids per source type to look up conversion rules. When the invoices have a default
 * "xkcloud" joint channel, receipt, return and conversion sources are traced through check,
 * order-check, instock, return and receipt records. Smaller helpers read the split parameter, open
 * a JD logistics form and look up an order's business type.
 */
package kd.scm.pur.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.CreateAPBillSupportHelper;
import kd.scm.pur.business.PurInvoiceJointHelper;
import kd.scm.pur.business.PurInvoiceTransferHelper;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.sdk.annotation.SdkDeprecated;

import net.sf.json.JSONObject;

/**
 * Stateless static helper whose only shared state is the logger and the field-key constants. On
 * purchase-invoice entries ("entryentity1") every field key carries the suffix "1", so SRCBILLID
 * is read as "srcbillid1". Expense-control entries ("materialentry") use the bare keys, and
 * methods switch between the two forms by checking whether the suffix is empty.
 */
@SdkDeprecated
public class PurInvoiceUtil {

    /**
     * Used only by isInvoicePushapSplit, to record a failure while reading the bill parameter.
     */
    private static final Log log = LogFactory.getLog(PurInvoiceUtil.class);

    /**
     * 采购发票单据体entrykey
     */
    private static final String PUR_ENTRYENTITY = "entryentity1";
    /**
     * 采购发票key后缀
     */
    private static final String PUR_ENTRYENTITY_SUFFIX = "1";
    /**
     * 费控单据体entrykey
     */
    private static final String SAL_ENTRYENTITY = "materialentry";
    /**
     * 地址
     */
    private static final String INVOICEADDRESS = "invaddress";
    /**
     * 发票号
     */
    private static final String INVOICENO = "invoiceno";
    /**
     * 发票代码号
     */
    private static final String INVOICECODE = "invoicecode";
    /**
     * 开票日期
     */
    private static final String INVOICEDATE = "invoicedate";
    /**
     * 对应单位
     */
    private static final String BIZPARTNER = "bizpartner";
    /**
     * 供应商编码
     */
    private static final String SUPPLIER = "supplier";
    /**
     * 应付单编号
     */
    private static final String PAYABLENO = "payableno";
    /**
     * 应付金额
     */
    private static final String PAYABLEAMT = "payableamt";
    /**
     * 本次确认备注
     */
    private static final String CFMNOTE = "cfmnote";
    /**
     * 是否已生成应付单
     */
    private static final String ISPAY = "ispay";
    /**
     * 来源单据订单id
     */
    private static final String SRCBILLID = "srcbillid";
    /**
     * 来源单据订单行id
     */
    private static final String SRCBILLENTRYID = "srcentryid";
    /**
     * 来源单据类型
     */
    private static final String SRCBILLTYPE = "srcbilltype";
    /**
     * 数量
     */
    private static final String ENTRY_QTY = "qty";
    /**
     * 价税合计
     */
    private static final String ENTRY_TAXAMOUNT = "taxamount";

    /**
     * 金额
     */
    private static final String ENTRY_AMOUNT = "amount";
    /**
     * 发票来源采购订单ID
     */
    private static final String ENTRY_POBILLID = "pobillid";
    /**
     * 发票来源采购订单分录
     */
    private static final String ENTRY_POENTRYID = "poentryid";

    /**
     * 删除发票中多余的分录
     *
     * @param invoiceObjs 发票
     * @return 处理后的发票
     */
    private static DynamicObject[] removeEntrys(DynamicObject[] invoiceObjs) {
        // One set is reused for every invoice and cleared at the end of each pass. Entries are
        // removed in a second loop so the collection is not changed while it is being iterated.
        Set<DynamicObject> entrySet = new HashSet<>();

        for (DynamicObject bill : invoiceObjs) {
            DynamicObjectCollection entryCol = bill.getDynamicObjectCollection(PUR_ENTRYENTITY);
            for (DynamicObject entry : entryCol) {
                // An entry whose isentrypay reads "1" already has a payable and is dropped so it
                // is not sent again. For example, an invoice with three entries where only the
                // second is flagged keeps the first and third.
                if ("1".equals(entry.getString("isentrypay"))) {
                    entrySet.add(entry);
                }
            }

            for (DynamicObject entry : entrySet) {
                entryCol.remove(entry);
            }

            entrySet.clear();
        }

        // The same array is returned; its invoices have been changed in place.
        return invoiceObjs;
    }

    /**
     * 生成应付发票
     *
     * @param invoiceObjs  发票
     * @param botpNumbers  转换规则编码
     * @return 生成结果
     */
    public static Map<String, Object> toInvoice(DynamicObject[] invoiceObjs, Map<String, String> botpNumbers) {
        // Request envelope: code, bill type and action are fixed here, and the grouped invoice
        // data is added under "data" before sending.
        Map<String, Object> param = new HashMap<>(8);
        param.put("code", "200");
        param.put("billtype", "pur_invoice");
        param.put("action", "confirm");
        // 构造入参
        Set<Long> invoiceIDS = new HashSet<>((int) (invoiceObjs.length / 0.75));
        for (DynamicObject invoiceObj : invoiceObjs) {
            invoiceIDS.add(invoiceObj.getLong("id"));
        }
        // The invoices are reloaded by id with header fields and all three entry collections, so
        // later steps can read every field whatever the caller had loaded.
        QFilter prodfilter = new QFilter("id", "in", invoiceIDS);
        String selectors = DynamicObjectUtil.getSelectfields("pur_invoice", false) + ","
            + DynamicObjectUtil.getEntrySelectfields(null, "pur_invoice", PUR_ENTRYENTITY, false) + ","
            + DynamicObjectUtil.getEntrySelectfields(null, "pur_invoice", SAL_ENTRYENTITY, false) + ","
            + DynamicObjectUtil.getEntrySelectfields(null, "pur_invoice", "entryentity", false);
        // prodArray holds fresh copies. The caller's invoiceObjs stay untouched until
        // handleAfterPay, which receives them rather than these copies.
        DynamicObject[] prodArray = BusinessDataServiceHelper.load("pur_invoice", selectors, new QFilter[] {prodfilter});
        // Entries already paid are removed from the copies before grouping, so they never reach
        // the payload.
        DynamicObject[] newinvoiceObjs = removeEntrys(prodArray);
        // billInfoMap maps a source type ("receipt", "instock" and, with xkcloud, "instockreturn",
        // "appurreced", "propertyconvert") to a map from invoice bill number to its detail.
        Map<String, Object> billInfoMap = getBillInfo(newinvoiceObjs);
        // Called for its effect on the reloaded invoices; nothing is read back from it.
        getInvoiceDetailInfo(newinvoiceObjs);
        // Write-off counts as enabled only when some pur_updateparamconfig row has paramkey
        // "writeoffkey" and paramvalue "Y".
        boolean enableWriteOffFlag = QueryServiceHelper.exists("pur_updateparamconfig", new QFilter[] {
            new QFilter("paramkey", "=", "writeoffkey").and(new QFilter("paramvalue", "=", "Y"))});
        boolean easConfig = PurJointChannelHelper.hasDefaultJointChannel(prodArray, "eas");
        boolean xkConfig = PurJointChannelHelper.hasDefaultJointChannel(prodArray, "xkcloud");
        // The whole-flow write-off mode needs both the parameter and a default eas or xkcloud
        // joint channel on any of the invoices.
        boolean easWriteOffFlag = enableWriteOffFlag && (easConfig || xkConfig);
        // Each botpNumbers key is a source type that matches a billInfoMap key. Outside write-off
        // mode the rule number goes into that type's own map. In eas write-off mode it goes to the
        // top level, where each pass overwrites the last, so only one number remains.
        for (Map.Entry<String, String> entry : botpNumbers.entrySet()) {
            Map<String, Object> infoMap = (Map<String, Object>)billInfoMap.get(entry.getKey());
            if (null != infoMap && !easWriteOffFlag) {
                infoMap.put("botpNumber", entry.getValue());
            }
            // 启用eas全流程核销时，botpNumber放到顶层
            if (easConfig && easWriteOffFlag) {
                billInfoMap.put("botpNumber", entry.getValue());
            }
        }
        String msg = null;
        // In eas write-off mode srcBillType becomes "instock" when instock data exists, otherwise
        // "receipt", and the data goes through doInvoiceToAP. Every other case uses
        // purInvoiceConfirm. Both return a JSON string or null, which handleAfterPay interprets.
        if (easConfig && easWriteOffFlag) {
            if (null != billInfoMap.get("instock")) {
                billInfoMap.put("srcBillType", "instock");
            } else {
                billInfoMap.put("srcBillType", "receipt");
            }
            param.put("data", billInfoMap);
            msg = ApiUtil.doInvoiceToAP(param);
        } else {
            param.put("data", billInfoMap);
            msg = ApiUtil.purInvoiceConfirm(param);
        }
        // 处理返回
        return handleAfterPay(invoiceObjs, enableWriteOffFlag, msg);
    }

    /**
     * Runs the same generation, discards its result map, then shows a tip that the task is still
     * running and asks the view to refresh.
     */
    public static void toInvoice(DynamicObject[] invoiceObjs, Map<String, String> botpNumbers, IFormView view) {
        toInvoice(invoiceObjs, botpNumbers);
        view.showTipNotification(
            ResManager.loadKDString("生成应付后台任务执行中，稍后请刷新\u001d查询。", "PurInvoiceUtil_8", "scm-pur-business"));
        view.updateView();
    }

    /**
     * Fills payable-bill data on the reloaded invoices through PurInvoiceTransferHelper.
     */
    private static void getInvoiceDetailInfo(DynamicObject[] newinvoiceObjs) {
        PurInvoiceTransferHelper.assembleInvoiceToAPBill(newinvoiceObjs);
    }

    /**
     * 根据应付返回处理单据信息
     *
     * @param invoiceObjs
     *            发票
     * @param enableWriteOffFlag
     *            是否启用核销
     * @param msg
     *            返回信息
     */
    private static Map<String, Object> handleAfterPay(DynamicObject[] invoiceObjs, Boolean enableWriteOffFlag, String msg) {
        // msgSB gathers failure reasons and successMsg gathers per-invoice success text. A single
        // reason makes the whole result unsuccessful, and then only the reasons are returned.
        StringBuilder msgSB = new StringBuilder();
        StringBuilder successMsg = new StringBuilder();
        Set<String> billNumberSet = new HashSet<>();
        Map<String, Object> orderID_payNumberMap = null;
        // A non-empty reply is parsed as source type → (invoice bill number → info). Info carries
        // "reason" on failure, or "sumAmount" and "billNumber" on success.
        if (msg != null && !msg.isEmpty()) {
            Map<String, Object> typemap = JacksonJsonUtil.fromJson(msg, Map.class);
            for (Map.Entry<String, Object> entry : typemap.entrySet()) {
                Map<String, Object> map = (Map<String, Object>)entry.getValue();
                // Every invoice is checked against every source type in the reply. billNumberSet
                // ensures the "invoice no. / payable bill no." prefix is written once per invoice
                // even when it appears under two types.
                for (DynamicObject obj : invoiceObjs) {
                    String billno = obj.getString("billno");
                    if (billNumberSet.add(billno)) {
                        // 发票单号：
                        String billnoLoadKDString =
                            ResManager.loadKDString("发票单号：", "PurInvoiceUtil_0", "scm-pur-business");
                        successMsg.append(billnoLoadKDString).append(billno);
                        // 生成应付单单据编号：
                        String loadKDString =
                            ResManager.loadKDString("生成应付单单据编号：", "PurInvoiceUtil_1", "scm-pur-business");
                        successMsg.append(loadKDString);

                    }
                    // No info means this invoice was not part of this type's reply, so it is left
                    // unchanged for this type.
                    Map<String, Object> info = (Map<String, Object>)map.get(billno);
                    if (info != null) {
                        Object reason = info.get("reason");
                        // A non-blank reason counts as failure. With write-off on and status
                        // "500", every purchase entry of the invoice is still marked fully paid
                        // (isentrypay 1, entrypaytype "1"), so removeEntrys drops them on later
                        // runs, and the reason is reported as well.
                        if (reason != null && !reason.toString().isEmpty()) {
                            if (enableWriteOffFlag) {
                                Object easstatus = info.get("status");
                                if ("500".equals(String.valueOf(easstatus))) {
                                    // 释放发票上的源单，整单已付
                                    DynamicObjectCollection entryCol =
                                        obj.getDynamicObjectCollection(PurInvoiceUtil.PUR_ENTRYENTITY);
                                    for (DynamicObject invoiceEntry : entryCol) {
                                        invoiceEntry.set("isentrypay", 1);
                                        invoiceEntry.set("entrypaytype", "1");
                                    }
                                }
                            }
                            String reasonStr = String.valueOf(reason);
                            msgSB.append(reasonStr).append(";\n");
                        } else {
                            // On success the payable amount accumulates across source types. An
                            // existing non-zero 300 plus a sumAmount of 200 becomes 500; a null or
                            // zero amount is simply replaced by sumAmount.
                            obj.set("cfmstatus", ConfirmStatusEnum.CONFIRM);
                            if (obj.getBigDecimal(PAYABLEAMT) != null
                                && obj.getBigDecimal(PAYABLEAMT).compareTo(BigDecimal.ZERO) != 0) {
                                obj.set(PAYABLEAMT,
                                    obj.getBigDecimal(PAYABLEAMT).add(CommonUtil.getBigDecimalPro(info.get("sumAmount"))));
                            } else {
                                obj.set(PAYABLEAMT, CommonUtil.getBigDecimalPro(info.get("sumAmount")));
                            }
                            obj.set(CFMNOTE, "");
                            obj.set(ISPAY, "1");
                            // billNumber is read as a map from an order-side entry id to the
                            // payable bill number. setEntryByOrderid uses it to mark the matching
                            // entries.
                            orderID_payNumberMap = JSONObject.fromObject(info.get("billNumber"));
                            // 设置前端分录key判断分录是整单已付还是部分已付
                            String payBillnos = setEntryByOrderid(obj, orderID_payNumberMap, entry.getKey());
                            // Payable numbers are appended only when at least one entry of this
                            // invoice was matched.
                            if (payBillnos.length() > 0) {
                                successMsg.append(' ');
                                successMsg
                                    .append(ResManager.loadKDString("", "PurInvoiceUtil_7", "scm-pur-business"))
                                    .append(payBillnos);
                                successMsg.append(';');
                            }
                        }
                    }
                }
            }

        } else {
            // A null or empty reply records a single failure message. The invoices are not
            // changed, but the save and the operation below still run.
            msgSB.append(ResManager.loadKDString("未返回数据。", "PurInvoiceUtil_2", "scm-pur-business"));
        }

        // Persists the invoices with whatever changes the reply made; an empty array skips the
        // save.
        if (invoiceObjs.length > 0) {
            SRMStoreDataTraceHelper.saveStoreData(invoiceObjs);
        }

        Map<String, Object> invoiceStr = new HashMap<>(8);

        // The result holds "msg" and "success". Success means no failure reason was collected,
        // even if no invoice matched the reply.
        if (msgSB.length() == 0) {
            invoiceStr.put("msg", successMsg.toString());
            invoiceStr.put("success", true);
        } else {
            invoiceStr.put("msg", msgSB.toString());
            invoiceStr.put("success", false);
        }
        // Every invoice id is collected, whatever its outcome.
        List<Long> purInvoicePkid = new ArrayList<>(8);
        for (DynamicObject obj : invoiceObjs) {
            purInvoicePkid.add(obj.getLong("id"));
        }
        // Runs "attrpush" on scp_invoice for all these ids, non-strict and with the workflow flag
        // off. It runs after the save, whether the reply succeeded or not.
        if (!CollectionUtils.isEmpty(purInvoicePkid)) {
            OperateOption option = OperateOption.create();
            // 验证是否严格
            option.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
            option.setVariableValue("WF", String.valueOf(Boolean.FALSE));
            // 是否要提交权限，true表示有权限，如果没权限则无法提交
            option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            OperationServiceHelper.executeOperate("attrpush", "scp_invoice", purInvoicePkid.toArray(), option);
        }
        return invoiceStr;
    }

    // 设置前端分录key判断分录是否整单或部分已付，key需与前端控件key保持一致
    private static String setEntryByOrderid(DynamicObject obj, Map<String, Object> orderID_payNumberMap,
        String srctype) {
        // Marks the invoice's purchase entries covered by the reply's order-entry → payable-number
        // map. Returns the distinct payable numbers joined by commas, or "" when none matched.
        DynamicObjectCollection entryCol = obj.getDynamicObjectCollection(PUR_ENTRYENTITY);
        Object billnos = null;
        StringBuilder strBuffer = new StringBuilder();
        Set<String> billnoSet = new HashSet<>();
        // The reply key "instockreturn" is shortened to "return" so that a contains() test against
        // source types such as "pur_return" can match.
        if (srctype.equals("instockreturn")) {
            srctype = "return";
        }

        // With an xkcloud default channel, entries are resolved through check and source-bill
        // records. Otherwise each entry is looked up directly by its purchase-order entry id.
        boolean xkConfig = PurJointChannelHelper.hasDefaultJointChannel(new DynamicObject[] {obj}, "xkcloud");
        if (xkConfig) { // 行科集成根据对账单获取源头单据

            setEntryByOrderIdByXkScm(orderID_payNumberMap, srctype, entryCol, billnoSet);

        } else {

            for (DynamicObject entry : entryCol) {
                // The map is keyed by order entry id, so the entry's poentryid1 value is the
                // lookup key.
                billnos = orderID_payNumberMap.get(entry.get("poentryid" + PUR_ENTRYENTITY_SUFFIX));
                String srcBillType = entry.getString("srcbilltype" + PUR_ENTRYENTITY_SUFFIX);
                // 入库单、退货单统一按入库单处理
                if ("pur_instock".equals(srcBillType) || "scp_instock".equals(srcBillType)
                    || "pur_return".equals(srcBillType) || "scp_return".equals(srcBillType)) {
                    srcBillType = "pur_instock";
                }

                // A matched entry stores the payable number and is flagged as fully paid. The set
                // collapses entries that share one payable into a single number.
                if (null != billnos && srcBillType.contains(srctype)) {
                    entry.set("entrypaybillno", billnos);
                    entry.set("isentrypay", 1);
                    entry.set("entrypaytype", "1");
                    billnoSet.add(String.valueOf(billnos));
                }
            }
        }
        // The numbers are joined with a trailing comma that is cut off below. For example,
        // {"AP1","AP2"} becomes "AP1,AP2"; HashSet order decides which comes first.
        for (String paybillno : billnoSet) {
            strBuffer.append(paybillno).append(',');
        }
        if (strBuffer.length() > 0) {
            return strBuffer.toString().substring(0, strBuffer.toString().length() - 1);
        }
        return strBuffer.toString();
    }

    private static void setEntryByOrderIdByXkScm(Map<String, Object> orderID_payNumberMap, String srctype,
        DynamicObjectCollection entryCol, Set<String> billnoSet) {
        // Gathers the source entry id of every invoice entry as text, used to find check records
        // whose material entries came from them.
        Set<String> checkIdSet = new HashSet<>(1 << 10);
        for (DynamicObject entry : entryCol) {
            // check | instock | return | receipt 分录id
            checkIdSet.add(entry.getString("srcentryid" + PurInvoiceUtil.PUR_ENTRYENTITY_SUFFIX));
        }
        QFilter prodfilter = new QFilter("materialentry.srcentryid", "in", checkIdSet);
        String selectors = "id," +
            "materialentry.id entryid," +
            "materialentry.inbillno inbillno," +
            "materialentry.poentryid poentryid," +
            "materialentry.srcentryid srcentryid," +
            "materialentry.srcbilltype srcbilltype";
        // Check entries carry their own source bill type and source entry id, which decide how
        // each source is classified below.
        DynamicObjectCollection checkArray = QueryServiceHelper.query("pur_check", selectors, new QFilter[] {prodfilter});
        Set<String> instockIdSet = new HashSet<>(1 << 10);
        Set<String> receiptIdSet = new HashSet<>(1 << 10);
        Set<String> returnIdSet = new HashSet<>(1 << 10);

        // check没有单据时，直接从发票分录取源单分录
        if (CollectionUtils.isEmpty(checkArray)) {
            for (DynamicObject invEntry : entryCol) {
                String srcEntryId = invEntry.getString("srcentryid" + PurInvoiceUtil.PUR_ENTRYENTITY_SUFFIX);
                String srcBillType = invEntry.getString("srcbilltype" + PurInvoiceUtil.PUR_ENTRYENTITY_SUFFIX);
                if ("pur_instock".equals(srcBillType) || "scp_instock".equals(srcBillType)) {
                    instockIdSet.add(srcEntryId);
                } else if ("pur_receipt".equals(srcBillType) || "scp_receipt".equals(srcBillType)) {
                    receiptIdSet.add(srcEntryId);
                } else if ("pur_return".equals(srcBillType) || "scp_return".equals(srcBillType)) {
                    returnIdSet.add(srcEntryId);
                }
            }
        } else {
            // With check records, instock and return types are sorted as such, and every other
            // check source type is put in the receipt set.
            for (DynamicObject check : checkArray) {
                if ("pur_instock".equals(check.getString("srcbilltype")) ||
                    "scp_instock".equals(check.getString("srcbilltype"))) {
                    instockIdSet.add(check.getString("srcentryid"));
                } else if ("pur_return".equals(check.getString("srcbilltype")) ||
                    "scp_return".equals(check.getString("srcbilltype"))) {
                    returnIdSet.add(check.getString("srcentryid"));
                } else {
                    receiptIdSet.add(check.getString("srcentryid"));
                }
            }
        }


        Map<String, String> instockId_orderentryIdMap = new HashMap<>(1 << 10);
        Map<String, String> receiptId_orderentryIdMap = new HashMap<>(1 << 10); // receipt采购订单分录id
        Map<String, String> returnId_orderentryIdMap = new HashMap<>(1 << 10); // return源单分录id
        Map<String, String> receiptId_srcentryIdMap = new HashMap<>(1 << 10); // receipt申请收料分录id
        // 入库单
        if (instockIdSet.size() > 0) {
            // Ids are parsed as long numbers for the entry-id filter; a non-numeric id would throw
            // NumberFormatException here.
            Set<Long> instockIdLongSet = instockIdSet.stream().map(Long::parseLong).collect(Collectors.toSet());
            prodfilter = new QFilter("materialentry.id", "in", instockIdLongSet);
            selectors = "id," +
                "materialentry.id entryid," +
                "materialentry.poentryid poentryid," +
                "materialentry.srcinsentryid srcinsentryid," +
                "materialentry.srcentryid srcentryid," +
                "materialentry.srcbilltype srcbilltype";
            DynamicObjectCollection instockArray =
                QueryServiceHelper.query("pur_instock", selectors, new QFilter[] {prodfilter});
            for (DynamicObject instock : instockArray) {
                // Each instock entry id maps to that entry's own source entry id, which serves as
                // the order-side key for payable numbers.
                instockId_orderentryIdMap.put(instock.getString("entryid"), instock.getString("srcentryid"));
            }
        }
        // 退货单
        if (returnIdSet.size() > 0) {
            Set<Long> returnIdLongSet = returnIdSet.stream().map(Long::parseLong).collect(Collectors.toSet());
            prodfilter = new QFilter("materialentry.id", "in", returnIdLongSet);
            selectors = "id," +
                "materialentry.id entryid," +
                "materialentry.poentryid poentryid," +
                "materialentry.srcentryid srcentryid," +
                "materialentry.srcbilltype srcbilltype";
            DynamicObjectCollection returnArray =
                QueryServiceHelper.query("pur_return", selectors, new QFilter[] {prodfilter});
            for (DynamicObject purreturn : returnArray) {
                // Each return entry id maps to its source entry id in the same way.
                returnId_orderentryIdMap.put(purreturn.getString("entryid"), purreturn.getString("srcentryid"));
            }
        }
        // 验收单
        if (receiptIdSet.size() > 0) {
            Set<Long> receiptIdLongSet = receiptIdSet.stream().map(Long::parseLong).collect(Collectors.toSet());
            prodfilter = new QFilter("materialentry.id", "in", receiptIdLongSet);
            selectors = "id," +
                "materialentry.id entryid," +
                "materialentry.poentryid poentryid," +
                "materialentry.srcentryid srcentryid," +
                "materialentry.srcbilltype srcbilltype";
            DynamicObjectCollection receiptArray =
                QueryServiceHelper.query("pur_receipt", selectors, new QFilter[] {prodfilter});
            for (DynamicObject receipt : receiptArray) {
                // For "appurreced" a receipt entry maps to its own source entry, meaning the
                // receiving application line. For any other type it maps to its purchase-order
                // entry id.
                if ("appurreced".equals(srctype)) { // 应付申请单不需要采购单行id。
                    receiptId_srcentryIdMap.put(receipt.getString("entryid"), receipt.getString("srcentryid"));
                } else {
                    receiptId_orderentryIdMap.put(receipt.getString("entryid"), receipt.getString("poentryid"));
                }
            }
        }

        // Each invoice entry's source entry id is translated by srctype: "instock" and
        // "propertyconvert" use the instock map, "appurreced" the receipt-source map, "return" the
        // return map with the instock map as fallback, and every other type the receipt-to-order
        // map.
        for (DynamicObject entry : entryCol) {
            String orderEntryId = "";
            String srcentryId = entry.getString("srcentryid" + PUR_ENTRYENTITY_SUFFIX);
            if ("instock".equals(srctype) || "propertyconvert".equals(srctype)) { // 取入库单的源单分录
                orderEntryId = instockId_orderentryIdMap.get(srcentryId);
            } else if ("return".equals(srctype)) {
                if (!CollectionUtils.isEmpty(returnId_orderentryIdMap)) {
                    orderEntryId = returnId_orderentryIdMap.get(srcentryId);
                }
                // 退货单找不到时，按入库单取
                if (StringUtils.isBlank(orderEntryId) && !CollectionUtils.isEmpty(instockId_orderentryIdMap)) {
                    orderEntryId = instockId_orderentryIdMap.get(srcentryId);
                }

            } else if ("appurreced".equals(srctype)) {
                orderEntryId = receiptId_srcentryIdMap.get(srcentryId);
            } else {
                orderEntryId = receiptId_orderentryIdMap.get(srcentryId);
            }
            // The translated id is looked up in the reply; an entry whose source was not resolved
            // gets no payable number.
            Object billnos = orderID_payNumberMap.get(orderEntryId);
            // An entry is marked when a payable number was found and its source type contains
            // srctype. Types "appurreced", "return" and "propertyconvert" match whatever the
            // entry's own source type.
            if (null != billnos
                && (entry.getString("srcbilltype" + PUR_ENTRYENTITY_SUFFIX).contains(srctype) || "appurreced".equals(srctype) || "return".equals(
                    srctype) || "propertyconvert".equals(srctype))) {
                entry.set("entrypaybillno", billnos);
                entry.set("isentrypay", 1);
                entry.set("entrypaytype", "1");
                billnoSet.add(String.valueOf(billnos));
            }
        }
    }

    /**
     * 获取生成Eas应付所需要的参数，按发票来源区分生成应付参数
     *
     * @param objs
     *            发票集合
     */
    public static Map<String, Object> getBillInfo(DynamicObject[] objs) {
        // Source bill types in deductBills are skipped by getInfo and produce no payload.
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        Map<String, Object> type_billMap = new HashMap<>();
        Map<String, Object> receiptbillMap = new HashMap<>();
        Map<String, Object> instockbillMap = new HashMap<>();
        Map<String, Object> instockReturnbillMap = new HashMap<>();
        // 下面参数用于eas生成应付传参
        Map<String, Object> receiveBillMap = new HashMap<>(); // 应付申请单传参
        Map<String, Object> propertyConvertBillMap = new HashMap<>(); // 旧机转新传参
        boolean xkConfig = PurJointChannelHelper.hasDefaultJointChannel(objs, "xkcloud");
        // getInfo runs once per source type per invoice and returns null when no entry qualifies,
        // so an invoice appears only under the types its entries belong to.
        for (DynamicObject obj : objs) {
            Map<String, Object> receiptdetailMap = getInfo(obj, "receipt", deductBills);
            Map<String, Object> instockdetailMap = getInfo(obj, "instock", deductBills);
            if (null != receiptdetailMap) {
                // The invoice's primary key is attached as text beside the detail data, and the
                // detail is stored under the invoice bill number.
                receiptdetailMap.put("invoiceBillId", String.valueOf(obj.getPkValue()));
                receiptbillMap.put(obj.get("billno").toString(), receiptdetailMap);
            }
            if (null != instockdetailMap) {
                instockdetailMap.put("invoiceBillId", String.valueOf(obj.getPkValue()));
                instockbillMap.put(obj.get("billno").toString(), instockdetailMap);
            }
            // The three extra types are built only when some invoice in the batch has an xkcloud
            // default channel. getInfo still checks the channel per invoice for its own filtering.
            if (xkConfig) {
                Map<String, Object> instockReturndetailMap = getInfo(obj, "instockreturn", deductBills);
                if (null != instockReturndetailMap) {
                    instockReturndetailMap.put("invoiceBillId", String.valueOf(obj.getPkValue()));
                    instockReturnbillMap.put(obj.get("billno").toString(), instockReturndetailMap);
                }
                Map<String, Object> receivedetailMap = getInfo(obj, "appurreced", deductBills);
                if (null != receivedetailMap) {
                    receivedetailMap.put("invoiceBillId", String.valueOf(obj.getPkValue()));
                    receiveBillMap.put(obj.get("billno").toString(), receivedetailMap);
                }
                Map<String, Object> propertyConvertDetailMap = getInfo(obj, "propertyconvert", deductBills);
                if (null != propertyConvertDetailMap) {
                    propertyConvertDetailMap.put("invoiceBillId", String.valueOf(obj.getPkValue()));
                    propertyConvertBillMap.put(obj.get("billno").toString(), propertyConvertDetailMap);
                }
            }
        }
        // Empty types are left out. For example, one invoice "INV-1" with only instock-sourced
        // entries yields {"instock": {"INV-1": {...}}}.
        if (receiptbillMap.size() > 0) {
            type_billMap.put("receipt", receiptbillMap);
        }
        if (instockbillMap.size() > 0) {
            type_billMap.put("instock", instockbillMap);
        }
        // 旧的生成应付，不需要下面单据
        if (xkConfig) {
            if (instockReturnbillMap.size() > 0) {
                type_billMap.put("instockreturn", instockReturnbillMap);
            }
            if (receiveBillMap.size() > 0) {
                type_billMap.put("appurreced", receiveBillMap);
            }
            if (propertyConvertBillMap.size() > 0) {
                type_billMap.put("propertyconvert", propertyConvertBillMap);
            }
        }

        return type_billMap;
    }

    /**
     * 获取采购发票是否拆分总参数
     *
     * @return
     */
    public static Boolean isInvoicePushapSplit() {
        // Reads the purchase-invoice bill parameter "isinvoicepushapsplit". A missing value, a
        // failure, or a non-Boolean value (ClassCastException is caught too) all give FALSE.
        Boolean isSplit = null;
        try {
            Object billParam = ParamUtil.getBillParam("pur_invoice", "isinvoicepushapsplit");
            if (billParam != null) {
                isSplit = (Boolean)billParam;
            }
        } catch (Exception exception) {
            log.warn(exception);
        }
        return isSplit == null ? Boolean.FALSE : isSplit;
    }

    /**
     * 获取转换规则
     *
     *
     * @param invoiceObjs
     *            发票
     */
    public static Map<String, String> getBotpRule(DynamicObject[] invoiceObjs, String targetBillType) {

        // The joint channel is worked out once from the invoices' purchase entries and passed to
        // every rule query.
        DynamicObject jointChannelCache = PurJointChannelHelper.getBillSingleJointChannelCache(invoiceObjs,PUR_ENTRYENTITY);
        // billInfoMap maps each source type to {"billId": ids, "entryId": ids}, built by
        // getBillIdInfo from entries not yet paid.
        Map<String, Object> billInfoMap = getBillIdInfo(invoiceObjs);
        String rules = "";
        Map<String, String> rulesMap = new HashMap<>();
        for (Map.Entry<String, Object> billEntry : billInfoMap.entrySet()) {
            if (billInfoMap.size() > 0) {
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> infoMap = (Map<String, Object>)billEntry.getValue();
                // srctype and targetBillType are added into the same id map, so the query data
                // carries billId, entryId, srctype and targetBillType together.
                infoMap.put("srctype", billEntry.getKey());
                infoMap.put("targetBillType", targetBillType);
                param.put("data", infoMap);
                param.put("code", "200");
                rules = PurInvoiceJointHelper.queryJointBotpRuleString(param,jointChannelCache);
                // An empty result or "[]" means no rule, and that source type gets no entry in
                // rulesMap.
                if (StringUtils.isEmpty(rules) || ("[]").equals(rules)) { // 未获取到转换规则
                } else if (rules.contains("error=")) { // 以错误信息的形式提示
                    StringBuilder msgs = new StringBuilder();
                    msgs.append("[{\"error\":\"");
                    String[] errorMsgs = rules.split("}");
                    for (String errorMsg : errorMsgs) {
                        if (errorMsg.contains("error=")) {
                            String[] oneMsg = errorMsg.split("error=");
                            msgs.append(oneMsg[1]).append(' ');
                        }
                    }
                    msgs.append("\"}]");
                    rulesMap.put(billEntry.getKey(), msgs.toString());
                } else {
                    // Any other reply is passed through unchanged under its source type, for use
                    // as botpNumbers in toInvoice.
                    rulesMap.put(billEntry.getKey(), rules);
                }
            }
        }

        return rulesMap;
    }

    /**
     * 将每一张发票按照参数types里的分类获取各自数据
     *
     * @param bill
     *            发票
     * @param type
     *            发票来源类型
     * @return 生成应付需要的信息
     */
    @Deprecated
    public static Map<String, Object> getInfo(DynamicObject bill, String type) {
        // Passes an empty set, so no source type is skipped as a deduction bill.
        return getInfo(bill,type,new HashSet<>(8));
    }

    /**
     * 将每一张发票按照参数types里的分类获取各自数据
     *
     * @param bill
     *            发票
     * @param type
     *            发票来源类型
     * @param deductBills
     *            不需要回写分录的源单类型
     * @return 生成应付需要的信息
     */
    public static Map<String, Object> getInfo(DynamicObject bill, String type, Set<String> deductBills) {
        // Builds one invoice's payload for one source type: invoice-number details, supplier and
        // company, and per-source-entry sums. Returns null when no entry of this invoice qualifies
        // for the type.
        Map<String, Object> detailMap = new HashMap<>(8);
        DynamicObjectCollection invoiceCol = bill.getDynamicObjectCollection("entryentity");
        DynamicObject supplier = bill.getDynamicObject("supplier");
        List<String> invoiceNoList = new ArrayList<>(1024);
        List<String> invoiceCodeList = new ArrayList<>(1024);
        List<Map<String, Object>> invoiceDetailList = new ArrayList<>(invoiceCol.size());
        Map<String, Object> invoiceDetailMap = null;
        // Each row of "entryentity" is an issued invoice. Only invcheckstatus "1" counts as
        // checked; "2", "3", any other value and null all give false.
        for (DynamicObject invoice : invoiceCol) {
            invoiceNoList.add(invoice.getString("invno"));
            invoiceCodeList.add(invoice.getString("invcode"));
            // 发票详细信息
            invoiceDetailMap = new HashMap<>();
            invoiceDetailMap.put("invoiceCode", invoice.getString("invcode")); // 发票代码
            invoiceDetailMap.put("invoiceNumber", invoice.getString("invno")); // 发票号码
            // Both supplier and org are read without a null check, so an invoice needs them set.
            invoiceDetailMap.put("invoiceSaleName", supplier.getString("name")); // 销货方名称
            invoiceDetailMap.put("invoiceOpenDate", invoice.getDate("invdate"));// 发票日期
            invoiceDetailMap.put("invoiceAmount", invoice.getBigDecimal("invoiceamount"));// 发票金额
            invoiceDetailMap.put("invoiceTaxAmount", invoice.getBigDecimal("invtax")); // 税额
            invoiceDetailMap.put("invoiceAllAmount", invoice.getBigDecimal("invamount")); // 价税合计
            invoiceDetailMap.put("serialNo", invoice.getString("invserialnum"));
            String invcheckstatus = invoice.getString("invcheckstatus");
            Boolean checkOut = Boolean.FALSE;
            if (invcheckstatus != null) {
                if ("1".equals(invcheckstatus)) {
                    checkOut = Boolean.TRUE;
                } else if ("2".equals(invcheckstatus) || "3".equals(invcheckstatus)) {
                    checkOut = Boolean.FALSE;
                } else {
                    checkOut = Boolean.FALSE;
                }
            }
            invoiceDetailMap.put("invoiceCheckout", checkOut);
            invoiceDetailList.add(invoiceDetailMap);
        }
        detailMap.put("invoicedetail", invoiceDetailList);
        detailMap.put("invoiceUrl", bill.get(INVOICEADDRESS));
        detailMap.put("invoiceNo", invoiceNoList);
        detailMap.put("invoiceCode", invoiceCodeList);
        // The invoice date is sent as text, formatted by DateUtil with a null pattern argument;
        // without a date the key is absent.
        if (bill.get(INVOICEDATE) != null) {
            detailMap.put("invoiceDate", DateUtil.date2str((Date)bill.get(INVOICEDATE), null));
        }
        // 行科专用,收集check里面没有的（即跳过入库）
        Set<String> srcEntryIDSet = new HashSet<>(1 << 10);
        Map<String, String> receiptIdMap = new HashMap<>(1 << 10);//验收单
        Map<String, String> receiptEntryIdMap = new HashMap<>(1 << 10);//验收分录
        // For an xkcloud invoice, getSrcEntryIDSet fills srcEntryIDSet with order entry ids traced
        // through check and order-check records, and fills the two maps from receipt ids and
        // receipt entry ids to their sources.
        boolean xkConfig = PurJointChannelHelper.hasDefaultJointChannel(new DynamicObject[] {bill}, "xkcloud");
        if (xkConfig) {
            getSrcEntryIDSet(new DynamicObject[] {bill}, srcEntryIDSet, receiptIdMap, receiptEntryIdMap);
        }

        DynamicObject org = bill.getDynamicObject("org");
        detailMap.put("supplierNumber", supplier.getString("number"));
        detailMap.put("companyNumber", org.getString("number"));
        DynamicObjectCollection entry_bank = (DynamicObjectCollection)supplier.get("entry_bank");
        // The first bank row of the supplier supplies the account; a supplier without bank rows is
        // sent a fixed account value.
        if (entry_bank.size() > 0) {
            detailMap.put("xhf_yhzh", entry_bank.get(0).get("bankaccount"));
        } else {
            detailMap.put("xhf_yhzh", "3569896565646665666");
        }

        // All maps below are keyed by the resolved source entry id. Invoice entries that point at
        // the same source entry add their values into one total.
        Map<String, Object> entryId_qty_map = new HashMap<>(8);
        Map<String, Object> entryId_taxAmount_map = new HashMap<>(8);
        Map<String, Object> entryId_Amount_map = new HashMap<>(8);
        Map<String, Object> entryId_CheckAmount_map = new HashMap<>(8);
        Map<String, Object> entryId_checkTaxAmount_map = new HashMap<>(8);
        Map<String, Object> entryId_checkTaxPirce_map = new HashMap<>(8);
        Map<String, Object> entryId_deductamount_map = new HashMap<>(8);
        Map<String, String> entryId_afterdeductdiscounttype_map = new HashMap<>(8);
        Map<String, Object> entryId_afterdeductdctrate_map = new HashMap<>(8);
        Map<String, Object> entryId_afterdeductamount_map = new HashMap<>(8);
        Map<String, Object> entryId_afterdeducttaxamount_map = new HashMap<>(8);
        Map<String, Object> entryId_afterdeductdctamount_map = new HashMap<>(8);
        String suffix = PurInvoiceUtil.PUR_ENTRYENTITY_SUFFIX;
        // 发票明细分录
        DynamicObjectCollection entryCol = bill.getDynamicObjectCollection(PUR_ENTRYENTITY);
        DynamicObject[] srcBillObjects = null;
        // 如果为采购发票，则取单据体值作为生成应付依据。
        if (entryCol == null || entryCol.size() == 0) {
            // 费控发票，则取物料分录值作为生成应付依据。
            entryCol = bill.getDynamicObjectCollection(SAL_ENTRYENTITY);
            suffix = "";
        } else {
            // 采购发票查询源单分录值
            srcBillObjects = querySrcBillInfo(entryCol, PUR_ENTRYENTITY, suffix);
        }
        Map<String, HashSet<String>> entryMap = new HashMap<>();
        String erpSrcBilltype = null;
        for (DynamicObject entry : entryCol) {
            Object erpSrcBillId = null;
            Object erpSrcEntryId = null;
            // Expense-control entries take their order ids directly and bypass every source-type
            // filter below.
            if (suffix.isEmpty()) {
                // 费控发票来源字段
                erpSrcBillId = entry.get(ENTRY_POBILLID);
                erpSrcEntryId = entry.get(ENTRY_POENTRYID);
            } else {
                String srcbilltype = entry.getString(SRCBILLTYPE + suffix);
                String srcentryid =
                    entry.getString(SRCBILLENTRYID + suffix);
                // Deduction-type sources and entries whose entrystatus is "E" are never included.
                if (deductBills.contains(srcbilltype) || "E".equals(entry.get("entrystatus" + suffix))) {
                    continue;
                }
                // 如果发票来源为验收单，则取验收单的源头单据
                if (srcbilltype.contains("receipt")) {
                    if ("instock".equals(type) || "propertyconvert".equals(type) || (xkConfig && ("instockreturn".equals(type) || entry.getBigDecimal("qty" + suffix).compareTo(BigDecimal.ZERO) < 0))) {
                        continue;
                    } else if (srcEntryIDSet.contains(srcentryid) && "appurreced".equals(type)) {
                        continue;
                    } else if (xkConfig) {// 行科取源头单据
                        // Under xkcloud, "appurreced" takes entries whose receipt entry id is
                        // absent from srcEntryIDSet. It replaces the ids with the receipt's own
                        // source bill and entry through the receipt maps.
                        if ("appurreced".equals(type)) {// 替换申请收料
                            if (srcEntryIDSet.contains(srcentryid)) {
                                continue;// 继续下一循环
                            } else {
                                erpSrcBillId = receiptIdMap.get(entry.get("srcbillid" + PUR_ENTRYENTITY_SUFFIX));
                                erpSrcEntryId = receiptEntryIdMap.get(entry.get("srcentryid" + PUR_ENTRYENTITY_SUFFIX));
                            }
                        } else {
                            // Under xkcloud, every other type takes only receipt entries whose
                            // receipt entry id is in srcEntryIDSet, and uses the entry's
                            // purchase-order ids.
                            if (srcEntryIDSet.contains(srcentryid)) {// check里面没有的，且指定不验收的。
                                erpSrcBillId = entry.get(ENTRY_POBILLID + suffix);
                                erpSrcEntryId = entry.get(ENTRY_POENTRYID + suffix);
                            } else {
                                continue;// 继续下一循环
                            }
                        }
                    } else {
                        // Without xkcloud, receipt-sourced entries reach "receipt" and
                        // "appurreced" keyed by their purchase-order ids.
                        erpSrcBillId = entry.get(ENTRY_POBILLID + suffix);
                        erpSrcEntryId = entry.get(ENTRY_POENTRYID + suffix);
                    }
                }
                // 采购发票单据
                else {
                    // Non-receipt entries point at a pur_instock or pur_return entry. That entry's
                    // own source bill, entry and type replace the ids; when it is not among the
                    // preloaded bills the ids become null and the entry is dropped at the blank
                    // check.
                    erpSrcBillId = entry.get(SRCBILLID + suffix);
                    erpSrcEntryId = entry.get(SRCBILLENTRYID + suffix);
                    // 采购发票的来源单分录行查询获取所需参数
                    DynamicObject srcBillEntry = getSrcBillEntry(srcBillObjects, erpSrcBillId, erpSrcEntryId);
                    if (srcBillEntry != null) {
                        erpSrcBillId = srcBillEntry.get(SRCBILLID);
                        erpSrcEntryId = srcBillEntry.get(SRCBILLENTRYID);
                        erpSrcBilltype = srcBillEntry.getString(SRCBILLTYPE);
                    } else {
                        erpSrcBillId = null;
                        erpSrcEntryId = null;
                    }
                    // 确认按钮下（type：instock receipt）
                    if ("receipt".equals(type) || "appurreced".equals(type) || (xkConfig && ((!srcbilltype.contains("return")
                        && (erpSrcBilltype == null || !erpSrcBilltype.contains("return")) ? ("instockreturn".equals(
                        type)) : ("instock".equals(type)))
                        || ("PUR_PropertyConvert".equals(erpSrcBilltype) ? ("instock".equals(type) || "instockreturn".equals(
                        type)) : ("propertyconvert".equals(type)))))
                    ) {
                        continue;
                    }
                }

            }

            // Both resolved ids must be non-blank; otherwise the entry adds nothing to the
            // payload.
            if (erpSrcEntryId == null || erpSrcEntryId.toString().trim().isEmpty() || erpSrcBillId == null
                || erpSrcBillId.toString().trim().isEmpty()) {
                continue;
            }

            String srcBillId = erpSrcBillId.toString();
            String srcBillEntryId = erpSrcEntryId.toString();

            // entryMap groups the resolved entry ids by source bill id; a set drops repeats.
            if (entryMap.get(srcBillId) != null) {
                entryMap.get(srcBillId).add(srcBillEntryId);
            } else {
                HashSet<String> list = new HashSet<>(16);
                list.add(srcBillEntryId);
                entryMap.put(srcBillId, list);
            }
            // 按源单分录汇总数量、金额
            BigDecimal qty = CommonUtil.getBigDecimalPro(entryId_qty_map.get(srcBillEntryId));
            entryId_qty_map.put(srcBillEntryId, qty.add(CommonUtil.getBigDecimalPro(entry.get(ENTRY_QTY + suffix))));

            BigDecimal taxAmount = CommonUtil.getBigDecimalPro(entryId_taxAmount_map.get(srcBillEntryId));
            entryId_taxAmount_map.put(srcBillEntryId,
                taxAmount.add(CommonUtil.getBigDecimalPro(entry.get(ENTRY_TAXAMOUNT + suffix))));

            BigDecimal amount = CommonUtil.getBigDecimalPro(entryId_Amount_map.get(srcBillEntryId));
            entryId_Amount_map.put(srcBillEntryId,
                amount.add(CommonUtil.getBigDecimalPro(entry.get(ENTRY_AMOUNT + suffix))));

            // The check amounts and check tax price are read with bare keys, unlike quantity and
            // amounts, which use the suffix.
            BigDecimal checkTaxAmount = CommonUtil.getBigDecimalPro(entryId_checkTaxAmount_map.get(srcBillEntryId));
            entryId_checkTaxAmount_map.put(srcBillEntryId,
                checkTaxAmount.add(CommonUtil.getBigDecimalPro(entry.get("actchecktaxamount"))));

            BigDecimal actcheckamount = CommonUtil.getBigDecimalPro(entryId_CheckAmount_map.get(srcBillEntryId));
            entryId_CheckAmount_map.put(srcBillEntryId,
                actcheckamount.add(CommonUtil.getBigDecimalPro(entry.get("actcheckamount"))));

            BigDecimal checkTaxPrice = CommonUtil.getBigDecimalPro(entryId_checkTaxPirce_map.get(srcBillEntryId));
            entryId_checkTaxPirce_map.put(srcBillEntryId,
                checkTaxPrice.add(CommonUtil.getBigDecimalPro(entry.get("actchecktaxprice"))));

            //获取单据体上的折扣信息
            BigDecimal deductamount = CommonUtil.getBigDecimalPro(entry.get("deductamount"));
            if ((deductamount == null) || (deductamount.signum() == 0)) {
                continue;
            }
            entryId_deductamount_map.put(srcBillEntryId, deductamount.add(CommonUtil.getBigDecimalPro(entryId_deductamount_map.get(srcBillEntryId))));
            String afterdeductdiscounttype = entry.getString("afterdeductdiscounttype");
            // The first discount type seen for a source entry is kept; later entries on that
            // source entry do not change it.
            String afterdeductdiscounttypeOld = entryId_afterdeductdiscounttype_map.getOrDefault(srcBillEntryId, afterdeductdiscounttype);
            entryId_afterdeductdiscounttype_map.put(srcBillEntryId, afterdeductdiscounttypeOld);

            // Discount rates add up like the amounts; two entries with rate 5 on one source entry
            // give 10.
            BigDecimal afterdeductdctrate = CommonUtil.getBigDecimalPro(entryId_afterdeductdctrate_map.get(srcBillEntryId));
            entryId_afterdeductdctrate_map.put(srcBillEntryId, afterdeductdctrate.add(CommonUtil.getBigDecimalPro(entry.get("afterdeductdctrate"))));

            BigDecimal afterdeductamount = CommonUtil.getBigDecimalPro(entryId_afterdeductamount_map.get(srcBillEntryId));
            entryId_afterdeductamount_map.put(srcBillEntryId, afterdeductamount.add(CommonUtil.getBigDecimalPro(entry.get("afterdeductamount"))));

            BigDecimal afterdeducttaxamount = CommonUtil.getBigDecimalPro(entryId_afterdeducttaxamount_map.get(srcBillEntryId));
            entryId_afterdeducttaxamount_map.put(srcBillEntryId, afterdeducttaxamount.add(CommonUtil.getBigDecimalPro(entry.get("afterdeducttaxamount"))));

            BigDecimal afterdeductdctamount = CommonUtil.getBigDecimalPro(entryId_afterdeductdctamount_map.get(srcBillEntryId));
            entryId_afterdeductdctamount_map.put(srcBillEntryId, afterdeductdctamount.add(CommonUtil.getBigDecimalPro(entry.get("afterdeductdctamount"))));
        }

        // invoiceTaxAmount and invoiceAmount are filled from the summed check tax amount and check
        // amount maps.
        detailMap.put("checkTaxAmount", entryId_checkTaxAmount_map);
        detailMap.put("checkTaxPrice", entryId_checkTaxPirce_map);
        detailMap.put("invoiceQty", entryId_qty_map);
        detailMap.put("invoiceTaxAmount", entryId_checkTaxAmount_map);
        detailMap.put("invoiceAmount", entryId_CheckAmount_map);
        // 发票来源类型
        detailMap.put("srcBillType", type);
        detailMap.put("entry", entryMap);
        // 折扣相关参数
        if (!CollectionUtils.isEmpty(entryId_afterdeductdiscounttype_map)) {
            detailMap.put("discountType", entryId_afterdeductdiscounttype_map);
        }
        if (!CollectionUtils.isEmpty(entryId_afterdeductdctrate_map)) {
            detailMap.put("discountRate", entryId_afterdeductdctrate_map);
        }
        if (!CollectionUtils.isEmpty(entryId_afterdeductdctamount_map)) {
            detailMap.put("discountAmount", entryId_afterdeductdctamount_map);
        }
        if (!CollectionUtils.isEmpty(entryId_afterdeductamount_map)) {
            detailMap.put("finalAmount", entryId_afterdeductamount_map);
        }
        if (!CollectionUtils.isEmpty(entryId_afterdeducttaxamount_map)) {
            detailMap.put("finalTaxAmount", entryId_afterdeducttaxamount_map);
        }
        // 如果数量和价税合计都没有，就不返回。
        if (entryId_qty_map.size() == 0 || entryId_taxAmount_map.size() == 0) {
            return null;
        }
        // 补充扩展字段
        detailMap.putAll(CreateAPBillSupportHelper.getAllExtendFields(bill));
        return detailMap;
    }

    /**
     * 行科专用,收集check里面没有的（即跳过入库）,订单行id
     * @param invoiceObjs 发票
     * @param srcEntryIDSet 订单行id集合
     */
    private static void getSrcEntryIDSet(DynamicObject[] invoiceObjs, Set<String> srcEntryIDSet,
        Map<String, String> receipteIDMap, Map<String, String> receiptEntryIDMap) {
        // Receipt entry ids behind receipt-sourced invoice entries are kept as text to match check
        // records and as long values to filter receipt entries.
        Set<String> srcIdSet = new HashSet<>(1 << 10);
        Set<Long> srcIdSet_Long = new HashSet<>(1 << 10);
        for (DynamicObject invoice : invoiceObjs) {
            DynamicObjectCollection entryCol = invoice.getDynamicObjectCollection(PurInvoiceUtil.PUR_ENTRYENTITY);
            for (DynamicObject entry : entryCol) {
                if (entry.getString(PurInvoiceUtil.SRCBILLTYPE + PurInvoiceUtil.PUR_ENTRYENTITY_SUFFIX).contains("receipt")) {
                    srcIdSet.add(entry.getString(PurInvoiceUtil.SRCBILLENTRYID + PurInvoiceUtil.PUR_ENTRYENTITY_SUFFIX)); // 验收单分录id
                    srcIdSet_Long.add(entry.getLong(PurInvoiceUtil.SRCBILLENTRYID + PurInvoiceUtil.PUR_ENTRYENTITY_SUFFIX));
                }
            }
        }

        Set<Long> checkIdSet = new HashSet<>(1 << 10);
        // Finds the check records whose material entries came from those receipt entries.
        QFilter qFilter = new QFilter("materialentry.srcentryid", "in", srcIdSet);
        DynamicObjectCollection checkDyns = QueryServiceHelper.query("pur_check", "id," +
            "materialentry.srcbillid srcbillid," +
            "materialentry.srcentryid srcentryid", qFilter.toArray());
        if (!CollectionUtils.isEmpty(checkDyns)) {
            for (DynamicObject check : checkDyns) {
                checkIdSet.add(check.getLong("id"));
            }

            // 获取上游订单对账单id
            Map<String, HashSet<Long>> purOrderCheck = BFTrackerServiceHelper.findSourceBills("pur_check", checkIdSet.toArray(new Long[checkIdSet.size()]));
            Map<String, HashSet<Long>> scpOrderCheck = BFTrackerServiceHelper.findSourceBills("scp_check", checkIdSet.toArray(new Long[checkIdSet.size()]));
            Set<Long> orderCheckIdSet = new HashSet<>(1 << 10);
            if (purOrderCheck.size() > 0) {
                orderCheckIdSet.addAll(purOrderCheck.get("pur_ordercheck"));
            }
            if (scpOrderCheck.size() > 0) {
                orderCheckIdSet.addAll(scpOrderCheck.get("scp_ordercheck"));
            }

            if (orderCheckIdSet.size() > 0) {
                // 获取到采购订单行id
                qFilter = new QFilter("id", "in", orderCheckIdSet);
                // The source entry ids of those order-check entries are the order entry ids placed
                // in srcEntryIDSet. getInfo and getBillIdInfo compare receipt entry ids against
                // this set.
                DynamicObjectCollection orderchecks = QueryServiceHelper.query("pur_ordercheck", "id," +
                    "entryentity.srcbillid," +
                    "entryentity.srcentryid srcentryid", qFilter.toArray());
                for (DynamicObject orderCheck : orderchecks) {
                    srcEntryIDSet.add(orderCheck.getString("srcentryid"));
                }
            }
        }

        // 收集验收单对应的源单
        qFilter = new QFilter("materialentry.id", "in", srcIdSet_Long);
        DynamicObjectCollection receiptDyns = QueryServiceHelper.query("pur_receipt", "id," +
            "materialentry.id entryid," +
            "materialentry.srcbillid srcbillid," +
            "materialentry.srcentryid srcentryid", qFilter.toArray());
        for (DynamicObject receipt : receiptDyns) {
            receipteIDMap.put(receipt.getString("id"), receipt.getString("srcbillid"));
            receiptEntryIDMap.put(receipt.getString("entryid"), receipt.getString("srcentryid"));
        }
    }

    /**
     * Collects, per source type, the source bill and entry ids of invoice entries that have no
     * payable yet. The shape is type → {"billId": set, "entryId": set}, and getBotpRule uses it to
     * query conversion rules.
     */
    public static Map<String, Object> getBillIdInfo(DynamicObject[] invoiceObjs) {
        Map<String, Object> dataBySrcTypeMap = new HashMap<>();

        // The suffix is reset for every invoice, since expense-control invoices read bare keys and
        // purchase invoices read suffixed ones.
        String suffix = PurInvoiceUtil.PUR_ENTRYENTITY_SUFFIX;
        // 行科专用,收集check里面没有的（即跳过入库）
        Set<String> srcEntryIDSet = new HashSet<>(1 << 10);
        Map<String, String> receiptIdMap = new HashMap<>(1 << 10);
        Map<String, String> receiptEntryIdMap = new HashMap<>(1 << 10);
        Set<String> deductBill = PurCheckMappingUtils.getDeductBill();
        boolean xkConfig = PurJointChannelHelper.hasDefaultJointChannel(invoiceObjs, "xkcloud");
        if (xkConfig) { // 行科专用
            getSrcEntryIDSet(invoiceObjs, srcEntryIDSet, receiptIdMap, receiptEntryIdMap);
        }

        for (DynamicObject invoice : invoiceObjs) {
            // 发票明细分录
            DynamicObjectCollection entryCol = invoice.getDynamicObjectCollection(PUR_ENTRYENTITY);
            DynamicObject[] srcBillObjects = null;
            // 如果为采购发票，则取单据体值作为生成应付依据。
            if (entryCol == null || entryCol.size() == 0) {
                // 费控发票，则取物料分录值作为生成应付依据。
                entryCol = invoice.getDynamicObjectCollection(SAL_ENTRYENTITY);
                suffix = "";
            } else {
                suffix = PurInvoiceUtil.PUR_ENTRYENTITY_SUFFIX;
                // 采购发票查询源单分录值
                srcBillObjects = querySrcBillInfo(entryCol, PUR_ENTRYENTITY, suffix);
            }

            String srcErpBillType = null;
            for (DynamicObject entry : entryCol) {
                // 已生成应付的分录不处理
                if (null == entry.get("entrypaybillno") || !StringUtils.isEmpty(entry.getString("entrypaybillno"))) {
                    continue;
                }
                // 来源类型
                String srcbilltype1 = entry.getString("srcbilltype1");

                // Deduction-type sources are left out; the suffixed source type key is read here
                // even for expense-control rows.
                if (deductBill.contains(srcbilltype1)) {
                    continue;
                }

                // New sets per entry are used only when a type is first seen; later entries add
                // into the sets already stored for that type.
                Set<String> entryIdSet = new HashSet<>();
                Set<String> billIdSet = new HashSet<>();

                // 来源单据id
                Object sb = null;
                // 来源单据分录id
                Object sbei = null;
                if (suffix.isEmpty()) {
                    // 费控发票来源字段
                    sb = entry.get(ENTRY_POBILLID);
                    sbei = entry.get(ENTRY_POENTRYID);
                } else {
                    sb = entry.get(SRCBILLID + suffix);
                    sbei = entry.get(SRCBILLENTRYID + suffix);
                    // 采购发票的来源单分录行查询获取所需参数
                    DynamicObject srcBillEntry = getSrcBillEntry(srcBillObjects, sb, sbei);
                    if (srcBillEntry != null) {
                        sb = srcBillEntry.get(SRCBILLID);
                        sbei = srcBillEntry.get(SRCBILLENTRYID);
                        srcErpBillType = srcBillEntry.getString(SRCBILLTYPE);
                    } else {
                        sb = null;
                        sbei = null;
                    }
                    // Receipt-sourced entries keep their purchase-order ids, replacing whatever
                    // the instock and return lookup found.
                    if (entry.getString("srcbilltype" + suffix).contains("receipt")) {
                        sb = entry.get(ENTRY_POBILLID + suffix);
                        sbei = entry.get(ENTRY_POENTRYID + suffix);
                    }
                }

                if (sbei == null || sbei.toString().trim().isEmpty() || sb == null
                    || sb.toString().trim().isEmpty()) {
                    continue;
                }

                String srcBillId = sb.toString();
                String srcBillEntryId = sbei.toString();
                // Non-receipt entries go to "instock". Under xkcloud they go to "instockreturn"
                // when the entry or upstream type contains "return", or to "propertyconvert" when
                // the upstream type is "PUR_PropertyConvert".
                if (!entry.getString("srcbilltype1").contains("receipt")) {
                    // 没有经过验收单
                    if (xkConfig) {// 行科集成按上游单据类型区分
                        if (!entry.getString("srcbilltype1").contains("return")
                            && (srcErpBillType == null || !srcErpBillType.contains("return"))) {
                            if ("PUR_PropertyConvert".equals(srcErpBillType)) { // 旧机转新单独处理
                                getBillIdInfo("propertyconvert", dataBySrcTypeMap, srcBillId, srcBillEntryId,
                                    entryIdSet, billIdSet);
                            } else {
                                getBillIdInfo("instock", dataBySrcTypeMap, srcBillId, srcBillEntryId, entryIdSet,
                                        billIdSet);
                            }
                        } else {
                            getBillIdInfo("instockreturn", dataBySrcTypeMap, srcBillId, srcBillEntryId, entryIdSet,
                                billIdSet);
                        }
                    } else {
                        getBillIdInfo("instock", dataBySrcTypeMap, srcBillId, srcBillEntryId, entryIdSet, billIdSet);
                    }
                } else {
                    if (xkConfig) { // 行科专用
                        // Under xkcloud, receipt entries with a negative quantity are left out of
                        // every type.
                        if (entry.getBigDecimal("qty1").compareTo(BigDecimal.ZERO) < 0) { // 数量为负不处理
                            continue;
                        }
                        // Receipt entries whose receipt entry id is in srcEntryIDSet go to
                        // "receipt" with order ids. The rest go to "appurreced" with the receipt's
                        // own source ids, which may be null when the receipt lookup found nothing.
                        if (srcEntryIDSet.contains(entry.getString("srcentryid1"))) {// check里面没有的，且指定
                                                                                     // 不验收的。
                            getBillIdInfo("receipt", dataBySrcTypeMap, srcBillId, srcBillEntryId, entryIdSet,
                                billIdSet);
                        } else {
                            srcBillId = receiptIdMap.get(entry.getString("srcbillid1"));
                            srcBillEntryId = receiptEntryIdMap.get(entry.getString("srcentryid1"));
                            getBillIdInfo("appurreced", dataBySrcTypeMap, srcBillId, srcBillEntryId, entryIdSet,
                                billIdSet);
                        }
                    } else {
                        getBillIdInfo("receipt", dataBySrcTypeMap, srcBillId, srcBillEntryId, entryIdSet, billIdSet);
                    }

                }

            }
        }
        return dataBySrcTypeMap;
    }

    /**
     * The first call for a type stores the caller's sets, with the ids added, as that type's sets;
     * later calls add into the stored sets. For example, instock entries from bills A and B give
     * {"instock": {"billId": {A, B}, "entryId": {...}}}.
     */
    private static void getBillIdInfo(String srcType, Map<String, Object> dataBySrctypeMap, String srcBillId,
        String srcBillEntryId, Set<String> entryIdSet, Set<String> billIdSet) {
        if (null == dataBySrctypeMap.get(srcType)) {
            entryIdSet.add(srcBillEntryId);
            billIdSet.add(srcBillId);
            Map<String, Set<String>> dataMap = new HashMap<>(8);
            dataMap.put("billId", billIdSet);
            dataMap.put("entryId", entryIdSet);
            dataBySrctypeMap.put(srcType, dataMap);
        } else {
            Map<String, Set<String>> dataMap = (Map<String, Set<String>>)dataBySrctypeMap.get(srcType);
            dataMap.get("billId").add(srcBillId);
            dataMap.get("entryId").add(srcBillEntryId);
        }
    }

    /**
     * 查询采购发票源单查询
     *
     * @param entryCol
     *            采购发票分录集合
     * @param entryEntity
     *            分录标识
     * @param suffix
     *            后缀
     * @return 查询的源单信息
     */
    private static DynamicObject[] querySrcBillInfo(DynamicObjectCollection entryCol, String entryEntity, String suffix) {
        // Loads the pur_instock and pur_return bills behind the purchase entries. The same id set
        // is used for both forms, and each load returns only the bills that exist in its form. An
        // empty suffix gives an empty array.
        List<DynamicObject> allSrcDyObjList = new ArrayList<>();
        DynamicObject[] instockObjects = null;
        DynamicObject[] returnObjects = null;
        if (!suffix.isEmpty()) {
            String selectFields =
                "id,materialentry.id,materialentry.srcbillid,materialentry.srcentryid,materialentry.srcbilltype";
            Map<String, Map<String, Object>> paramMap = new HashMap<>(8);
            Map<String, Object> idMap = new HashMap<>(1);
            // The filter map has the form {"id": {"in": ids}}, which ORMUtil.load turns into an id
            // filter.
            idMap.put("in", getIdList(entryCol, entryEntity, suffix));
            paramMap.put("id", idMap);
            instockObjects = ORMUtil.load("pur_instock", selectFields, paramMap);
            allSrcDyObjList.addAll(Arrays.asList(instockObjects));

            returnObjects = ORMUtil.load("pur_return", selectFields, paramMap);
            allSrcDyObjList.addAll(Arrays.asList(returnObjects));
        }

        return allSrcDyObjList.toArray(new DynamicObject[0]);
    }

    /**
     * 发票来源查询获取源单分录行
     *
     * @param srcBillObjs
     *            发票单据源单的原始信息
     * @param srcBillId
     *            源单id
     * @param srcBillEntryId
     *            源单分录id
     * @return 满足条件的源单分录行
     */
    private static DynamicObject getSrcBillEntry(DynamicObject[] srcBillObjs, Object srcBillId, Object srcBillEntryId) {
        // Linear scan: the bill is matched by the text form of its primary key, and its
        // "materialentry" rows are matched the same way. The first hit is returned, and null when
        // nothing matches.
        for (DynamicObject srcBill : srcBillObjs) {
            String billId = String.valueOf(srcBill.getPkValue());
            if (srcBillId.equals(billId)) {
                DynamicObjectCollection entryCols = srcBill.getDynamicObjectCollection(SAL_ENTRYENTITY);
                for (DynamicObject srcEntry : entryCols) {
                    String billEntryId = String.valueOf(srcEntry.getPkValue());
                    if (srcBillEntryId.equals(billEntryId)) {
                        return srcEntry;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取需查询的源单id
     *
     * @param entryCol
     *            分录集合值
     * @param entryEntity
     *            分录标识
     * @param suffix
     *            后缀
     * @return 源单id
     */
    private static Set<Object> getIdList(DynamicObjectCollection entryCol, String entryEntity, String suffix) {
        // Collects the distinct source bill ids of entries that have both a source bill and a
        // source entry id, parsed as long numbers. Rows with a blank id are skipped, and an empty
        // suffix yields an empty set.
        Set<Object> idList = new HashSet<>();
        for (DynamicObject entry : entryCol) {
            Object sb = null;// 来源单据id
            Object sbi = null;// 来源单据分录id
            if (!suffix.isEmpty()) {
                sb = entry.get(SRCBILLID + suffix);
                sbi = entry.get(SRCBILLENTRYID + suffix);
            }
            if (sbi == null || sbi.toString().trim().isEmpty() || sb == null || sb.toString().trim().isEmpty()) {
                continue;
            }
            Long srcBillId = Long.valueOf(sb.toString());
            idList.add(srcBillId);
        }
        return idList;
    }

    public static void showJdInvoiceLogistics(List<String> jdChildOrderIds, IFormView view) {
        // A null or empty list opens nothing. Otherwise pbd_logistics opens as a modal form with
        // the invoice logistics type, the JD child order ids and the JD platform value.
        if (null != jdChildOrderIds && jdChildOrderIds.size() > 0) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pbd_logistics");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("LOGISTICS_TYPE", "invoice");
            paramMap.put("JDCHILDORDERIDS", jdChildOrderIds);
            paramMap.put("platform", EcPlatformEnum.ECPLATFORM_JD.getVal());
            showParameter.setCustomParams(paramMap);
            view.showForm(showParameter);
        }
    }

    public static Long getBizTypeId(DynamicObject purInvoiceDyn) {
        // The first purchase entry whose source type is not a deduction bill supplies the order
        // id. With no such entry, or no purchase entries at all, the result is 0.
        DynamicObjectCollection entryCol = purInvoiceDyn.getDynamicObjectCollection(PUR_ENTRYENTITY);
        Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
        List<DynamicObject> collectList = entryCol.stream()
                .filter(e -> !deductBills.contains(e.getString(SRCBILLTYPE + PUR_ENTRYENTITY_SUFFIX)))
                .collect(Collectors.toList());
        if (!collectList.isEmpty()) {
            String pobillid = collectList.get(0).getString(ENTRY_POBILLID + PUR_ENTRYENTITY_SUFFIX);
            return getBizTypeIdByPoBillId(pobillid);
        }
        return 0L;
    }

    public static Long getBizTypeIdByPoBillId(String poBillId) {
        // The one-element array lets the lambda store the value. The query returns at most one
        // row, so with no matching order the result stays 0; try-with-resources closes the
        // DataSet.
        final Long[] bizTypeId = {0L};
        try (DataSet ds = QueryServiceHelper.queryDataSet(PurInvoiceUtil.class.getName(),
                "pur_order",
                "businesstype",
                new QFilter[] {new QFilter("materialentry.pobillid", "=", poBillId)},
                null,
                1)) {
            ds.forEach(row -> bizTypeId[0] = row.getLong("businesstype"));
            return bizTypeId[0];
        }
    }

    /**
     * The order's business type id, 0 when none is found, is passed to MalNewOrderUtils for the
     * goods-type test.
     */
    public static boolean checkIsGoodsBizTypeId(String poBillId){
        return MalNewOrderUtils.checkIsGoodsBizTypeId(getBizTypeIdByPoBillId(poBillId));
    }

}
