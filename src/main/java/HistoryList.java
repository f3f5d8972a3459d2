/*
 * Shows the stored purchase records as a list, newest first, with hidden records left out and each
 * row carrying an icon, the name cut to 16 characters and a summary line. Row i of the list and
 * element i of entries always refer to the same record, and loading and removal change both
 * together. A background thread checks the selection every 500 ms and rebuilds the soft commands
 * to suit the selected record's items. commandAction acts on the selected record: it opens it,
 * downloads or calls it, shows a details form, or asks before removing it from the list and the
 * cache. onDataReceived clears the rows and reloads them.
 */
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class HistoryList extends List implements CommandListener, Runnable, QueryListener {
    /**
     * Removal prompt that is currently shown. It is non-null only between the remove command and
     * proceed or cancel, and it decides how a Dialog command is handled.
     */
    private Dialog pendingDialog = null;
    /**
     * Message shown after a record has been removed. Its cancel command reaches the popTo at the
     * end of commandAction.
     */
    private Dialog confirmDialog = null;
    /**
     * Records in the same order as the list rows, so the selected index reads the record for the
     * selected row.
     */
    private Vector entries = null;
    /**
     * Selection the commands were last built for. Starting at -1 makes the first refresh with a
     * selected row build them.
     */
    private int lastIndex = -1;
    /**
     * Read by the poll thread and cleared on the UI thread by the back command, so it is volatile.
     * Once it is false, run ends.
     */
    private volatile boolean running = true;
    /**
     * Command type 8 is Command.ITEM, with priority 6.
     */
    public Command detailsCommand = new Command(Strings.get(277), 8, 6);

    public HistoryList() {
        // IMPLICIT, so selecting a row fires the select command that refreshCommands sets.
        super(Strings.get(272), List.IMPLICIT);
        // Wrapping lets the name and summary, which are split by a newline, show as two lines.
        super.setFitPolicy(TEXT_WRAP_ON);

        // Rows must exist before refreshCommands, because it reads size and selection.
        loadEntries();

        super.addCommand(CommandBar.back);
        super.setCommandListener(this);
        refreshCommands();

        // The poll thread runs until the back command clears running.
        new Thread(this).start();
    }

    /**
     * A List gives no callback when the focus moves, so the selection is polled twice a second.
     * Commands are rebuilt only when the index has changed and the screen is shown. Any exception
     * is swallowed so that the loop keeps going.
     */
    public final void run() {
        int currentIndex = super.getSelectedIndex();

        while (running) {
            try {
                Thread.sleep(500L);
                if (currentIndex != super.getSelectedIndex() && isShown()) {
                    refreshCommands();
                    currentIndex = super.getSelectedIndex();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the commands for the selected record. Each tel: item gives call. Any other item gives
     * download if its attribute 9 is later than now, and an item with no attribute 9, or one that
     * does not parse, counts as never expiring. The first such command becomes the select action
     * and later ones go into the menu. For example, a tel: item followed by an unexpired item sets
     * call as the select command, adds download, details and remove, and adds open as a menu
     * command.
     */
    private void refreshCommands() {
        // When the list is empty, every command that needs a record is taken away.
        if (super.size() == 0) {
            super.removeCommand(CommandBar.decline);
            super.removeCommand(CommandBar.accept);
            super.removeCommand(CommandBar.open);
            super.removeCommand(CommandBar.download);
            super.removeCommand(CommandBar.remove);
            super.removeCommand(CommandBar.call);
            super.removeCommand(detailsCommand);
        }

        // Nothing changes if the selection is the one the commands were built for.
        if (lastIndex == super.getSelectedIndex()) {
            return;
        }

        if (super.size() > 0 && super.getSelectedIndex() < super.size()) {
            lastIndex = super.getSelectedIndex();

            if (lastIndex >= 0 && entries != null && entries.size() > lastIndex) {
                PurchaseRecord record = (PurchaseRecord) entries.elementAt(lastIndex);
                Channel.find(record.entity);
                boolean downloadCommandUsed = false;

                Enumeration items = record.elements();
                long currentTime = new Date().getTime();

                while (items.hasMoreElements()) {
                    Record item = (Record) items.nextElement();

                    // tel: items offer call; other items offer download only while not expired. The
                    // first such command becomes the select action, and later ones are added as
                    // menu commands.
                    if (item.getUrl().startsWith("tel:")) {
                        if (!downloadCommandUsed) {
                            super.setSelectCommand(CommandBar.call);
                            downloadCommandUsed = true;
                        } else {
                            super.addCommand(CommandBar.call);
                        }
                    } else {
                        // Long.MAX_VALUE makes an item without a usable attribute 9 stay
                        // downloadable.
                        long expirationTime = Long.MAX_VALUE;
                        try {
                            expirationTime = Long.parseLong(item.getAttribute((byte) 9));
                        } catch (Exception e) {
                        }

                        // An expiry equal to the current time counts as expired.
                        if (expirationTime > currentTime) {
                            if (!downloadCommandUsed) {
                                super.setSelectCommand(CommandBar.download);
                                downloadCommandUsed = true;
                            } else {
                                super.addCommand(CommandBar.download);
                            }
                        }
                    }
                }

                super.addCommand(detailsCommand);
                super.addCommand(CommandBar.remove);

                // With no item-specific select action, open becomes the select action.
                if (downloadCommandUsed) {
                    super.addCommand(CommandBar.open);
                } else {
                    super.setSelectCommand(CommandBar.open);
                }
            }
        }
    }

    /**
     * Handles three kinds of screen. On this list, back stops polling and removes the screen, and
     * other commands act on the selected record and do nothing when there is none. On a Dialog,
     * the removal prompt is handled while pendingDialog is set; otherwise only cancel goes on. Any
     * other screen, such as the details form, falls through to popTo.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == this) {
            if (command == CommandBar.back) {
                running = false;
                ScreenManager.getInstance().remove(this);
                return;
            }

            PurchaseRecord record = null;
            int selectedIndex = super.getSelectedIndex();
            // The index is -1 when nothing is selected, and it is checked against entries so that
            // an empty or short vector is never read.
            if (selectedIndex >= 0 && entries != null && entries.size() > selectedIndex) {
                record = (PurchaseRecord) entries.elementAt(selectedIndex);
            }

            if (record == null) {
                return;
            }

            if (command == CommandBar.open) {
                // A progress dialog is shown first. ScreenLauncher then loads the entity if no
                // Channel is cached and shows its page.
                ScreenManager.getInstance().show(Dialog.createProgress(Strings.get(323), this, 0));
                new ScreenLauncher(record.entity);
                return;
            } else if (command == CommandBar.download || command == CommandBar.call) {
                // Download and call both open the whole record through UrlLauncher.
                UrlLauncher.openLink(record, null, false);
                return;
            } else if (command == CommandBar.remove) {
                // The prompt's proceed and cancel come back through the Dialog branch below.
                pendingDialog = Dialog.createPrompt(Strings.format(561, new String[]{record.displayName}), 1, this);
                ScreenManager.getInstance().show(pendingDialog);
                return;
            } else if (command == detailsCommand) {
                Form detailsForm = new Form(Strings.get(278));
                detailsForm.setCommandListener(this);
                detailsForm.addCommand(CommandBar.back);

                // The record timestamp is passed to Date as milliseconds.
                detailsForm.append(new StringItem(Strings.get(279), MoshUtil.formatDate(new Date(record.timestamp), true)));

                if (record.seller != null) {
                    detailsForm.append(new StringItem(Strings.get(280), record.seller));
                }

                if (record.getSeller() != null) {
                    detailsForm.append(new StringItem(Strings.get(281), record.getSeller()));
                }

                Enumeration items = record.elements();
                String locations = "";
                String storage = "";

                while (items.hasMoreElements()) {
                    Record item = (Record) items.nextElement();

                    // Attribute 17 values of every item are joined, each followed by a tab. For
                    // example, values a and b give "a\tb\t".
                    if (item.getAttribute((byte) 17) != null) {
                        locations = locations + item.getAttribute((byte) 17) + "\t";
                    }

                    String path = item.getAttribute((byte) 14);
                    // Storage is shown only when emulated. A path starting with E:\ picks string
                    // 321 and any other path picks 320. Attribute 13 forces 320, and the last
                    // matching item sets the value.
                    if (path != null && !"".equals(path) && MoshUtil.isEmulated()) {
                        storage = Strings.get(path.startsWith("E:\\") ? 321 : 320);
                    }

                    if (item.getAttribute((byte) 13) != null && MoshUtil.isEmulated()) {
                        storage = Strings.get(320);
                    }
                }

                // Empty strings mean no item gave the value, so the row is left off the form.
                if (!"".equals(storage)) {
                    detailsForm.append(new StringItem(Strings.get(286), storage));
                }

                if (record.note != null) {
                    detailsForm.append(new StringItem(Strings.get(287), record.note));
                }

                if (!"".equals(locations)) {
                    detailsForm.append(new StringItem(Strings.get(288), locations));
                }

                ScreenManager.getInstance().show(detailsForm);
                return;
            } else {
                return;
            }
        } else if (displayable instanceof Dialog) {
            // A set pendingDialog means this event belongs to the removal prompt.
            if (pendingDialog != null) {
                if (command == CommandBar.proceed) {
                    // The record is read before removal so its entity and name are still at hand.
                    // The entries element and the list row are deleted at the same index to keep
                    // them in step, and then the cached copy goes too.
                    PurchaseRecord record = (PurchaseRecord) entries.elementAt(super.getSelectedIndex());
                    entries.removeElementAt(super.getSelectedIndex());
                    super.delete(super.getSelectedIndex());
                    ScreenManager.getInstance().remove(pendingDialog);
                    PurchaseCache.remove(record.entity);
                    pendingDialog = null;
                    confirmDialog = Dialog.createMessage(Strings.format(79, new String[]{record.displayName}));
                    ScreenManager.getInstance().show(confirmDialog);
                    return;
                } else if (command == CommandBar.cancel) {
                    ScreenManager.getInstance().remove(pendingDialog);
                    pendingDialog = null;
                    return;
                } else {
                    return;
                }
            } else if (command != CommandBar.cancel) {
                return;
            }
        }

        // Returns the display to this list. The details form's back and cancel on a dialog end
        // here.
        ScreenManager.getInstance().popTo(this);
    }

    /**
     * Loads every cached record, sorts it newest first and appends a row for each record that is
     * not hidden, adding the record to entries in step. Rows are only appended, so a caller that
     * reloads must clear the list first.
     */
    private void loadEntries() {
        Vector items = PurchaseCache.loadAll();
        PurchaseCache.sortNewestFirst(items);
        entries = new Vector();

        Display display = ScreenManager.getInstance().display;
        // Best image size type 1 is Display.LIST_ELEMENT, so icons are sized for list rows.
        int iconWidth = display.getBestImageWidth(1);
        int iconHeight = display.getBestImageHeight(1);

        Enumeration itemEnum = items.elements();

        while (itemEnum.hasMoreElements()) {
            PurchaseRecord record = (PurchaseRecord) itemEnum.nextElement();
            if (!record.isHidden()) {
                Image icon = record.getImage(Resources.getInstance(), 0, iconWidth, iconHeight, false);

                String displayText = MoshUtil.truncateText(record.displayName, 16) + "\n" + record.getSummary();
                super.append(displayText, icon);
                entries.addElement(record);
            }
        }
    }

    /**
     * Of the QueryListener callbacks, only onDataReceived does anything. The others are empty, or
     * they return false.
     */
    public final void onStateChange(Object data, short status) {
    }

    public final boolean isLive() {
        return false;
    }

    public final void addEvent(ConnectionOptions options) {
    }

    public final void updateProgress(long current, long total) {
    }

    public final boolean onError(Object data, ActionException2 error) {
        return false;
    }

    public final void onDataReceived(Object data, byte[] bytes) {
        // loadEntries only appends, so the old rows are deleted first.
        super.deleteAll();
        loadEntries();
    }
}
