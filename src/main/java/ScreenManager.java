import java.util.EmptyStackException;
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Keeps a stack of screens and a parallel stack of subscription lists; both always hold the same
 * number of entries, matched by index.
 */
public final class ScreenManager implements Runnable {

    private static ScreenManager instance;
    /**
     * Dialogs are never handed to the Display directly: run() copies the top dialog into this one
     * shared instance, so callers that get it back map it to Dialog.current.
     */
    private static Dialog placeholder = new Dialog();

    // Stack for keeping screens and subscription lists
    private Stack screens = new Stack();
    /**
     * An entry may be null when a screen was shown without a list; insert and removeScreen change
     * both stacks at the same index.
     */
    private Stack lists = new Stack();

    public Display display;
    private Displayable current = null;
    private boolean repaintQueued = false;

    public static void init(Display display) {
        instance = new ScreenManager(display);
    }

    public static ScreenManager getInstance() {
        return instance;
    }

    private ScreenManager(Display display) {
        this.display = display;
    }

    public final synchronized Displayable peekScreen() {
        if (screens.empty()) return null;
        return (Displayable)screens.peek();
    }

    private synchronized SubscriptionList peekList() {
        if (lists.empty()) return null;
        return (SubscriptionList)lists.peek();
    }

    /**
     * Schedules screen update if needed and causes current to be updated later
     */
    private synchronized void scheduleUpdate() {
        // current is set to the top right away, so several calls before run() fires end in a
        // single setCurrent showing only the latest top.
        current = peekScreen();
        if (!repaintQueued) {
            repaintQueued = true;
            // callSerially runs run() later on the UI thread; repaintQueued keeps a second request
            // from being queued meanwhile.
            display.callSerially(this);
        }
    }

    /**
     * Causes current to be updated.
     */
    public final void run() {
        try {
            synchronized (this) {
                if (current instanceof Dialog) {
                    placeholder.copyFrom((Dialog)current);
                    current = placeholder;
                }
                // Cleared under the lock before setCurrent, so a scheduleUpdate after this point
                // queues a fresh run().
                repaintQueued = false;
                display.setCurrent(current);
            }
        } catch (OutOfMemoryError e) {
            MoshUtil.freeMemory();
        }
    }

    /**
     * Shows the given screen.
     */
    public final synchronized void show(Displayable screen) {
        show(screen, null);
    }

    /**
     * Shows the given screen and sets the given subscription list.
     */
    public final synchronized void show(Displayable screen, SubscriptionList list) {
        if (screen == null) throw new IllegalArgumentException();

        Displayable oldScreen = peekScreen();
        SubscriptionList oldList = peekList();

        insertBeforeDialogs(screen, list);
        // When keep-on-top dialogs sit above the new screen, it lands below them and the display
        // is left unchanged.
        if (peekScreen() == screen){updateCurrent(oldScreen, oldList, screen, list);}
    }

    private synchronized void insertBeforeDialogs(Displayable screen, SubscriptionList list) {
        int index = screens.size();
        // Walks down past consecutive keep-on-top dialogs, e.g. [A, D1, D2] with both dialogs
        // keepOnTop gives index 1, so the screen goes between A and D1.
        while (index >= 1) {
            Object otherScreen = screens.elementAt(index - 1);
            if (!(otherScreen instanceof Dialog && ((Dialog)otherScreen).keepOnTop)) {
                break;
            }
            --index;
        }
        insert(screen, list, index);
    }

    /**
     * Adds the given screen below the topmost one.
     */
    public final synchronized void addBelowTop(Displayable screen) {
        insertBelowTop(screen, null);
    }

    private synchronized void insertBelowTop(Displayable screen, SubscriptionList list) {
        if (screen == null) throw new IllegalArgumentException();
        // Index size-1 puts the screen just below the current top; on an empty stack it becomes
        // the only screen. The display is not updated here.
        insert(screen, list, screens.empty() ? 0 : screens.size() - 1);
    }

    /**
     * Removes the given screen from the stack and updates the display if it was the top screen.
     */
    public final synchronized void remove(Displayable screen) {
        if (screen == placeholder) {
            screen = Dialog.current;
        }
        Displayable oldScreen = peekScreen();
        SubscriptionList oldList = peekList();
        try {
            removeScreen(screen);
            // A screen that is not on the stack is silently ignored; the display changes only when
            // the removed screen was the top.
            if (oldScreen == screen) updateCurrent(oldScreen, oldList, peekScreen(), peekList());
        } catch (EmptyStackException e) {
        }
        catch(IllegalArgumentException e) {}
        MoshUtil.collectGarbage();
    }

    /**
     * Pops all screens above the given screen from the stack and makes it the top-most screen.
     */
    public final synchronized void popTo(Displayable screen) {
        if (screen == placeholder) {
            screen = Dialog.current;
        }
        if (!screens.contains(screen)) throw new IllegalArgumentException();

        Displayable oldScreen = peekScreen();
        SubscriptionList oldList = peekList();

        // Already on top: nothing is removed, redrawn or collected.
        if (oldScreen == screen) return;

        // removeScreen takes the last occurrence, so each pass removes the top entry until the
        // topmost copy of screen is reached.
        while (screens.peek() != screen) {
            removeScreen((Displayable)screens.peek());
        }

        updateCurrent(oldScreen, oldList, peekScreen(), peekList());
        MoshUtil.collectGarbage();
    }

    /**
     * Called only from synchronized methods, so it runs under the instance lock.
     */
    private void updateCurrent(Displayable oldScreen, SubscriptionList oldList, Displayable screen, SubscriptionList list) {
        // The incoming list is told its data changed before the screen switch; any exception from
        // it is ignored.
        try {if (list != null) list.onDataChanged();} catch (Exception e) {}

        // If nothing is current yet, show the screen immediately,
        // otherwise schedule the update.
        if (current == null) {
            // The very first screen is shown synchronously; later changes go through callSerially.
            current = screen;
            display.setCurrent(screen);
        } else {
            scheduleUpdate();
        }
    }

    /**
     * Inserts a screen into the stack.
     */
    private synchronized void insert(Displayable screen, SubscriptionList list, int index) {
        if (screen == null) throw new IllegalArgumentException();

        screens.insertElementAt(screen, index);
        lists.insertElementAt(list, index);
    }

    /**
     * Removes a screen from the stack.
     * 
     * Returns the subscription list attached to the screen.
     */
    private synchronized SubscriptionList removeScreen(Displayable screen) {
        // With duplicates on the stack, the topmost one is removed.
        int index = screens.lastIndexOf(screen);
        if (index == -1) throw new IllegalArgumentException();
        SubscriptionList list = (SubscriptionList)lists.elementAt(index);
        screens.removeElementAt(index);
        lists.removeElementAt(index);
        return list;
    }

}
