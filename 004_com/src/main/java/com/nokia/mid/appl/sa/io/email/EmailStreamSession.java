/*
 * Keeps a listening local stream server connection on its own thread and holds at most one
 * accepted client socket, over which bulk data flows. create opens the server URI and starts run,
 * which loops on accepting connections; each new accept closes the previous socket and its streams
 * before replacing it. Callers open an input or output stream on the current socket. closeSocket
 * drops only that socket, while close also drops the server connection, and clearing serverConn
 * ends the accept loop. create must be called before the thread can accept anything.
 */
package com.nokia.mid.appl.sa.io.email;

import com.nokia.mid.s40.io.LocalStreamProtocolConnection;
import com.nokia.mid.s40.io.LocalStreamProtocolServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Class that is responsible for binary streaming between application
 * and protocol client. Streaming socket is created and shut down at
 * login and logout.
 */
public class EmailStreamSession extends Thread {

    /** Server connection for new local stream socket. */
    volatile LocalStreamProtocolServerConnection serverConn = null;
    /**
     * Current accepted client socket; it is null until a client connects and again after
     * closeSocket.
     */
    LocalStreamProtocolConnection streamingSocket = null;
    String uri = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    void create(String uri) throws IOException {
        this.uri = uri;
        serverConn = (LocalStreamProtocolServerConnection) Connector.open(this.uri);
        // Started only after serverConn is set, because run loops only while serverConn is
        // non-null.
        this.start();
    }

    public void close() {
        // Does nothing if create was never called or close already ran.
        if (serverConn == null) {
            return;
        }
        closeSocket();
        try {
            ((Connection) serverConn).close();
        } catch (IOException e) {
            // ignore
        }
        // Clearing serverConn makes run leave its loop at the next check. An exception from a
        // pending accept is caught inside the loop.
        serverConn = null;
    }

    /**
     * Closes client socket with streams and sets the object state ready for
     * accepting connections again.
     * 
     * @post streamingSocket == null
     */
    public void closeSocket() {
        // Does nothing when there is no server connection or no accepted socket.
        if (serverConn == null || streamingSocket == null) {
            return;
        }
        closeInputStream();
        closeOutputStream();
        try {
            ((Connection) streamingSocket).close();
        } catch (IOException e) {
            // ignore
        }
        streamingSocket = null;
    }

    public void run() {
        // serverConn is volatile so that this thread sees close clear it.
        while (serverConn != null) {
            try {
                LocalStreamProtocolConnection conn = serverConn.acceptAndOpen();
                // A newer client connection replaces the older one, closing it and its streams
                // first.
                closeSocket();
                streamingSocket = conn;
            } catch (Exception e) {
                // close called
            }
        }

    }

    public LocalStreamProtocolConnection getStreamingSocket() {
        return streamingSocket;
    }

    public String getUri() {
        return uri;
    }

    public InputStream openInputStream() throws IOException {
        closeOutputStream();
        inputStream = ((InputConnection) streamingSocket).openInputStream();
        return inputStream;
    }

    public OutputStream openOutputStream() throws IOException {
        // Closes any previous output stream before opening a new one, so only one is tracked at a
        // time.
        closeOutputStream();
        outputStream = ((OutputConnection) streamingSocket).openOutputStream();
        return outputStream;
    }

    private void closeInputStream() {
        if (inputStream == null) {
            return;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            // ignore
        }
        inputStream = null;
    }

    private void closeOutputStream() {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            // ignore
        }
        outputStream = null;
    }
}
