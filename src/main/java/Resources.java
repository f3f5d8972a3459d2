import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The active skin: ints (sizes, colours), images and text styles keyed by short ids. The built-in
 * skin is the resource /skin.txt; an installed skin update (record store "Skin") is read over it,
 * so ids it leaves out keep their built-in values. Skin text: one "id kind value" entry a line,
 * '#' starts a comment line; kinds are "int" (decimal or 0x hex), "image" (resource name) and
 * "style" (font face, style and size as the MIDP Font constants, then the colour).
 * The static part runs a skin update: startSkinUpdate downloads a skin of this format, stores it
 * and makes it the active skin; the installed version is kept as a flag (store "SkinFlags").
 */
public final class Resources implements QueryListener {

    private static final String SKIN_STORE = "Skin";
    private static final String FLAG_STORE = "SkinFlags";

    private static Resources instance;
    private static Hashtable flags;

    /** Set once the user has been asked about a skin update in this session. */
    public static boolean checked = false;

    /** Result of a skin update, for ActionListener.onAction. */
    public boolean ok;
    public String message;
    public String url;

    private final Hashtable values = new Hashtable();

    private String flagKey;
    private String flagValue;
    private ActionListener listener;

    private Resources() {
        try {
            InputStream in = Resources.class.getResourceAsStream("/skin.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            read(out.toByteArray());
        } catch (IOException e) {
            // no built-in skin: only an installed one, if any, is used
        }
    }

    public static synchronized Resources getInstance() {
        if (instance == null) {
            instance = new Resources();
            byte[] installed = StoreManager.getInstance().readBytes(SKIN_STORE);
            if (installed != null) {
                instance.read(installed);
            }
        }
        return instance;
    }

    /**
     * Reads skin text over the current values and returns the number of entries taken.
     */
    private int read(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return 0;
        }
        int count = 0;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            if (readEntry(text.substring(start, end).trim())) {
                count++;
            }
            start = end + 1;
        }
        return count;
    }

    private boolean readEntry(String line) {
        String[] words = new String[6];
        int count = 0;
        int start = 0;
        while (start < line.length() && count < words.length) {
            int end = line.indexOf(' ', start);
            if (end < 0) {
                end = line.length();
            }
            if (end > start) {
                words[count++] = line.substring(start, end);
            }
            start = end + 1;
        }
        if (count < 3 || line.charAt(0) == '#') {
            return false;
        }
        try {
            Object value;
            if (words[1].equals("int")) {
                value = new Integer(toInt(words[2]));
            } else if (words[1].equals("image")) {
                value = Image.createImage(words[2]);
            } else if (words[1].equals("style") && count == 6) {
                value = new TextStyle(Font.getFont(toInt(words[2]), toInt(words[3]), toInt(words[4])), toInt(words[5]));
            } else {
                return false;
            }
            values.put(new Integer(Integer.parseInt(words[0])), value);
            return true;
        } catch (IOException e) {
            return false;
        } catch (IllegalArgumentException e) {
            // a bad number or font
            return false;
        }
    }

    private static int toInt(String s) {
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    public Object getValue(short id) {
        return values.get(new Integer(id));
    }

    /** Returns 0 for an id that holds no int. */
    public int getInt(short id) {
        Object value = getValue(id);
        return value instanceof Integer ? ((Integer) value).intValue() : 0;
    }

    public Image getImage(short id) {
        Object value = getValue(id);
        return value instanceof Image ? (Image) value : null;
    }

    /**
     * Returns the image scaled to width x height, or, with keepAspect, scaled to fit in them;
     * null without the image or a size.
     */
    public Image getScaledImage(short id, int width, int height, boolean keepAspect) {
        Image image = getImage(id);
        if (image == null || width <= 0 || height <= 0) {
            return null;
        }
        return keepAspect ? CachedImage.scaleTo(image, width, height) : CachedImage.resampleTo(image, width, height);
    }

    public TextStyle getStyle(short id) {
        Object value = getValue(id);
        return value instanceof TextStyle ? (TextStyle) value : null;
    }

    private static Hashtable getFlags() {
        if (flags == null) {
            flags = new Hashtable();
            byte[] data = StoreManager.getInstance().readBytes(FLAG_STORE);
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                try {
                    for (int n = in.readInt(); n > 0; n--) {
                        flags.put(in.readUTF(), in.readUTF());
                    }
                } catch (IOException e) {
                    // the flags read so far stay
                }
            }
        }
        return flags;
    }

    /** True when the stored flag key has the given value. */
    public static synchronized boolean hasFlag(String key, String value) {
        return value.equals(getFlags().get(key));
    }

    public static synchronized void put(String key, String value) {
        getFlags().put(key, value);
    }

    /** Writes the flags to their store. */
    public static synchronized void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            Hashtable table = getFlags();
            out.writeInt(table.size());
            for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) table.get(key));
            }
            StoreManager.getInstance().writeBytes(FLAG_STORE, bytes.toByteArray());
        } catch (IOException e) {
            // nothing is written
        }
    }

    /**
     * Starts a skin update: downloads the skin at uri; when it is stored and active, flag key gets
     * value. Either way listener.onAction gets the update with ok and url (uri), and the message
     * when it is ok.
     */
    public static void startSkinUpdate(String uri, String key, String value, ActionListener listener) {
        Resources update = new Resources();
        update.url = uri;
        update.flagKey = key;
        update.flagValue = value;
        update.listener = listener;
        RequestDispatcher.getInstance().enqueue(new ProxyConfig(uri, update));
    }

    /** Tells the user the result of a skin update. */
    public static void showResult(String message, String url) {
        Dialog.showMessage(url != null ? message + "\n" + url : message);
    }

    /** Ends a skin update: the page in front is laid out and drawn again with the active skin. */
    public static void finish() {
        PageController page = App.getInstance().getController();
        if (page != null) {
            page.screen.invalidate();
        }
    }

    public void onDataReceived(Object source, byte[] data) {
        ok = data != null && read(data) > 0 && StoreManager.getInstance().writeBytes(SKIN_STORE, data);
        if (ok) {
            synchronized (Resources.class) {
                instance = this;
                put(flagKey, flagValue);
                save();
            }
            message = Strings.get(199);
        }
        listener.onAction(this);
    }

    public boolean onError(Object source, ActionException2 e) {
        ok = false;
        listener.onAction(this);
        return false;
    }

    public void onStateChange(Object source, short state) {
    }

    public boolean isLive() {
        return false;
    }

    public void updateProgress(long received, long total) {
    }

    public void addEvent(ConnectionOptions event) {
    }
}
