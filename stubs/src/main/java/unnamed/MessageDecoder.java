/*
 * Stand-in for the S40 phone service API's MessageDecoder (package unnamed): reads the items of a
 * message that MessageEncoder wrote, in order; find skips ahead to a named item of a type.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class MessageDecoder {

	private final DataInputStream in;

	public MessageDecoder(byte[] data) {
		in = new DataInputStream(new ByteArrayInputStream(data));
	}

	/** The next item, or null at the message's end. */
	public MessageItem next() {
		try {
			if (in.available() == 0) {
				return null;
			}
			byte type = in.readByte();
			String name = in.readUTF();
			Object value = null;
			if (type == MessageItem.STRING) {
				value = in.readUTF();
			} else if (type == MessageItem.INT || type == MessageItem.NUMBER) {
				value = new Integer(in.readInt());
			} else if (type == MessageItem.BOOLEAN) {
				value = in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
			}
			return new MessageItem(type, name, value);
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/** The next item with this name and type, or null; the items before it are passed. */
	public MessageItem find(String name, int type) {
		for (MessageItem item = next(); item != null; item = next()) {
			if (item.getType() == type && item.getName().equals(name)) {
				return item;
			}
		}
		return null;
	}
}
