/**
 * A slot in a Container that hosts one view. The container places it below the slot before it
 * and gives it its width; the height is fixed or measured by the view (TextBlock sets it through
 * its host). With an empty view it is just vertical space of the given height.
 */
public class Spacer2 {

    /** The hosted view. */
    public BaseView body;
    public int width;
    public int height;

    /** Horizontal insets from the container's edges. */
    public int left;
    public int right;
    /** The slot starts at this y or below the slot before it, whichever is lower. */
    public int top;
    /** Reaches down to the container's bottom; height is then set by the layout. */
    public boolean fill;
    /** Position given by the last layout. */
    public int y;

    public Spacer2(BaseView view) {
        body = view;
        view.setCurrent(this);
    }

    /** Lets the hosted view measure itself for the slot's current width. */
    public void prepare() {
        body.onShow();
    }
}
