// Stand-in for the host platform: the status a bill form opens in.
package kd.bos.bill;

/** Status a bill form opens in. */
public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
