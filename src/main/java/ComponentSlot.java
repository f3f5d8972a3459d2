/**
 * A Spacer2 with layout settings: horizontal insets, top and height. The view it hosts gets it as
 * its currentScreen.
 */
public class ComponentSlot extends Spacer2 {

    public ComponentSlot(BaseView view) {
        super(view);
    }

    /** Insets from the container's left and right edges. */
    public void setMargin(int left, int right) {
        this.left = left;
        this.right = right;
    }

    /** Top and a fixed height. */
    public void setSize(int top, int height) {
        this.top = top;
        this.height = height;
        fill = false;
    }

    /** Top and bottom edge; a bottom of 0 reaches down to the container's bottom. */
    public void setBounds(int top, int bottom) {
        this.top = top;
        height = bottom - top;
        fill = (bottom == 0);
    }

    /** Insets as setMargin, edges as setBounds(top, bottom). */
    public void setBounds(int left, int top, int right, int bottom) {
        setMargin(left, right);
        setBounds(top, bottom);
    }
}
