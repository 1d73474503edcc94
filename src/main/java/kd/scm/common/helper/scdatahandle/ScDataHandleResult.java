/*
 * Mutable result of ScDataHandleServiceHelper.executeHandle: whether every ERP reported success,
 * when the run started, and the ERP messages joined with spaces.
 */
package kd.scm.common.helper.scdatahandle;

import java.util.Date;

/**
 * The outcome of a data scene run on bills: success, start time and the outside ERPs' messages.
 */
public class ScDataHandleResult {

    private boolean success;

    private Date startTime;

    /**
     * Starts empty rather than null, so callers may read it before any message is set.
     */
    private String message = "";

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
