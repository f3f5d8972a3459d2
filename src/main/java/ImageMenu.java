/*
 * Builds a gallery list from the stored purchase records. Each record's entity is looked up as a
 * channel and kept only if it matches the kind. Matching channels go into a vector that runs
 * parallel to the rows, so a selected row maps straight to its channel, which MediaContentHandler
 * then opens.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A gallery sub-menu of the main menu: the purchased items that are images (kind 1) or themes
 * (kind 2), each with its thumbnail. Choosing one opens it; back closes the menu.
 */
public final class ImageMenu extends List implements CommandListener {

    private static final int ICON_SIZE = 16;

    private int kind;
    /**
     * Same order as the rows, so getSelectedIndex indexes it directly.
     */
    private Vector channels = new Vector();

    public ImageMenu(int kind, String title) {
        super(title, Choice.IMPLICIT);
        this.kind = kind;
        Vector records = PurchaseCache.loadAll();
        for (int i = 0; i < records.size(); i++) {
            // Records without a found channel or of another kind add no row, so rows may be fewer
            // than records.
            Channel channel = Channel.find(((PurchaseRecord) records.elementAt(i)).entity);
            if (channel != null && isOfKind(channel)) {
                channels.addElement(channel);
                append(channel.title, channel.createThumbnail(Resources.getInstance(), 0, ICON_SIZE, ICON_SIZE, true));
            }
        }
        addCommand(CommandBar.back);
        setSelectCommand(CommandBar.select);
        setCommandListener(this);
    }

    private boolean isOfKind(Channel channel) {
        if (kind == 2) {
            return MoshUtil.isThemeContent(channel);
        }
        // Any kind but 2 is tested as an image; a null content type never matches.
        return channel.contentType != null && channel.contentType.startsWith("image/");
    }

    public void commandAction(Command command, Displayable d) {
        if (command == CommandBar.back) {
            ScreenManager.getInstance().remove(this);
        } else if (command == CommandBar.select && getSelectedIndex() >= 0) {
            new MediaContentHandler((Channel) channels.elementAt(getSelectedIndex()));
        }
    }
}
