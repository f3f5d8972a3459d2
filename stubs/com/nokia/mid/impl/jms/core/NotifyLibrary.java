/*
 * Stand-in for the phone platform's push notification library (com.nokia.mid.impl.jms.core): the
 * download URL a notification started the application for is the system property "notify.url".
 */
package com.nokia.mid.impl.jms.core;

public class NotifyLibrary {

    /** The URL of the notification, null when there is none. */
    public static String fetchUrl() {
        return System.getProperty("notify.url");
    }
}
