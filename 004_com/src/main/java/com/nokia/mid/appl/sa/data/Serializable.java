/*
 * Contract for objects that read and write their own state through DataInput and DataOutput
 * streams.
 */
package com.nokia.mid.appl.sa.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Serializable {
	public void read(DataInput in) throws IOException;
	public void write(DataOutput out) throws IOException;
}
