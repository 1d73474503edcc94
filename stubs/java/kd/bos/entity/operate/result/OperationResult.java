// Stand-in for the host platform: result of an operation on bills.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Success flag, the pks that passed, the errors and a message. */
public class OperationResult {

    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Records an error for the pk; the result is then not successful. */
    public void addErrorInfo(Object pk, String message) {
        errors.add(new OperateInfo(pk, message));
        success = false;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Appends the other result's success pks and errors; success only when both succeeded. */
    public void mergeOperateResult(OperationResult other) {
        successPkIds.addAll(other.successPkIds);
        errors.addAll(other.errors);
        success = success && other.success;
        if (message == null || message.isEmpty()) {
            message = other.message;
        }
    }
}
