import java.util.Vector;

/**
 * The buy / subscribe / upgrade chooser of one entity. It offers the channel's purchase options
 * through a MenuController and starts a purchase (an Application with its PurchaseScreen) on the
 * option the user picks.
 */
public final class Navigator {
    private Entity entity;
    private Channel channel;
    private MenuController menu;

    public Navigator(Entity entity) {
        this.entity = entity;
        channel = Channel.of(entity);
        menu = new MenuController(this);
    }

    /**
     * Entry point of the open ("Buy"), save ("Download") and clear ("Call") commands. With buy the
     * purchase menu is shown. Without it the delivered items are opened when the entity has been
     * bought, or an option that needs no purchase is fetched; failing both the menu is shown.
     */
    public static void open(Channel channel, boolean buy) {
        Navigator navigator = new Navigator(channel.entity);
        if (!buy) {
            PurchaseRecord record = PurchaseCache.get(channel.entity);
            if (record != null && record.size() > 0) {
                UrlLauncher.openLink(record, null, false);
                return;
            }
            for (int i = 0; i < channel.getOptionCount(); i++) {
                if (!channel.getOption(i).requiresPurchase()) {
                    navigator.open(channel.getOption(i));
                    return;
                }
            }
        }
        Vector entries = new Vector();
        for (int i = 0; i < channel.getOptionCount(); i++) {
            entries.addElement(entryOf(channel.getOption(i)));
        }
        navigator.menu.showMainMenu(entries);
    }

    /**
     * Starts the purchase of one option, unless another purchase is running.
     */
    public void open(ItemData item) {
        if (Application.getInstance() != null) {
            return;
        }
        Application app = Application.create(entity, item);
        app.purchaseScreen = new PurchaseScreen(app);
        app.launch();
    }

    public void buy() {
        choose("Buy");
    }

    public void upgrade() {
        choose("Upgrade");
    }

    public void subscribe() {
        choose("Subscribe");
    }

    public void useSubscription() {
        choose("Use subscription");
    }

    /**
     * A single option of the menu entry is bought at once; several are listed to pick from.
     */
    private void choose(String entry) {
        Vector items = new Vector();
        for (int i = 0; i < channel.getOptionCount(); i++) {
            if (entryOf(channel.getOption(i)).equals(entry)) {
                items.addElement(channel.getOption(i));
            }
        }
        if (items.size() == 1) {
            open((ItemData) items.elementAt(0));
        } else {
            menu.showItemList(items);
        }
    }

    /**
     * The main menu entry (MenuController's option names) an option belongs to: renewals go with the
     * subscriptions, options delivered under a subscription are used through it, and content is
     * bought.
     */
    private static String entryOf(ItemData option) {
        String kind = option.getContentType();
        if (kind.equals("upgrade")) {
            return "Upgrade";
        }
        if (kind.equals("subscription") || kind.equals("renew")) {
            return "Subscribe";
        }
        if (kind.equals("partOfSubscription")) {
            return "Use subscription";
        }
        return "Buy";
    }
}
