import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import contentserver.ContentServer;

/**
 * Starts the content server stand-in on a free loopback port and the real MIDlet in MicroEmulator
 * in this JVM (one app a JVM: Surefire forks one for each test class), and drives it as a user
 * would: commands, keys, list choices, form input. Tests read the screen and the server's records.
 */
public final class AppHarness {

    public static ContentServer server;

    /** Set by a test before start() to have the billing take payments (the stand-in never does). */
    public static boolean paidBilling = false;

    /** Set by a test before start(): the stand-in's data file, and the path the jad's Catalog-Server names. */
    public static String dataFile = "stubs/server/catalog.txt";
    public static String catalogPath = ContentServer.CATALOG_PATH;

    private AppHarness() {
    }

    /** Starts the server and the app and waits for the welcome screen. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = new ContentServer(0, dataFile) {
            protected boolean isPaymentAccepted() {
                return paidBilling;
            }
        };
        server.start();
        File dir = new File("target/run-" + System.nanoTime());
        dir.mkdirs();
        File jad = new File(dir, "app.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Catalog\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Catalog Team\n"
            + "MIDlet-Icon: /icon.png\nMIDlet-1: Catalog, /icon.png, CatalogClient\n"
            + "MIDlet-Info-URL: " + server.getUrl() + "/info\n"
            + "Catalog-Server: " + server.getUrl() + catalogPath + "\n");
        out.close();
        System.setProperty("platform.root", new File(dir, "platform").getPath());
        final String[] args = { "--device", "TestDevice", "--rms", "memory", "--appclassloader", "system",
            "CatalogClient", "--propertiesjad", jad.getPath() };
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        }).start();
        waitFor("WelcomeScreen", 20000);
    }

    /**
     * Starts the app and goes on from the welcome screen until the root page shows the catalog and
     * the start-up loads (the catalog chain, the icons) have ended, so no refresh takes a key.
     */
    public static void startToRoot() throws Exception {
        start();
        command("Continue");
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            // Update offers of the configuration reply are declined.
            if (d instanceof Dialog && hasCommand("Later")) {
                command("Later");
                continue;
            }
            if (d instanceof BaseScreen && App.getInstance() != null && App.getInstance().getController() != null
                && App.getRootChannel().getChildList().size(false) > 0 && !(d instanceof WelcomeScreen)
                && dispatcherIdle()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("root page not shown, current: " + describe());
    }

    /** The app's request worker waits for a task, with none queued and no children left to run. */
    static boolean dispatcherIdle() throws Exception {
        RequestDispatcher r = RequestDispatcher.getInstance();
        return ((Vector) field(RequestDispatcher.class, "requests", r)).isEmpty()
            && field(RequestDispatcher.class, "pending", r) == null
            && ((Thread) field(RequestDispatcher.class, "worker", r)).getState() == Thread.State.WAITING;
    }

    /** Waits until the loads a page started (its listing, its icons) have ended, so no refresh takes a key. */
    public static void waitForIdle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!dispatcherIdle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("request worker still busy, current: " + describe());
            }
            Thread.sleep(50);
        }
    }

    /** The value of a private field of the app's object. */
    static Object field(Class type, String name, Object owner) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static DisplayAccess access() {
        javax.microedition.midlet.MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null || MIDletBridge.getMIDletAccess(m) == null ? null
            : MIDletBridge.getMIDletAccess(m).getDisplayAccess();
    }

    /** The Displayable on the display (a Dialog shows as the shared placeholder: see Dialog.current). */
    public static Displayable current() {
        DisplayAccess d = access();
        return d == null ? null : d.getCurrent();
    }

    /** Waits until the screen on display is of the named class or has the given title. */
    public static Displayable waitFor(String classOrTitle, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && (classOrTitle.equals(d.getClass().getName()) || classOrTitle.equals(d.getTitle()))) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timeout waiting for " + classOrTitle + ", current: " + describe());
    }

    /** Waits until the text of the screen on display contains the given text. */
    public static void waitForText(String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (describe().indexOf(text) != -1) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timeout waiting for text '" + text + "', current: " + describe());
    }

    /** Waits until a request the server recorded contains the given text. */
    public static void waitForRequest(String text) throws InterruptedException {
        for (int i = 0; i < 100 && server.getRequests().toString().indexOf(text) == -1; i++) {
            Thread.sleep(100);
        }
        if (server.getRequests().toString().indexOf(text) == -1) {
            throw new AssertionError("no request " + text + " in " + server.getRequests());
        }
    }

    static Vector commands() {
        return access().getCurrentUI().getCommandsUI();
    }

    public static boolean hasCommand(String label) {
        Vector v = commands();
        for (int i = 0; i < v.size(); i++) {
            if (((CommandUI) v.elementAt(i)).getCommand().getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the screen on display has a command with this label (its commands come after its text). */
    public static void waitForCommand(String label) throws InterruptedException {
        for (int i = 0; i < 30 && !hasCommand(label); i++) {
            Thread.sleep(100);
        }
    }

    /** Fires the command with this label on the screen on display, on the event thread. */
    public static void command(String label) throws InterruptedException {
        waitForCommand(label);
        final Displayable d = current();
        Vector v = commands();
        for (int i = 0; i < v.size(); i++) {
            final Command c = ((CommandUI) v.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                access().getDisplay().callSerially(new Runnable() {
                    public void run() {
                        access().commandAction(c, d);
                    }
                });
                Thread.sleep(300);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + describe());
    }

    /** Presses and releases a key (game keys: UP -1, DOWN -2, LEFT -3, RIGHT -4, FIRE -5). */
    public static void key(int code) throws InterruptedException {
        access().keyPressed(code);
        access().keyReleased(code);
        Thread.sleep(200);
    }

    /** Chooses the entry with this text in the List on display. */
    public static void select(String entry) throws InterruptedException {
        choose(entry, true);
    }

    /** Selects the entry on the event thread, then fires List.SELECT_COMMAND or, when not, FIRE. */
    private static void choose(String entry, final boolean selectCommand) throws InterruptedException {
        final List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                final int index = i;
                access().getDisplay().callSerially(new Runnable() {
                    public void run() {
                        list.setSelectedIndex(index, true);
                        if (selectCommand) {
                            access().commandAction(List.SELECT_COMMAND, list);
                        }
                    }
                });
                if (!selectCommand) {
                    Thread.sleep(200);
                    key(-5);
                }
                Thread.sleep(300);
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " on " + describe());
    }

    /** Types into the text field with this label on the Form on display. */
    public static void type(String label, String text) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField && label.equals(item.getLabel())) {
                ((TextField) item).setString(text);
                return;
            }
        }
        throw new AssertionError("no field " + label + " on " + describe());
    }

    /** The class, title, commands and texts of the screen on display, for checks and messages. */
    public static String describe() {
        Displayable d = current();
        if (d == null) {
            return "nothing";
        }
        StringBuffer sb = new StringBuffer(d.getClass().getName()).append(" '").append(d.getTitle()).append("'");
        if (d instanceof List) {
            List l = (List) d;
            for (int i = 0; i < l.size(); i++) {
                sb.append(" [").append(l.getString(i)).append(']');
            }
        }
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item it = f.get(i);
                sb.append(" [").append(it.getLabel());
                if (it instanceof StringItem) {
                    sb.append(' ').append(((StringItem) it).getText());
                } else if (it instanceof TextField) {
                    sb.append(' ').append(((TextField) it).getString());
                } else if (it instanceof ChoiceGroup) {
                    ChoiceGroup cg = (ChoiceGroup) it;
                    for (int j = 0; j < cg.size(); j++) {
                        sb.append(" {").append(cg.getString(j)).append('}');
                    }
                }
                sb.append(']');
            }
        }
        if (d instanceof BaseScreen && App.getInstance() != null && App.getInstance().getController() != null
            && App.getInstance().getController().screen == d) {
            Channel page = App.getInstance().getController().getCurrentPage();
            if (page != null) {
                sb.append(" page=").append(page.title);
            }
            Channel selected = App.getInstance().getController().getTargetEntry();
            if (selected != null) {
                sb.append(" selected=").append(selected.title);
            }
        }
        return sb.toString();
    }

    /** The addresses the MIDlet handed to the platform (MIDlet.platformRequest), from the emulator's log. */
    public static final Vector platformRequests = new Vector();

    static {
        org.microemu.log.Logger.addAppender(new org.microemu.log.LoggerAppender() {
            public void append(org.microemu.log.LoggingEvent event) {
                String tag = "handle the following URL: ";
                String m = event.getMessage();
                if (m != null && m.indexOf(tag) != -1) {
                    platformRequests.addElement(m.substring(m.indexOf(tag) + tag.length()).trim());
                }
            }
        });
    }

    /** Chooses the entry with this text in the List on display with the select key (the list's own select command). */
    public static void pick(String entry) throws InterruptedException {
        choose(entry, false);
    }

    /** Presses the key until the page's selected entry has this title. */
    public static void moveTo(String title, int key) throws InterruptedException {
        for (int i = 0; i < 12 && describe().indexOf("selected=" + title) == -1; i++) {
            key(key);
        }
        if (describe().indexOf("selected=" + title) == -1) {
            throw new AssertionError("no entry " + title + " selected: " + describe());
        }
    }

    /** The texts of the message screen on display (a ConfirmDialog or other MessageScreen), one a line. */
    public static String messageText() throws Exception {
        StringBuffer sb = new StringBuffer();
        Displayable d = current();
        if (d instanceof MessageScreen) {
            Vector v = (Vector) field(Container.class, "slots", ((MessageScreen) d).content);
            for (int i = 0; i < v.size(); i++) {
                BaseView body = ((Spacer2) v.elementAt(i)).body;
                if (body instanceof TextBlock) {
                    sb.append(((TextBlock) body).text).append('\n');
                }
            }
        }
        return sb.toString();
    }
}
