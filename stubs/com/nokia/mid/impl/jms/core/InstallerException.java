/*
 * Stand-in for the phone platform's Java installer API (com.nokia.mid.impl.jms.core): a failed
 * install, with the installer's error code (-100 storage, -160 JAR size, -180 attribute mismatch,
 * -220 invalid JAR, ...).
 */
package com.nokia.mid.impl.jms.core;

public class InstallerException extends Exception {

    private final int errorCode;

    public InstallerException(int errorCode) {
        super("installer error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
