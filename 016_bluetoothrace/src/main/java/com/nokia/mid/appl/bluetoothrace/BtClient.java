package com.nokia.mid.appl.bluetoothrace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Client side of the game link: finds the phones hosting the game (inquiry of the limited
 * discoverable ones, then a service search for the game's UUID on each), tells the MIDlet of each
 * game by the name in attribute 0x0101, and connects to the chosen one over btspp.
 */
public class BtClient implements DiscoveryListener {

	private GameMIDlet midlet;
	private String serviceName;
	private UUID serviceUUID;

	private DiscoveryAgent agent = null;
	private Vector devices = new Vector();
	private Vector urls = new Vector();
	private int transId = -1;
	private boolean inquiring = false;
	private StreamConnection connection = null;

	public BtClient(GameMIDlet theMidlet, String svcName, String uuid) {
		midlet = theMidlet;
		serviceName = svcName;
		serviceUUID = new UUID(uuid, false);
	}

	public void init() throws BluetoothStateException, IOException {
		agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
	}

	/** Starts a new search; the games found are reported as they come, then refreshSearch. */
	public void search() throws BluetoothStateException {
		devices.removeAllElements();
		urls.removeAllElements();
		inquiring = agent.startInquiry(DiscoveryAgent.LIAC, this);
	}

	public void connect(int connId) throws IOException {
		connection = (StreamConnection) Connector.open((String) urls.elementAt(connId));
	}

	public DataInputStream getInputStream() throws IOException {
		return connection.openDataInputStream();
	}

	public DataOutputStream getOutputStream() throws IOException {
		return connection.openDataOutputStream();
	}

	public void cancelSearch() {
		if (inquiring) {
			agent.cancelInquiry(this);
		}
		if (transId != -1) {
			agent.cancelServiceSearch(transId);
		}
	}

	public void close() throws IOException {
		cancelSearch();
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
		if (!devices.contains(device)) {
			devices.addElement(device);
		}
	}

	public void inquiryCompleted(int discType) {
		inquiring = false;
		if (discType == INQUIRY_TERMINATED) {
			devices.removeAllElements();
		}
		searchNextDevice();
	}

	/** Searches the services of the next device found, or ends the search when none is left. */
	private void searchNextDevice() {
		transId = -1;
		while (devices.size() > 0) {
			RemoteDevice device = (RemoteDevice) devices.elementAt(0);
			devices.removeElementAt(0);
			try {
				transId = agent.searchServices(new int[] { 0x0100, 0x0101 },
						new UUID[] { serviceUUID }, device, this);
				return;
			} catch (BluetoothStateException e) {
				System.out.println("service search failed: " + e.getMessage());
			}
		}
		midlet.refreshSearch();
	}

	public void servicesDiscovered(int transID, ServiceRecord[] records) {
		for (int i = 0; i < records.length; i++) {
			DataElement service = records[i].getAttributeValue(0x0100);
			DataElement game = records[i].getAttributeValue(0x0101);
			if (game == null || service != null && !serviceName.equals(service.getValue())) {
				continue;
			}
			urls.addElement(records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
			midlet.onServerFound((String) game.getValue(), urls.size() - 1);
		}
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		if (respCode == SERVICE_SEARCH_TERMINATED) {
			devices.removeAllElements();
		}
		searchNextDevice();
	}
}
