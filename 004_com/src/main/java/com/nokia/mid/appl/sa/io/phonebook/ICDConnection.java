package com.nokia.mid.appl.sa.io.phonebook;

import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;

/**
 * Integrated contacts database connection. Essentially a raw client implemented on top of a
 * Nokia SA connection.
 */
 
 
public class ICDConnection extends PhonebookConnection {

	/* Name of the server to be connected to */
	public static final String REGISTRY_NAME = "integrated_contacts_data";
	
	public static final String VERSION = "1.0";
  
	public static final int MAX_VENDOR_ID_LEN = 96;

	private String serviceName = null;
	
	/**
	* Static factory to create objects
	* @param vendorId unique id of the client
	* @param screenName name of the service
	*/
	public static ICDConnection openConnection(final String vendorId, 
							   					final String screenName) 
		throws IOException {
		final ICDConnection ah = 
			new ICDConnection(vendorId, screenName);
		ah.open();
		return ah;
	}

	protected ICDConnection(final String vendorId, 
							 final String serviceName) 
		throws IOException {
		super("");

		// Checked before the service lookup, so an overlong id fails without contacting the
		// server.
		if (vendorId.length() > MAX_VENDOR_ID_LEN) {
			throw new IllegalArgumentException("Vendor identifier too long");
		}
		this.serviceName = serviceName;
		this.vendorId = vendorId;
		lookupService(REGISTRY_NAME, VERSION);
		Log.note("[ICDConnection.ICDConnection] looked up server ok ");
	}

	/* 
	 * Sends a Create request for the service. An error status returned by the
	 * phonebook server will be marked with PhonebookException
	 */
	public synchronized void createContacts() throws IOException, PhonebookException {

		final ConvBEBWriter writer = new ConvBEBWriter();
		final String eventName = "Create";
		// The transaction id written into the header is the one sendAndReceive uses to match the
		// reply.
		final int transId = writeHeader(eventName, writer);
		writer.writeString("service", serviceName);
		writer.endStruct();
		final byte[] req = writer.getData();

		try {
			final ConvBEBReader response = sendAndReceive(req, transId);
			final String status = readStatus(response);

			// Any status other than "Ok", compared ignoring case, becomes a PhonebookException
			// carrying the server's status text.
			if (!"Ok".equalsIgnoreCase(status)) {
				throw new PhonebookException(status);
			}
			response.readElement("event", -2);
		} catch (ConvBEBException e) {
			// Message format errors reach callers as IOException, so callers only handle
			// IOException and PhonebookException.
			throw new IOException("Message error: " + e);
		}
	}


	/* 
	 * Sends a Remove request for the service.
	 */
    public synchronized void removeContacts()
	throws IOException, PhonebookException {

		final ConvBEBWriter writer = new ConvBEBWriter();
		final String eventName = "Remove";
		final int transId = writeHeader(eventName, writer);
		writer.writeString("service", serviceName);
		writer.endStruct();
		final byte[] req = writer.getData();

		try {
			final ConvBEBReader response = sendAndReceive(req, transId);
			final String status = readStatus(response);

			if (!"Ok".equalsIgnoreCase(status)) {
				throw new PhonebookException(status);
			}
			response.readElement("event", -2);
		} catch (ConvBEBException e) {
			throw new IOException("Message error: " + e);
		}
	}

	/* 
	 * Enable the Integrated Contacts Database to use the Buddy's User Name and be initialized 
	 * as the Buddy's Email Address.
	 */
    public synchronized void useUsernameAsEmailAddress(final boolean enable)
	throws IOException, PhonebookException {

        final ConvBEBWriter writer = new ConvBEBWriter();
        final String eventName = "SetUsernameEquivalentToEmail";
        // This request uses the common message header with the client id instead of writeHeader.
        // The transaction id and vendor id are written explicitly below.
        CommonMessages.writeCommonMessageHeader(writer, eventName, this.clientId);
        int transId = getTransactionId();
        writer.writeUShort("trans_id", transId);
        writer.writeBoolean("value", enable);
        writer.writeWString("vendor_id", this.vendorId);
        writer.endStruct();
        byte[] req = writer.getData();
        
        try {
            ConvBEBReader response = sendAndReceive(req, transId);
            String status = readStatus(response);
            if (!"Ok".equalsIgnoreCase(status)) {
                throw new PhonebookException(status);
            }
            response.readElement("event", -2);
        } catch (ConvBEBException e) {
            throw new IOException("Message error: " + e);
        }
    }


	/* 
	 * Set up common header to be used with each message 
	 */
	protected int writeHeader(final String eventName, ConvBEBWriter writer) 
		throws IOException {
		// Every request writes its fields in this order: event struct, method name, trans_id,
		// vendor_id. Callers add their own fields and close the struct.
		writer.startStruct("event");
		writer.writeMethod("name", eventName);
		int transId = getTransactionId();
	    writer.writeUShort("trans_id", transId);
		writer.writeWString("vendor_id", vendorId);
		return transId;
	}

	/* 
	 * Parse message header. If headerRead is true, the event start and name
	 * have already been read from the stream.
	 */
	protected void parseHeader(final String eventName, 
							 final int transId, 
							 final ConvBEBReader reader, 
							 final boolean headerRead) 
		throws IOException, ConvBEBException {

		if (!headerRead) {
			reader.readElement("event", 14);
			reader.readElement("name", 13,
							   eventName);
		}		
		// trans_id and vendor_id are optional in a reply, so each is skipped only when present.
		if (reader.peekElement().getName().equals("trans_id")) {
			reader.readElement();
		}
		if (reader.peekElement().getName().equals("vendor_id")) {
			reader.readElement();
		}
	 }

	protected String readStatus(final ConvBEBReader response) 
		throws PhonebookException, ConvBEBException, IOException {
		final String status =
			response.readElement("status").getStringValue();

		// optional vendor_id after status
        if (response.peekElement().getName().equalsIgnoreCase("vendor_id")) {            
        	// The vendor id after the status is optional. It is accepted when absent, but when
        	// present it must equal this client's id, ignoring case.
        	final String vendor = 
        		response.readElement().getWStringValue();
        	// Vendor Id. Return value must match the vendor_id value in the request message.
		    if (!vendorId.equalsIgnoreCase(vendor)) {
		    	throw new PhonebookException("Wrong vendor id");
		    }
        }
		return status;
	}
}
