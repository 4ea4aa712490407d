/*
 * Publishes a Bluetooth serial-port service and keeps the stream connections of clients that join
 * it in a fixed-size array. The expected order is: the constructor, then openServer, which saves
 * the current discoverable mode, switches to limited discovery and opens the connection notifier.
 * Next comes setServiceRecord, which writes a text attribute into the service record and starts a
 * ConnectionAcceptor thread that shares this server and the notifier. addClient fills the next
 * free slot and tells the MIDlet, and getClientInput/getClientOutput open streams on a slot.
 * close2 closes every client, shuts the notifier and acceptor thread, and restores the saved
 * discoverable mode.
 */
package com.nokia.mid.appl.bluetoothrace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 *
 * Multiple Client support not implemented yet.
 * Meant to work with single Client now.
 *
 */
public class BluetoothServer
{
	/**
	 * Receives onClientConnected from addClient.
	 */
	GameMIDlet midlet = null;

	String m_serverName = null;

	String m_serviceUUID = null;
	/**
	 * Sizes m_clientConnections; the constructor rejects values below 1.
	 */
	int m_maxClients = -1; // # of MAX Clients; currently only works for 1
	/**
	 * Filled from index 0 upward by addClient, so only the first m_clientCount entries are live
	 * connections.
	 */
	private StreamConnection[] m_clientConnections = null;
	private int				   m_clientCount = 0;

	/**
	 * Discoverable mode in force before openServer changed it; close2 puts it back.
	 */
	int m_savedDiscoverability = 0;



	/**
	 * The accepting thread; it is joined before a new one starts and when waiting stops.
	 */
	Thread m_clientWaitThread = null;

	/**
	 * Set by openServer and needed by setServiceRecord and the acceptor; stopClientWait2 closes it
	 * and sets it back to null.
	 */
	StreamConnectionNotifier m_connNotifier = null;


	public BluetoothServer(GameMIDlet theMidlet,
	                       String serverName, String UUID, int maxClients)
	{
		midlet = theMidlet;
		m_serverName = serverName;
		m_serviceUUID = UUID;

		m_maxClients = maxClients;
		// The check comes before the array is built, so a bad count throws before any slot exists.
		if (maxClients < 1)
		{
			System.out.println("Server needs to be able to accept at least one client. " + "Max client count defined now as " + maxClients);
			throw new RuntimeException(
			    "Server needs to be able to accept at least one client. " +
			    "Max client count defined now as " + maxClients);
		}

		// Empty slots stay null; the stream getters use null to reject an unused client ID.
		m_clientConnections = new StreamConnection[maxClients];
		for (int i = 0; i < maxClients; i++)
		{
			m_clientConnections[i] = null;
		}
	}

	public void openServer()
	    throws BluetoothConnectionException
	    , BluetoothStateException
	    , IOException
	{

		// Set discoverable status for client
		LocalDevice btDevice = LocalDevice.getLocalDevice();
		// Saved before the switch so close2 can undo it.
		m_savedDiscoverability = btDevice.getDiscoverable();
		try
		{
			btDevice.setDiscoverable(DiscoveryAgent.LIAC);
		}
		catch (BluetoothStateException ex)
		{
			throw new IOException("Couldn't set BT Discovery mode: "
			                      + ex.getMessage());
		}

		String url = "btspp://localhost:" +
		             m_serviceUUID + ";name=" + m_serverName;

		try
		{
			m_connNotifier = (StreamConnectionNotifier) Connector.open(url);
		}
		catch (BluetoothConnectionException ex)
		{
			// A connection failure with status 2 reaches the caller unchanged; any other status is
			// wrapped in an IOException.
			if (ex.getStatus() == 2)
			{
				throw ex;
			}
			throw new IOException("Connecting to server failed: " + ex.getMessage());
		}
	}

	public void setServiceRecord(String txt)  throws BluetoothStateException
	{
		ServiceRecord record = null;
		LocalDevice device = LocalDevice.getLocalDevice();
		// The record belongs to the open notifier, so openServer must have run first.
		record = device.getRecord(m_connNotifier);
		DataElement value =
		    new DataElement(DataElement.STRING, txt);

		int serviceID = 0x0101;

		record.setAttributeValue(serviceID, value);
		// The acceptor is started only after the attribute has been written.
		startClientWait2();
	}

	public void startClientWait2()
	{
		System.out.println("startClientWait()");
		// With maxClients of 1, a second call after a client has been added throws here.
		if (m_clientCount >= m_clientConnections.length)
		{
			throw new RuntimeException("max client count achieved.");
		}
		// Blocks the caller until any earlier acceptor has finished, so at most one acceptor runs
		// at a time.
		if (m_clientWaitThread != null)
		{
			try
			{
				m_clientWaitThread.join();
			} catch (InterruptedException ex1)
			{
			}
			System.out.println("Client Wait Thread Joined.");
			m_clientWaitThread = null;
		}

		ConnectionAcceptor connAcceptor = new ConnectionAcceptor(this, m_connNotifier);
		m_clientWaitThread = new Thread(connAcceptor);
		System.out.println("starting thread");
		m_clientWaitThread.start();
	}

	public void stopClientWait2() throws IOException
	{
		System.out.println("stopClientWait() start");
		System.out.println("m_connCreator: " + m_connNotifier);

		// The notifier is closed before the join, so an acceptor waiting on it can be released and
		// the join can finish.
		if (m_connNotifier != null)
		{
			System.out.println("m_connCreator exists");
			m_connNotifier.close();
			m_connNotifier = null;
			System.out.println("m_connCreator closed & nulled");
		}

		try
		{
			if (m_clientWaitThread != null)
			{
				m_clientWaitThread.join();
			}
		} catch (InterruptedException ex1)
		{
		}
		System.out.println("Client Wait Thread Joined.");
		m_clientWaitThread = null;
	}

	public void addClient(StreamConnection con)
	{
		// The client ID is its slot index: the first client gets 0.
		int clientID = m_clientCount;
		m_clientConnections[m_clientCount] = con;
		m_clientCount++;

		try
		{
			// An IOException from the callback is dropped, and the client stays recorded.
			midlet.onClientConnected(clientID);
		} catch (IOException ex1)
		{
		}
	}

	/**
	 *
	 * Multiple Client support not implemented yet.
	 * Works only for single Client.
	 */
	public void clientDisconnected()
	{
		// With two or more clients there is no way to tell which slot to free, so it refuses. With
		// one client, slot 0 is cleared.
		if (m_clientCount > 1)
		{
			System.out.println(
			    "clientHasDisconnected() does not work for multiple clients.");
			throw new RuntimeException(
			    "clientHasDisconnected() does not work for multiple clients.");
		}
		m_clientCount--;
		m_clientConnections[m_clientCount] = null;
	}

	public void close2() throws IOException
	{
		System.out.println("m_clientCount: " + m_clientCount);
		// Only the first close failure is kept. The remaining connections are still closed, and
		// that failure is rethrown after the notifier and discoverable mode are handled.
		IOException closeError = null;
		for (int i = 0; i < m_clientCount; i++)
		{
			System.out.println("m_clientConnections[" + i + "]: " + m_clientCount);

			try
			{
				m_clientConnections[i].close();
			} catch (IOException ex)
			{
				if (closeError == null)
				{
					closeError = ex;
				}
			}
		}

		stopClientWait2();

		try
		{
			LocalDevice btDevice = LocalDevice.getLocalDevice();
			btDevice.setDiscoverable(m_savedDiscoverability);
		} catch (BluetoothStateException ex)
		{
			// A failed restore is only logged, so close2 can still finish.
			System.out.println("Couldn't re-set BT Discovery mode: "
			                   + ex.getMessage());
		}

		if (closeError != null)
		{
			throw closeError;
		}

		System.out.println("Server closed.\n");
	}

	public DataOutputStream getClientOutput(int clientID)
	    throws IOException
	{
		if (m_clientCount == 0)
		{
			throw new RuntimeException("Server has no client connections.");
		}

		if (m_clientConnections[clientID] == null)
		{
			throw new RuntimeException("Invalid client ID.: " + clientID );
		}

		// Each call opens a new stream on the same connection.
		return ((OutputConnection)m_clientConnections[clientID]).openDataOutputStream();
	}

	public DataInputStream getClientInput(int clientID)
	    throws IOException
	{
		if (m_clientCount == 0)
		{
			throw new RuntimeException("Server has no client connections.");
		}

		if (m_clientConnections[clientID] == null)
		{
			throw new RuntimeException("Invalid client ID.: " + clientID);
		}

		return ((InputConnection)m_clientConnections[clientID]).openDataInputStream();
	}
}
