/*
 * Stand-in for the S40 phone service API's MessageEncoder (package unnamed): writes a service
 * message as items of a type byte, a UTF name and the value (int, UTF string or boolean; a
 * structure's begin and end carry none).
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MessageEncoder {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	private void put(byte type, String name, Object value) {
		try {
			out.writeByte(type);
			out.writeUTF(name);
			if (value instanceof String) {
				out.writeUTF((String) value);
			} else if (value instanceof Integer) {
				out.writeInt(((Integer) value).intValue());
			} else if (value instanceof Boolean) {
				out.writeBoolean(((Boolean) value).booleanValue());
			}
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public void beginStructure(String name) {
		put(MessageItem.BEGIN, name, null);
	}

	public void endStructure() {
		put(MessageItem.END, "", null);
	}

	public void putString(String name, String value) {
		put(MessageItem.STRING, name, value);
	}

	public void putInt(String name, int value) {
		put(MessageItem.INT, name, new Integer(value));
	}

	public void putNumber(String name, int value) {
		put(MessageItem.NUMBER, name, new Integer(value));
	}

	public void putBoolean(String name, boolean value) {
		put(MessageItem.BOOLEAN, name, value ? Boolean.TRUE : Boolean.FALSE);
	}

	public byte[] getData() {
		return bytes.toByteArray();
	}
}
