/*
 * Writes recovered exceptions to the class log, saveWarnData at warn level and saveExceptionData
 * at error level; nothing is stored or rethrown.
 */
package kd.scm.common.store;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Records exceptions the callers recover from; it logs them and never throws.
 */
public class SRMStoreExceptionTraceHelper {

    private static final Log log = LogFactory.getLog(SRMStoreExceptionTraceHelper.class);

    public static void saveWarnData(Exception e) {
        log.warn(e);
    }

    public static void saveExceptionData(Exception e) {
        log.error(e);
    }
}
