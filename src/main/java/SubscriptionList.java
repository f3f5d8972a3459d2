/*
 * Lists the user's subscriptions, filled in asynchronously as server results arrive. The
 * no-argument constructor starts a thread whose run shows a progress dialog and starts loading.
 * Run then polls the selection and rebuilds the commands for the chosen row. loadSubscriptions
 * sends one ListRequest per user and server. Each result goes through onResult and loadNextBatch,
 * which either appends rows or, when a channel is missing, starts an EntityLoader whose
 * FormRequest result saves the changed items and appends them. pendingCount counts loads still
 * outstanding, and the progress dialog closes when it reaches zero. entries and subscriptions are
 * parallel vectors indexed by list row.
 */
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
 
public final class SubscriptionList extends List implements Runnable, ResultListener, CommandListener {
    /**
     * Set just before an unsubscribe request is sent, so that onResult treats the next ListRequest
     * result as the unsubscribe reply rather than a load.
     */
    private boolean unsubscribePending;
    private static SubscriptionList _this;
    private PurchaseScreen purchaseScreen;
    private Dialog progressDialog, waitDialog, confirmDialog;
    private CommandBar menuBuilder;
    private Form detailForm;
    /**
     * pendingCount is the number of loads not yet finished. appendItems, loadNextBatch and
     * onFailure each lower it by one. The image sizes are the display's best size for list
     * elements and are used for row thumbnails.
     */
    private int imageWidth, pendingCount, imageHeight;
    public boolean loading;
    /**
     * Holds the entity of each row's channel, kept at the same index as the list row and as
     * subscriptions.
     */
    private Vector entries;
    private SubscriptionUpdater updater;
    private Vector subscriptions;
    /**
     * Items whose channel had to be loaded first. saveChanges and appendItems use them once the
     * loader reports back.
     */
    private Vector changedItems;
    /**
     * Keeps the poll loop in run alive until the back command clears it.
     */
    private boolean running;
    
    public SubscriptionList(Channel channel) {
        super(Strings.get(385), 
                  List.IMPLICIT);
        
        menuBuilder = new CommandBar(this);
        running = true;
        unsubscribePending = loading = false;
        pendingCount = 0;
        imageWidth = ScreenManager.getInstance().display.
                getBestImageWidth(Display.LIST_ELEMENT);
        imageHeight = ScreenManager.getInstance().display.
                getBestImageHeight(Display.LIST_ELEMENT);
        init();
        
        // With a channel, the products of its options become sources of a SubscriptionUpdater, and
        // run sends that update instead of loading accounts.
        if (channel != null) {
            updater = new SubscriptionUpdater(this, progressDialog);
            for (int i = 0; i < channel.getOptionCount(); i++) {
                ItemData item = channel.getOption(i);
                if (item.hasProduct()) {
                    Entity product = item.findProduct();
                    if (updater.addSource(product)) {
                        // However many sources are accepted, they count as one pending load.
                        pendingCount = 1;
                    }
                }
            }
            new Thread(this).start();
        } else {
            // Without a channel no thread is started, so run never executes for this instance.
            ScreenManager.getInstance().remove(progressDialog);
        }
    }
    
    public SubscriptionList() {
        super(Strings.get(385), 
                  List.IMPLICIT);
        menuBuilder = new CommandBar(this);
        running = true;
        unsubscribePending = loading = false;
        pendingCount = 0;
        imageWidth = ScreenManager.getInstance().display.
                getBestImageWidth(Display.LIST_ELEMENT);
        imageHeight = ScreenManager.getInstance().display.
                getBestImageHeight(Display.LIST_ELEMENT);
        
        init();
        new Thread(this).start();
    }
    
    /**
     * Shows the progress dialog and starts loading. It then polls the selection every 500 ms until
     * the back command clears running, and closes this screen when the loop ends.
     */
    public final void run() {
        int index = -1;
        progressDialog = Dialog.createProgress(Strings.get(387), 
                this, 0);
        ScreenManager.getInstance().show(progressDialog);
        
        // updater is set only by the channel constructor.
        if (updater != null) {
            updater.sendUpdate();
        } else {
            loadSubscriptions();
        }
        
        while (running) {
            // index starts at -1, so the first pass always rebuilds the commands. After that they
            // are rebuilt only when the selected row changes.
            if (index != getSelectedIndex()) {
                refreshSelection();
                index = getSelectedIndex();
            }
            
            try {
                Thread.currentThread().sleep(500);
            } catch (Exception ex) { }
        }
        
        ScreenManager.getInstance().remove(this);
    }
    
    private void init() {
        // The static reference points at the most recently built list. The back command clears it.
        _this = this;
        
        setCommandListener(this);
        // Selecting a row fires open, which shows the detail form for that row.
        setSelectCommand(CommandBar.open);
        setFitPolicy(TEXT_WRAP_ON);
        menuBuilder.addCommand(CommandBar.back);
    }
    
    public static SubscriptionList getInstance() {
        return _this;
    }
    
    /**
     * Rebuilds the command bar for the selected row. It runs on the poll thread and from
     * onDataChanged, hence synchronized. Commands are added by the item's state: fields give
     * renew, an upgrade gives upgrade, state -1 gives subscribe and state 2 gives unsubscribe.
     * back is added last in every case, then swapCommands applies the set.
     */
    private synchronized void refreshSelection() {
        if (entries != null) {
            if (entries.elementAt(getSelectedIndex()) != null) {
                Entity entity = (Entity)entries.elementAt(getSelectedIndex());
                Channel channel = Channel.find(entity);
                String name = null;
                ScheduledItem item = null;
                
                // The row's name comes from subscriptions at the same index. The channel's
                // scheduled items are searched first, then its catalog.
                if ((channel != null) && (subscriptions != null)) {
                    name = ((ScheduledItem)subscriptions.elementAt
                            (getSelectedIndex())).name;
                    item = channel.findScheduled(name);
                    if (item == null) {
                        Catalog catalog = channel.catalog;
                        if (catalog != null) {
                            item = catalog.findItem(name);
                        }
                    }
                    if (item != null) {
                        if (item.getFields() != null) {
                            menuBuilder.addCommand(CommandBar.renew);
                        }
                        
                        if (item.hasUpgrade()) {
                            menuBuilder.addCommand(CommandBar.upgrade);
                        }
                        
                        if (item.getState() == -1) {
                            menuBuilder.addCommand(CommandBar.subscribe);
                        }
                        
                        if (item.getState() == 2) {
                            menuBuilder.addCommand(CommandBar.unsubscribe);
                        }
                    }
                }
            } else {
                // A row whose entity is null gets only the subscription command before back.
                menuBuilder.addCommand(CommandBar.subscription);
            }
        }
        
        menuBuilder.addCommand(CommandBar.back);
        menuBuilder.swapCommands();
    }
    
    /**
     * loading is set here and never cleared in this class.
     */
    private void loadSubscriptions() {
        loading = true;
        Hashtable servers = buildSubscriptionMap();
        Enumeration e = servers.keys();
        
        // With no servers there is nothing to wait for, so the progress dialog closes at once.
        if (!e.hasMoreElements()) {
            if (progressDialog != null) {
                ScreenManager.getInstance().remove(progressDialog);
            }
            return;
        }
        
        Location requestLocation = new Location("manageSubscriptions");
        while (e.hasMoreElements()) {
            String url = e.nextElement().toString();
            Vector users = (Vector)servers.get(url);
            if (users != null) {
                Enumeration users_e = users.elements();
                if (users_e != null) {
                    while (users_e.hasMoreElements()) {
                        String user = users_e.nextElement().toString();
                        // One count per request. For example, two urls with users {a, b} and {c}
                        // give pendingCount 3, and onResult keeps the dialog open until the third
                        // result.
                        pendingCount++;
                        ListRequest request = new ListRequest(requestLocation,
                            user, url, this, progressDialog, null);
                        RequestDispatcher.getInstance().enqueue(request);
                    }
                }
            }
        }
        
        // Reached when every url had a null user vector, so no request was queued.
        if (pendingCount <= 0) {
            ScreenManager.getInstance().remove(progressDialog);
        }
    }
    
    /**
     * Maps each stored account url to the distinct usernames seen for it. For example, accounts
     * (u1, x), (u1, y), (u1, x) give u1 mapped to [x, y]. Namespace servers are merged in
     * afterwards.
     */
    private Hashtable buildSubscriptionMap() {
        Hashtable servers = new Hashtable();
        Vector users = new Vector();
        ServerConfig account;
        
        Vector accounts = ItemStore.loadAll();
        if (accounts != null) {
            if (!accounts.isEmpty()) {
                for (Enumeration e = accounts.elements(); 
                        e.hasMoreElements();) {
                    account = (ServerConfig)e.nextElement();
                    String url = account.url;
                    String user = account.username;
                    
                    if (servers.containsKey(url)) {
                        // Add the user to the existing vector
                        users = (Vector)servers.get(url);
                        if (users.contains(user) == false) {
                            users.addElement(user);
                        }
                    } else {
                        // Add a new vector and user to the map
                        users = new Vector();
                        users.addElement(user);
                        servers.put(url, users);
                    }
                }
            }
        }
        
        servers = addDefaultUrls(servers);
        
        return servers;
    }
    
    private static Hashtable addDefaultUrls(Hashtable servers) {

        Hashtable namespaces = Namespace.getNamespaces();
        
        Enumeration e = namespaces.keys();
        if (e != null) {
            String serverUrl = null;
            Hashtable sessions = null;
            
            while (e.hasMoreElements()) {
                String namespace = e.nextElement().toString();
                Vector users = null;
                Namespace ns = (Namespace)namespaces.get(namespace);
                sessions = ns.servers;
                // An existing vector under the same key is reused, so values already there are
                // kept and merged.
                if (servers.containsKey(namespace)) {
                    users = (Vector)servers.get(namespace);
                } else {
                    users = new Vector();
                }
                
                Enumeration f = sessions.keys();
                if (f != null) {
                    ServerSession session = null;
                    while (f.hasMoreElements()) {
                        session = (ServerSession)sessions.get(f.nextElement().toString());
                        serverUrl = "http://" + session.server;
                        if (session.isDisabled((short) 3)) {
                            if (!users.contains(serverUrl)) {
                                users.addElement(serverUrl);
                            }
                        }
                    }
                }
                
                // A namespace with no qualifying session still gets an empty vector, for which
                // loadSubscriptions sends no request.
                servers.put(namespace, users);
            }
        }
        return servers;
    }
    
    /**
     * Without fields, the renew command is removed and nothing starts. An app is launched only
     * when none is current.
     */
    private void startRenewal(ScheduledItem item) {
        Channel channel = Channel.find((Entity)entries.
                elementAt(getSelectedIndex()));
        StringTable fields = item.getFields();
        if (fields == null) {
            removeCommand(CommandBar.renew);
            return;
        }
        
        if (Application.getInstance() == null) {
            // Memory is freed before the application is created and launched.
            MoshUtil.freeMemory();
            Application app = Application.create(channel.entity, null);
            app.purchaseScreen = purchaseScreen = new PurchaseScreen(app);
            // productName holds field 5 of the fields while launch runs, and the item's name
            // afterwards. The purchase screen receives the fields only after launch.
            app.productName = fields.getString((byte) 5);
            app.launch();
            app.productName = item.name;
            purchaseScreen.onData(fields);
        }
    }
    
    /**
     * Each call counts as one finished result, even when items is null.
     */
    private void appendItems(Vector items) {
        pendingCount--;
        
        // A null vector still lowers pendingCount above, so a failed or empty batch counts as
        // done.
        if (items != null) {
            ScheduledItem item;
            ServerConfig source;
            Channel channel;
            
            if (entries == null) {
                entries = new Vector();
            }
            if (subscriptions == null) {
                subscriptions = new Vector();
            }
            Enumeration e = items.elements();
            if (e != null) {
                while (e.hasMoreElements()) {
                    item = (ScheduledItem)e.nextElement();
                    source = item.source;
                    // Items without a source, or whose channel cannot be found, get no row.
                    if (source != null) {
                        channel = Channel.find(item.getEntity());
                        if (channel != null) {
                            String subTitle = "";
                            if (item.findUpgrade() != null) {
                                subTitle = item.findUpgrade().getSubtitle();
                            }
                            String subDescription = describeItem(item);
                            
                            // Duplicates are skipped before any of the three additions, so
                            // entries, subscriptions and the list rows stay aligned by index.
                            if (subscriptions.contains(item) == false) {
                                entries.addElement(channel.entity);
                                subscriptions.addElement(item);
                                // Row text is the upgrade subtitle cut by truncateText to 15, a
                                // newline, then the description, with a channel thumbnail at
                                // list-element size.
                                append(MoshUtil.truncateText(subTitle, 15) + "\n" +
                                        subDescription, channel.createThumbnail(null, 0, 
                                        imageWidth, imageHeight, false));
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * State -1 gives message 449. Otherwise the method counts which limits are set: size above 0,
     * ratio above 0, or an expiry date. Two or more give the generic message 448, exactly one
     * gives that limit formatted, and none gives an empty string. For example, size 10 with ratio
     * 0 and no date is a count of 1, so message 445 is formatted with "10".
     */
    private static String describeItem(ScheduledItem item) {
        String description = "";
        if (item.getState() == -1) {
            description = Strings.get(449);
        } else {
            int size = item.size;
            double ratio = item.ratio;
            Date expiryDate = item.expiryDate;
            int filterCount = 0;

            if (size > 0) {
                filterCount++;
            }
            
            if (ratio > 0) {
                filterCount++;
            }
            
            if (expiryDate != null) {
                filterCount++;
            }
            
            if (filterCount > 1) {
                // Show description if several filters are used
                description = Strings.get(448);
            } else {
                if (size > 0) {
                    description = Strings.format(445, new String[] { Integer.toString(size) }) + "\n";
                } else if (ratio > 0) {
                    description = Strings.format(446, new String[] { Double.toString(ratio) }) + "\n";
                } else if (expiryDate != null) {
                    description = Strings.format(447, new String[] { MoshUtil.formatDate(expiryDate, false) }) + "\n";
                }
            }
        }
        
        return description;
    }
    
    private void showDetails(ScheduledItem si) {
        Entity entity = (Entity)entries.elementAt(getSelectedIndex());
        Channel channel = Channel.find(entity);
        
        if (channel != null) {
            // A scheduled item of the same name on the channel replaces the one passed in, so the
            // form shows the channel's copy when there is one.
            ScheduledItem item = channel.findScheduled(si.name);
            if (item != null) {
                si = item;
            }
        }
        
        detailForm = new Form(Strings.get(435));
        detailForm.addCommand(CommandBar.back);
        detailForm.setCommandListener(this);
        
        int state = si.getState();
        
        // State -1 shows the last run date, or message 443 when there is none.
        if (state == -1) {
            if (si.lastRun != null && !si.lastRun.equals("")) {
                detailForm.append(new StringItem(Strings.get(444), 
                        MoshUtil.formatDate(si.lastRun, false)));
            } else {
                detailForm.append(new StringItem("", Strings.get(443)));
            }
        } else {
            String description = si.description;
            int max = si.size;
            double ratio = si.ratio;
            Date expires = si.expiryDate;
            
            // With no description of its own, the subtitle of the channel's item with the same
            // name is shown, if that item exists.
            if (description != null && !description.equals("")) {
                detailForm.append(new StringItem(Strings.get(436), 
                        description));
            } else {
                ItemData item = null;
                if (channel != null) {
                    item = channel.findItem(si.name);
                    if (item != null) {
                        description = item.getSubtitle();
                        detailForm.append(new StringItem(Strings.get(436),
                                description));
                    }
                }
            }
            
            if (expires != null) {
                String label = Strings.get(437);
                // State 2 labels the date with 439 instead of 437. Size and ratio are shown only
                // when positive.
                if (state == 2) {
                    label = Strings.get(439);
                }
                detailForm.append(new StringItem(label, 
                        MoshUtil.formatDate(expires, true)));
            }
            
            if (max > 0) {
                detailForm.append(new StringItem(Strings.get(440),
                        Integer.toString(max)));
            }
            
            if (ratio > 0) {
                detailForm.append(new StringItem(Strings.get(441),
                        Double.toString(ratio)));
            }
        }
        
        ScreenManager.getInstance().show(detailForm);
    }
    
    /**
     * For every item whose channel cannot be found, it collects an entity into missing, taken from
     * the item or built from its source, and records the item in changedItems. Items with neither
     * an entity nor a source are skipped. When anything was collected, an EntityLoader requests
     * the entities and is started. The return value tells loadNextBatch whether appending was
     * deferred to that loader's result.
     */
    private boolean queueMissingItems(Vector items) {
        boolean queued = false;
        
        Enumeration e = items.elements();
        Vector missing = new Vector();
        Entity entity;
        
        if (changedItems == null) {
            changedItems = new Vector();
        }
        
        while (e.hasMoreElements()) {
            ScheduledItem item = (ScheduledItem)e.nextElement();
            Channel channel = findChannel(item);
            if (channel == null) {
                if (item.getEntity() != null) {
                    queued = true;
                    missing.addElement(item.getEntity());
                    changedItems.addElement(item);
                } else {
                    ServerConfig server = item.source;
                    if (server != null) {
                        queued = true;
                        // Built with the same arguments as in findChannel, so the loaded
                        // channel can be found the same way afterwards.
                        entity = new Entity(-1, server.sessionId, server.username, 
                                (short)0, "", item.getSourceName());
                        missing.addElement(entity);
                        changedItems.addElement(item);
                    }
                }
            }
        }
        
        if (queued == true) {
            AbstractNodeUpdater loader = new EntityLoader(this);
            loader.sendRequests(missing, 0, 1, false);
            loader.start();
        }
        
        return queued;
    }
    
    /**
     * Resolves the channel from the item's own entity, or failing that from an entity built from
     * its source. It returns null when neither exists or no channel matches.
     */
    private static Channel findChannel(ScheduledItem item) {
        Channel channel = null;
        Entity entity = item.getEntity();
        if (entity == null) {
            ServerConfig source = item.source;
            if (source != null) {
                entity = new Entity(-1, source.sessionId, source.username, (short)0, "", 
                        item.getSourceName());
            }
        }
        if (entity != null) {
            channel = Channel.find(entity);
        }
        return channel;
    }
    
    /**
     * For each changed item whose channel now resolves and has a catalog, the item's source server
     * becomes the catalog's config and takes the channel's secret and entity id.
     */
    private void saveChanges() {
        if (changedItems != null) {
            if (changedItems.size() > 0) {
                ScheduledItem item;
                Channel channel;
                Catalog catalog;
                ServerConfig server;

                for (Enumeration e = changedItems.elements(); e.hasMoreElements();) {
                    item = (ScheduledItem)e.nextElement();
                    channel = findChannel(item);

                    if (channel != null) {
                        catalog = channel.catalog;
                        if (catalog != null) {
                            server = item.source;
                            if (server != null) {
                                catalog.setConfig(server);
                                server.setSecret(channel.secret);
                                server.setSessionId(channel.entity.id);
                            }
                        }
                    }
                }
            }
        }
    }
    
    private void loadNextBatch() {
        // A null vector still counts as one finished load. Otherwise, rows are appended now only
        // when no channel had to be loaded first.
        Vector items = Config.getSubscriptions();
        
        if (items != null) {
            if (queueMissingItems(items) == false) {
                appendItems(items);
            }
        } else {
            pendingCount--;
        }
    }
    
    /**
     * Uses its own wait dialog, separate from the load progress dialog, and sends the request to
     * the channel entity's url and namespace.
     */
    private void startUnsubscribe(Channel channel, ScheduledItem item) {
        waitDialog = Dialog.createProgress(Strings.get(387), 
            this, 0);
        
        ScreenManager.getInstance().show(waitDialog);
        
        Location location = RequestBuilder.unsubscribeRequest(channel.entity,
                item.name);
        String dstUrl = channel.entity.url;
        String dstUser = channel.entity.namespace;
        
        ListRequest request = new ListRequest(location, dstUrl, dstUser, this,
            waitDialog, channel.entity);
        RequestDispatcher.getInstance().enqueue(request);
    }
    
    /**
     * A ListRequest result while unsubscribePending is set belongs to startUnsubscribe, and only
     * the wait dialog is closed. Any other result returns early while loads are still outstanding, so
     * the progress dialog stays up until the last one.
     */
    public final void onResult(TaskNode request, boolean failed) {
        Dialog dialogToClose = progressDialog;
        if (request instanceof ListRequest) {
            if (unsubscribePending) {
                unsubscribePending = false;
                dialogToClose = waitDialog;
            } else {
                loadNextBatch();
                if (pendingCount > 0) {
                    return;
                } 
            }
        } else if (request instanceof FormRequest) {
            // A FormRequest result is acted on only while loads are outstanding. After a 500 ms
            // pause, the changed items are saved and appended.
            if (pendingCount > 0) {
                try {
                    Thread.currentThread().sleep(500);
                } catch (Exception ex) { }
                
                saveChanges();
                appendItems(changedItems);
                if (pendingCount > 0) {
                    return;
                }
                // Cleared only after the last load, so a later batch starts with an empty list of
                // changed items.
                changedItems = null;
            }
        }
        
        ScreenManager.getInstance().remove(dialogToClose);
    }
    
    /**
     * Any request that is neither a ListRequest nor a FormRequest is ignored.
     */
    public final void onFailure(ActionException2 ex, TaskNode request) {
        Dialog dialogToClose = progressDialog;
        if (request instanceof ListRequest) {
            // A failed ListRequest counts as finished. At the last one, the error is shown unless
            // its code is -11, and both the progress dialog and the wait dialog are removed.
            pendingCount--;
            if (pendingCount > 0) {
                return;
            }
            
            if (ex.errorCode != -11) {
                Dialog.showError(ex);
            }
            ScreenManager.getInstance().remove(progressDialog);
            dialogToClose = waitDialog;
        } else if (request instanceof FormRequest) {
            pendingCount--;
            
            Dialog.showError(ex);
            // As on the result path, the progress dialog stays up until the last load.
            if (pendingCount > 0) {
                return;
            }
        } else {
            return;
        }
        
        ScreenManager.getInstance().remove(dialogToClose);
    }
    
    public final void commandAction(Command command, Displayable display) {
        // Handle dialog responses
        if (display instanceof Dialog) {
            // Ok on the unsubscribe confirmation sends the request for the selected row, provided
            // its channel and item resolve. Any dialog answer then returns to this list.
            if (Dialog.current == confirmDialog) {
                if (command == CommandBar.ok) {
                    ScheduledItem item = (ScheduledItem)subscriptions.elementAt
                        (getSelectedIndex());
                    Entity entity = (Entity)entries.elementAt(getSelectedIndex());
                    Channel channel = null;
                    if (entity != null) {
                        channel = Channel.find(entity);
                    }
                    
                    if (channel != null) {
                        if (item != null) {
                            unsubscribePending = true;
                            startUnsubscribe(channel, item);
                        }
                    }
                }
            }
            
            ScreenManager.getInstance().popTo(this);
            return;
        }
        
        // Handle input from detail form
        if (display == detailForm) {
            if (command == CommandBar.back) {
                ScreenManager.getInstance().remove(detailForm);
            }
            return;
        }
        
        // Back stops the poll loop in run, closes the channel of each row, and refreshes the
        // controller after each close. It then drops the static reference and removes this screen.
        if (command == CommandBar.back) {
            running = false;
            int count;
            Channel channel;
            if (entries != null) {
                _this = null;
                count = entries.size();
                for (int i = 0; i < count; i++) {
                    channel = Channel.find((Entity)entries.elementAt(i));
                    if (channel != null) {
                        channel.close();
                        App.getInstance().getController().refreshAfterUpdate();
                    }
                }
            }
            
            _this = null;
            ScreenManager.getInstance().remove(this);
        } else if (command == CommandBar.subscribe) {
            Entity entity = (Entity)entries.elementAt(getSelectedIndex());
            Channel channel = Channel.find(entity);
            ScheduledItem item = (ScheduledItem)subscriptions.elementAt(getSelectedIndex());
            
            // Error -41 is shown when the row's channel or item cannot be found. Otherwise, the
            // channel's item with the same name is opened through a Navigator.
            if (channel == null || item == null) {
                Dialog.showError(new ActionException2(-41));
                return;
            }
            
            Navigator navigator = new Navigator(channel.entity);
            ItemData target = channel.findItem(item.name);
            if (target != null) {
                navigator.open(target);
            }
        } else if (command == CommandBar.open) {
            showDetails((ScheduledItem)subscriptions.elementAt(getSelectedIndex()));
        } else if (command == CommandBar.renew) {
            ScheduledItem item = (ScheduledItem)subscriptions.elementAt
                (getSelectedIndex());
            if (item != null) {
                startRenewal(item);
            }
        } else if (command == CommandBar.unsubscribe) {
            // Only asks for confirmation here. The request itself is sent from the dialog branch
            // above.
            confirmDialog = Dialog.createPrompt(Strings.get(430), 3, this);
            ScreenManager.getInstance().show(confirmDialog);
        } else if (command == CommandBar.cancel) {
            ScreenManager.getInstance().remove(this);
            ScreenManager.getInstance().remove(progressDialog);
        } else if (command == CommandBar.upgrade) {
            Entity entity = (Entity)entries.elementAt(getSelectedIndex());
            Channel channel = Channel.find(entity);
            if (channel != null) {
                ItemData target = channel.findItem(((ScheduledItem)subscriptions.elementAt
                        (getSelectedIndex())).name);
                if (target != null) {
                    Navigator navigator = new Navigator(channel.entity);
                    navigator.open(target);
                }
            }
        }
    }
    
    /**
     * A data change rebuilds the command bar for the current row at once, without waiting for the
     * poll loop.
     */
    public final void onDataChanged() {
        refreshSelection();
    }
    
}
