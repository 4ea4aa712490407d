package com.nokia.mid.appl.sensor.stream;

import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connection;

/**
  * Output Stream for Raw Data Collection over Bluetooth
  */
public final class L2capOutputStream extends OutputStream
{
	L2CAPConnection connection = null; 

	/**
	 * constructor
	 * @param connection L2CAP connection to write to
	 */
	public L2capOutputStream(Connection connection) 
	{
		// The cast makes a Connection that is not an L2CAPConnection fail here with
		// ClassCastException, not on the first write.
		this.connection = (L2CAPConnection)connection;
	}

	/**
	 * Close the Stream
	 */
	public final void close() {}

	/**
	 * Write a Byte Array
	 * @param b Buffer to write
	 * @throws IOException in case of failure
	 */
	public final void write(byte b[]) throws IOException 
	{
		write(b, 0, b.length); 
	}

	/**
	 * Write a Byte Array
	 * @param b Buffer to write
	 * @param off Offset where to begin writing
	 * @param len Count of Byte to write
	 * @throws IOException in case of failure
	 */
	public final void write(byte b[], int off, int len) throws IOException 
	{
		// send transmits a whole array as one packet, so the slice is copied out first; off=2,
		// len=3 sends b[2..4] as one 3-byte packet.
		byte[] buffer = new byte[len];

		System.arraycopy(b, off, buffer, 0, len);

		connection.send(buffer);

		@SuppressWarnings("unused")
		StringBuffer sb = new StringBuffer(); 
		for(int i=0; i<len; i++)
		{
			sb.append(Integer.toHexString(buffer[i]));
			sb.append(" ");
		}
	}

	/**
	 * Write a single Byte
	 * @param b Byte to write
	 * @throws IOException in case of failure
	 */
	public final void write(int b) throws IOException 
	{
		byte[] bytes = new byte[1];
		bytes[0] = (byte)b;
		// Every single-byte write goes out as its own one-byte packet.
		connection.send(bytes);
	}
}
