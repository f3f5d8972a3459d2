/*
 * Stand-in for the phone platform's Java installer API (com.nokia.mid.impl.jms.core): an
 * application descriptor, parsed from its "Key: value" lines. This stand-in checks no signatures,
 * so every descriptor counts as unsigned (MIDlet type 1, no signer).
 */
package com.nokia.mid.impl.jms.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.nokia.mid.impl.jms.file.File;

public class JADFile {

    /** The attributes a descriptor must have (MIDP 2.0). */
    private static final String[] REQUIRED = { "MIDlet-Name", "MIDlet-Vendor", "MIDlet-Version",
        "MIDlet-Jar-URL", "MIDlet-Jar-Size" };

    private final Hashtable properties;
    private int errorCode = 0;

    /**
     * @param url where the descriptor came from: a relative MIDlet-Jar-URL is resolved against it
     */
    public JADFile(byte[] content, String url) {
        this(parse(new String(content, StandardCharsets.UTF_8)));
        String jarUrl = getProperty("MIDlet-Jar-URL");
        if (jarUrl != null && url != null && jarUrl.indexOf("://") == -1) {
            properties.put("MIDlet-Jar-URL", url.substring(0, url.lastIndexOf('/') + 1) + jarUrl);
        }
    }

    /**
     * Reads the descriptor file at a native path.
     *
     * @throws IllegalArgumentException when there is no readable file there
     */
    public JADFile(String jadFilePath) {
        this(parse(read(jadFilePath)));
    }

    JADFile(Hashtable properties) {
        this.properties = properties;
    }

    /**
     * Checks the required attributes. True when they are there: the error code is then 1, or
     * -301 when installed suites have push connections of this one. False with code -200 else.
     */
    public boolean validate() {
        for (int i = 0; i < REQUIRED.length; i++) {
            if (getProperty(REQUIRED[i]) == null || getProperty(REQUIRED[i]).length() == 0) {
                errorCode = -200;
                return false;
            }
        }
        try {
            Integer.parseInt(getProperty("MIDlet-Jar-Size"));
        } catch (NumberFormatException e) {
            errorCode = -200;
            return false;
        }
        errorCode = getConflictingMIDlets() == null ? 1 : -301;
        return true;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Hashtable getAllProperties() {
        return properties;
    }

    /**
     * The installed suites (other than this one's earlier version) that registered one of this
     * descriptor's push connections (MIDlet-Push-n); null when there are none.
     */
    public MIDletSuite[] getConflictingMIDlets() {
        Vector found = new Vector();
        Vector push = pushConnections(properties);
        for (Enumeration e = MIDletRegistry.getMIDletRegistry().suites(); e.hasMoreElements(); ) {
            MIDletSuite suite = (MIDletSuite) e.nextElement();
            Hashtable other = suite.getJAD().properties;
            boolean same = getProperty("MIDlet-Name").equals(other.get("MIDlet-Name"))
                && getProperty("MIDlet-Vendor").equals(other.get("MIDlet-Vendor"));
            Vector otherPush = pushConnections(other);
            for (int i = 0; !same && i < push.size(); i++) {
                if (otherPush.contains(push.elementAt(i))) {
                    found.addElement(suite);
                    break;
                }
            }
        }
        if (found.isEmpty()) {
            return null;
        }
        MIDletSuite[] suites = new MIDletSuite[found.size()];
        found.copyInto(suites);
        return suites;
    }

    public String getProperty(String key) {
        return (String) properties.get(key);
    }

    public int getMIDletType() {
        return 1;
    }

    public String getSignerOrg() {
        return null;
    }

    /** The descriptor as "Key: value" lines. */
    String toText() {
        StringBuffer text = new StringBuffer();
        for (Enumeration e = properties.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            text.append(key).append(": ").append(properties.get(key)).append('\n');
        }
        return text.toString();
    }

    /**
     * "Key: value" lines; a line starting with a space continues the one before (as in a JAR
     * manifest).
     */
    static Hashtable parse(String text) {
        Hashtable properties = new Hashtable();
        String key = null;
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith(" ") && key != null) {
                properties.put(key, properties.get(key) + line.substring(1));
            } else if (line.indexOf(':') > 0) {
                key = line.substring(0, line.indexOf(':')).trim();
                properties.put(key, line.substring(line.indexOf(':') + 1).trim());
            }
        }
        return properties;
    }

    private static String read(String path) {
        java.io.File file = File.toHost(path);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("no descriptor at " + path);
        }
    }

    private static Vector pushConnections(Hashtable properties) {
        Vector connections = new Vector();
        for (Enumeration e = properties.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            if (key.startsWith("MIDlet-Push-")) {
                String value = (String) properties.get(key);
                connections.addElement(value.substring(0, value.indexOf(',') == -1 ? value.length() : value.indexOf(',')).trim());
            }
        }
        return connections;
    }
}
