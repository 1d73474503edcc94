/*
 * Scheduled task that runs one automatic reconciliation scheme. It reads monitornumber from the
 * task parameters and looks up schemes through PurAutocheckHelper.getScheme. If the number or the
 * schemes are missing, it returns quietly; otherwise it hands the first scheme and the start time
 * to PurAutocheckHelper.process.
 */
package kd.scm.pur.business;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 按方案编号执行自动生成对账单的任务
 */
public class PurAutocheckExeTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(PurAutocheckExeTask.class);


    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {

        log.info("开始执行自动生成对账单任务：" + params);
        Object monitornumber = params.get("monitornumber");
        if (monitornumber == null) {
            return;
        }
        Map<Object, DynamicObject> schemecols  =PurAutocheckHelper.getScheme(monitornumber.toString());
        if(schemecols==null||schemecols.size()==0) {
            return;
        }
        Set<Map.Entry<Object,DynamicObject>> set = schemecols.entrySet();
        Date nowdate = new Date();
        // Only the first map entry is processed, and which entry that is depends on the returned
        // map's iteration order.
        PurAutocheckHelper.process(set.iterator().next().getValue(),nowdate);
    }
}
