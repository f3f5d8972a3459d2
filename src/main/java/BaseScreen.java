import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas of a custom screen. It paints its title and, below it, one root view (a
 * Form2 or a page) over the skin's background colour, and hands the root view the keys. It
 * listens to its own commands until another listener is set: each time it is shown (or
 * invalidated) addCommands fills a command round and the commands chosen go to onCommand.
 */
public class BaseScreen extends Canvas implements ViewNode, CommandListener {

    private BaseView root;
    private CommandBar commands = new CommandBar(this);

    public BaseScreen() {
        setCommandListener(this);
    }

    public void setView(BaseView root) {
        root.parent = this;
        this.root = root;
        repaint();
    }

    /** The title line and a rule under it (the device shows no canvas title), then the root view. */
    protected void paint(Graphics g) {
        Resources res = Resources.getInstance();
        Object background = res.getValue((short) 101);
        g.setColor(background instanceof Integer ? ((Integer) background).intValue() : 0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        int top = 0;
        if (getTitle() != null) {
            TextStyle style = res.getStyle((short) 410);
            style.drawString(g, getTitle(), 2, 0, Graphics.TOP | Graphics.LEFT);
            top = style.getLineHeight() + 1;
            g.drawLine(0, top - 1, getWidth(), top - 1);
        }
        if (root != null) {
            g.translate(0, top);
            g.clipRect(0, 0, getWidth(), getHeight() - top);
            root.paint(g, getWidth(), getHeight() - top);
        }
    }

    /** Gives the key and its game action to the root view, then repaints. */
    protected void keyPressed(int keyCode) {
        if (root != null) {
            root.keyPressed(keyCode, getGameAction(keyCode));
        }
        repaint();
    }

    protected void showNotify() {
        updateCommands();
    }

    private void updateCommands() {
        addCommands(commands);
        commands.swapCommands();
    }

    /** Adds the commands the screen offers now; there are none by default. */
    public void addCommands(CommandBar bar) {
    }

    /** Handles a command of this screen; does nothing by default. */
    public void onCommand(Command c) {
    }

    public void commandAction(Command c, Displayable d) {
        onCommand(c);
    }

    public void refresh() {
        repaint();
    }

    /** Lays the content out anew, renews the commands and repaints. */
    public void invalidate() {
        if (root instanceof Container) {
            ((Container) root).update();
        }
        updateCommands();
        repaint();
    }

    public void refreshParent() {
        repaint();
    }
}
