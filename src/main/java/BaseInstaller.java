import com.nokia.mid.impl.jms.core.Installer;
import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The content installer: saves downloaded content in the download folder of the phone memory,
 * and reserves, opens and names the files of downloads. getInstance() gives the platform's
 * installer, MidletInstaller, which adds the installing and launching of MIDlets.
 */
public class BaseInstaller implements CommandListener {

    /** The folder downloads are saved in. */
    private static final String DOWNLOAD_FOLDER = "C:\\download\\";

    private static BaseInstaller instance = null;

    /**
     * The platform installer, one for the application: it keeps the state of an install between
     * the descriptor and the JAR.
     *
     * @throws ClassNotFoundException where the phone has no platform installer
     */
    public static synchronized BaseInstaller getInstance() throws ClassNotFoundException {
        if (instance == null) {
            Class.forName("com.nokia.mid.impl.jms.core.Installer");
            try {
                instance = (BaseInstaller) Class.forName("MidletInstaller").newInstance();
            } catch (InstantiationException e) {
                throw new ClassNotFoundException(e.toString());
            } catch (IllegalAccessException e) {
                throw new ClassNotFoundException(e.toString());
            }
        }
        return instance;
    }

    /**
     * Tells whether a download of this many bytes fits in the free memory, where downloads are
     * held until they are saved.
     */
    public boolean hasRoomFor(long bytes) {
        return bytes <= Runtime.getRuntime().freeMemory();
    }

    /**
     * A command on a screen that nobody waits for any more closes that screen.
     */
    public void commandAction(Command command, Displayable displayable) {
        ScreenManager.getInstance().remove(displayable);
    }

    /**
     * Saves content in the download folder under the name the key gives.
     *
     * @param key the name of the content, e.g. the file name of its link
     * @param confirm false here: the platform installer handles content it can act on at once
     * @param strict true to replace a file of the same name, false to number the new name
     * @return success (resultCode 1) with the path as title and description, else the failure
     */
    public ConnectionOptions installContent(InputStream stream, String key, boolean confirm,
            boolean strict) throws IOException, ActionException2 {
        String path = DOWNLOAD_FOLDER + validFileName(key);
        if (!strict) {
            path = freePath(path);
        }
        if (Installer.getInstaller().saveContent(stream, path, true)) {
            return new ConnectionOptions(true, 900, 1, path, path);
        }
        if (stream instanceof ProtectedStream && ((ProtectedStream) stream).isInterrupted()) {
            return new ConnectionOptions(false, 902, -108, null, null);
        }
        return new ConnectionOptions(false, 907, -102, path, null);
    }

    /**
     * The file name part of a name or path; "download" when nothing is left.
     */
    public String validFileName(String name) {
        String fileName = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return fileName.length() == 0 ? "download" : fileName;
    }

    /**
     * A new file path in the download folder for a download of the given type and size.
     *
     * @param type 1 for a JAR
     * @throws ActionException2 -9 when the download does not fit in memory
     */
    public String reserveDownloadPath(byte type, int size) throws ActionException2 {
        if (!hasRoomFor(size)) {
            throw new ActionException2(-9);
        }
        return freePath(DOWNLOAD_FOLDER + "download" + (type == 1 ? ".jar" : ".dat"));
    }

    /**
     * Opens a file for writing. The data is held until close() saves it through the platform.
     *
     * @param append keep the file's content and write after it
     * @param create a missing file may be created
     * @param replace an existing file may be written over
     * @throws IOException when the file may not be opened so
     */
    public OutputStream openOutputStream(final String path, boolean append, boolean create,
            boolean replace) throws IOException {
        File file = File.getFile(PathUtil.toFilePath(path));
        boolean exists = file != null && file.exists();
        if (file == null || (exists ? !(append || replace) : !create)) {
            throw new IOException(path);
        }
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (exists && append) {
            InputStream in = openInputStream(path);
            byte[] buffer = new byte[256];
            for (int count; (count = in.read(buffer)) != -1; ) {
                data.write(buffer, 0, count);
            }
            in.close();
        }
        return new OutputStream() {
            public void write(int b) {
                data.write(b);
            }

            public void write(byte[] b, int off, int len) {
                data.write(b, off, len);
            }

            public void close() throws IOException {
                if (!Installer.getInstaller().saveContent(
                        new ByteArrayInputStream(data.toByteArray()), PathUtil.toFilePath(path), true)) {
                    throw new IOException(path);
                }
            }
        };
    }

    public InputStream openInputStream(String path) throws IOException {
        File file = File.getFile(PathUtil.toFilePath(path));
        if (file == null || !file.exists()) {
            throw new IOException(path);
        }
        return new FileInputStream(file);
    }

    /**
     * Tells whether a time (ms), such as the expiry of delivered content, has passed.
     */
    public boolean isExpired(long time) throws SecurityException {
        return time <= System.currentTimeMillis();
    }

    /**
     * The path itself when no file is there, else the first free "name1.ext", "name2.ext", ...
     */
    private static String freePath(String path) {
        int dot = path.lastIndexOf('.') > path.lastIndexOf('\\') ? path.lastIndexOf('.') : path.length();
        String free = path;
        for (int n = 1; File.getFile(free).exists(); n++) {
            free = path.substring(0, dot) + n + path.substring(dot);
        }
        return free;
    }
}
