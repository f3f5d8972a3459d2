import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A list of the entities loaded in this run (the channels whose content was shown); choosing one
 * opens its page again.
 */
public final class EntityHistoryList extends List implements CommandListener {

    /** Entities in the order of the rows */
    private Vector entities = new Vector();

    public EntityHistoryList() {
        super(Strings.get(21), List.IMPLICIT);
        Vector channels = Channel.getLoaded();
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = (Channel) channels.elementAt(i);
            append(channel.title, null);
            entities.addElement(channel.entity);
        }
        addCommand(CommandBar.back);
        setSelectCommand(CommandBar.select);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        ScreenManager.getInstance().remove(this);
        if (command == CommandBar.select && getSelectedIndex() >= 0) {
            new ScreenLauncher((Entity) entities.elementAt(getSelectedIndex()));
        }
    }
}
