/**
 * One running purchase session for an entity: the channel whose purchase options are offered, the
 * option being bought, the state of the connection to the entity's server and the PurchaseScreen
 * that drives the dialogs. At most one session runs at a time; PurchaseScreen ends it when it
 * clears its screens. The session's requests are PageLinks, which report back here.
 */
public final class Application implements ResultListener {
    /** The running session, or null. */
    public static Application activeScreen = null;

    public Entity entity;
    /** The server the purchase requests go to. */
    public String url;
    /** The channel whose purchase options are bought. */
    public Channel channel;
    /** Purchase option id of the option being bought. */
    public String currentKey;
    /** Purchase option id the last request was sent for; a delivery in its reply belongs to it. */
    public String pendingKey;
    /** Set once the server has answered in this session. */
    public boolean connected = false;
    /** The session resumes a stored offer (a subscription renewal) instead of asking for one. */
    public boolean paused = false;
    /** The channel's subscription renews itself (delivery mode "automaticContinous"). */
    public boolean autoRenew = false;
    public PurchaseScreen purchaseScreen;
    /**
     * The name the delivered record is filed under, if any. While launch() runs it is the purchase
     * option id of a stored offer.
     */
    public String productName;

    /** The request waiting for its reply. */
    private PageLink request;
    /** Body of the last request, sent again on a retry. */
    private Location body;
    /** The last reply brought an offer or a delivery. */
    private boolean delivered;
    /** Transaction id of the offer that the next one replaces. */
    private String replaced;
    /** Purchase option whose delivery has been recorded. */
    private String recordedKey;

    private Application() {
    }

    public static Application getInstance() {
        return activeScreen;
    }

    /**
     * A session for one option of the entity. Without an option the caller supplies a stored offer
     * (productName, then PurchaseScreen.onData), and the session renews a subscription.
     */
    public static Application create(Entity entity, ItemData item) {
        Application app = new Application();
        app.entity = entity;
        app.url = entity.url;
        app.channel = Channel.of(entity);
        app.paused = item == null;
        if (item != null) {
            app.currentKey = item.getThumbnail();
        }
        Catalog catalog = app.channel.catalog;
        app.autoRenew = catalog != null && "automaticContinous".equals(catalog.deliveryMode);
        return app;
    }

    /**
     * Makes this the running session and, unless a stored offer follows, asks the server for the
     * offer of the option.
     */
    public void launch() {
        activeScreen = this;
        if (currentKey == null) {
            currentKey = productName;
        }
        if (!paused) {
            requestOffer();
        }
    }

    public ItemData currentItem() {
        return channel.findItem(currentKey);
    }

    /**
     * Sends the purchase start for the current option. An offer already shown is replaced: the new
     * one carries the old transaction id as string 11.
     */
    public void requestOffer() {
        StringTable offer = purchaseScreen.offer;
        replaced = offer == null ? null : offer.getString((byte) 10);
        purchaseScreen.purchaseStarted = false;
        pendingKey = currentKey;
        send(RequestBuilder.purchaseRequest(channel, currentKey), true);
    }

    /**
     * Sends the confirmation of the offer with its payment at index, for the purchase option the
     * offer names (the server may have redirected it).
     */
    public void showOffer(StringTable offer, int index) {
        pendingKey = offer.getString((byte) 5) != null ? offer.getString((byte) 5) : currentKey;
        send(RequestBuilder.confirmationRequest(offer, index, entity, pendingKey), false);
    }

    /**
     * Sends the last request again, after it failed for want of a connection.
     */
    public void resend() {
        send(body, true);
    }

    /**
     * Control returns to the offer view: a confirmation still waiting is withdrawn, the wait and
     * confirmation dialogs go, and the payment list comes back at the same entry. Without a list
     * to come back to, the session ends.
     */
    public void openOffer(StringTable offer, int index) {
        PageLink link = request;
        request = null;
        RequestDispatcher.getInstance().remove(link);
        ScreenManager manager = ScreenManager.getInstance();
        manager.remove(purchaseScreen.purchase);
        manager.remove(purchaseScreen.cancelAlert);
        manager.remove(purchaseScreen.confirmAlert);
        manager.remove(purchaseScreen.pendingAlert);
        purchaseScreen.purchaseStarted = false;
        if (!purchaseScreen.finished && offer.entries.size() > 1) {
            purchaseScreen.itemList.setSelectedIndex(index, true);
        } else {
            manager.remove(purchaseScreen.itemList);
            purchaseScreen.finished = true;
            activeScreen = null;
        }
    }

    /**
     * The user stopped waiting for the delivery: the purchase starts again with a new offer, or,
     * for a payment answered through the message bus, goes on waiting for that answer.
     */
    public void restart() {
        purchaseScreen.dismissScreens();
    }

    /**
     * An offer arrived (called by PurchaseResponseHandler while the reply is parsed).
     */
    public void showPending(StringTable offer) {
        delivered = true;
        if (replaced != null) {
            offer.setString((byte) 11, replaced);
            replaced = null;
        }
        purchaseScreen.onData(offer);
    }

    /**
     * True when the delivery for the option of the last request has already been recorded, e.g. when
     * a resent request brings it again.
     */
    public boolean isRecorded(PurchaseRecord record) {
        return pendingKey != null && pendingKey.equals(recordedKey);
    }

    /**
     * Stores a delivery with PurchaseCache and hands it to the screen, which reports it and, for
     * mode MODE_IDLE, opens it.
     */
    public void record(PurchaseRecord record, short mode) {
        delivered = true;
        recordedKey = pendingKey;
        if (productName != null) {
            record.setItemName(productName);
        }
        PurchaseCache.save(record);
        purchaseScreen.onProgress(record, mode);
    }

    /**
     * A delivery the server asks to fetch again later (resend) is not final: the wait dialog stays
     * until the resent request brings it.
     */
    public void record(PurchaseRecord record, boolean resend) {
        if (!resend) {
            record(record, PurchaseResponseHandler.MODE_IDLE);
        }
    }

    public void onResult(TaskNode node, boolean failed) {
        connected = true;
        ScreenManager.getInstance().remove(purchaseScreen.cancelAlert);
        if (node != request) {
            return;
        }
        request = null;
        if (delivered) {
            return;
        }
        // The server took the request but sent nothing to show yet.
        if (purchaseScreen.offer != null) {
            purchaseScreen.onComplete();
        } else {
            purchaseScreen.onFailure(new ActionException2(-2));
        }
    }

    public void onFailure(ActionException2 error, TaskNode node) {
        ScreenManager.getInstance().remove(purchaseScreen.cancelAlert);
        // A request withdrawn by openOffer ends quietly.
        if (node != request) {
            return;
        }
        request = null;
        purchaseScreen.onFailure(error);
    }

    /**
     * Queues a request with this session as its listener. With wait a cancellable wait dialog is
     * shown; otherwise the purchase dialog already on screen shows the progress.
     */
    private void send(Location body, boolean wait) {
        this.body = body;
        delivered = false;
        ProgressListener progress = purchaseScreen.purchase;
        if (wait) {
            String text = Strings.get(url.startsWith("https://") ? 137 : 136);
            progress = purchaseScreen.cancelAlert = Dialog.createProgress(text, purchaseScreen, 0);
            ScreenManager.getInstance().show(purchaseScreen.cancelAlert);
        }
        request = new PageLink(body, entity.namespace, url, this, progress);
        purchaseScreen.proxy = request;
        RequestDispatcher.getInstance().enqueue(request);
    }
}
