/*
 * Stand-in for the phone platform's MIDlet registry API (com.nokia.mid.impl.jms.core): the suites
 * installed in the run's folder (see File). The list is kept in "registry.txt" of that folder,
 * one "id<TAB>location<TAB>suite folder" line each, so installs survive a restart; each suite's
 * folder holds its descriptor and JAR.
 */
package com.nokia.mid.impl.jms.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileSystem;

public class MIDletRegistry {

    private static MIDletRegistry registry = null;

    private final java.io.File root;
    private final Vector suites = new Vector();

    private MIDletRegistry(java.io.File root) {
        this.root = root;
        java.io.File list = new java.io.File(root, "registry.txt");
        if (!list.exists()) {
            return;
        }
        try {
            List lines = Files.readAllLines(list.toPath(), StandardCharsets.UTF_8);
            for (int i = 0; i < lines.size(); i++) {
                String[] fields = ((String) lines.get(i)).split("\t");
                if (fields.length == 3) {
                    String name = fields[2].substring(fields[2].lastIndexOf('\\') + 1);
                    suites.addElement(new MIDletSuite(Integer.parseInt(fields[0]), fields[1], fields[2],
                        new JADFile(fields[2] + "\\" + name + ".jad")));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("registry not readable: " + list, e);
        }
    }

    /** The registry of the run's folder (read again when the folder was changed). */
    public static synchronized MIDletRegistry getMIDletRegistry() {
        if (registry == null || !registry.root.equals(File.root())) {
            registry = new MIDletRegistry(File.root());
        }
        return registry;
    }

    /** The installed suite of that vendor and name; null when there is none. */
    public synchronized MIDletSuite findMIDletSuite(String vendor, String name) {
        for (int i = 0; i < suites.size(); i++) {
            MIDletSuite suite = (MIDletSuite) suites.elementAt(i);
            if (vendor.equals(suite.getJADProperty("MIDlet-Vendor"))
                    && name.equals(suite.getJADProperty("MIDlet-Name"))) {
                return suite;
            }
        }
        return null;
    }

    /** The folder the suite was installed in (the install path it was given); null if unknown. */
    public String getMIDletLocation(int midletId) {
        MIDletSuite suite = getSuite(midletId);
        return suite == null ? null : suite.getLocation();
    }

    synchronized MIDletSuite getSuite(int id) {
        for (int i = 0; i < suites.size(); i++) {
            if (((MIDletSuite) suites.elementAt(i)).getMIDletId() == id) {
                return (MIDletSuite) suites.elementAt(i);
            }
        }
        return null;
    }

    synchronized Enumeration suites() {
        return ((Vector) suites.clone()).elements();
    }

    /**
     * Stores the suite's descriptor and JAR in LOCATION\\NAME and registers it: a new id, or the
     * id of the installed suite of the same vendor and name, which it replaces.
     */
    synchronized MIDletSuite add(String location, JADFile jad, JARFile jar) throws IOException {
        MIDletSuite old = findMIDletSuite(jad.getProperty("MIDlet-Vendor"), jad.getProperty("MIDlet-Name"));
        int id = 1;
        for (int i = 0; i < suites.size(); i++) {
            id = Math.max(id, ((MIDletSuite) suites.elementAt(i)).getMIDletId() + 1);
        }
        if (old != null) {
            id = old.getMIDletId();
            suites.removeElement(old);
        }
        String folder = location + "\\" + FileSystem.makeAValidFileName(jad.getProperty("MIDlet-Name"));
        MIDletSuite suite = new MIDletSuite(id, location, folder, jad);
        java.io.File jadFile = File.toHost(suite.getJADFilePath());
        jadFile.getParentFile().mkdirs();
        Files.write(jadFile.toPath(), jad.toText().getBytes(StandardCharsets.UTF_8));
        Files.write(File.toHost(suite.getJARFilePath()).toPath(), jar.bytes);
        suites.addElement(suite);
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < suites.size(); i++) {
            MIDletSuite s = (MIDletSuite) suites.elementAt(i);
            list.append(s.getMIDletId()).append('\t').append(s.getLocation()).append('\t').append(s.getPath()).append('\n');
        }
        root.mkdirs();
        Files.write(new java.io.File(root, "registry.txt").toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
        return suite;
    }
}
