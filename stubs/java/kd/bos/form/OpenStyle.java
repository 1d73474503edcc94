// Stand-in for the host platform: the open style of a form.
package kd.bos.form;

/** Open style of a form. */
public class OpenStyle {

    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
