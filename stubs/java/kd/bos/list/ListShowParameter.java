// Stand-in for the host platform: parameters for showing a list form.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Show parameters of a list form: the bill listed and its filters. */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
