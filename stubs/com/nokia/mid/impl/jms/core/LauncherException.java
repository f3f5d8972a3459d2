/*
 * Stand-in for the phone platform's MIDlet launcher API (com.nokia.mid.impl.jms.core): a launch
 * that could not be done (-1: no such suite ready to run).
 */
package com.nokia.mid.impl.jms.core;

public class LauncherException extends Exception {

    private final int errorCode;

    public LauncherException(int errorCode) {
        super("launcher error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
