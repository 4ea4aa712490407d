/*
 * Stores a property table with an address and converts it to and from a byte record: a timestamp
 * long, the address, then key/value string pairs until the data ends. getConnectionInfo builds an
 * Endpoint from the ADDRESS and CTRLPORT properties.
 */
package com.nokia.mid.appl.vira;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class SessionRecord implements ContentSource {
	
	private int type = -1;
	private String address;
	
	private long timestamp = 0;
	
	private Hashtable properties;
	
	public SessionRecord() {
		this(new Hashtable(), null);
	}
	
	public SessionRecord(Hashtable properties, String address) {
		this.properties = properties;
		this.address = address;
	}
	
	/**
	 * Stamps the current time rather than the stored timestamp; keys and values must be Strings,
	 * and a null address makes writeUTF throw a NullPointerException.
	 */
	public final byte[] getData() throws IOException {	
		Enumeration keys = properties.keys();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		output.writeLong(System.currentTimeMillis());
		output.writeUTF(address);
		
		while(keys.hasMoreElements()) {
			String key = (String) keys.nextElement();	
			output.writeUTF(key);
			output.writeUTF((String) properties.get(key));						
		}
		
		return buffer.toByteArray();	
	}	
	
	public final void deserialize(int type, byte[] data) throws IOException {
		this.type = type;
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(buffer);			
		timestamp = input.readLong();
		address = input.readUTF();
		// Pairs are added to the existing table without clearing it, so deserializing into a used
		// record merges the entries.
		while(input.available() > 0)
			properties.put(input.readUTF(), input.readUTF());			
	}

	/**
	 * Returns the type given to deserialize, or -1 before any deserialize call.
	 */
	public final int getLength() { return type; }
	
	public final Endpoint getConnectionInfo() {
		Endpoint res = new Endpoint((String) properties.get("ADDRESS"));		
		res.setControlPort((String) properties.get("CTRLPORT"));
		return res; 
	}
	
	public final String toString() {
		return properties.toString();
	}

	public final String getAddress() {
		return address;
	}

	final long getTimestamp() {
		return timestamp;
	}
}
