/*
 * Stores a kind and an address string and moves them to and from the encoder's named entries.
 */
package com.nokia.mid.appl.sa.io.contactui;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/*
 * Class implements reading and writing of an other address.
 */
public class OtherAddress {

	private long kind;
	private String address;

	public long getKind() {
		return kind;
	}

	public void setKind(long kind) {
		this.kind = kind;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void read(DataDecoder dataDecoder) throws IOException {
		// Called once per decoded entry, this reads the current entry's name and matches it
		// without regard to case. Names it does not know leave both fields unchanged.
		if (dataDecoder.getName().equalsIgnoreCase("kind")) {
			// The cast keeps only the low 32 bits of the decoded value before it is widened back
			// to long.
			kind = (int) dataDecoder.getInteger(7);
		}
		if (dataDecoder.getName().equalsIgnoreCase("address")) {
			address = dataDecoder.getString(11);
		}
	}

	public void write(DataEncoder encoder) throws IOException, NullPointerException {
		// Because kind starts at 0, it is written unless it has been set to -1.
		if (kind != -1) {
			encoder.put(7, "kind", kind);
		}
		if (address != null) {
			encoder.put(11, "address", address);
		}
	}
}
