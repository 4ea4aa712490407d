/*
 * Stand-in for the phone's SMS service (WMA, JSR-120 "sms:" connections): MicroEmulator's own
 * org.microemu.cldc.sms.Connection (microemu-jsr-120) opens nothing. This one delivers text and
 * binary messages (spool files *.sms and *.bin) between emulators on this machine through a spool directory,
 * ${java.io.tmpdir}/sms/<number>/<port>/. Each phone's number is the system property sms.number
 * (default 5550100). "sms://<number>:<port>" sends to that phone ("sms://<number>", with no port,
 * to its inbox, port 0); "sms://:<port>" receives what is
 * sent to this phone's number and port, each message with the sender's address
 * "sms://<sender number>:<port>".
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection, Runnable {

    private static int sequence;

    private String number;

    private String address;

    private String port;

    private boolean server;

    private final Vector received = new Vector();

    private MessageListener listener;

    private boolean closed;

    /** The emulator makes one instance per Connector.open and opens it with the URL. */
    public javax.microedition.io.Connection open(String name) throws IOException {
        number = System.getProperty("sms.number", "5550100");
        if (name.startsWith("sms://") && name.indexOf(':', "sms://".length()) < 0) {
            name = name + ":0";
        }
        address = name;
        int colon = name.indexOf(':', "sms://".length());
        if (!name.startsWith("sms://") || colon < 0) {
            throw new IllegalArgumentException("Invalid address " + name);
        }
        port = name.substring(colon + 1);
        server = colon == "sms://".length();
        if (server) {
            inbox(number, port).mkdirs();
            Thread poller = new Thread(this, "sms " + number + ":" + port);
            poller.setDaemon(true);
            poller.start();
        }
        return this;
    }

    private static File inbox(String number, String port) {
        return new File(new File(new File(System.getProperty("java.io.tmpdir"), "sms"), number), port);
    }

    public Message newMessage(String type) {
        return newMessage(type, server ? null : address);
    }

    public Message newMessage(String type, String address) {
        if (BINARY_MESSAGE.equals(type)) {
            return new Binary(address, null);
        }
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("Only text and binary messages: " + type);
        }
        return new Text(address, null);
    }

    /**
     * Always 1 in this stub, whatever the payload's size or type, unlike WMA, where
     * numberOfSegments gives the number of segments the message needs and 0 when it cannot be
     * sent.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    /**
     * This stub sends even after close(), unlike WMA, where send on a closed connection throws
     * IOException.
     */
    public void send(Message message) throws IOException, InterruptedIOException {
        String to = message.getAddress();
        if (to != null && to.startsWith("sms://") && to.indexOf(':', "sms://".length()) < 0) {
            // "sms://<number>", with no port: to that phone's inbox, as open() takes it.
            to = to + ":0";
        }
        int colon = to == null ? -1 : to.indexOf(':', "sms://".length());
        if (colon <= "sms://".length() || !to.startsWith("sms://")) {
            throw new IllegalArgumentException("Invalid address " + to);
        }
        String toPort = to.substring(colon + 1);
        File dir = inbox(to.substring("sms://".length(), colon), toPort);
        dir.mkdirs();
        String name;
        synchronized (Connection.class) {
            name = System.currentTimeMillis() + "-" + (sequence++) + "-" + number;
        }
        File tmp = new File(dir, name + ".tmp");
        boolean binary = message instanceof BinaryMessage;
        byte[] body = binary ? ((BinaryMessage) message).getPayloadData() : null;
        if (!binary) {
            String text = ((TextMessage) message).getPayloadText();
            body = (text == null ? "" : text).getBytes("UTF-8");
        }
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(("sms://" + number + ":" + toPort + "\n").getBytes("UTF-8"));
            out.write(body == null ? new byte[0] : body);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(new File(dir, name + (binary ? ".bin" : ".sms")))) {
            throw new IOException("Not sent to " + to);
        }
    }

    public Message receive() throws IOException, InterruptedIOException {
        if (!server) {
            throw new IOException("Not a server connection");
        }
        synchronized (received) {
            while (received.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("Connection closed");
                }
                try {
                    received.wait(200);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            Message m = (Message) received.elementAt(0);
            received.removeElementAt(0);
            return m;
        }
    }

    /**
     * The listener is stored whatever the connection's state in this stub, unlike WMA, where
     * setMessageListener throws IOException on a closed connection or on a client connection.
     */
    public void setMessageListener(MessageListener l) throws IOException {
        listener = l;
    }

    public void close() throws IOException {
        closed = true;
    }

    /** Takes the messages that arrive in this phone's inbox, oldest first. */
    public void run() {
        File dir = inbox(number, port);
        while (!closed) {
            String[] names = dir.list();
            if (names != null) {
                Arrays.sort(names);
                for (int i = 0; i < names.length; i++) {
                    if (names[i].endsWith(".sms") || names[i].endsWith(".bin")) {
                        take(new File(dir, names[i]));
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void take(File file) {
        try {
            byte[] data = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                for (int n = 0, r = 0; n < data.length && r >= 0; n += r) {
                    r = in.read(data, n, data.length - n);
                }
            } finally {
                in.close();
            }
            file.delete();
            int nl = 0;
            while (data[nl] != '\n') {
                nl++;
            }
            String from = new String(data, 0, nl, "UTF-8");
            synchronized (received) {
                if (file.getName().endsWith(".bin")) {
                    received.addElement(new Binary(from, Arrays.copyOfRange(data, nl + 1, data.length)));
                } else {
                    received.addElement(new Text(from, new String(data, nl + 1, data.length - nl - 1, "UTF-8")));
                }
                received.notifyAll();
            }
            MessageListener l = listener;
            if (l != null) {
                l.notifyIncomingMessage(this);
            }
        } catch (IOException e) {
            // Taken again on the next pass.
        }
    }

    /** A binary message: its address is the recipient's when sent, the sender's when received. */
    static class Binary implements BinaryMessage {

        private String address;

        private byte[] data;

        private final Date timestamp = new Date();

        Binary(String address, byte[] data) {
            this.address = address;
            this.data = data;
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

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }
    }

    /** A text message: its address is the recipient's when sent, the sender's when received. */
    static class Text implements TextMessage {

        private String address;

        private String text;

        private final Date timestamp = new Date();

        Text(String address, String text) {
            this.address = address;
            this.text = text;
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
