/*
 * Stand-in for the phone platform's MIDlet launcher API (com.nokia.mid.impl.jms.core). It starts
 * nothing: it records each launch (LAUNCHED, the suites) for tests and prints a line for it and
 * for each content hand-over.
 */
package com.nokia.mid.impl.jms.core;

import java.util.Vector;

import com.nokia.mid.impl.jms.file.File;

public class Launcher {

    /** The suites launched, in order. */
    public static final Vector LAUNCHED = new Vector();

    private static final Launcher LAUNCHER = new Launcher();

    public static Launcher getLauncher() {
        return LAUNCHER;
    }

    /**
     * Launches a MIDlet of an installed suite.
     *
     * @param midlet the MIDlet's class, null for the suite's first (MIDlet-1)
     * @param arguments what the MIDlet is started with, may be null
     * @throws LauncherException -1 when there is no suite with that id ready to run
     */
    public void launchMIDlet(int midletId, String midlet, String arguments) throws LauncherException {
        MIDletSuite suite = MIDletSuite.getMIDletSuite(midletId);
        if (suite == null || suite.getMIDletStatus() != 3) {
            throw new LauncherException(-1);
        }
        LAUNCHED.addElement(suite);
        System.out.println("Launcher: launch suite " + midletId + " (" + suite.getJADProperty("MIDlet-Name") + "), "
            + (midlet != null ? midlet : "MIDlet-1") + (arguments != null ? " with " + arguments : ""));
    }

    /**
     * Hands a file to the platform's application for its type.
     *
     * @throws IllegalArgumentException when there is no such file
     */
    public static void handleContent(String path) {
        File file = File.getFile(path);
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("no file " + path);
        }
        System.out.println("Launcher: open " + file.getPath());
    }
}
