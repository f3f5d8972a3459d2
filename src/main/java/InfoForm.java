import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * A read-only form with the information about a channel: its title and its info text, or its
 * description when it has none. Any command (next) closes it.
 */
public final class InfoForm extends Form implements CommandListener {

    public InfoForm(String title, Channel info) {
        super(title);
        if (info != null) {
            append(new StringItem(info.title, info.infoBody != null ? info.infoBody : info.description));
        }
        addCommand(CommandBar.next);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        ScreenManager.getInstance().replaceTop(this);
    }
}
