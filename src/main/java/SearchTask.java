import java.util.Vector;

/**
 * Sends a search for an entity filter to the servers of the chosen entities. Each server answers
 * with result folders, which become the children of the search results channel; the results are
 * flagged, so they are kept apart from the browsed channels.
 */
public final class SearchTask extends AbstractNodeUpdater {

    /** Results asked for at once. */
    private static final int PAGE_SIZE = 10;

    private Location filter;

    /** Set when more results are added to a result folder already shown. */
    private boolean more = false;

    /**
     * Searches the given entities; the results replace earlier ones under the search results
     * channel.
     */
    public SearchTask(Vector entities, Location filter, EntitySearchForm listener) {
        super(EntitySearchForm.getOrCreateRoot(), listener);
        this.filter = filter;
        sendRequests(entities, 0, PAGE_SIZE, true);
    }

    /**
     * Runs the search again for one result folder, from result index on, and adds what arrives
     * to the folder; the screen showing it is refreshed when the results are in.
     */
    public SearchTask(Entity entity, Location filter, ScreenState state, int index) {
        super(Channel.of(entity), state);
        this.filter = filter;
        this.more = true;
        Vector entities = new Vector();
        entities.addElement(entity);
        sendRequests(entities, index, PAGE_SIZE, true);
    }

    /**
     * Search results are stored apart from browsed channels.
     */
    public final short getFlags() {
        return 1;
    }

    /**
     * New results replace old ones, except when more results are added to a folder.
     */
    public final boolean isLocal() {
        return !more;
    }

    public final Location newBody() {
        return new Location("search");
    }

    public final Location newParams() {
        return filter;
    }

    /**
     * A result folder counts its results, which the search form totals.
     */
    public final void attachChildren(Channel parent, Vector children) {
        for (int i = 0; i < children.size(); i++) {
            ((Channel) children.elementAt(i)).refresh();
        }
        parent.itemCount = parent.getChildCount();
        parent.refresh();
    }

    public final String getProgressText() {
        return Strings.get(323);
    }

    /**
     * The listeners report failures themselves.
     */
    public final String getErrorText(ActionException2 e, boolean isGroupNode) {
        return null;
    }
}
