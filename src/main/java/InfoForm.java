import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * A read-only form with the information about a channel: its title and its info text, or its
 * description when it has none. Any command (back) closes it.
 */
public final class InfoForm extends Form implements CommandListener {

    public InfoForm(String title, Channel channel) {
        super(title);
        if (channel != null) {
            append(new StringItem(channel.title, channel.infoBody != null ? channel.infoBody : channel.description));
        }
        addCommand(CommandBar.back);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        ScreenManager.getInstance().remove(this);
    }
}
