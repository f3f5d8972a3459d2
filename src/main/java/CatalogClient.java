import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the settings, the screen manager and the request queue, then on a thread of
 * its own shows the welcome screen, builds the application and loads the catalog (or follows a
 * purchase link the platform started it for).
 */
public final class CatalogClient extends MIDlet implements Runnable {

    private boolean started = false;

    protected void startApp() {
        // A later startApp is a resume: the screen on top is shown again.
        if (started) {
            ScreenManager.getInstance().run();
            return;
        }
        started = true;
        Settings.load(this);
        ScreenManager.init(Display.getDisplay(this));
        // Created here, from this one thread, as RequestDispatcher requires.
        RequestDispatcher.getInstance();
        new Thread(this).start();
    }

    /**
     * The start-up steps that wait for the user.
     */
    public void run() {
        new WelcomeScreen().waitForClose();
        App.init();
        String link = null;
        try {
            // Only where the platform installer exists can a notification carry a link.
            BaseInstaller.getInstance();
            link = MidletInstaller.fetchUrl();
        } catch (ClassNotFoundException e) {
        }
        if (link != null && link.startsWith("ncd://")) {
            try {
                PurchaseLink.parse(link).execute();
                return;
            } catch (ActionException2 e) {
                Dialog.showError(e);
            }
        }
        new TaskChain(App.getInstance());
    }

    protected void pauseApp() {
        Namespace.registerAll();
        if (App.getInstance() != null) {
            App.getInstance().pause();
        }
        Settings.save();
        Channel.closeAll();
        StoreManager.getInstance().onSuspend();
    }

    /**
     * Saves the state and stops the request queue; MoshUtil.startShutdownThread calls it before
     * notifyDestroyed.
     */
    protected void destroyApp(boolean unconditional) {
        MoshUtil.exiting = true;
        Namespace.registerAll();
        Settings.save();
        Channel.closeAll();
        RequestDispatcher.getInstance().shutdown();
        StoreManager.getInstance().onSuspend();
    }
}
