import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The navigation state of one page: the channel on screen and the entities opened before it, the
 * last on top. Each navigation loads the channel it needs, from the server (with an EntityLoader)
 * when its items are not there yet, else from the store, and ends in onLoaded of the pages that
 * show this state. Opening a channel with a disclaimer leaves it as the pending message.
 */
public final class ScreenState implements ResultListener, CommandListener {

    public Channel current;
    public Vector history = new Vector();
    public PromptMessage pendingMessage;

    /** Where the running navigation goes: the entries below and the entity on screen. */
    private Vector nextHistory;
    private Entity next;
    /** The entity the pages are given when the navigation ends. */
    private Entity changed;
    /** The navigation opens the changed entity, whose disclaimer is then left pending. */
    private boolean opening;
    private EntityLoader loader;
    private Dialog progress;

    public ScreenState(Entity entity) {
        current = Channel.of(entity);
        nextHistory = history;
        next = entity;
        changed = entity;
    }

    public int getDepth() {
        return history.size();
    }

    public void open(Entity entity) {
        openAt(entity, 0, true, false);
    }

    /**
     * Goes one level down into parent, whose item entry is to be shown opened: entry is the
     * channel that is loaded.
     */
    public void replace(Entity entry, Entity parent) {
        Vector below = copy(history.size());
        below.addElement(current.entity);
        go(below, parent, entry, false, entry, true);
    }

    /**
     * With push the entity is entered, one level down; without, its channel is loaded in place.
     * force loads it from the server even when its items are there. index is the entry selected
     * on the page, which the page keeps itself.
     */
    public void openAt(Entity entity, int index, boolean push, boolean force) {
        if (push) {
            Vector below = copy(history.size());
            below.addElement(current.entity);
            go(below, entity, entity, force, entity, true);
        } else {
            go(history, current.entity, entity, force, entity, true);
        }
    }

    /** Goes one level up; the channel left is the changed entity. */
    public void back() {
        jump(history.size() - 1);
    }

    /**
     * Goes up to the given depth; the entry that led down from there is the changed entity. At or
     * below the current depth (or at the top) the channel on screen is read again.
     */
    public void jump(int depth) {
        if (depth >= history.size() || depth < 0) {
            go(history, current.entity, current.entity, false, current.entity, false);
            return;
        }
        Entity left = depth + 1 < history.size() ? (Entity) history.elementAt(depth + 1) : current.entity;
        Vector below = copy(depth);
        Entity entity = (Entity) history.elementAt(depth);
        go(below, entity, entity, false, left, false);
    }

    /** Reads the channel on screen again from the store. */
    public void refresh() {
        current = Channel.of(current.entity);
    }

    /** Stops the running load, which then ends as cancelled. */
    public void cancel() {
        if (loader != null) {
            loader.cancel();
        }
    }

    private Vector copy(int depth) {
        Vector below = new Vector(depth + 1);
        for (int i = 0; i < depth; i++) {
            below.addElement(history.elementAt(i));
        }
        return below;
    }

    /**
     * Navigates to the entity with the given entries below it once the channel of load is loaded.
     * A channel whose items are not there (an item or action has none of its own), or that is
     * stale, is loaded from its server with its first items. Channels without a server address
     * (the application's own) and bundles come with the configuration and are shown as stored.
     * The state changes only when the load ends, so the page keeps showing its level until then.
     */
    private void go(Vector below, Entity entity, Entity load, boolean force, Entity changedEntity,
            boolean open) {
        nextHistory = below;
        next = entity;
        changed = changedEntity;
        opening = open;
        Channel channel = Channel.of(load);
        boolean listed = load.type == 0 || load.type == 3 || channel.getChildList().size(true) > 0;
        if (load.url == null || load.url.length() == 0 || load.type == 4
                || listed && !channel.stale && !force) {
            done();
            return;
        }
        progress = Dialog.createProgress(Strings.get(323), this, 1);
        ScreenManager.getInstance().show(progress);
        loader = new EntityLoader(load, this, load.flags);
        loader.start();
    }

    private void done() {
        history = nextHistory;
        current = Channel.of(next);
        if (opening) {
            pendingMessage = Channel.of(changed).disclaimer;
        }
        App.getInstance().onLoaded(this, changed);
    }

    public void onResult(TaskNode node, boolean failed) {
        ScreenManager.getInstance().remove(progress);
        done();
    }

    public void onFailure(ActionException2 error, TaskNode node) {
        ScreenManager.getInstance().remove(progress);
        // -10 is a cancel and -11 ends silently.
        if (error.errorCode != -10 && error.errorCode != -11) {
            Dialog.showError(error);
        }
        done();
    }

    /** Cancel on the progress dialog stops the load. */
    public void commandAction(Command c, Displayable d) {
        if (c == CommandBar.cancel) {
            cancel();
        }
    }

    /** A channel is valid for a page when it has items to list; others are shown as a product. */
    public static boolean isValid(Channel channel) {
        return channel != null && channel.getChildList().size(false) > 0;
    }

    /** The position of the entity among the items of the channel, or -1. */
    public static int indexOf(Channel channel, Entity entity) {
        ChildList items = channel.getChildList();
        for (int i = 0; i < items.size(false); i++) {
            Channel item = items.get(i, false);
            if (item != null && item.entity.equals(entity)) {
                return i;
            }
        }
        return -1;
    }

    /** A product is active once it is owned. */
    public static boolean isActive(Channel product) {
        return product.isOwned();
    }
}
