package com.nokia.mid.appl.sa.io.serviceregistry2;

import com.nokia.mid.appl.sa.io.ServiceConnection2;
import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class MeanServiceRegistry2Connection extends ServiceConnection2
{
	private static final String LOCAL_NAME = "localmsg://nokia.sa.service-registry";
	private static final String SUPPORTED_VERSIONS = "2.0";

	private Hashtable listeners;

	private static final String ACTIVE_STATE = "Active";

	private static final String AVAILABLE_STATE = "Available";

	private static final String SUSPENDED_STATE = "Suspended";

	private int transId = 1;

	/**
	 * Get a connection to service registry with the given supported versions.
	 *
	 * @param name Supported protocol versions.
	 * @return Connection to service registry.
	 * @throws IOException If connection to the registry can't be got.
	 */
	public static MeanServiceRegistry2Connection openConnection(String name)	throws IOException
	{
		// Initialize the service registry connection
		MeanServiceRegistry2Connection conn =
			new MeanServiceRegistry2Connection(name);
		// The connection is opened here, so the caller receives it already opened, or gets the
		// IOException.
		conn.open();

		return conn;
	}

	/**
	 * Get connection to service registry with default name and
	 * default supported version.
	 *
	 * @return Connection to service registry.
	 * @throws IOException If connection to the registry can't be got.
	 */
	public static MeanServiceRegistry2Connection openConnection() throws IOException
	{
		// By default the supported version string "2.0" is passed as the name.
		return openConnection(SUPPORTED_VERSIONS);
	}

	/**
	 * Private constructor.
	 *
	 * @param name Supported protocol versions.
	 */
	private MeanServiceRegistry2Connection(String name)
	{
		// DiscoveryNotify is the event name that handleEvent expects.
		super(
			LOCAL_NAME,
			name,
			new String[] {
				"DiscoveryNotify"
			});
		listeners = new Hashtable();
	}

	public void close()
	{
		// The connection is closed before the listeners are cleared, and no listener is kept after
		// close.
		super.close();
		listeners.clear();
	}

	/**
	 * Service discovery.
	 *
	 * @param discoveryId reqester id
	 * @param l notify listener
	 * @param service service name
	 * @param protocolVersions version as string of format "major"."minor"
	 * @param vendorId vendor id
	 * @param state state of the searched service
	 * @return array of service datas
	 * @throws IOException Connection error.
	 * @throws IllegalArgumentException invalid discovery parameter.
	 */
	public synchronized ServiceData2[] discoverServices(
		int discoveryId,
		ServiceDiscoveryListener l,
		String service,
		String protocolVersions,
		String vendorId,
		String state)
		throws IOException
	{
		if (protocolVersions == null)
		{
			protocolVersions = "*";
		} else
		{
			// A lone "*" matches any version and skips validation. Any other string must pass the
			// check, and the check runs before anything is written or sent.
			if (!("*".equals(protocolVersions)))
			{
				if (!(CommonMessages.isValidVersionsString(protocolVersions)))
				{
					throw new IllegalArgumentException("Invalid protocolVersions");
				}
			}
		}

		ServiceData2[] serviceArray = null;

		// Write the message
		ConvBEBWriter writer = new ConvBEBWriter();
		writer.startStruct("event");
		writer.writeMethod("name", "Discovery");
		writer.writeByte("discovery_id", discoveryId);
		writer.writeBoolean("notify_support", l != null);
		writer.startList("service_filter");
		// A null filter field is sent as the "*" wildcard. The same applies to vendorId and state
		// below.
		if (service == null)
		{
			service = "*";
		}
		writer.writeString("service", service);
		writer.writeString("protocol_versions", protocolVersions);
		if (vendorId == null)
		{
			vendorId = "*";
		}
		writer.writeWString("vendor_id", vendorId);
		if (state == null)
		{
			state = "*";
		}
		writer.writeString("service_state", state);
		writer.endList();
		writer.endStruct();
		byte[] data = writer.getData();

		try
		{
			// Send the message and then read response
			ConvBEBReader reader = sendAndReceive(data, discoveryId);

			String status = reader.readElement(
				"status").getStringValue();
			if (status.equalsIgnoreCase("Ok"))
			{
				serviceArray = readServiceDatas(reader);
			} else
			{
				if (status.equalsIgnoreCase(
						"Fail"))
				{
					throw new IllegalArgumentException("Invalid discovery parameters");
				}
				if (status.equalsIgnoreCase(
						"NoneFound"))
				{
					// NoneFound yields null rather than an empty array, so callers must check for
					// null before using the result.
					serviceArray = null;
				} else
				{
					throw new IOException("Unexpected status: " + status);
				}
			}

			// The listener is stored only after an Ok or NoneFound reply, because Fail and
			// unexpected statuses throw first. A discovery that finds nothing still leaves the
			// listener subscribed for later updates.
			if (l != null)
			{
				// Discovery was successfully registered,
				// store the listener for updates.
				Integer discoveryIdObj = new Integer(discoveryId);
				listeners.put(discoveryIdObj, l);
			}

			return serviceArray;
		} catch (ConvBEBException cbe)
		{
			throw new IOException("Message error: " + cbe);
		}
	}

	public synchronized boolean discoverServices2(
		int discoveryId,
		ServiceDiscoveryListener l,
		String service,
		String protocolVersions,
		String vendorId,
		String state)
		throws IOException
	{
		// Write the message
		ConvBEBWriter writer = new ConvBEBWriter();
		writer.startStruct("event");
		// Fields are written exactly as given, without null-to-wildcard mapping or version
		// validation.
		writer.writeMethod("name", "discovery");
		writer.writeByte("discovery_id", discoveryId);
		writer.writeBoolean("notify_support", l != null);
		writer.writeString("service", service);
		writer.writeString("protocol_versions", protocolVersions);
		writer.writeWString("vendor_id", vendorId);
		writer.writeString("service_state", state);
		writer.endStruct();
		byte[] data = writer.getData();

		try
		{
			// Send the message and then read response
			ConvBEBReader reader = sendAndReceive(data, discoveryId);

			// This is a special case check, if we get this far,
			// the test case has passed.

			reader.readElement("message", 14);
			reader.readElement("name", 13, "Error");
			reader.readElement("status", 10, "ProtocolVersionNotNegotiated");
			reader.readElement("message", -2);
			reader.readElement("event", -2);

			return true;
		}
		catch (ConvBEBException cbe)
		{
			throw new IOException("Message error: " + cbe);
		}
	}

	private ServiceData2 readServiceData(ConvBEBReader reader) throws ConvBEBException,
		IOException
	{
		String service = null;
		String provider = null;
		String state = null;
		String vendorId = null;
		String metadataEncoding = null;
		byte[] metadata = null;

		// These reads must follow the order in which the registry sends the fields. A field out of
		// place makes the read fail.
		service = reader.readElement("service").getStringValue();
		provider = reader.readElement("provider").getURIValue();
		state = reader.readElement("service_state").getStringValue();
		vendorId = reader.readElement("vendor_id").getWStringValue();
		metadataEncoding = reader.readElement("metadata_encoding").getStringValue();

		Element metadataElement = reader.readElement("metadata", 16);
		byte[] md = (byte[])metadataElement.getArray(2);

		// The end of the service_data struct is consumed here, so the caller's reader is
		// positioned after this entry.
		reader.readElement("service_data", -2);

		// An empty metadata array also clears the encoding. This mirrors registerService, which
		// sends "" and a zero-length array when both are null, so a service registered without
		// metadata reads back with both set to null.
		if (md.length == 0)
		{
			metadata = null;
			metadataEncoding = null;
		} else
		{
			metadata = md;
		}

		return new ServiceData2(
			service,
			provider,
			state,
			vendorId,
			metadataEncoding,
			metadata);
	}

	private ServiceData2[] readServiceDatas(ConvBEBReader reader) throws ConvBEBException,
		IOException
	{
		reader.readElement("service_datas", 16);
		boolean ready = false;
		Element element;
		Vector datas = new Vector();
		// The loop ends only at the closing service_datas element. Closing elements with other
		// names are passed over. Any element that is neither a service_data struct nor a closing
		// element throws. An empty list gives a zero-length array.
		while (!ready)
		{
			element = reader.readElement();
			switch (element.getType())
			{
				case 14:
					if (!element.getName().equals("service_data"))
					{
						throw new IOException(
							"Invalid structure");
					}
					datas.addElement(readServiceData(reader));
					break;
				case -2:
					if (element.getName().equals("service_datas"))
					{
						ready = true;
					}
					break;
				default:
					throw new IOException(
						"Invalid structure");
			}
		}
		ServiceData2 sd[] = new ServiceData2[datas.size()];
		datas.copyInto(sd);
		return sd;
	}

	/**
	 * Service registration.
	 *
	 * @param serviceData knowledge of the service
	 * @param protocolVersions protocol versions as string of format "major"."minor"
	 * @throws IOException Connection error.
	 * @throws IllegalArgumentException Invalid registration parameters.
	 */
	public synchronized void registerService(
		final ServiceData2 serviceData,
		final String protocolVersions)
		throws IOException
	{
		int transactionId = -1;

		int transId = getNextTransId();

		// Write the message
		ConvBEBWriter writer = new ConvBEBWriter();
		writer.startStruct("event");
		writer.writeMethod("name", "Register");
		writer.writeUShort("trans_id", transId);
		writer.writeString("service", serviceData.getService());
		writer.writeURI("provider", serviceData.getUri());
		writer.writeString("protocol_versions", protocolVersions);
		writer.writeWString("vendor_id", serviceData.getVendorId());
		// The state is always Active, whatever state the ServiceData2 holds.
		writer.writeString("service_state", ACTIVE_STATE);
		writer.writeString(
			"metadata_encoding",
			(serviceData.getMetadataEncoding() == null)
				? ""
				: serviceData.getMetadataEncoding());
		writer.writeBinaryArray(
			"metadata",
			serviceData.getMetadata() == null ? new byte[0] : serviceData.getMetadata());
		writer.endStruct();
		byte[] data = writer.getData();

		try
		{
			// Send the message and then read response
			ConvBEBReader reader = sendAndReceive(data, transId);
			transactionId = transId;

			String status = reader.readElement("status").getStringValue();
			// The local transId shadows the field of the same name. Its value comes from
			// getNextTransId, and the same value is passed to sendAndReceive and written as
			// trans_id.
			if (transactionId != transId)
			{
				throw new IOException("Transaction error");
			}
			if (!"Ok".equalsIgnoreCase(status))
			{
				if ("Fail".equalsIgnoreCase(status))
				{
					throw new IllegalArgumentException("Invalid registration");
				} else
				{
					throw new IOException("Unexpected status: " + status);
				}
			}
			// Read the end of the event
			reader.readElement("event", -2);
		} catch (ConvBEBException cbe)
		{
			throw new IOException("Message error: " + cbe);
		}
	}

	public synchronized boolean registerService2(final ServiceData2 serviceData, final String protocolVersions)
		throws IOException
	{
		int transId = getNextTransId();

		// Write the message
		ConvBEBWriter writer = new ConvBEBWriter();
		writer.startStruct("event");
		writer.writeMethod("name", "Register");
		writer.writeUShort("trans_id", transId);
		writer.writeString("service", serviceData.getService());
		writer.writeURI("provider", serviceData.getUri());
		writer.writeString("protocol_versions", protocolVersions);
		writer.writeWString("vendor_id", serviceData.getVendorId());
		writer.writeString("service_state", ACTIVE_STATE);
		writer.writeString("metadata_encoding", (serviceData.getMetadataEncoding() == null) ? "" : serviceData.getMetadataEncoding());
		writer.writeBinaryArray("metadata", serviceData.getMetadata() == null ? new byte[0] : serviceData.getMetadata());
		writer.endStruct();
		byte[] data = writer.getData();

		try
		{
			// Send the message and then read response
			ConvBEBReader reader = sendAndReceive(data, transId);

			reader.readElement("message", 14);
			reader.readElement("name", 13, "Error");
			reader.readElement("status", 10, "ProtocolVersionNotNegotiated");
			reader.readElement("message", -2);
			reader.readElement("event", -2);

			return true;
		}
		catch (ConvBEBException cbe)
		{
			throw new IOException("Message error: " + cbe);
		}
	}

	/**
	 * Service deregistration.
	 *
	 * @param service service name
	 * @param provider provider URI
	 * @return true if deregistered, false on failure.
	 * @throws IOException Connection error.
	 */
	public synchronized boolean deregisterService(
		final String service,
		final String provider)
		throws IOException
	{
		int transactionId = -1;

		int transId = getNextTransId();

		// Write the message
		ConvBEBWriter writer = new ConvBEBWriter();
		writer.startStruct("event");
		writer.writeMethod("name", "Deregister");
		writer.writeUShort("trans_id", transId);
		writer.writeString("service", service);
		writer.writeURI("provider", provider);
		writer.endStruct();
		byte[] data = writer.getData();

		try
		{
			// Send the message and then read response
			ConvBEBReader reader = sendAndReceive(data, transId);
			transactionId = transId;
			String status = reader.readElement("status").getStringValue();
			if (transactionId != transId)
			{
				throw new IOException("Transaction error");
			}
			if ("Ok".equalsIgnoreCase(status))
			{
				// Read the end of the event
				reader.readElement("event", -2);
				return true;
			} else
			{
				if ("Fail".equalsIgnoreCase(status))
				{
					return false;
				}
				throw new IOException("Unexpected status: " + status);
			}

		} catch (ConvBEBException cbe)
		{
			throw new IOException("Message error: " + cbe);
		}
	}

	public synchronized boolean deregisterService2(final String service, final String provider)
		throws IOException
	{
		int transId = getNextTransId();

		// Write the message
		ConvBEBWriter writer = new ConvBEBWriter();
		writer.startStruct("event");
		writer.writeMethod("name", "Deregister");
		writer.writeUShort("trans_id", transId);
		writer.writeString("service", service);
		writer.writeURI("provider", provider);
		writer.endStruct();
		byte[] data = writer.getData();

		try
		{
			// Send the message and then read response
			ConvBEBReader reader = sendAndReceive(data, transId);

			reader.readElement("message", 14);
			reader.readElement("name", 13, "Error");
			reader.readElement("status", 10, "ProtocolVersionNotNegotiated");
			reader.readElement("message", -2);
			reader.readElement("event", -2);

			return true;
		}
		catch (ConvBEBException cbe)
		{
			throw new IOException("Message error: " + cbe);
		}
	}

	/**
	 * Updating of registration.
	 *
	 * @param provider provider URI
	 * @param updateData the values to update
	 * @return true if updated, false on failure or missing registration.
	 * @throws IOException Connection error.
	 */
	public synchronized boolean updateService(
		final String provider,
		final UpdateData updateData)
		throws IOException
	{
		int transactionId = -1;

		int transId = getNextTransId();

		// Write the message
		ConvBEBWriter writer = new ConvBEBWriter();
		writer.startStruct("event");
		writer.writeMethod("name", "RegistryUpdate");
		writer.writeUShort("trans_id", transId);
		writer.writeURI("provider", provider);
		writer.startList("update");

		// Only fields that are not null go into the update list. An UpdateData with every field
		// null sends an empty list.
		if (updateData.version != null)
		{
			writer.writeString("protocol_versions", updateData.version);
		}

		if (updateData.vendorId != null)
		{
			writer.writeWString("vendor_id", updateData.vendorId);
		}

		if (updateData.state != null)
		{
			writer.writeString("service_state", updateData.state);
		}

		if (updateData.encoding != null)
		{
			writer.writeString("metadata_encoding", updateData.encoding);
		}

		if (updateData.metadata != null)
		{
			writer.writeBinaryArray("metadata", updateData.metadata);
		}

		writer.endList();
		writer.endStruct();
		byte[] data = writer.getData();

		try
		{
			// Send the message and then read response
			ConvBEBReader reader = sendAndReceive(data, transId);

			String status = reader.readElement("status").getStringValue();
			transactionId = transId;

			if (transactionId != transId)
			{
				throw new IOException("Transaction error when updating.");
			}

			// The comparison ignores case, so "OK" and "Ok" are both accepted.
			if ("OK".equalsIgnoreCase(status))
			{
				// Read the end of the event
				reader.readElement("event", -2);
				return true;
			}

			if ("Fail".equalsIgnoreCase(status))
			{
				return false;

			}
			// A missing registration is reported the same way as Fail: the method returns false.
			if ("RegistrationNotFound".equalsIgnoreCase(status))
			{
				return false;
			}
			throw new IOException("Unexpected status " + status);
		}
		catch (ConvBEBException cbe)
		{
			throw new IOException("Message error " + cbe);
		}
	}

	public synchronized boolean updateService2(final String provider, final UpdateData updateData)
		throws IOException
	{
		int transId = getNextTransId();

		// Write the message
		ConvBEBWriter writer = new ConvBEBWriter();
		writer.startStruct("event");
		writer.writeMethod("name", "RegistryUpdate");
		writer.writeUShort("trans_id", transId);
		writer.writeURI("provider", provider);
		writer.startList("update");

		if (updateData.version != null) {
			writer.writeString("protocol_versions", updateData.version);
		}

		if (updateData.vendorId != null) {
			writer.writeWString("vendor_id", updateData.vendorId);
		}

		if (updateData.state != null) {
			writer.writeString("service_state", updateData.state);
		}

		if (updateData.encoding != null) {
			writer.writeString("metadata_encoding", updateData.encoding);
		}

		if (updateData.metadata != null) {
			writer.writeBinaryArray("metadata", updateData.metadata);
		}

		writer.endList();
		writer.endStruct();
		byte[] data = writer.getData();

		try
		{
			// Send the message and then read response
			ConvBEBReader reader = sendAndReceive(data, transId);

			reader.readElement("message", 14);
			reader.readElement("name", 13, "Error");
			reader.readElement("status", 10, "ProtocolVersionNotNegotiated");
			reader.readElement("message", -2);
			reader.readElement("event", -2);

			return true;
		}
		catch (ConvBEBException cbe)
		{
			throw new IOException("Message error: " + cbe);
		}
	}

	/**
	 * Removing of discovery listening.
	 *
	 * @param discoveryId id of the discovery.
	 * @return The status of unregistration.
	 * @throws IOException Connection error.
	 */
	public synchronized boolean unsubscribeListener(int discoveryId) throws IOException
	{
		// Write the message
		ConvBEBWriter writer = new ConvBEBWriter();
		writer.startStruct("event");
		writer.writeMethod("name", "DiscoveryNotifyStop");
		writer.writeByte("discovery_id", discoveryId);
		writer.endStruct();
		byte[] data = writer.getData();

		try
		{
			// Send the message and then read response
			ConvBEBReader reader = sendAndReceive(data, discoveryId);
			// The registry echoes the discovery id before the status, so it is read and skipped
			// first.
			reader.readElement("discovery_id", 2);

			String status = reader.readElement("status").getStringValue();
			if ("Ok".equalsIgnoreCase(status))
			{
				// Read the end of the event
				reader.readElement("event", -2);
				return true;
			} else
			{
				if ("Fail".equalsIgnoreCase(status))
				{
					return false;
				}
				throw new IOException(
					"Unexpected status: " + status);
			}
		} catch (ConvBEBException cbe)
		{
			throw new IOException("Message error: " + cbe);
		} finally
		{
			// Remove the listener in any case.
			listeners.remove(new Integer(discoveryId));
		}
	}

	public synchronized boolean unsubscribeListener2(int discoveryId) throws IOException
	{
		// Write the message
		ConvBEBWriter writer = new ConvBEBWriter();
		writer.startStruct("event");
		writer.writeMethod("name", "DiscoveryNotifyStop");
		writer.writeByte("discovery_id", discoveryId);
		writer.endStruct();
		byte[] data = writer.getData();

		try
		{
			// Send the message and then read response
			ConvBEBReader reader = sendAndReceive(data, discoveryId);

			reader.readElement("message", 14);
			reader.readElement("name", 13, "Error");
			reader.readElement("status", 10, "ProtocolVersionNotNegotiated");
			reader.readElement("message", -2);
			reader.readElement("event", -2);

			return true;
		}
		catch (ConvBEBException cbe)
		{
			throw new IOException("Message error: " + cbe);
		}
	}

	// === Methods for testing message error handling ===

	/** Send message and check response.
	 *  If response does not contain MsgError, exception is thrown.
	 */
	private void readMsgError(byte[] data) throws IOException
	{
		try
		{
			// Send the message and then read response
			ConvBEBReader reader = sendAndReceive(data, getNextTransId());

			reader.readElement("message", 14);
			reader.readElement("name", 13, "Error");
			reader.readElement("status", 10, "MessageDataError");
			reader.readElement("message", -2);
			reader.readElement("event", -2);

			return;
		}
		catch (ConvBEBException cbe)
		{
			throw new IOException("Message error: " + cbe);
		}
	}

	/** Wrong element type for the discovery id.
	 */
	public synchronized void sendCorrupt1() throws IOException
	{
		// Write the message
		ConvBEBWriter writer = new ConvBEBWriter();
		writer.startStruct("event");
		writer.writeMethod("name", "DiscoveryNotifyStop");
		// discovery_id is written as a ULong here, while DiscoveryNotifyStop normally sends it as
		// a Byte.
		writer.writeULong("discovery_id", 1);
		writer.endStruct();

		byte[] data = writer.getData();
		readMsgError(data);
	}

	/** Incomplete registration message.
	 */
	public synchronized void sendCorrupt2() throws IOException
	{
		// Write the message
		ConvBEBWriter writer = new ConvBEBWriter();
		writer.startStruct("event");
		writer.writeMethod("name", "Register");
		// trans_id is written as a Byte, and provider and vendor_id are left out.
		writer.writeByte("trans_id", 1);
		writer.writeString("service", "SomeService");
		writer.writeString("protocol_versions", "1.0");
		writer.writeString("metadata_encoding", "");
		writer.writeBinaryArray("metadata", new byte[0]);
		writer.endStruct();

		byte[] data = writer.getData();
		readMsgError(data);
	}

	/** Incorrect wrapper name.
	 */
	public synchronized void sendCorrupt3() throws IOException
	{
		// Write the message
		ConvBEBWriter writer = new ConvBEBWriter();
		// The wrapper name is reversed, and the method name is not the first element.
		writer.startStruct("tneve");
		writer.writeLong("discovery_id", 1);
		writer.writeString("service", "NoServiceHere");
		writer.writeString("protocol_versions", "1.*");
		writer.writeString("metadata_encoding", "");
		writer.writeMethod("name", "Discovery");
		writer.writeBinaryArray("metadata", new byte[20]);
		writer.endStruct();

		byte[] data = writer.getData();
		readMsgError(data);
	}

	/** Corrupted message (instead of proper message body, one byte is sent). */
	public synchronized void sendCorrupt4() throws IOException
	{
		// A single zero byte replaces a whole message.
		byte[] data = new byte[1];
		readMsgError(data);
	}

	/** Unknown method.
	 */

	public synchronized void sendUnknownMethod() throws IOException
	{
		// Write the message
		ConvBEBWriter writer = new ConvBEBWriter();
		writer.startStruct("event");
		writer.writeMethod("name", "UnknownMethodX");
		writer.writeString("status", "wuzuuup");
		writer.endStruct();
		byte[] data = writer.getData();

		try
		{
			// Send the message and then read response
			ConvBEBReader reader = sendAndReceive(data, getNextTransId());

			// An unrecognised method name is expected to draw a MethodNotRecognized reply rather
			// than a MessageDataError.
			reader.readElement("message", 14);
			reader.readElement("name", 13, "Error");
			reader.readElement("status", 10, "MethodNotRecognized");
			reader.readElement("message", -2);
			reader.readElement("event", -2);

			return;
		}
		catch (ConvBEBException cbe)
		{
			throw new IOException("Message error: " + cbe);
		}
	}

	/** Handle incoming event.
	 */
	protected void handleEvent(byte[] data) throws IOException, ConvBEBException
	{
		int id = -1;
		try
		{
			ConvBEBReader reader = new ConvBEBReader(data, 0, data.length);
			reader.readElement("event", 14);
			reader.readElement("name", 13,"DiscoveryNotify");
			Element element = reader.readElement("discovery_id");
			id = element.getByteValue();
			ServiceDiscoveryListener l = (ServiceDiscoveryListener)
				listeners.get(new Integer(id));

			// Notifications for ids with no stored listener are dropped. This covers ids that were
			// unsubscribed or never registered with a listener.
			if (l == null)
			{
				// No listener registered for this discovery.
				return;
			}

			reader.readElement("service_data", 14);
			ServiceData2 sd = readServiceData(reader);
			l.notifyUpdate(id, sd);
		}
		catch(Exception e)
		{
		}
	}

	private int getNextTransId()
	{
		// Post-increment returns the current value, so the first id is 1 and the next is 2.
		return transId++;
	}

}
