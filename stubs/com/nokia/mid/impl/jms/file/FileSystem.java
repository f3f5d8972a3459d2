/*
 * Stand-in for the phone platform's native file API (com.nokia.mid.impl.jms.file): folders and
 * names of the run's folder (see File).
 */
package com.nokia.mid.impl.jms.file;

public class FileSystem {

    private static final FileSystem FILE_SYSTEM = new FileSystem();

    public static FileSystem getFileSystem() {
        return FILE_SYSTEM;
    }

    /** Creates the folder and those above it; false when it could not be created. */
    public boolean mkdirs(String path) {
        java.io.File folder = File.toHost(path);
        return folder != null && (folder.isDirectory() || folder.mkdirs());
    }

    /**
     * Renames (moves) a file; 0 on success, -1 when it failed.
     */
    public int rename(String from, String to) {
        java.io.File source = File.toHost(from);
        java.io.File target = File.toHost(to);
        return source != null && target != null && !target.exists() && source.renameTo(target) ? 0 : -1;
    }

    /**
     * The name with every character that a file name may not hold replaced by '_'.
     */
    public static String makeAValidFileName(String name) {
        StringBuffer valid = new StringBuffer(name);
        for (int i = 0; i < valid.length(); i++) {
            if (valid.charAt(i) < ' ' || "\\/:*?\"<>|".indexOf(valid.charAt(i)) != -1) {
                valid.setCharAt(i, '_');
            }
        }
        return valid.toString();
    }
}
