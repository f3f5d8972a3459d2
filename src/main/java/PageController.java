import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Controller and root view of one page: it holds the page's navigation state, shows itself on its
 * screen, hands the screen's keys to its views (FIRE opens the selected entry) and offers the
 * commands that apply to the page and its selected entry. Chosen commands go to a CommandRouter;
 * BACK goes up one level, or closes a page that is not the root page.
 */
public abstract class PageController extends Container implements CommandListener {

    public ScreenState state;
    public BaseScreen screen;

    private CommandBar commands;
    private CommandRouter router;
    /** Set on a search result page: its products are painted in full. */
    private boolean active;

    static {
        // The two action slots of CommandBar: information on the selected entry, and its client action.
        CommandBar.primaryAction = new Command(Strings.get(36), Command.ITEM, 20);
        CommandBar.secondaryAction = new Command(Strings.get(317), Command.ITEM, 4);
    }

    public PageController(ScreenState state, BaseScreen screen) {
        this.state = state;
        this.screen = screen;
        commands = new CommandBar(screen);
        router = new CommandRouter(this);
        screen.setView(this);
        screen.setCommandListener(this);
    }

    public abstract Channel getCurrentPage();

    /** The entry the item commands apply to; null when nothing is selected. */
    public abstract Channel getTargetEntry();

    public abstract Channel getActiveEntry();

    public abstract void openTarget();

    public abstract void goBack();

    public abstract void jumpTo(int depth);

    public abstract void openEntry(int selected);

    public abstract void refreshAfterUpdate();

    public abstract void refreshDisplay();

    public abstract void onLoaded(Entity changedEntity);

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEditable() {
        return active;
    }

    public void show() {
        ScreenManager.getInstance().show(screen);
    }

    /** Lays the views out anew at the next paint. */
    public void resetLayout() {
        update();
    }

    /** Before a jump the views of the level left are taken off; rebuild lays out the new level's. */
    public void prepareLoad() {
        clear();
    }

    /** Renews the commands for the page and its selected entry, and repaints. */
    public void updateView() {
        Channel selected = getTargetEntry();
        if (state.getDepth() > 0 || !(this instanceof MainView)) {
            commands.addCommand(CommandBar.back);
        }
        commands.addCommand(CommandBar.search);
        commands.addCommand(CommandBar.subscriptions);
        commands.addCommand(CommandBar.purchases);
        commands.addCommand(CommandBar.settings);
        commands.addCommand(CommandBar.menu);
        String updateUri = Settings.getString((short) 27);
        if (updateUri != null && updateUri.length() > 0) {
            commands.addCommand(CommandBar.updateApp);
        }
        if (selected != null) {
            CommandRegistry.attach(selected, commands);
            commands.addCommand(CommandBar.primaryAction);
            commands.addCommand(CommandBar.setDefault);
            if (selected.action != null) {
                commands.addCommand(CommandBar.secondaryAction);
            }
            if (selected.location != null) {
                commands.addCommand(CommandBar.preview);
            }
            if (selected.linkUrl != null) {
                commands.addCommand(CommandBar.goToLink);
            }
            if (!selected.findByType("subscription").isEmpty()) {
                commands.addCommand(CommandBar.subscription);
            }
            if (selected.getDetail("share", "uri") != null) {
                commands.addCommand(CommandBar.share);
            }
            commands.addCommand(CommandBar.bookmark);
            commands.addCommand(CommandBar.comment);
            commands.addCommand(CommandBar.report);
        }
        commands.addCommand(CommandBar.exit);
        commands.swapCommands();
        screen.invalidate();
    }

    /** Keys come from the screen as (keyCode, gameAction). */
    public void keyPressed(int keyCode, int gameAction) {
        onKeyPressed(keyCode, gameAction);
    }

    public void onKeyPressed(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE) {
            if (getTargetEntry() != null) {
                openTarget();
            }
        } else {
            super.keyPressed(keyCode, gameAction);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == CommandBar.back) {
            if (state.getDepth() > 0) {
                goBack();
            } else {
                App.getInstance().close(this);
            }
        } else if (c == CommandBar.exit) {
            MoshUtil.startShutdownThread();
        } else {
            router.handleCommand(c);
        }
    }

    /** The pending message was handed to the bus, which shows it. */
    public void messageDelivered() {
        state.pendingMessage = null;
    }

    /** The bus refused the pending message (another one is on screen): it is shown as a plain message. */
    public void messageRefused() {
        Dialog.showMessage(state.pendingMessage.bodyText);
        state.pendingMessage = null;
    }
}
