import com.nokia.mid.impl.jms.core.JADFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The download task of playlist entries: prepare() sets up one entry, run() downloads its link
 * and installs it (a JAD and its JAR, or a JAR, through the platform installer) or saves it in the
 * download folder. It reports the states (0 connecting, 1 downloading, 2 saving), the progress,
 * one ConnectionOptions result (addEvent) and then completion or failure to the listener. It runs
 * on a thread of its own, since the installer waits for the user's answers.
 */
public final class StreamFactory implements Runnable {

    private Record item = null;
    private QueryListener listener = null;
    private HttpConnection connection = null;
    private ProtectedStream stream = null;
    /** The HTTP status of the last failed request. */
    private int status = 0;
    private boolean cancelled = false;

    /**
     * The kind of content a MIME type names: 1 JAR, 2 JAD, 12 DRM message, 13 DRM content,
     * 0 anything else (also the install location type of a MIDlet with no other information).
     */
    public static byte getType(String type) {
        if (type == null) {
            return 0;
        } else if (type.startsWith("application/java-archive")) {
            return 1;
        } else if (type.startsWith("text/vnd.sun.j2me.app-descriptor")) {
            return 2;
        } else if (type.startsWith("application/vnd.oma.drm.message")) {
            return 12;
        } else if (type.startsWith("application/vnd.oma.drm.content")) {
            return 13;
        }
        return 0;
    }

    /**
     * Sets up the download of one entry.
     *
     * @param catalog the entity the entry was bought from (the caller reports against it)
     * @return false when the entry has no link to download
     */
    public synchronized boolean prepare(Entity catalog, Record item, QueryListener listener) {
        if (item.getUrl() == null) {
            return false;
        }
        this.item = item;
        this.listener = listener;
        cancelled = false;
        stream = null;
        return true;
    }

    public void run() {
        ConnectionOptions result;
        try {
            result = install(item.getUrl());
        } catch (ClassNotFoundException e) {
            // No platform installer: -107 hands the link to the platform.
            result = new ConnectionOptions(false, 906, -107, null, null);
        } catch (ActionException2 e) {
            result = new ConnectionOptions(false, e.errorCode == -108 ? 902 : e.errorCode == -9 ? 901 : 903,
                e.errorCode, e.errorCode == -3 ? String.valueOf(status) : null, null);
        } catch (IOException e) {
            if (stream != null && stream.isInterrupted()) {
                result = new ConnectionOptions(false, 902, -108, null, null);
            } else {
                result = new ConnectionOptions(false, 903, stream == null ? -5 : -104, null, null);
            }
        } finally {
            close();
        }
        listener.addEvent(result);
        if (result.enabled) {
            listener.onDataReceived(this, null);
        } else {
            listener.onError(this, new ActionException2(result.resultCode));
        }
    }

    /**
     * Stops the download; the installer then reports the cancel.
     */
    public synchronized void cancel() {
        cancelled = true;
        if (stream != null) {
            stream.interrupt();
        }
    }

    private ConnectionOptions install(String url)
            throws IOException, ActionException2, ClassNotFoundException {
        listener.onStateChange(this, (short) 0);
        open(url);
        byte type = getType(connection.getType());
        if (type == 2) {
            // The descriptor is checked and confirmed first, then its JAR is fetched.
            ByteArrayOutputStream jad = new ByteArrayOutputStream();
            InputStream in = openStream();
            byte[] buffer = new byte[256];
            for (int count; (count = in.read(buffer)) != -1; ) {
                jad.write(buffer, 0, count);
            }
            String text = new String(jad.toByteArray(), "UTF-8");
            MidletInstaller installer = (MidletInstaller) BaseInstaller.getInstance();
            ConnectionOptions options = installer.installJadContent(text, type, url);
            if (!options.enabled) {
                return options;
            }
            String jarUrl = new JADFile(text.getBytes(), url).getProperty("MIDlet-Jar-URL");
            open(jarUrl);
            listener.onStateChange(this, (short) 1);
            return installer.installFromStream(openStream(), text, jarUrl, getType(connection.getType()));
        } else if (type == 1) {
            listener.onStateChange(this, (short) 1);
            return ((MidletInstaller) BaseInstaller.getInstance()).installFromStream(openStream(), "", url, type);
        }
        BaseInstaller installer = BaseInstaller.getInstance();
        String name = item.toString();
        if (name.indexOf('?') != -1) {
            name = name.substring(0, name.indexOf('?'));
        }
        listener.onStateChange(this, (short) 2);
        return installer.installContent(openStream(), name, false, false);
    }

    /**
     * Connects to the link, closing an earlier connection.
     *
     * @throws ActionException2 -3 when the server does not answer 200 (status keeps its code)
     */
    private void open(String url) throws IOException, ActionException2 {
        close();
        connection = (HttpConnection) Connector.open(url);
        if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            status = connection.getResponseCode();
            throw new ActionException2(-3, url, String.valueOf(status), null);
        }
    }

    private synchronized InputStream openStream() throws IOException {
        stream = new ProtectedStream(connection.openInputStream(), connection.getLength(), listener);
        if (cancelled) {
            stream.interrupt();
        }
        return stream;
    }

    private void close() {
        try {
            if (stream != null) {
                stream.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        stream = null;
        connection = null;
    }
}
