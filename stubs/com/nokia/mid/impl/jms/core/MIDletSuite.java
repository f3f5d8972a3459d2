/*
 * Stand-in for the phone platform's MIDlet registry API (com.nokia.mid.impl.jms.core): an
 * installed suite. As a File it is the suite's folder, "LOCATION\\NAME", which holds NAME.jad and
 * NAME.jar (see MIDletRegistry).
 */
package com.nokia.mid.impl.jms.core;

import java.io.IOException;
import java.nio.file.Files;

import com.nokia.mid.impl.jms.file.File;

public class MIDletSuite extends File {

    private final int id;
    private final String location;
    private final JADFile jad;

    MIDletSuite(int id, String location, String folder, JADFile jad) {
        super(folder);
        this.id = id;
        this.location = location;
        this.jad = jad;
    }

    /** The installed suite with this id; null when there is none. */
    public static MIDletSuite getMIDletSuite(int id) {
        return MIDletRegistry.getMIDletRegistry().getSuite(id);
    }

    /** 3 when ready to run; 8 when the install is not finished (its JAR is missing). */
    public int getMIDletStatus() {
        return toHost(getJARFilePath()).exists() ? 3 : 8;
    }

    public int getMIDletId() {
        return id;
    }

    public String getJADProperty(String key) {
        return jad.getProperty(key);
    }

    /** The MIDlet-Icon image from the JAR; null when there is none. */
    public byte[] getIcon() {
        String icon = jad.getProperty("MIDlet-Icon");
        if (icon == null) {
            return null;
        }
        try {
            byte[] jar = Files.readAllBytes(toHost(getJARFilePath()).toPath());
            return JARFile.readEntry(jar, icon.startsWith("/") ? icon.substring(1) : icon);
        } catch (IOException e) {
            return null;
        }
    }

    public int getMIDletType() {
        return jad.getMIDletType();
    }

    public String getJADFilePath() {
        return getPath() + "\\" + getName() + ".jad";
    }

    public String getJARFilePath() {
        return getPath() + "\\" + getName() + ".jar";
    }

    /**
     * Finishes an unfinished install; 0 when the suite is ready to run, -1 when its JAR is gone.
     */
    public int install(int mode) {
        return getMIDletStatus() == 3 ? 0 : -1;
    }

    String getLocation() {
        return location;
    }

    JADFile getJAD() {
        return jad;
    }
}
