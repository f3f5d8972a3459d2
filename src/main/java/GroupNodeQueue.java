import java.util.Vector;

/**
 * The group channels (bundles) a reply brought. Once the update has succeeded, each group loads
 * its own entries in the background.
 */
public final class GroupNodeQueue implements ResultListener {

    private Vector groups = new Vector();

    public GroupNodeQueue() {
    }

    public void add(Channel group) {
        if (!groups.contains(group)) {
            groups.addElement(group);
        }
    }

    /**
     * Starts a listing of each queued group; the listings refresh their channels themselves.
     */
    public void process() {
        for (int i = 0; i < groups.size(); i++) {
            new ListingHandler((Channel) groups.elementAt(i), this, null).start();
        }
        groups.removeAllElements();
    }

    public void onResult(TaskNode node, boolean failed) {
    }

    /**
     * A group that cannot be loaded keeps what it showed; the page is not interrupted.
     */
    public void onFailure(ActionException2 error, TaskNode node) {
    }
}
