import javax.microedition.lcdui.Graphics;

// Base class for full-screen views. A view may have a parent view
// and holds the screen it currently shows.
public abstract class BaseView implements ViewNode {

    // Shared lock guarding screen changes
    private static Object lock = new Object();

    public ViewNode parent = null;
    public Spacer2 currentScreen = null;

    public final void clearParent() {
        parent = null;
    }

    public static Object getLock() {
        return lock;
    }

    // Makes the given screen current and prepares it, under the
    // shared lock.
    public final void setCurrent(final Spacer2 aScreen) {
        // One static lock is shared by all views, so setCurrent calls on different views are
        // serialised too.
        synchronized (getLock()) {
            currentScreen = aScreen;
            currentScreen.prepare();
        }
    }

    // Renders the view into the given bounds.
    public abstract void paint(Graphics g, int boundsWidth, int boundsHeight);

    // Called when the view is shown; does nothing by default.
    public void onShow() {
    }

    // Called with each key the screen gets; does nothing by default.
    public void keyPressed(int keyCode, int gameAction) {
    }

    // Passes the refresh on to the parent view, if any.
    public final void refreshParent() {
        // The recursion climbs the parent chain and ends at the first view without a parent.
        if (parent == null)
            return;
        parent.refreshParent();
    }
}
