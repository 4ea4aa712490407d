/*
 * Keeps one socket connection that exchanges length-prefixed TlvMessage frames with a
 * SessionWorker. connect closes any earlier socket, opens a new one and starts a reader thread;
 * that thread passes each good frame to the listener's receive and reports bad frames or read
 * failures through resetAndNotify. Each send is written on a pool thread. The state field is 0
 * while running, 1 once a stop is requested and 2 when the reader loop has ended.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class ControlConnection implements Runnable
{
    private SocketConnection socket = null;

    private InputStream inputStream;

    private OutputStream outputStream;

    private SessionWorker listener;

    /**
     * Read and written only under stateLock, because the reader thread, pool writers and callers
     * of stop and connect all touch it.
     */
    private int state = 0;

    /**
     * Empty arrays used only as monitors: one for the state, one for the output stream, one for
     * the input stream.
     */
    private final int[] stateLock = new int[0];

    private final int[] writeLock = new int[0];

    private final int[] readLock = new int[0];

    public final void stop()
    {
        setState(1);
        closeStreams();
    }

    public final synchronized boolean connect(String address, final SessionWorker listener)
    {
        if (address == null || listener == null)
        {
            return false;
        }
        // Marking the state as 1 before closing means an earlier reader thread that fails on its
        // closed stream sees 1 and does not call resetAndNotify.
        setState(1);
        closeStreams();
        try
        {
            socket = (SocketConnection) Connector.open("socket://" + address.trim());
            synchronized (readLock)
            {
                inputStream = socket.openInputStream();
            }
            synchronized (writeLock)
            {
                outputStream = socket.openOutputStream();
            }
            this.listener = listener;
            // The state goes back to 0 only after both streams and the listener are set, so the
            // new reader thread starts its loop with everything in place.
            setState(0);
            final Thread connectionThread = new Thread(this, "ControlConnectionThread");
            connectionThread.start();
        }
        catch (IOException e)
        {
            return false;
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
        catch (SecurityException e)
        {
            return false;
        }
        return true;
    }

    public final void send(final TlvMessage pdu)
    {
        final Runnable sender = new Runnable()
        {
            private final TlvMessage message;
            private final ControlConnection owner;

            {
                owner = ControlConnection.this;
                message = pdu;
            }

            public final void run()
            {
                ControlConnection.writeFrom(owner, message);
            }
        };

        // Writing on a pool thread keeps the caller from blocking on the socket; writeLock keeps
        // writes from different sends from mixing bytes.
        ThreadPool.execute(sender, "sendPDU");
    }

    private int getState()
    {
        synchronized (stateLock)
        {
            return state;
        }
    }

    private void setState(int newState)
    {
        synchronized (stateLock)
        {
            state = newState;
        }
    }

    public final void run()
    {
        try
        {
            while (getState() != 1)
            {
                final TlvMessage pdu = readPdu();
                // A missing or unreadable frame, or a frame with a nonzero status, resets the
                // listener and the loop keeps reading.
                if (pdu == null || pdu.getStatus() != 0)
                {
                    listener.resetAndNotify();
                }
                else
                {
                    listener.receive(pdu);
                }
            }
            setState(2);
            closeStreams();
        }
        catch (Exception e)
        {
            // Failures while the state is 1 come from a deliberate close, so only failures while
            // running are reported.
            if (getState() == 0)
            {
                listener.resetAndNotify();
            }
        }
    }

    private TlvMessage readPdu() throws IOException
    {
        TlvMessage pdu = null;
        final byte[] head = new byte[4];
        if (readFully(head, head.length, 0) == head.length)
        {
            // The header carries the total frame length, header included; for a length of 10 the
            // array holds 10 bytes and 6 more are read after the 4 already copied. A length below
            // 4 is treated as no frame.
            final int size = TlvMessage.peekLength(head);
            if (size < head.length)
            {
                return null;
            }
            final byte[] data = new byte[size];
            System.arraycopy(head, 0, data, 0, head.length);
            if (readFully(data, size - head.length, head.length) == size - head.length)
            {
                pdu = new TlvMessage(data);
            }
        }
        return pdu;
    }

    private int readFully(final byte[] data, final int needed, int offset) throws IOException
    {
        int count = 0;
        synchronized (readLock)
        {
            while (needed - count > 0)
            {
                final int n = inputStream.read(data, count + offset, needed - count);
                // At end of stream the count read so far is returned, which is below needed, so
                // readPdu gives null.
                if (n < 0)
                {
                    return count;
                }
                count += n;
            }
        }
        return count;
    }

    private void writePdu(TlvMessage pdu)
    {
        final byte[] buffer = pdu.encode();
        try
        {
            synchronized (writeLock)
            {
                if (outputStream != null)
                {
                    outputStream.write(buffer);
                }
            }
        }
        catch (IOException e)
        {
            if (getState() == 0)
            {
                listener.resetAndNotify();
            }
        }
    }

    private void closeStreams()
    {
        // The input stream is closed first without readLock, because a reader blocked in readFully
        // holds that lock; closing ends its read so the lock below can be taken.
        final InputStream in = inputStream;
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        synchronized (readLock)
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    inputStream = null;
                }
            }
        }
        synchronized (writeLock)
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    outputStream = null;
                }
            }
        }
        if (socket != null)
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                socket = null;
            }
    }

    static void writeFrom(ControlConnection connection, TlvMessage pdu)
    {
        connection.writePdu(pdu);
    }
}
