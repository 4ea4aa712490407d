/*
 * Runs one socket connection on its own thread, driven by the state field that callers change
 * through connect, disconnect and shutdown. Each of those calls wakeUp so that run, waiting on
 * this object's monitor, checks the state again. While connecting, run opens the socket, starts a
 * ReaderThread and opens the output stream, then reports the result to the listener. While
 * connected, it writes each queued line followed by CRLF; shutting down closes everything and
 * returns to idle, and the loop ends only after shutdown.
 */
package com.nokia.mid.appl.adreply;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class SocketCommunicator extends Thread
{
	/**
	 * Takes one of the four STATE values below; run reads it on each pass of its loop.
	 */
	int state = STATE_IDLE;

	static int STATE_IDLE = 0;

	static int STATE_CONNECTING = 1;

	static int STATE_CONNECTED = 2;

	static int STATE_SHUTDOWN = 3;

	SocketConnection connection = null;

	/**
	 * Lines waiting to be written; a line is removed only after it has been written and flushed,
	 * so a failed write leaves it at the head.
	 */
	public Vector pending;

	String url = null;

	CommListener listener = null;

	ReaderThread reader = null;

	OutputStream output = null;

	private volatile boolean stopRequested = false;

	public SocketCommunicator()
	{
		pending = new Vector();
		state = STATE_IDLE;
	}

	/**
	 * The listener is called without a null check in connect errors and in disconnect, so it must
	 * be set before either is used.
	 */
	public void setListener(CommListener listener)
	{
		synchronized (KQQMIDlet.midlet)
		{
			this.listener = listener;
		}
	}

	/**
	 * Adds under this monitor, the same lock the sending loop holds, and then wakes that loop.
	 */
	public boolean enqueue(String msg)
	{
		synchronized (this)
		{
			pending.addElement(msg);
		}
		wakeUp();
		return true;
	}

	public boolean connect(String url)
	{
		this.url = url;
		state = STATE_CONNECTING;
		wakeUp();
		return true;
	}

	public void disconnect()
	{
		// State is set before the listener and the wake-up, so the woken loop already sees the
		// shutdown.
		state = STATE_SHUTDOWN;
		listener.onDisconnect(this);
		wakeUp();
	}

	public void run()
	{
		while (true)
		{
			if (state == STATE_SHUTDOWN)
			{
				StringUtil.log("COMM_STATE_SHUTDOWNING");
				try
				{
					StringUtil.log("Socket closed");
					// Closes output, then the reader, then the socket; errors while closing are
					// ignored.
					if (connection != null)
					{
						if (output != null)
						{
							try
							{
								output.close();
							}
							catch (IOException e)
							{
							}
						}
						output = null;
						if (reader != null)
						{
							reader.close();
							reader = null;
						}
						connection.close();
						connection = null;
					}
				}
				catch (IOException e)
				{
				}

				// Without stopRequested the thread stays alive in the idle state, ready for
				// another connect; pending is not cleared, so queued lines go out after
				// reconnecting.
				state = STATE_IDLE;
				if (stopRequested)
				{
					break;
				}
			}
			else if (state == STATE_CONNECTING)
			{
				try
				{
					StringUtil.log("COMM_STATE_CONNECTING");
					StringUtil.log(url);
					// Security and argument errors are reported through onConnectError, and I/O
					// errors through onConnectResult with false.
					connection = (SocketConnection) Connector.open(url);
					connection.setSocketOption(SocketConnection.DELAY, 0);
				}
				catch (SecurityException e)
				{
					state = STATE_IDLE;
					StringUtil.log("SecurityException:");
					listener.onConnectError(this);
					continue;
				}
				catch (IllegalArgumentException e)
				{
					StringUtil.log("IllegalArgumentException");
					state = STATE_IDLE;
					listener.onConnectError(this);
					continue;
				}
				catch (IOException e)
				{
					StringUtil.log("CONNECTING_IOException");
					state = STATE_IDLE;
					listener.onConnectResult(this, false);
					continue;
				}
				StringUtil.log("CONNECTING:star read thread");
				reader = new ReaderThread(this);
				// If the reader fails to open, the socket is closed and the state goes back to
				// idle.
				if (!reader.open())
				{
					try
					{
						connection.close();
					}
					catch (IOException e)
					{
					}
					connection = null;
					state = STATE_IDLE;
					listener.onConnectResult(this, false);
					continue;
				}

				try
				{
					StringUtil.log("CONNECTING:open output Stream");
					output = connection.openOutputStream();
				}
				catch (Exception e)
				{
					try
					{
						connection.close();
						if (reader != null)
						{
							reader.stopped = true;
							reader = null;
						}
						if (output != null)
						{
							output.close();
							output = null;
						}
					}
					catch (Exception readerE)
					{
					}
					state = STATE_IDLE;
					listener.onConnectResult(this, false);
					continue;
				}
				state = STATE_CONNECTED;
				listener.onConnectResult(this, true);
				// let the reader thread start reading
				synchronized (reader)
				{
					reader.notify();
				}
				StringUtil.log("CONNECTING_mmmmmmmmmm");
			}
			else if (state == STATE_CONNECTED)
			{
				synchronized (this)
				{
					while (pending.size() == 0)
					{
						try
						{
							StringUtil.log("wait");
							wait();
							StringUtil.log("after wait");
							// A wake-up with the state changed leaves the wait loop; the send loop
							// then finds nothing and the outer loop handles the new state.
							if (state == STATE_CONNECTED)
								continue;
							break;
						}
						catch (InterruptedException e)
						{
							continue;
						}
					}
					try
					{
						String line;
						while (pending.size() > 0)
						{
							line = (String) pending.elementAt(0);
							byte[] tmp = StringUtil.toBytes(line);
							StringUtil.log("send:" + line);
							output.write(tmp);
							output.write("\r\n".getBytes());
							output.flush();
							StringUtil.log("after send");
							pending.removeElement(line);
						}
					}
					catch (IOException e)
					{
						StringUtil.log("Communicator IOException: " + e.getMessage());
						// disconnect re-enters this monitor, which is allowed, and sets the state
						// that the next pass handles.
						disconnect();
					}
				}
			}
			else
			{
				// idle: wait for connect or shutdown instead of spinning
				synchronized (this)
				{
					try
					{
						// Waiting only while still idle means a connect that set the state before
						// this check is not missed.
						if (state == STATE_IDLE)
							wait();
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		}
	}

	public void wakeUp()
	{
		synchronized (this)
		{
			notify();
			StringUtil.log("wake up");
		}
	}

	/**
	 * Sets the flag before disconnect, so the shutdown pass leaves the loop instead of going idle.
	 */
	public void shutdown()
	{
		stopRequested = true;
		disconnect();
	}
}
