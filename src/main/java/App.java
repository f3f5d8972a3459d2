import java.util.Vector;

/**
 * The application: its well-known entities, the root page and the pages opened over it, the last
 * one in front. It is the navigator of the pages (a page shown is pushed, a page listening gets
 * onLoaded when a navigation of its state ends) and the parent of the catalog load, after which
 * the root page shows the catalog.
 */
public final class App implements ResultListener {

    /** The root of the catalog: the list of channels (content sources and bundles). */
    public static final Entity rootEntity = new Entity(1, "root", "", (short) 0, "", "root");
    /** The channel of search results; like the results, it lives in a "VC_1" store. */
    public static final Entity SEARCH = new Entity(1, "search", "", (short) 1, "", "search");
    /** The channel a store page (ScreenLauncher) shows a copy of the store's channel in. */
    public static final Entity context = new Entity(1, "context", "", (short) 0, "", "context");

    private static App instance;

    private MainView mainView;
    /** The pages shown, the one in front last. */
    private Vector pages = new Vector();
    /** The pages told when a navigation ends. */
    private Vector listeners = new Vector();

    private App() {
    }

    /**
     * Creates the application and shows the root page on the stored root channel. Called once by
     * the start-up thread.
     */
    public static void init() {
        instance = new App();
        instance.mainView = new MainView();
        instance.showScreen(instance.mainView);
    }

    /** Null until init has run. */
    public static App getInstance() {
        return instance;
    }

    public static Channel getRootChannel() {
        return Channel.of(rootEntity);
    }

    /** The page in front; null before the root page is shown. */
    public PageController getController() {
        return pages.isEmpty() ? null : (PageController) pages.lastElement();
    }

    public MainView getMainView() {
        return mainView;
    }

    /** Makes the page the one in front; it then hears the navigations of its state. */
    public void push(PageController page) {
        addListener(page);
        pages.addElement(page);
    }

    public void addListener(PageController page) {
        if (!listeners.contains(page)) {
            listeners.addElement(page);
        }
    }

    public void showScreen(PageController page) {
        push(page);
        page.show();
    }

    /** Opens a page of its own on the entity's channel, loaded first when its items are not there. */
    public void openChannel(Entity entity) {
        PageView page = new PageView(new ScreenState(entity), new BaseScreen(), PageView.VIEW_CAROUSEL, 0);
        showScreen(page);
        page.jumpTo(0);
    }

    /** Takes the page and its screen away; the page below is in front again. */
    public void close(PageController page) {
        pages.removeElement(page);
        listeners.removeElement(page);
        ScreenManager.getInstance().remove(page.screen);
    }

    /** Leaves the root page alone, as after a full clear. */
    public static void resetScreens() {
        while (instance.pages.size() > 1) {
            instance.close((PageController) instance.pages.lastElement());
        }
    }

    /**
     * A navigation of the state has ended: the pages showing it are told, and a message left
     * pending by it is checked.
     */
    public void onLoaded(ScreenState state, Entity changedEntity) {
        for (int i = 0; i < listeners.size(); i++) {
            PageController page = (PageController) listeners.elementAt(i);
            if (page.state == state) {
                page.onLoaded(changedEntity);
                if (state.pendingMessage != null) {
                    TaskLauncher.startCheck(page);
                }
            }
        }
    }

    /** The pages read their channels from the store again, e.g. after stores were purged. */
    public void reload() {
        for (int i = 0; i < pages.size(); i++) {
            ((PageController) pages.elementAt(i)).refreshAfterUpdate();
        }
    }

    /** Before the application is suspended the pages stop loading; each shows what it has. */
    public void pause() {
        for (int i = 0; i < pages.size(); i++) {
            ((PageController) pages.elementAt(i)).state.cancel();
        }
    }

    /** The catalog load has ended: the root page shows what it brought. */
    public void onResult(TaskNode node, boolean failed) {
        mainView.refreshAfterUpdate();
    }

    /** Without the server the root page shows the stored catalog. */
    public void onFailure(ActionException2 error, TaskNode node) {
        mainView.refreshAfterUpdate();
    }
}
