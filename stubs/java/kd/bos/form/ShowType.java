// Stand-in for the host platform: how a form is shown.
package kd.bos.form;

/** How a form is shown. */
public enum ShowType {
    Modal, MainNewTabPage
}
