import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the catalogs a catalog list offers (by default the one at the catalog server, setting 0)
 * and makes the chosen one the catalog server, which loads its catalog. The list is the XML
 * <catalogs><catalog name= uri=/>...</catalogs>.
 */
public final class CatalogBrowser extends List implements CommandListener, QueryListener, XmlHandler {

    private String url = Settings.getString((short) 0);
    private Vector uris = new Vector();

    /** With loadNow set the list is fetched at once; the caller shows the screen. */
    public CatalogBrowser(boolean loadNow) {
        super(Strings.get(loadNow ? 26 : 74), List.IMPLICIT);
        addCommand(CommandBar.back);
        setSelectCommand(CommandBar.select);
        setCommandListener(this);
        if (loadNow) {
            fetch();
        }
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    /** Shows the screen and fetches the list. */
    public final void load() {
        ScreenManager.getInstance().show(this);
        fetch();
    }

    private void fetch() {
        RequestDispatcher.getInstance().enqueue(new ProxyConfig(url, this));
    }

    public final void commandAction(Command command, Displayable displayable) {
        ScreenManager.getInstance().remove(this);
        if (command == CommandBar.select && getSelectedIndex() >= 0) {
            Settings.setValue((short) 0, (String) uris.elementAt(getSelectedIndex()));
            Settings.save();
            new TaskChain(App.getInstance());
        }
    }

    /*************************************************************************
     * QueryListener: the catalog list download
     *************************************************************************/

    public final void onDataReceived(Object source, byte[] data) {
        XmlParserDriver parser = new XmlParserDriver();
        try {
            parser.init(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"), this, null);
            parser.parse();
        } catch (ActionException2 e) {
            Dialog.showError(e);
        } catch (IOException e) {
            Dialog.showError(new ActionException2(-2));
        }
    }

    public final boolean onError(Object source, ActionException2 e) {
        Dialog.showError(e);
        return false;
    }

    public final void onStateChange(Object source, short state) {
    }

    public final boolean isLive() {
        return false;
    }

    public final void updateProgress(long received, long total) {
    }

    public final void addEvent(ConnectionOptions event) {
    }

    /*************************************************************************
     * XmlHandler: one row per catalog element
     *************************************************************************/

    public final void startElement(String name, int depth, Hashtable attributes, String value) {
        String uri = (String) attributes.get("uri");
        if (name.equals("catalog") && uri != null) {
            String title = (String) attributes.get("name");
            append(title != null ? title : uri, null);
            uris.addElement(uri);
        }
    }

    public final void endElement(String name, int depth) {
    }

    public final void onError(ActionException2 e) throws ActionException2 {
        throw e;
    }
}
