package com.nokia.mid.appl.vira;

import java.io.IOException;

/**
 * getData may need I/O and can throw; getLength declares no exception.
 */
public interface ContentSource {
	/**
	 * Returns data as byte[] array.
	 * @return data as byte[] array
	 * @throws IOException 
	 */
	byte[] getData() throws IOException;

	/**
	 * Returns the length of the content.
	 * 
	 * @return length of content in bytes
	 */
	int getLength();
}
