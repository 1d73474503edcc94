/*
 * Builds pur_check bills automatically from a pur_autocheck scheme for one billing period. process
 * takes a distributed lock, then processCreateCheck turns the scheme's mapped fields into query
 * conditions and adds a billdate range computed by getPreMonthDay and getCurMonthDay. It passes
 * these, with the field and group sets merged from the IPurHandCheckSupport plugins, to a
 * PurAutoCheckServiceImpl. The service is called in batches until a short or empty batch, the
 * batch limit or an error; each batch is logged in its own transaction. Other helpers check that a
 * scheme's schedule exists and load enabled schemes by number.
 */
package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingFieldProp;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.PurSysParamUtils;
import kd.scm.common.util.check.HandCheckUtil;
import kd.scm.pur.business.ext.PurHandCheckSupportImpl;
import kd.sdk.scm.pur.extpoint.IPurHandCheckSupport;

/**
 * 自动生成核对单的辅助类
 *
 */
public class PurAutocheckHelper {
    private static final Log log = LogFactory.getLog(PurAutocheckHelper.class);
    /**
     * Scheme properties that processCreateCheck never passes to buildCondition, even when the
     * scheme has them; checkstartdate among them feeds the billdate range instead.
     */
    private static final List<String> autoExcludeEntryKey = Arrays.asList("number", "name", "exceplan", "org", "isenable",
            "sheduleplanid", "remark", "checktype", "datetype", "checkstartdate", "curcheckdate", "lastcheckdate",
            "nextcheckdate", "creator", "createtime", "modifier", "modifytime", "startdate", "enddate");
    /**
     * Entity key of the auto-check scheme, used for queries, cached loads and form metadata.
     */
    private static final String PUR_AUTOCHECK = "pur_autocheck";
    /**
     * Fixed key of the distributed lock in process; it holds no scheme id, so runs for different
     * schemes also wait on one another.
     */
    public final static String SCM_PURSERIVCE_PURAUTOCHECK = "/scm/pur/serivce/purautocheck/";

    /**
     * Returns true when a sch_schedule row exists for the schedule id stored on the pur_autocheck
     * record pkId. If that record is not found, the given scheduleId is looked up instead; only
     * the existence of the schedule row is tested.
     */
    public static boolean isExistSchedule(Object pkId, String scheduleId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(PUR_AUTOCHECK, "sheduleplanid", new QFilter[]{new QFilter("id", "=", pkId)});
        Object sheduleplanid = scheduleId;
        if (Objects.nonNull(dynamicObject)) {
            sheduleplanid = dynamicObject.get("sheduleplanid");
        }
        QFilter qf = new QFilter("id", "=", sheduleplanid);
        DynamicObject jobDb = QueryServiceHelper.queryOne("sch_schedule", "job", new QFilter[]{qf});
        return Objects.nonNull(jobDb);
    }

    /**
     * Turns the scheme's check start day into a day number clamped to the length of the current
     * month, read from the system clock rather than from any date the callers pass. "last" becomes
     * 31, so in a 30-day month both "last" and "31" give 30. A value that is neither "last" nor an
     * integer makes Integer.valueOf throw NumberFormatException.
     */
    public static Integer getCheckDay(String checkstartdate) {
        // 如果是最后一天，根据当月实际天数处理
        if ("last".equals(checkstartdate)) {
            checkstartdate = "31";
        }
        Integer day = Integer.valueOf(checkstartdate);
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int maxDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (maxDaysInMonth < day) {
            day = maxDaysInMonth;
        }
        return day;
    }

    /**
     * Returns midnight of the check day in the month addMonth away from date; processCreateCheck
     * passes -1 to get the period start. Example: check day 31 read in a 31-day month and a date
     * whose previous month has 28 days: the month moves back and the day is clamped to 28.
     */
    public static Date getPreMonthDay(Date date, String checkstartdate, Integer addMonth) {
        Integer day = getCheckDay(checkstartdate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, addMonth);
        // The month is shifted before the day is set, and the day is clamped to that month's
        // length.
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Returns the last millisecond of the day before the check day in the month addMonth away from
     * date, closing the period getPreMonthDay opens. Example with check day 10 and addMonth 0: day
     * 9 at 23:59:59.999 of date's month, so with getPreMonthDay(..., -1) the period starts on day
     * 10 of the previous month at 00:00.
     */
    public static Date getCurMonthDay(Date date, String checkstartdate, Integer addMonth) {
        Integer day = getCheckDay(checkstartdate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, addMonth);
        // A check day of 1 sets day 0, which the lenient Calendar turns into the last day of the
        // previous month.
        calendar.set(Calendar.DAY_OF_MONTH, day - 1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Merges each plugin's getExtendCheckGroups result into one map from entity name to a set of
     * field names, so a field named by several plugins for one entity appears once. An entity
     * whose list is null or empty still gets an entry with an empty set; a null or empty plugin
     * list yields an empty map.
     */
    public static Map<String, Set<String>> getExtendCheckGroupFields(List<IPurHandCheckSupport> handCheckPlugin) {
        Map<String, Set<String>> extendFieldsMap = new HashMap<>(10);
        if (handCheckPlugin != null && !handCheckPlugin.isEmpty()) {
            handCheckPlugin.forEach(p -> {
                Map<String, List<String>> tempFieldsMap = p.getExtendCheckGroups();
                if (tempFieldsMap != null && !tempFieldsMap.isEmpty()) {
                    for (Map.Entry<String, List<String>> entry : tempFieldsMap.entrySet()) {
                        String entityName = entry.getKey();
                        List<String> fieldsList = entry.getValue();
                        Set<String> fieldsSet = extendFieldsMap.get(entityName);
                        if (null == fieldsSet) {
                            fieldsSet = new HashSet<>(16);
                        }
                        if (fieldsList != null && !fieldsList.isEmpty()) {
                            fieldsSet.addAll(fieldsList);
                        }
                        extendFieldsMap.put(entityName, fieldsSet);
                    }
                }
            });
        }
        return extendFieldsMap;
    }

    /**
     * Union of every plugin's removeCheckGroups list, handed to the check service as removeGroups;
     * null or empty lists are skipped and duplicates collapse in the set.
     */
    public static Set<String> removeCheckGroupFields(List<IPurHandCheckSupport> handCheckPlugin) {
        Set<String> extendFields = new HashSet<>(10);
        if (handCheckPlugin != null && !handCheckPlugin.isEmpty()) {

            handCheckPlugin.forEach(p -> {
                List<String> tempFields = p.removeCheckGroups();
                if (tempFields != null && !tempFields.isEmpty()) {
                    extendFields.addAll(tempFields);
                }
            });
        }
        return extendFields;
    }

    /**
     * Union of every plugin's getExtendFields list, handed to the check service as entryFields;
     * null or empty lists add nothing.
     */
    public static Set<String> getAllExtendFields(List<IPurHandCheckSupport> handCheckPlugin) {
        Set<String> extendFields = new HashSet<>(10);
        if (handCheckPlugin != null && !handCheckPlugin.isEmpty()) {

            handCheckPlugin.forEach(p -> {
                List<String> tempFields = p.getExtendFields();
                if (tempFields != null && !tempFields.isEmpty()) {
                    extendFields.addAll(tempFields);
                }
            });
        }
        return extendFields;
    }

    /**
     * Same merge as getExtendCheckGroupFields but over getEntityExtendFieldsMap, giving the
     * per-entity extra fields passed to the check service as entryFieldsMap.
     */
    public static Map<String, Set<String>> getExtendFieldsMap(List<IPurHandCheckSupport> handCheckPlugin) {
        Map<String, Set<String>> extendFieldsMap = new HashMap<>(10);
        if (handCheckPlugin != null && !handCheckPlugin.isEmpty()) {
            handCheckPlugin.forEach(p -> {
                Map<String, List<String>> tempFieldsMap = p.getEntityExtendFieldsMap();
                if (tempFieldsMap != null && !tempFieldsMap.isEmpty()) {
                    for (Map.Entry<String, List<String>> entry : tempFieldsMap.entrySet()) {
                        String entityName = entry.getKey();
                        List<String> fieldsList = entry.getValue();
                        Set<String> fieldsSet = extendFieldsMap.get(entityName);
                        if (null == fieldsSet) {
                            fieldsSet = new HashSet<>(16);
                        }
                        if (fieldsList != null && !fieldsList.isEmpty()) {
                            fieldsSet.addAll(fieldsList);
                        }
                        extendFieldsMap.put(entityName, fieldsSet);
                    }
                }
            });
        }
        return extendFieldsMap;
    }

    /**
     * Loads through the cache the enabled pur_autocheck schemes (isenable = "1") whose number
     * equals monitornumber, keyed by primary key.
     */
    public static Map<Object, DynamicObject> getScheme(String monitornumber) {
        QFilter qfilter = new QFilter("isenable", "=", "1");
        qfilter.and("number", "=", monitornumber);
        Map<Object, DynamicObject> schemecols = BusinessDataServiceHelper.loadFromCache(PUR_AUTOCHECK, new QFilter[]{qfilter});
        return schemecols;
    }

    /**
     * Resolves the implementations registered for the SCM_PUR_HANDCHECK_SUPPORT extension point,
     * with PurHandCheckSupportImpl as the default; processCreateCheck calls this once per run and
     * feeds the list to the four merge helpers.
     */
    public static List<IPurHandCheckSupport> getExtendPlugin() {
        IPurHandCheckSupport defaultSupport = new PurHandCheckSupportImpl();
        PluginProxy<IPurHandCheckSupport> pluginProxy =
                PluginProxy.create(defaultSupport, IPurHandCheckSupport.class, "SCM_PUR_HANDCHECK_SUPPORT", null);
        return pluginProxy.getPlugins();
    }

    /**
     * Runs processCreateCheck under the distributed lock, waiting up to 10 minutes (600000 ms) for
     * it. If the wait times out, the method returns without generating anything and without an
     * error.
     */
    public static void process(DynamicObject scheme, Date nowdate) {
        // 加分布式锁，同一时间只能由一个线程执行自动生成核对单
        try (DLock lock = DLock.create(SCM_PURSERIVCE_PURAUTOCHECK)) {
            if (lock.tryLock(10 * 60 * 1000L)) {
                try {
                    processCreateCheck(scheme, nowdate);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * 生成核对单
     */
    private static void processCreateCheck(DynamicObject scheme, Date nowdate) {
        // Field mappings read from the pur_autocheck form metadata; each remaining one may add a
        // condition built from the scheme's value.
        List<PurCheckMappingFieldProp> autoCheckMappingFieldProps = getAutoCheckMappingFieldProps();
        // Both maps are filled by buildCondition and passed unchanged to every getData call;
        // checkparams also receives the billdate range below.
        Map<String, Map<String, Object>> checkparams = new HashMap<>(2);
        Map<String, Object> customParams = new HashMap<>(8);
        for (PurCheckMappingFieldProp fieldProp : autoCheckMappingFieldProps) {
            // 排除的字段及方案上不存在的字段不作为查询条件
            String targetobjcol = fieldProp.getTargetobjcol();
            if (autoExcludeEntryKey.contains(targetobjcol)) {
                continue;
            }
            // A mapped field the scheme entity lacks is skipped, so scheme.get never reads a
            // missing property.
            if (!scheme.containsProperty(targetobjcol)) {
                continue;
            }
            Object value = scheme.get(targetobjcol);
            PurCheckMappingUtils.buildCondition(value, targetobjcol, customParams, checkparams);
        }

        String checkstartdate = scheme.getString("checkstartdate");
        Date curMonthStartdate = getPreMonthDay(nowdate, checkstartdate, -1);
        Date curMonthEnddate = getCurMonthDay(nowdate, checkstartdate, 0);
        List<IPurHandCheckSupport> handCheckPlugin = getExtendPlugin();
        Set<String> entryFields = getAllExtendFields(handCheckPlugin);
        Map<String, Set<String>> entryFieldsMap = getExtendFieldsMap(handCheckPlugin);
        Map<String, Set<String>> extendGroups = getExtendCheckGroupFields(handCheckPlugin);
        Set<String> removeGroups = removeCheckGroupFields(handCheckPlugin);

        // Keys are operators: billdate <= period end and billdate >= period start.
        Map<String, Object> datetoMap = new HashMap<>(2);
        datetoMap.put("<=", curMonthEnddate);
        datetoMap.put(">=", curMonthStartdate);
        checkparams.put("billdate", datetoMap);
        PurAutoCheckServiceImpl checkService =
                new PurAutoCheckServiceImpl(entryFields, entryFieldsMap, extendGroups, removeGroups, true);
        // Loop flag, cleared when the current batch is the last: short or empty result, batch
        // limit, save error or exception.
        Boolean isAllAutoCheck = true;
        //单次查询的最大数据量
        Integer maxCheckRow = HandCheckUtil.getMaxCheckRow("scp_check", "maxcheckdata");
        //超过最大核对次数后停止生成，并记录提醒重新生成的日志
        int i = 0;
        // Batches 1 to maxAutoCheckTimes may create bills; batch maxAutoCheckTimes + 1 is fetched
        // only to see whether data remains.
        int maxAutoCheckTimes = getMaxAutoCheckTimes();
        StringBuilder allerrorMsg = new StringBuilder();
        while (isAllAutoCheck) {
            StringBuilder errorMsg = new StringBuilder();//每一次批处理的错误记录
            try {
                // Tested before the increment, so the flag drops on the pass where i becomes
                // maxAutoCheckTimes + 1. With the default 20, batches 1 to 20 create bills and
                // batch 21 ends the loop.
                if (i >= maxAutoCheckTimes) {
                    isAllAutoCheck = false;
                }
                i++;
                List<DynamicObject> sumList = new ArrayList<>(8);
                List<DynamicObject> purDetailList = new ArrayList<>(8);
                //查询本周期内的汇总数据和明细数据
                Map<String, Object> purMap = checkService.getData(checkparams, customParams);
                if (!CollectionUtils.isEmpty(purMap)) {
                    DynamicObjectCollection purCheckSum = (DynamicObjectCollection) purMap.get("sum");
                    if (null != purCheckSum && purCheckSum.size() > 0) {
                        sumList.addAll(purCheckSum);
                        DynamicObjectCollection purDetail = (DynamicObjectCollection) purMap.get("detail");
                        // Fewer detail rows than maxCheckRow marks the last page, so the loop
                        // stops after this batch; a full page or a null detail collection keeps it
                        // going.
                        if (purDetail != null && purDetail.size() < maxCheckRow) {
                            isAllAutoCheck = false;
                        }
                        if (purDetail != null) {
                            purDetailList.addAll(purDetail);
                        }
                    } else {
                        // No summary rows means nothing is left to check in the period.
                        isAllAutoCheck = false;
                    }
                } else {
                    isAllAutoCheck = false;
                }
                // Only the extra fetch past the limit reaches this branch. If it still finds
                // detail rows, no bills are created and the log asks the user to regenerate; the
                // amount shown is maxCheckRow * maxAutoCheckTimes, e.g. 1000 * 20 = 20000. This
                // message also triggers the exception below.
                if (i > maxAutoCheckTimes && !CollectionUtils.isEmpty(purDetailList)) {
                    // requiresNew gives the log entry its own transaction, separate from any
                    // transaction around the caller.
                    try (TXHandle txHandle = TX.requiresNew()) {
                        String loadKDString =
                                ResManager.loadKDString("当前数据量超过了{0},请在“自动对账日志”中“重新生成对账单”。",
                                        "PurAutocheckHelper_1", "scm-pur-business", maxCheckRow * maxAutoCheckTimes);
                        errorMsg.append(loadKDString);
                        checkService.savelog(scheme, null, errorMsg, nowdate, "");
                    }
                } else {
                    //按明细的可对账数量组装核对数据
                    PurAvailableCheckBasicQtyHelper.assembleDetailmatchQtyToPurCheck(purDetailList);

                    List<DynamicObject> checkListDy = checkService.createCheckBySumData(sumList, purDetailList, curMonthStartdate, curMonthEnddate, nowdate);
                    if (!CollectionUtils.isEmpty(checkListDy)) {
                        // The status for the new pur_check bills comes from the purchase system
                        // parameters.
                        String checkbillstatus = PurSysParamUtils.checkbillstatus();
                        PurCheckMappingUtils.save("pur_check", checkListDy, checkbillstatus, errorMsg);
                        if (errorMsg.length() > 0) {//如果发生保存结果失败，直接退出方案执行
                            isAllAutoCheck = false;
                        }
                    }
                    // Logged even when no bills were built or saving failed, so each processed
                    // batch leaves a log entry with its errors.
                    try (TXHandle txHandle = TX.requiresNew()) {
                        checkService.savelog(scheme, checkListDy, errorMsg, nowdate, "");
                    }
                }
            } catch (Throwable e) {
                isAllAutoCheck = false;
                log.error(e);
                errorMsg.append(e.getMessage());
                errorMsg.append(e.getCause());
                try (TXHandle txHandle = TX.requiresNew()) {
                    checkService.savelog(scheme, null, errorMsg, nowdate, ExceptionUtil.getStackTrace(e));
                }
            } finally {
                // Batch errors accumulate in allerrorMsg whether the batch succeeded or failed.
                allerrorMsg.append(errorMsg);
            }
            // Any error text aborts the run with a KDException right after the failing batch has
            // been logged.
            if (allerrorMsg.length() > 0) {
                throw new KDException(new ErrorCode("SYSTEMJOINTEXECEPTION001", allerrorMsg.toString()));
            }
        }
    }

    /**
     * Fills fieldProps from the pur_autocheck form metadata through getBillProkey;
     * processCreateCheck filters the returned list.
     */
    private static List<PurCheckMappingFieldProp> getAutoCheckMappingFieldProps() {
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(PUR_AUTOCHECK);
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(8);
        PurCheckMappingUtils.getBillProkey(formmeta, fieldProps, true);
        return fieldProps;
    }

    /**
     * 获取最大核对次数便于控制数据量
     */
    private static Integer getMaxAutoCheckTimes() {
        // Defaults to 20 batches when no pur_updateparamconfig row has paramkey maxAutoCheckTimes.
        Integer maxAutoCheckTimes = 20;
        DynamicObject maxTimesConfig =
                QueryServiceHelper.queryOne("pur_updateparamconfig", "paramvalue",
                        new QFilter[]{new QFilter("paramkey", "=", "maxAutoCheckTimes")});
        if (maxTimesConfig != null) {
            String paramvalue = maxTimesConfig.getString("paramvalue");
            // A non-numeric paramvalue makes Integer.valueOf throw NumberFormatException, which
            // reaches processCreateCheck before its loop and is not caught there.
            maxAutoCheckTimes = Integer.valueOf(paramvalue);
        }
        return maxAutoCheckTimes;
    }
}
