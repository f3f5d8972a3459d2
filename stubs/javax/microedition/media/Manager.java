/*
 * Stand-in for the phone's media player (JSR-135 javax.microedition.media.Manager). It takes the
 * place of the MIDP library's audio-only Manager, which names no protocols and creates no player
 * for video, images or a locator. Its players (ContentPlayer) do the work of a player computed from
 * the content, but decode nothing and give no sound. Only the members the application calls.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.microemu.MIDletBridge;

public final class Manager {

    /** The protocols of the locators createPlayer(String) reads. */
    private static final String[] PROTOCOLS = { "http" };

    private Manager() {
    }

    /** The protocols for a content type the players take (audio, video, image), or all for null. */
    public static String[] getSupportedProtocols(String contentType) {
        return contentType == null || isMedia(contentType) ? PROTOCOLS : new String[0];
    }

    /** Reads an http:// locator; any other, or one that gives no content, is a MediaException. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!locator.startsWith("http://")) {
            throw new MediaException("Unsupported protocol: " + locator);
        }
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(locator);
            in = connection.openInputStream();
            String type = connection.getType();
            return createPlayer(in, type == null ? null : type.split(";")[0].trim());
        } catch (IOException e) {
            throw new MediaException("Cannot read " + locator + ": " + e);
        } finally {
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /** Reads the whole stream and returns an unrealized player for it. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type == null || !isMedia(type)) {
            throw new MediaException("Unsupported content type: " + type);
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) != -1;) {
            content.write(buffer, 0, n);
        }
        Player player = new ContentPlayer(type, content.toByteArray());
        // The emulator closes the players it knows of when the MIDlet ends.
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    private static boolean isMedia(String type) {
        return type.startsWith("audio/") || type.startsWith("video/") || type.startsWith("image/");
    }
}
