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
		byte[] bytes = new byte[1];
		// Each call consumes one whole received packet, and only its first byte lands in the
		// one-byte buffer.
		connection.receive(bytes);
		// Masking maps the signed byte to 0..255, so a received 0xFF returns 255 instead of -1,
		// which callers would read as end of stream.
		return bytes[0] & 0xFF;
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
