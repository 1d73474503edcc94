// Stand-in for the host platform: a form view shown to the user.
package kd.bos.form;

/** A form view: notifications, refresh and opening other forms. */
public interface IFormView {

    void showTipNotification(String message);

    void updateView();

    void showForm(FormShowParameter parameter);
}
