/*
 * Asks with a prompt whether to open a link, and on ok plays the stored url in a new video player
 * screen started on its own thread. The prompt is removed after any command, whether or not the
 * player was started.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class LinkPrompt implements CommandListener {
    
    private String url;
    private Dialog dialog = null;
    
    public LinkPrompt(String title, String link) {
        url = link;
        dialog = Dialog.createPrompt(Strings.format(500,
                new String[] { title }), 3, this);
        ScreenManager.getInstance().show(dialog);
    }
    
    public final void commandAction(Command command, Displayable display) {
        if (command == CommandBar.ok) {
            VideoPlayerScreen player = new VideoPlayerScreen(null, url);
            ScreenManager.getInstance().show(player);
            player.startInThread();
        }
        
        ScreenManager.getInstance().remove(dialog);
    }
}
