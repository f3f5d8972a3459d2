import java.util.Vector;

/**
 * Fetches the entity a purchase link names from its server, with a "browse" request, so the
 * purchased channel and its first items are stored before the purchase completes.
 */
public final class PurchaseUpdater extends AbstractNodeUpdater {

    /**
     * Queues the request at once; the caller only starts the updater.
     */
    public PurchaseUpdater(Entity entity, PurchaseLink listener) {
        super(null, listener);
        Vector entities = new Vector();
        entities.addElement(entity);
        sendRequests(entities, 0, 10, true);
    }

    public final short getFlags() {
        return 0;
    }

    public final boolean isLocal() {
        return true;
    }

    public final Location newBody() {
        return new Location("browse");
    }

    public final Location newParams() {
        return null;
    }

    public final void attachChildren(Channel parent, Vector children) {
        for (int i = 0; i < children.size(); i++) {
            ((Channel) children.elementAt(i)).refresh();
        }
        parent.refresh();
    }

    /**
     * Shown while the entity loads; its cancel command ends the purchase.
     */
    public final String getUrl() {
        return Strings.get(387);
    }

    /**
     * The link offers a retry itself.
     */
    public final String getErrorText(ActionException2 e, boolean isGroupNode) {
        return null;
    }
}
