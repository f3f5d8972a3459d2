/**
 * A node of the view tree. A view passes refreshParent on to its parent; the screen at the root
 * repaints.
 */
public interface ViewNode {

    /** Asks the root of the tree to repaint. */
    public void refreshParent();
}
