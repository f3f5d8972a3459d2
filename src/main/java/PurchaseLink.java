import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class PurchaseLink implements ResultListener, CommandListener {

    private Entity entity = null;
    /**
     * Set by execute and read again in completePurchase to decide whether the controller screen is
     * added below the top one.
     */
    private boolean owned = false;

    private PurchaseLink(String name, String source, String entityId, int type) {
        this.entity = new Entity(type, entityId, source, (short)0, "", name);
    }

    public final String getTitle() {
        return entity.namespace;
    }

    public final String getSubtitle() {
        return entity.url;
    }

    public final String getUrl() {
        return entity.id;
    }

    /**
     * parse stores type 1 only for folder=true, so folder=false (0) and an absent or other folder
     * value (-1) both count as subscriptions.
     */
    private boolean isSubscription() {
        return entity.type != 1;
    }

    private Channel getPurchase() {
        return Channel.find(entity);
    }

    public final void execute() {
        Channel purchase = getPurchase();
        this.owned = (purchase != null && purchase.isOwned());

        // A missing Channel is created and saved here because completePurchase looks it up again
        // and uses it without a null check.
        if (purchase == null) {
            purchase = new Channel(entity);
            purchase.save();
        }

        if (this.owned) {
            completePurchase();
            return;
        }

        if (ConfirmDialog.confirm(Strings.get(244), Strings.get(466), 0)) {
            ScreenManager.getInstance().show(App.getInstance().getController().screen);
            startPurchase();
        } else {
            MoshUtil.startShutdownThread();
            return;
        }
    }

    private void startPurchase() {
        AbstractNodeUpdater updater = new PurchaseUpdater(entity, this);
        updater.start();
    }

    private void completePurchase() {
        Channel purchase = getPurchase();
        purchase.purchased = true;
        purchase.save();

        Channel channel = App.getRootChannel();
        channel.addChild(purchase.entity);
        channel.save();

        App.getInstance().getController().onLoaded(null);

        // Activate promptMessage if any.
        PromptMessage promptMsg = purchase.disclaimer;
        // When the channel has a disclaimer and MessageBus.deliver returns false, the rest of
        // completion is skipped and shutdown starts.
        if (promptMsg != null) {
            if (!MessageBus.getInstance().deliver(promptMsg)) {
                MoshUtil.startShutdownThread();
                return;
            }
        }

        if (isSubscription()) {
            App.getInstance().getController().openEntry(0);
            // Only for an already owned entry is the controller screen also inserted below the
            // current top screen.
            if (this.owned) {
                ScreenManager.getInstance().addBelowTop(App.getInstance().getController().screen);
            }
            return;
        }

        if (purchase.getOptionCount() > 0) {
            App.getInstance().getController().refreshAfterUpdate();
        }

        ScreenManager.getInstance().show(App.getInstance().getController().screen);
    }


    /**
     * Creates and returns a new PurchaseLink from the given url
     */
    public static PurchaseLink parse(String url) throws ActionException2 {

        String entityName;
        if (!url.startsWith("ncd://")) throw new ActionException2(-1);
        if (url == null || url.equals("") || url.length() < "ncd://".length() || url.indexOf('?') == -1) throw new ActionException2(-1);
        entityName = MoshUtil.urlDecode(url.substring("ncd://".length(), url.indexOf('?')), "UTF-8");
        if (entityName == null || entityName.equals("")) throw new ActionException2(-1);
        String source = MoshUtil.urlDecode(findParam("server", url), "UTF-8");
        if (source == null || source.equals("")) throw new ActionException2(-1);
        String entityId = MoshUtil.urlDecode(findParam("entity", url), "UTF-8");
        if (entityId == null || entityId.equals("")) throw new ActionException2(-1);
        String folder = findParam("folder", url);


        int type = -1;
        // The folder value is compared trimmed and case-insensitively, so TRUE is recognised too.
        if (folder != null) {
            if (folder.toLowerCase().trim().equals("true")) {
                type = 1;
            } else if (folder.toLowerCase().trim().equals("false")) {
                type = 0;
            }
        }

        return new PurchaseLink(entityName, source, entityId, type);
    }

    private static String findParam(String param, String url) {
        if (param == null || param.length() == 0)
            return null;
        if (url == null || url.length() == 0)
            return null;

        String paramName = new StringBuffer().append(param).append("=").toString();

        // Matches the first occurrence of param= anywhere in the url, and the value runs to the
        // next '&' or the end: param entity on ...?server=a&entity=b returns b.
        int startIndex = url.indexOf(paramName);
        if (startIndex == -1) {
            return null;
        }

        startIndex += paramName.length();

        int endIndex = url.indexOf('&', startIndex);
        boolean lastParam = (endIndex == -1);
        if (lastParam) {
            return url.substring(startIndex);
        }

        return url.substring(startIndex, endIndex);
    }

    public final void onFailure(ActionException2 error, TaskNode source) {
        // Error code -10 ends in shutdown; any other error shows a dialog with this object as its
        // command listener.
        if (error.errorCode == -10) {
            MoshUtil.startShutdownThread();
        } else {
            ScreenManager.getInstance().show(new ConfirmDialog(Strings.get(43), Strings.get(465), 4, this));
        }
    }

    public final void onResult(TaskNode node, boolean failed) {
        completePurchase();
    }

    public final void commandAction(Command command, Displayable display) {
        if (command == CommandBar.retry) {
            startPurchase();
        } else if (command == CommandBar.cancel) {
            MoshUtil.startShutdownThread();
        }
    }
}
