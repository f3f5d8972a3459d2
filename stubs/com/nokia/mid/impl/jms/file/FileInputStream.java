/*
 * Stand-in for the phone platform's native file API (com.nokia.mid.impl.jms.file): reads a file
 * of the run's folder (see File).
 */
package com.nokia.mid.impl.jms.file;

import java.io.FileNotFoundException;

public class FileInputStream extends java.io.FileInputStream {

    public FileInputStream(File file) throws FileNotFoundException {
        super(file.host);
    }
}
