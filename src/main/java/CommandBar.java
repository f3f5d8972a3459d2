/*
 * Holds the application's shared Command objects as static fields and, per instance, keeps one
 * Displayable's command set in step with what the caller wants shown. Callers add every command
 * wanted for the next state through addCommand, then call swapCommands, which takes off the screen
 * any command from the previous round that was not added again. The two hashtables act as sets and
 * rotate on each swap, so the order of addCommand calls followed by swapCommands matters.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class CommandBar {

    public static int pendingCount = 0;
    public static int nextId = 0;
    /**
     * Labels come from Strings by index; the type constants are standard MIDP ones, and a lower
     * priority number asks the device to place the command more prominently.
     */
    public static final Command proceed = new Command(Strings.get(0), Command.OK, 2);
    public static final Command cancel = new Command(Strings.get(1), Command.CANCEL, 3);
    public static final Command ok = new Command(Strings.get(2), Command.SCREEN, 2);
    public static final Command done = new Command(Strings.get(3), Command.CANCEL, 3);
    public static final Command back;
    public static final Command addItem;
    public static final Command addFolder;
    public static final Command select;
    public static final Command delete;
    public static final Command open;
    public static final Command help;
    public static final Command preview;
    public static final Command call;
    public static final Command download;
    public static final Command buy;
    public static final Command unsubscribe;
    public static final Command upgrade;
    public static final Command subscribe;
    public static final Command renew;
    public static final Command copy;
    public static final Command paste;
    public static final Command yes;
    public static final Command no;
    public static final Command subscription;
    public static final Command retry;
    public static final Command stop;
    public static final Command pause;
    public static final Command subscriptions;
    public static final Command rename;
    public static final Command setDefault;
    public static final Command search;
    public static final Command updateApp;
    public static final Command settings;
    public static final Command purchases;
    public static final Command goToLink;
    public static final Command menu;
    public static final Command remove;
    public static final Command playMedia;
    public static final Command pauseMedia;
    public static final Command stopMedia;
    public static final Command bookmark;
    public static final Command share;
    public static final Command comment;
    public static final Command report;
    public static final Command submit;
    public static final Command logout;
    public static final Command exit;
    public static Command accept;
    public static Command decline;
    public static Command primaryAction;
    public static Command secondaryAction;
    public Displayable displayable;
    /**
     * Commands shown during the previous round; any still here at the next swapCommands were not
     * re-added and get removed from the displayable.
     */
    private Hashtable pendingCommands;
    /**
     * Commands added since the last swap; this table becomes the pending set when swapCommands
     * runs.
     */
    private Hashtable activeCommands;

    public CommandBar(Displayable d) {
        this.pendingCommands = new Hashtable();
        this.activeCommands = new Hashtable();
        this.displayable = d;
    }

    /**
     * Removing c from the pending set spares it from the next swap's removal pass; adding a
     * command already on a MIDP displayable has no effect, so repeated calls are harmless.
     */
    public final void addCommand(Command c) {
        this.activeCommands.put(c, c);
        this.pendingCommands.remove(c);
        this.displayable.addCommand(c);
    }

    /**
     * Example: round one adds back and ok, then swaps; round two adds only back, then swaps, so ok
     * is still pending and is removed while back stays. The fresh active table starts the next
     * round empty.
     */
    public final void swapCommands() {
        Enumeration keys = this.pendingCommands.elements();
        while (keys.hasMoreElements())
            this.displayable.removeCommand((Command) keys.nextElement());
        this.pendingCommands = this.activeCommands;
        this.activeCommands = new Hashtable();
    }

    static {
        // The numeric types below are MIDP constants: 8 is ITEM, 1 SCREEN, 4 OK, 5 HELP, 6 STOP
        // and 7 EXIT.
        back = new Command(Strings.get(7), Command.BACK, 3);
        addItem = new Command(Strings.get(370), 8, 6);
        addFolder = new Command(Strings.get(371), 8, 6);
        select = new Command(Strings.get(4), 8, 6);
        delete = new Command(Strings.get(317), 8, 6);
        // Some commands are constructed but never kept
        new Command(Strings.get(56), 1, 12);
        new Command(Strings.get(57), 1, 12);
        open = new Command(Strings.get(21), 8, 9);
        help = new Command(Strings.get(264), 1, 10);
        preview = new Command(Strings.get(84), 8, 10);
        call = new Command(Strings.get(254), 8, 2);

        download = new Command(Strings.get(83), 8, 7);
        buy = new Command(Strings.get(82), 8, 8);

        unsubscribe = new Command(Strings.get(390), 8, 10);
        upgrade = new Command(Strings.get(392), 8, 11);
        subscribe = new Command(Strings.get(389), 8, 13);
        renew = new Command(Strings.get(391), 8, 13);
        copy = new Command(Strings.get(69), 8, 15);
        paste = new Command(Strings.get(71), 8, 16);
        yes = new Command(Strings.get(72), 1, 17);
        no = new Command(Strings.get(70), 1, 18);
        subscription = new Command(Strings.get(274), 4, 1);
        // These three use the two-label constructor, a short label plus a long label the device
        // may show when there is room.
        retry = new Command(Strings.get(23), Strings.get(24), 8, 11);
        stop = new Command(Strings.get(25), Strings.get(25), 8, 11);
        pause = new Command(Strings.get(26), Strings.get(27), 8, 21);
        subscriptions = new Command(Strings.get(385), 1, 21);
        rename = new Command(Strings.get(394), 8, 21);
        new Command(Strings.get(559), 8, 23);
        setDefault = new Command(Strings.get(560), 8, 14);
        search = new Command(Strings.get(290), 1, 22);
        new Command(Strings.get(292), 1, 24);
        new Command(Strings.get(293), 1, 25);
        updateApp = new Command(Strings.get(197), 1, 31);
        settings = new Command(Strings.get(6), 1, 33);
        purchases = new Command(Strings.get(273), 1, 34);
        new Command(MoshUtil.getAppName((short) 30), 1, 35);
        goToLink = new Command(Strings.get(246), 1, 36);
        new Command(Strings.get(5), 5, 37);
        menu = new Command(Strings.get(520), 5, 37);
        new Command(Strings.get(29), 1, 38);
        remove = new Command(Strings.get(73), 1, 30);
        playMedia = new Command(Strings.get(109), 8, 1);
        pauseMedia = new Command(Strings.get(111), 8, 2);
        stopMedia = new Command(Strings.get(110), 6, 3);
        // These labels are fixed English text rather than entries from Strings.
        bookmark = new Command("Bookmark", 8, 14);
        share = new Command("Share", 8, 26);
        comment = new Command("Comment", 8, 27);
        report = new Command("Report", 8, 28);
        submit = new Command("Submit", 8, 2);
        logout = new Command("Logout", 1, 99);
        exit = new Command(Strings.get(8), 7, 100);

        new Command(Strings.get(512), 8, 5);
        new Command(Strings.get(513), 8, 2);

        // accept, decline and the two action slots are not final, so other code may replace them;
        // the action slots start with no command.
        accept = new Command(Strings.get(352), 8, 2);
        decline = new Command(Strings.get(353), 8, 3);

        primaryAction = null;
        secondaryAction = null;
    }
}
