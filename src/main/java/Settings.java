import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * The app's preferences and server-given configuration, keyed by short numbers and kept as text
 * in the "Settings" record store, together with the global cookies and the capabilities the
 * configuration enabled. It also hands out the MIDlet.
 */
public final class Settings implements BinarySerializable {

    /** Key of the view type PageView starts with (0 list, 1 carousel, 2 detail). */
    private static final short VIEW_TYPE = 4;
    /** Key of the depth at which the list view flips; 0 means no limit. */
    private static final short MAX_ITEMS = 5;

    private static final Settings store = new Settings();
    private static MIDlet midlet;
    private static Hashtable values = new Hashtable();
    private static Vector cookies = new Vector();
    /** Data types (Short) enabled by the configuration's capability elements. */
    private static Vector capabilities = new Vector();

    private Settings() {
    }

    /**
     * Keeps the MIDlet and reads the store; keys that are not stored get their defaults. The
     * catalog server (key 0) defaults to the app property "Catalog-Server".
     */
    public static void load(MIDlet m) {
        midlet = m;
        StoreManager.getInstance().readObject("Settings", store);
        String server = m.getAppProperty("Catalog-Server");
        setDefault((short) 0, server == null ? "" : server);
        setDefault((short) 2, "300");
        setDefault((short) 3, "true");
        setDefault((short) 37, "false");
        setDefault((short) 38, "true");
        setDefault((short) 39, "false");
        setDefault((short) 40, "false");
        setDefault((short) 42, "");
        setDefault((short) 43, "false");
        setDefault((short) 46, "false");
        setDefault((short) 57, "true");
        setDefault((short) 59, "true");
        setDefault((short) 60, "true");
        setDefault((short) 61, "true");
        setDefault((short) 62, "false");
        setDefault((short) 63, "false");
        setDefault(VIEW_TYPE, "0");
        setDefault(MAX_ITEMS, "0");
    }

    private static void setDefault(short key, String value) {
        if (getString(key) == null) {
            setValue(key, value);
        }
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static String getString(short key) {
        return (String) values.get(new Short(key));
    }

    public static boolean isEnabled(short key) {
        return "true".equals(getString(key));
    }

    /** 0 when the key is not set or not a number. */
    public static int getInt(short key) {
        return (int) getLong(key);
    }

    public static long getLong(short key) {
        try {
            return Long.parseLong(getString(key));
        } catch (Exception e) {
            return 0;
        }
    }

    /** A null value removes the key. */
    public static void setValue(short key, String value) {
        if (value == null) {
            values.remove(new Short(key));
        } else {
            values.put(new Short(key), value);
        }
    }

    public static void save() {
        StoreManager.getInstance().writeObject("Settings", store);
    }

    public static short getViewType() {
        return (short) getInt(VIEW_TYPE);
    }

    public static int getMaxItems() {
        return getInt(MAX_ITEMS);
    }

    /** The cookies the configuration sent for every server. */
    public static Vector getGlobalCookies() {
        return cookies;
    }

    /**
     * Replaces the global cookie with the same key; a cookie of type 3 only removes it. Saved
     * with the settings.
     */
    public static void saveCookie(Cookie cookie) {
        cookies.removeElement(cookie);
        if (cookie.type != Cookie.REMOVE) {
            cookies.addElement(cookie);
        }
    }

    /** Negative indices (unknown capability names) are ignored. */
    public static void enableCapability(int dataType) {
        Short type = new Short((short) dataType);
        if (dataType >= 0 && !capabilities.contains(type)) {
            capabilities.addElement(type);
        }
    }

    public static boolean isKnown(short dataType) {
        return capabilities.contains(new Short(dataType));
    }

    public final void readFrom(DataInputStream in) throws IOException {
        values = (Hashtable) ObjectSerializer.readObject(in);
        cookies = (Vector) ObjectSerializer.readObject(in);
        capabilities = (Vector) ObjectSerializer.readObject(in);
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        ObjectSerializer.writeObject(out, values);
        ObjectSerializer.writeObject(out, Cookie.copyAll(cookies));
        ObjectSerializer.writeObject(out, capabilities);
    }
}
