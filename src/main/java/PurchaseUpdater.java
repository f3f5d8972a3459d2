/**
 * Fetches the entity a purchase link names from its server, with a "browse" request, so the
 * purchased channel and its first items are stored before the purchase completes.
 */
public final class PurchaseUpdater extends EntityLoader {

    /**
     * Queues the request at once; the caller only starts the updater.
     */
    public PurchaseUpdater(Entity entity, PurchaseLink listener) {
        super(entity, listener, (short) 0);
    }

    /**
     * Shown while the entity loads; its cancel command ends the purchase.
     */
    public final String getProgressText() {
        return Strings.get(387);
    }
}
