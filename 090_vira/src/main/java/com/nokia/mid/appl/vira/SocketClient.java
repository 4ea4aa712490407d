package com.nokia.mid.appl.vira;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class SocketClient
implements ActionHandler, Runnable {

    private SocketConnection socket = null;

    private InputStream input;

    private OutputStream output;

    private ItemListener listener;

    /**
     * 0 while the connection is active, 1 once a stop is requested, 2 after the reader loop has
     * closed the streams.
     */
    private int state = 0;

    private final int[] stateLock;

    private final int[] writeLock;

    private final int[] readLock;
    /**
     * Attached to every received TlvMessage; the socket itself connects to the address passed to
     * handle.
     */
    private final String address;

    /**
     * Only asks the reader loop to stop at its next check; a read already blocked is not
     * interrupted.
     */
    @Override
	public void onComplete() {
        setState(1);
    }

    public SocketClient(String address) {
        stateLock = new int[0];
        writeLock = new int[0];
        readLock = new int[0];
        this.address = address;
    }

    @Override
	public synchronized boolean handle(String address, ItemListener callback) {
        if (address == null || callback == null) {
            return false;
        }
        setState(1);
        closeStreams();

        try {
            socket = (SocketConnection) Connector.open(new StringBuffer()
            .append("socket://").append(address.trim()).toString());
            synchronized (readLock) {
                input = socket.openInputStream();
            }
            synchronized (writeLock) {
                output = socket.openOutputStream();
            }
            listener = callback;
            setState(0);
            new Thread(this, "ControlConnectionThread").start();
            return true;
        } catch (IOException e) {
        } catch (SecurityException e) {
        } catch (IllegalArgumentException e) {
        }
        return false;
    }

    @Override
	public void onNode(final TlvMessage pdu) {
        // The write runs off the caller's thread, so PDUs sent concurrently may reach the socket
        // in any order.
        ThreadPool.execute(new Runnable() {
            @Override
			public void run() {
                writePdu(pdu);
            }
        }, "sendPDU");
    }

    private int getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    private void setState(int newState) {
        synchronized (stateLock) {
            state = newState;
        }
    }

    @Override
	public void run() {
        try {
            while (getState() != 1) {
                TlvMessage pdu = readPdu();
                // A short read yields null; it and a parse status other than 0 are reported as
                // onEnd, and the loop ends only when state becomes 1.
                if (pdu == null || pdu.getParseStatus() != 0) {
                    listener.onEnd();
                } else {
                    listener.onItem(pdu);
                }
            }
            setState(2);
            closeStreams();
        } catch (Exception e) {
            // onEnd is reported only for failures while still active, not during a requested stop.
            boolean active = getState() == 0;
            setState(2);
            closeStreams();
            if (active) {
                listener.onEnd();
            }
        }
    }

    /**
     * The first 4 bytes carry the total PDU length including themselves: a length of 10 reads 6
     * more bytes at offset 4. A length under 4 is rejected and a short read at either stage
     * returns null.
     */
    private TlvMessage readPdu()
    throws IOException {
        TlvMessage tlv = null;
        byte[] data = new byte[4];

        if (readFully(data, data.length, 0) == data.length) {
            int len = TlvMessage.readLength(data);
            if (len < data.length) {
                throw new IOException("Invalid PDU length: " + len);
            }
            byte[] buf = new byte[len];
            System.arraycopy(data, 0, buf, 0, data.length);
            if (readFully(buf, len - data.length, data.length) == (len - data.length)) {
                tlv = new TlvMessage(buf, address);
            }
        }
        return tlv;
    }

    /**
     * Returns less than count only when the stream ends first.
     */
    private int readFully(byte[] buffer, int count, int offset)
    throws IOException {
        int readCount = 0;
        synchronized (readLock) {
            while ((count - readCount) > 0) {
                int num = input.read(buffer, readCount + offset, count - readCount);
                if (num < 0) {
                    break;
                }
                readCount += num;
            }
        }
        return readCount;
    }

    private void writePdu(TlvMessage pdu) {
        byte[] data = pdu.toBytes();
        try {
            synchronized (writeLock) {
                output.write(data);
            }
        } catch (IOException e) {
            // A failed write is reported only while the connection is still active.
            if (getState() == 0) {
                listener.onEnd();
            }
        }
    }

    /**
     * Closes input, output and socket in that order; each is nulled even when its close throws.
     */
    private void closeStreams() {
        synchronized (readLock) {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    input = null;
                }
            }
        }
        synchronized (writeLock) {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    output = null;
                }
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                socket = null;
            }
        }
    }

}
