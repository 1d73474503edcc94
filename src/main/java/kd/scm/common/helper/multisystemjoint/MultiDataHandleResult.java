/*
 * Immutable holder of the JSON text that ScMultiDataHandleServiceHelper builds from the merged ERP
 * replies.
 */
package kd.scm.common.helper.multisystemjoint;

/**
 * The merged reply of the outside ERPs to a data scene, as JSON.
 */
public class MultiDataHandleResult {

    private final String message;

    public MultiDataHandleResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
