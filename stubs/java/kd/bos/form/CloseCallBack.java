// Stand-in for the host platform: callback fired when a shown form closes.
package kd.bos.form;

/** Names the plug-in and action to call back when a form closes (no form closes here, so nothing reads them). */
public class CloseCallBack {

    public CloseCallBack(Object plugin, String actionId) {
    }
}
