/*
 * Builds one list row per item of a purchase record and puts itself on screen from its
 * constructor; any command takes it off screen again, and only a selection in SELECT_MODE goes on
 * to open the chosen item through UrlLauncher.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the entries of a purchase record and shows itself. In SELECT_MODE choosing an entry
 * closes the list and opens that entry.
 */
public final class RecordDialog extends List implements CommandListener {
    public static final int SELECT_MODE = 0;

    private PurchaseRecord record;
    private int mode;

    public RecordDialog(PurchaseRecord record, int mode, String title) {
        super(title, List.IMPLICIT);
        this.record = record;
        this.mode = mode;
        for (int i = 0; i < record.size(); i++) {
            // Row i is element i of the record, so getSelectedIndex() can index the record
            // directly.
            append(record.elementAt(i).toString(), null);
        }
        setSelectCommand(CommandBar.select);
        addCommand(CommandBar.back);
        setCommandListener(this);
        ScreenManager.getInstance().show(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Removed before anything else, so Back, or a selection in another mode, only closes the
        // list.
        ScreenManager.getInstance().remove(this);
        if (command == CommandBar.select && mode == SELECT_MODE) {
            Record chosen = (Record) record.elementAt(getSelectedIndex());
            UrlLauncher.openLink(record, chosen, true);
        }
    }
}
