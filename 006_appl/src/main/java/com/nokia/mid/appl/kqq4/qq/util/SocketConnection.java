/*
 * Runs one stream connection on a thread of its own. open() only records the address, id and
 * listener, and connect() starts run(), which opens the streams, sets connected, then hands each
 * read of up to 1024 bytes to listener.onData on that thread. send() writes on the caller's thread
 * under the object's lock and needs run() to have opened the output first. Failures go through
 * fail(), which closes the connection and calls onError with code 1.
 */
package com.nokia.mid.appl.kqq4.qq.util;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A socket:// connection: connect() opens it and starts a reader thread that hands each read to
 * the listener; send() writes on the caller's thread.
 */
public final class SocketConnection implements Runnable {
    public int id;
    private String address;
    private SocketListener listener;
    private StreamConnection connection;
    private InputStream in;
    private OutputStream out;
    private volatile boolean connected;

    public void setAddress(String address) {
        this.address = address;
    }

    public void open(String address, int id, int flags, SocketListener listener) {
        if (address != null) {
            this.address = address;
        }
        this.id = id;
        this.listener = listener;
    }

    public void connect() {
        new Thread(this).start();
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized void send(byte[] data) {
        try {
            out.write(data);
            out.flush();
        } catch (Exception e) {
            fail(e);
        }
    }

    public void close() {
        connected = false;
        try {
            if (connection != null) {
                if (in != null) in.close();
                if (out != null) out.close();
                connection.close();
            }
        } catch (Exception e) {
            // already closed
        }
    }

    public void run() {
        try {
            connection = (StreamConnection) Connector.open(address);
            in = connection.openInputStream();
            out = connection.openOutputStream();
            connected = true;
            byte[] buffer = new byte[1024];
            int n;
            while (connected && (n = in.read(buffer)) > 0) {
                // The same buffer is reused on every read, so the listener must copy the first n
                // bytes before returning.
                listener.onData(buffer, n, this);
            }
            // The stream ended while still connected, meaning the peer closed it; this is reported
            // as an end-of-file error.
            if (connected) {
                fail(new java.io.EOFException());
            }
        } catch (Exception e) {
            // An exception after close() has cleared connected is dropped; out still null means
            // the open itself failed, which is reported.
            if (connected || out == null) {
                fail(e);
            }
        }
    }

    private void fail(Exception e) {
        // Read before close() clears the flag, so onError fires only for a live connection or one
        // that never got its output stream.
        boolean was = connected;
        close();
        if (listener != null && (was || out == null)) {
            listener.onError(1, e.toString(), this);
        }
    }
}
