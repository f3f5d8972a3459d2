/*
 * Stand-in for the phone platform's Java installer API (com.nokia.mid.impl.jms.core): saves
 * content and installs MIDlet suites into the run's folder (see File and MIDletRegistry).
 */
package com.nokia.mid.impl.jms.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import com.nokia.mid.impl.jms.file.File;

public class Installer {

    private static final Installer INSTALLER = new Installer();

    public static Installer getInstaller() {
        return INSTALLER;
    }

    /**
     * Saves the stream's content in a file. False when a file is there and may not be replaced,
     * or when reading the stream failed (the partial file is then removed).
     *
     * @throws IOException when the file could not be written
     */
    public boolean saveContent(InputStream in, String path, boolean replace) throws IOException {
        java.io.File file = File.toHost(path);
        if (file == null) {
            throw new IOException("no drive in " + path);
        }
        if (file.exists() && !replace) {
            return false;
        }
        file.getParentFile().mkdirs();
        OutputStream out = Files.newOutputStream(file.toPath());
        try {
            byte[] buffer = new byte[4096];
            while (true) {
                int count;
                try {
                    count = in.read(buffer);
                } catch (IOException e) {
                    out.close();
                    file.delete();
                    return false;
                }
                if (count == -1) {
                    return true;
                }
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Installs the suite in installPath after the checks of MIDP: the JAR must be a JAR with a
     * manifest (-220), of the descriptor's MIDlet-Jar-Size (-160), whose name, vendor and version
     * are the descriptor's (-180); -100 when it could not be stored. The stand-in checks no
     * signatures, so trusted changes nothing.
     */
    public MIDletSuite install(String installPath, JADFile jad, JARFile jar, boolean trusted)
            throws InstallerException {
        Hashtable manifest = jar.getManifest();
        if (manifest == null) {
            throw new InstallerException(-220);
        }
        if (Integer.parseInt(jad.getProperty("MIDlet-Jar-Size").trim()) != jar.bytes.length) {
            throw new InstallerException(-160);
        }
        String[] keys = { "MIDlet-Name", "MIDlet-Vendor", "MIDlet-Version" };
        for (int i = 0; i < keys.length; i++) {
            if (!jad.getProperty(keys[i]).equals(manifest.get(keys[i]))) {
                throw new InstallerException(-180);
            }
        }
        try {
            MIDletSuite suite = MIDletRegistry.getMIDletRegistry().add(installPath, jad, jar);
            System.out.println("Installer: " + jad.getProperty("MIDlet-Name") + " " + jad.getProperty("MIDlet-Version")
                + " (" + jar.mimeType + ") installed as suite " + suite.getMIDletId() + " in " + suite.getPath());
            return suite;
        } catch (IOException e) {
            throw new InstallerException(-100);
        }
    }
}
