/*
 * Describes one stored entry: timestamp, size, expiry, content consumer, dimensions and name, plus
 * a state that can be fixed once. Until setState runs, flag bit 1 gives isPinned, bit 4 gives
 * isHidden, and flags >> 2 decides isVisible. After that, isHidden, isEnabled and isVisible
 * compare the state with 112, 110 and 111. create fixes the state at once when the item is enabled
 * or flagged hidden.
 */
package com.nokia.mid.appl.vira;

public class StoredItem {

	private StoredItem( long timestamp, long size, long expiry, byte flags,
	        ByteConsumer content, int width, int height, String name,
	        boolean enabled ) {
		this.timestamp = timestamp;
		this.size = size;
		this.expiry = expiry;
		this.flags = flags;
		this.content = content;
		this.width = width;
		this.height = height;
		this.name = name;
		this.enabled = enabled;
	}

	/**
	 * Hidden items never expire. Otherwise an expiry equal to Clock's now already counts as
	 * expired.
	 */
	public boolean isExpired() {
		return !isHidden() && expiry <= Clock.getInstance().now();
	}

	/**
	 * Arguments map to create by position: details to name, length to timestamp, id to size,
	 * capacity to expiry, mode to flags, default width to width, and flags to height. The item
	 * starts not enabled.
	 */
	public static StoredItem fromMessage( TlvMessage msg, ByteConsumer content ) {
		return create( msg.getDetails(), msg.getLength(), msg.getId(),
		        msg.getCapacity(), msg.getMode(), content, TlvMessage.getDefaultWidth(),
		        msg.getFlags(), false /* enabled */);
	}

	public static StoredItem create( String name, long timestamp, long size,
	        long expiry, byte flags, ByteConsumer stream, int width, int height,
	        boolean enabled ) {
		StoredItem storeditem = new StoredItem( timestamp, size, expiry, flags,
		        stream, width, height, name, enabled );

		// Enabled takes priority. With flags 4 and enabled true the state becomes 110, so isHidden
		// then reports false despite the flag bit.
		if( enabled || storeditem.isHidden() ) {
			if( enabled )
				storeditem.setState( 110 );
			else if( storeditem.isHidden() )
				storeditem.setState( 112 );
		}
		return storeditem;
	}

	public boolean isPinned() {
		return ( flags & 1 ) > 0;
	}

	public boolean isUnpinned() {
		return !isPinned();
	}

	public boolean isHidden() {
		boolean hidden = ( flags & 4 ) > 0;
		if( fixed )
			hidden = state == 112;
		return hidden;
	}

	public boolean isEnabled() {
		boolean enabled = this.enabled;
		if( fixed )
			enabled = state == 110;
		return enabled;
	}

	public boolean isVisible() {
		// Flags of 4 or more, or negative, count as not visible. For example, flags 5 gives 1 (not
		// visible) and flags 3 gives 0 (visible).
		boolean visible = ( flags >> 2 ) == 0;
		if( fixed )
			visible = state == 111;
		return visible;
	}

	public String toString() {
		return super.toString();
	}

	public int getState() {
		return state;
	}

	public boolean isFixed() {
		return fixed;
	}

	/**
	 * Only the first call takes effect, so a state fixed by create cannot be changed later.
	 */
	public void setState( int state ) {
		if( !fixed ) {
			fixed = true;
			this.state = state;
		}
	}

	public final long timestamp;
	public final long size;
	public final long expiry;
	public final ByteConsumer content;
	public final String name;
	private final byte flags;
	public final int width;
	public final int height;
	private boolean enabled;
	/**
	 * -1 until a state is fixed.
	 */
	private int state = -1;
	private boolean fixed = false;
}
