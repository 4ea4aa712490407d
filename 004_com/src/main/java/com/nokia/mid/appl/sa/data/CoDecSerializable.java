/*
 * Contract for objects that read their state from a DataDecoder and write it to a DataEncoder.
 */
package com.nokia.mid.appl.sa.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public interface CoDecSerializable {
	public void read(DataDecoder in) throws IOException;
	public void write(DataEncoder out) throws IOException;
}
