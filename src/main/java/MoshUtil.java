import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Shared helpers of the application: its life cycle (exit, memory), the texts about the
 * application, text and date formatting, the encodings the protocol needs, MIDlet keys and
 * versions, SMS and installation reports.
 */
public final class MoshUtil {

    /** Mirrors the UI: carousel columns run right to left and LEFT/RIGHT swap. */
    public static boolean RIGHT_TO_LEFT = false;

    /** The default horizontal anchor of text, a Graphics anchor bit. */
    public static int defaultAlign = RIGHT_TO_LEFT ? Graphics.RIGHT : Graphics.LEFT;

    /** The date that stands for "never expires". */
    public static final Date MAX_DATE = new Date(Long.MAX_VALUE);

    /** Set once the application has started to exit. */
    public static boolean exiting = false;

    private MoshUtil() {
    }

    /*************************************************************************
     * Life cycle
     *************************************************************************/

    /**
     * Exits the application on a new thread: the MIDlet saves its state, then it is destroyed.
     * A failed save may ask the user, which is why this does not run on the caller's thread.
     */
    public static void startShutdownThread() {
        new Thread() {
            public void run() {
                MIDlet midlet = Settings.getMidlet();
                ((CatalogClient) midlet).destroyApp(true);
                midlet.notifyDestroyed();
            }
        }.start();
    }

    /**
     * Frees memory held by caches and the idle connection. It is not exit: the services keep
     * running.
     */
    public static void freeMemory() {
        CachedImage.clearCache();
        RequestDispatcher.closeConnection();
        collectGarbage();
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Shows the welcome screen from a new thread, since waitForClose blocks until it closes.
     */
    public static void showWelcome() {
        new Thread() {
            public void run() {
                new WelcomeScreen().waitForClose();
            }
        }.start();
    }

    /**
     * Shows the vendor's name and the information address of the application.
     */
    public static void showVendorInfo() {
        String text = getProperty("MIDlet-Vendor") + "\n" + getProperty("MIDlet-Info-URL");
        ScreenManager.getInstance().show(new ConfirmDialog(getAppName((short) 30), text, 3, null));
    }

    /**
     * Shows the instructions: the description of the application.
     */
    public static void showInfo() {
        ScreenManager.getInstance().show(
            new ConfirmDialog(Strings.get(5), getProperty("MIDlet-Description"), 3, null));
    }

    /**
     * Opens the vendor's page, the entry named by getAppName(30), in the platform.
     */
    public static void openVendorPage() {
        UrlLauncher2.open(getProperty("MIDlet-Info-URL"));
    }

    /**
     * Returns name and version of the application, e.g. "Catalog 1.0.2".
     */
    public static String getVersionString() {
        return getProperty("MIDlet-Name") + " " + getProperty("MIDlet-Version");
    }

    /**
     * Returns a text about the application by key: 30 is the vendor's entry, any other key the
     * application's name.
     */
    public static String getAppName(short key) {
        return getProperty(key == 30 ? "MIDlet-Vendor" : "MIDlet-Name");
    }

    /** Tells whether the application runs in an emulator rather than on a phone. */
    public static boolean isEmulated() {
        String platform = System.getProperty("microedition.platform");
        return platform == null || platform.toLowerCase().indexOf("emulator") != -1;
    }

    /** Tells whether the skin has a background image for the list view. */
    public static boolean hasCanvasBackground() {
        return Resources.getInstance().getImage((short) 182) != null;
    }

    private static String getProperty(String key) {
        MIDlet midlet = Settings.getMidlet();
        String value = midlet == null ? null : midlet.getAppProperty(key);
        return value == null ? "" : value;
    }

    /*************************************************************************
     * Text and data
     *************************************************************************/

    /**
     * Cuts the text to at most length characters and marks the cut with "...".
     */
    public static String truncateText(String text, int length) {
        if (text == null || text.length() <= length) {
            return text;
        }
        return text.substring(0, length) + "...";
    }

    /**
     * Formats a date as day.month.year, with hours and minutes when withTime is set.
     */
    public static String formatDate(Date date, boolean withTime) {
        if (date == null) {
            return "";
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        StringBuffer sb = new StringBuffer();
        sb.append(twoDigits(c.get(Calendar.DAY_OF_MONTH))).append('.')
            .append(twoDigits(c.get(Calendar.MONTH) + 1)).append('.')
            .append(c.get(Calendar.YEAR));
        if (withTime) {
            sb.append(' ').append(twoDigits(c.get(Calendar.HOUR_OF_DAY))).append(':')
                .append(twoDigits(c.get(Calendar.MINUTE)));
        }
        return sb.toString();
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * Parses a date sent by the server: milliseconds since the epoch, or
     * "yyyy-mm-dd[Thh:mm[:ss]]". Returns null when the text is neither.
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            if (text.indexOf('-') == -1) {
                return new Date(Long.parseLong(text.trim()));
            }
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
            c.set(Calendar.MONTH, Integer.parseInt(text.substring(5, 7)) - 1);
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(8, 10)));
            c.set(Calendar.HOUR_OF_DAY, text.length() >= 16 ? Integer.parseInt(text.substring(11, 13)) : 0);
            c.set(Calendar.MINUTE, text.length() >= 16 ? Integer.parseInt(text.substring(14, 16)) : 0);
            c.set(Calendar.SECOND, text.length() >= 19 ? Integer.parseInt(text.substring(17, 19)) : 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTime();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Replaces the characters that XML reserves with their entity references.
     */
    public static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Decodes a URL-encoded text ("%xx" bytes and "+" for a space) in the given character
     * encoding. Returns null for null or a malformed text.
     */
    public static String urlDecode(String text, String encoding) {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == '+') {
                    out.write(' ');
                } else if (ch == '%') {
                    out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    byte[] bytes = String.valueOf(ch).getBytes(encoding);
                    out.write(bytes, 0, bytes.length);
                }
            }
            return new String(out.toByteArray(), encoding);
        } catch (RuntimeException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Decodes base64 data, as icons arrive inline in replies. Characters outside the base64
     * alphabet (line breaks, spaces) are skipped.
     */
    public static byte[] base64Decode(String text) {
        if (text == null) {
            return null;
        }
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '=') {
                break;
            }
            int value = alphabet.indexOf(ch);
            if (value < 0) {
                continue;
            }
            buffer = (buffer << 6) | value;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }

    /**
     * Returns the address without its scheme: "http://host:80/p" gives "host:80/p".
     */
    public static String stripScheme(String address) {
        if (address == null) {
            return null;
        }
        int index = address.indexOf("://");
        return index == -1 ? address : address.substring(index + 3);
    }

    /**
     * Returns the data type a capability names: the capability text is the type number, 0 to
     * 34. Returns -1 for any other text.
     */
    public static int indexOfCapability(String capability) {
        try {
            int index = Integer.parseInt(capability.trim());
            return index >= 0 && index < 35 ? index : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static String readOptionalString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    public static void writeOptionalString(String value, DataOutputStream out) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    /*************************************************************************
     * MIDlet keys and versions: "id,vendor,name,version"
     *************************************************************************/

    public static String buildKey(int midletId, String vendor, String name, String version) {
        return midletId + "," + vendor + "," + name + "," + version;
    }

    public static int parseMidletId(String key) {
        return Integer.parseInt(getField(key, 0));
    }

    public static String parseVendor(String key) {
        return getField(key, 1);
    }

    public static String parseName(String key) {
        return getField(key, 2);
    }

    public static String getLastField(String key) {
        return key.substring(key.lastIndexOf(',') + 1);
    }

    private static String getField(String key, int index) {
        int start = 0;
        for (int i = 0; i < index; i++) {
            start = key.indexOf(',', start) + 1;
        }
        int end = key.indexOf(',', start);
        return end == -1 ? key.substring(start) : key.substring(start, end);
    }

    /**
     * Tells whether version b is the same as or newer than version a. Versions are dotted
     * numbers, a missing part counting as 0; a null b is never newer, a null a always older.
     */
    public static boolean isNewerVersion(String a, String b) {
        if (b == null) {
            return false;
        }
        if (a == null) {
            return true;
        }
        int ia = 0;
        int ib = 0;
        while (ia < a.length() || ib < b.length()) {
            int ea = a.indexOf('.', ia);
            int eb = b.indexOf('.', ib);
            if (ea == -1) {
                ea = a.length();
            }
            if (eb == -1) {
                eb = b.length();
            }
            int va = ia < a.length() ? parseVersionPart(a.substring(ia, ea)) : 0;
            int vb = ib < b.length() ? parseVersionPart(b.substring(ib, eb)) : 0;
            if (va != vb) {
                return vb > va;
            }
            ia = ea + 1;
            ib = eb + 1;
        }
        return true;
    }

    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /*************************************************************************
     * Network, SMS and reports
     *************************************************************************/

    /**
     * Checks that a server answers at the given address. Returns null when it does, else the
     * error.
     */
    public static ActionException2 openConnection(String url) {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            int status = connection.getResponseCode();
            if (status >= 400) {
                return new ActionException2(-3, url, String.valueOf(status), null);
            }
            return null;
        } catch (IOException e) {
            return new ActionException2(-32, url, e.getMessage(), null);
        } catch (RuntimeException e) {
            return new ActionException2(-32, url, e.getMessage(), null);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sends a text message through the phone's messaging API. Returns null when it was sent,
     * else the error.
     */
    public static ActionException2 sendSms(String address, String message) {
        MessageConnection connection = null;
        try {
            String url = address.startsWith("sms://") ? address : "sms://" + address;
            connection = (MessageConnection) Connector.open(url);
            TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            sms.setPayloadText(message);
            connection.send(sms);
            return null;
        } catch (IOException e) {
            return new ActionException2(-106, address, e.getMessage(), null);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Keeps the pending installation report of a download that starts now.
     */
    public static void recordDownload(Entity catalog, String url) {
        InstallationRecord.saveReport(catalog, url);
    }

    /**
     * Sends the pending installation report with its result status and the time since the
     * download started (0 when unknown).
     */
    public static void sendInstallReport(int statusCode, long startMillis) {
        long elapsed = startMillis == 0 ? 0 : System.currentTimeMillis() - startMillis;
        InstallationRecord report = InstallationRecord.sendReport(statusCode, elapsed);
        if (report != null) {
            RequestDispatcher.getInstance().enqueue(report);
        }
    }

    /**
     * Opens the page of the catalog entity that content came from. With openLink set, the
     * entity's link is handed to the platform as well.
     */
    public static void openCatalog(boolean openLink, Entity catalog) {
        if (catalog == null) {
            return;
        }
        new ScreenLauncher(catalog);
        Channel channel = Channel.find(catalog);
        if (openLink && channel != null && channel.linkUrl != null) {
            UrlLauncher2.open(channel.linkUrl);
        }
    }

    /** Tells whether the channel holds a theme (skin) rather than other content. */
    public static boolean isThemeContent(Channel channel) {
        return channel != null && channel.contentType != null
            && channel.contentType.indexOf("theme") != -1;
    }

    /**
     * Tells whether a delivered item is installed and its played state is the one given.
     */
    public static boolean checkItem(boolean played, Record item) {
        return item != null && item.getAttribute((byte) 13) != null && item.isPlayed() == played;
    }
}
