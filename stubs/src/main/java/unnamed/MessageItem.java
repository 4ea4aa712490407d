/*
 * Stand-in for the S40 phone service API's MessageItem (package unnamed): one named, typed value
 * of a service message (see MessageEncoder for the types).
 */
package unnamed;

public class MessageItem {

	public static final byte NUMBER = 0, INT = 2, STRING = 10, BOOLEAN = 11, BEGIN = 12, END = 13;

	private final byte type;
	private final String name;
	private final Object value;

	MessageItem(byte type, String name, Object value) {
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public byte getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public int getInt() {
		return ((Integer) value).intValue();
	}

	public boolean getBoolean() {
		return ((Boolean) value).booleanValue();
	}

	public String getString() {
		return (String) value;
	}
}
