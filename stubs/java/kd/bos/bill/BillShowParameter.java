// Stand-in for the host platform: parameters for showing a bill form.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Show parameters of a bill form: which bill and in which status. */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
