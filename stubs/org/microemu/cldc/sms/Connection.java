/*
 * Stand-in for the device side of the phone's SMS service (JSR-120 "sms://" connections) in
 * MicroEmulator, whose own connection discards every message. It takes each message sent,
 * records its address and text in SENT (for tests), prints one line per message and, when the
 * system property "sms.outbox" names a file, appends "address<TAB>text" lines to it.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    /** Every message sent, as String[] { address, text }. */
    public static final Vector SENT = new Vector();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        int scheme = name.indexOf("://");
        connection.address = scheme == -1 ? name : name.substring(scheme + 3);
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages are supported: " + type);
        }
        return new Text(to);
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no incoming messages");
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        if (to == null || to.length() == 0) {
            throw new IOException("no recipient");
        }
        String text = ((TextMessage) message).getPayloadText();
        SENT.addElement(new String[] { to, text });
        System.out.println("SMS to " + to + ": " + text);
        String outbox = System.getProperty("sms.outbox");
        if (outbox != null) {
            OutputStream out = new FileOutputStream(outbox, true);
            try {
                out.write((to + "\t" + text + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;
        private final Date timestamp = new Date();

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
