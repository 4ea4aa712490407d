package com.nokia.mid.appl.sensor.stream;

import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connection;

/**
  * Input Stream for Raw Data Collection over Bluetooth
  */
public final class L2capInputStream extends InputStream
{
	L2CAPConnection connection = null; 
	// the last packet received by read() and the place of its next byte
	byte[] packet = new byte[0];
	int position = 0;

	/**
	 * constructor
	 * @param connection L2CAP connection to read from
	 */
	public L2capInputStream(Connection connection) 
	{
		// The cast makes a Connection that is not an L2CAPConnection fail here with
		// ClassCastException, not on the first read.
		this.connection = (L2CAPConnection)connection;
	}

	/**
	 * reads a single Byte
	 * @return the Byte read
	 * @throws IOException in case of it is not possible to open the connection to read
	 */
	public final int read() throws IOException 
	{
		// A packet is received whole; its bytes are handed out one a call, and the next packet
		// is received only once they are all read.
		while (position >= packet.length)
		{
			byte[] bytes = new byte[connection.getReceiveMTU()];
			int count = connection.receive(bytes);
			packet = new byte[count];
			System.arraycopy(bytes, 0, packet, 0, count);
			position = 0;
		}
		// Masking maps the signed byte to 0..255, so a received 0xFF returns 255 instead of -1,
		// which callers would read as end of stream.
		return packet[position++] & 0xFF;
	}

	/**
	 * read a Byte array
	 * @param b Byte Buffer to read
	 * @return Number of Bytes read
	 * @throws IOException in case of it is not possible to open the connection to read
	 */
	public final int read(byte b[]) throws IOException 
	{
		return read(b, 0, b.length); 
	}

	/**
	 * read Byte array
	 * @param b Byte Buffer to read
	 * @param off offset of byte array to begin reading
	 * @param len count of bytes to read
	 * @return count of bytes read
	 * @throws IOException in case of it is not possible to open the connection to read
	 */
	public final int read(byte b[], int off, int len) throws IOException 
	{
		int read = 0;
		if (position < packet.length)
		{
			// bytes of a packet that read() began come first
			read = Math.min(len, packet.length - position);
			System.arraycopy(packet, position, b, off, read);
			position += read;
			return read;
		}
		byte[] buf = (off == 0 && len == b.length) ? b : new byte[len];

		try
		{
			read = connection.receive(buf);
			if (buf != b)
			{
				System.arraycopy(buf, 0, b, off, read);
			}
		}
		catch (IOException e) {
			throw e;
		}
		return read;
	}

	/**
	 * Close the Stream
	 */
	public final void close() {}
}
