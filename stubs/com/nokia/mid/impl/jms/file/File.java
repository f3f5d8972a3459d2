/*
 * Stand-in for the phone platform's native file API (com.nokia.mid.impl.jms.file), which exists
 * only on the phone. Files live in a folder of this run: the system property "platform.root", by
 * default "platform" under java.io.tmpdir. A native path "C:\\predefjava\\x.jar" is the file
 * predefjava/x.jar of its subfolder "C"; "E:\\..." is in "E", and so on.
 */
package com.nokia.mid.impl.jms.file;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class File {

    private final String path;
    final java.io.File host;

    protected File(String path) {
        this.path = path;
        this.host = toHost(path);
    }

    /**
     * The file at a native path; null when the path names no drive.
     */
    public static File getFile(String path) {
        return toHost(path) == null ? null : new File(path);
    }

    public boolean exists() {
        return host.exists();
    }

    /**
     * The type of the file, read from its first bytes: 4 AMR, 5 AMR-WB, 6 BMP, 7 GIF, 8 JPEG,
     * 9 M4A, 10 MIDI, 11 MP3, 13 PNG, 0 unknown (then the caller looks for a MIME type name).
     *
     * @param cached whether the platform may answer from its cache; this stand-in always reads
     */
    public int getFileType(boolean cached) {
        byte[] head = new byte[12];
        try {
            InputStream in = new FileInputStream(host);
            try {
                in.read(head);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return 0;
        }
        String text = new String(head, 0, 12, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (text.startsWith("#!AMR-WB")) {
            return 5;
        } else if (text.startsWith("#!AMR")) {
            return 4;
        } else if (text.startsWith("BM")) {
            return 6;
        } else if (text.startsWith("GIF8")) {
            return 7;
        } else if ((head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8) {
            return 8;
        } else if (text.startsWith("ftypM4A", 4)) {
            return 9;
        } else if (text.startsWith("MThd")) {
            return 10;
        } else if (text.startsWith("ID3") || ((head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0)) {
            return 11;
        } else if (text.startsWith("\u0089PNG")) {
            return 13;
        }
        return 0;
    }

    /** The native path, "C:\\folder\\name.ext". */
    public String getPath() {
        return path;
    }

    public boolean delete() {
        return host.delete();
    }

    public String getName() {
        return path.substring(path.lastIndexOf('\\') + 1);
    }

    /**
     * The file of this run's folder that a native path names; null without a drive.
     */
    public static java.io.File toHost(String path) {
        if (path == null || path.length() < 2 || path.charAt(1) != ':') {
            return null;
        }
        return new java.io.File(root(), Character.toUpperCase(path.charAt(0)) + path.substring(2).replace('\\', '/'));
    }

    /** The folder of this run that holds the drives. */
    public static java.io.File root() {
        return new java.io.File(System.getProperty("platform.root",
            new java.io.File(System.getProperty("java.io.tmpdir"), "platform").getPath()));
    }
}
