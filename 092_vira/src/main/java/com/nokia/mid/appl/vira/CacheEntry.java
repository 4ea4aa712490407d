package com.nokia.mid.appl.vira;

/**
 * Cache entry. Flags and an explicitly set state resolve the
 * pending, cached and stored status of this entry.
 */

public final class CacheEntry {

    /** URL */
    public final String url;
    /** start time */
    public final long startTime;
    /** end time */
    public final long endTime;
    /** Expiry time */
    public final long expiryTime;
    /** Cache flags */
    private final byte flags;
    /** Text width */
    public final int width;
    /** Text height */
    public final int height;
    /** worker this entry belongs to */
    public final SessionWorker source;    
    private boolean cached = false;
    private int state = -1; //invalid
    private boolean stateSet = false;

    /**
     * Instances come only from create, which may fix the state.
     */
    private CacheEntry(long start, long end, long expires, byte cacheFlag, SessionWorker partOf, int textWidth, int textHeight, String url, boolean isCached) {

	this.startTime = start;
	this.endTime = end;
	this.expiryTime = expires;
	this.flags = cacheFlag;
	this.source = partOf;
	this.width = textWidth;
	this.height = textHeight;
	this.url = url;
	this.cached = isCached;
    }

    /**
     * Is this item expired and should thus be supressed?
     * If cache record is pending expiry status cannot be resolved.
     * @return true if this entry is not pending and its expiry time has passed
     */
    public final boolean isExpired() {
	// A pending entry never counts as expired. An expiryTime equal to now already counts as
	// expired.
	if (!isPending()) {
	    if (this.expiryTime <= EventScheduler.getInstance().now()) {
		return true;
	    }
	}
	return false;
    }

    /** 
     * Create a new CacheEntry from given message
     * @param message - Received Tlv message with all data required for this cache record
     * @param host - worker serving this session
     * @return entry created from message
     */
    public static CacheEntry fromRecord(TlvMessage message, SessionWorker host) {
	// The message fields map to create's parameters by position. Entries built from messages are
	// never created as cached.
	CacheEntry cacheEntry = create(message.getContact(), message.getLength(), message.getLimit(), message.getTotal(), message.getLevel(),
				   host, TlvMessage.getSequence(), message.getCount(), false);
	return cacheEntry;
    }

    public final static CacheEntry create(String itemNumber, long start, long end, long expires, byte cacheFlag, SessionWorker partOf, 
				   int textWidth, int textHeight, boolean isCached) {
	CacheEntry entry = new CacheEntry(start, end, expires, cacheFlag, partOf, textWidth, textHeight, itemNumber, isCached);
	// Cached takes precedence over pending. The state is then locked, so a later setState has no
	// effect. 110 and 112 are the values isCached and isPending test for.
	if (isCached || entry.isPending()) {
	    if (isCached) {
		entry.state = 110;
	    } else if (entry.isPending()) {
		entry.state = 112;
	    }
	    // To override other state setting attempts	
	    entry.stateSet = true;
	}
	return entry;
    }

    /** Is this cache record flagged?
     @return true if the lowest flag bit is set
     */
    public final boolean isFlagged() {
	if ((this.flags & 0x1) > 0) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * @return true if the lowest flag bit is clear
     */
    public final boolean isNotFlagged() {
	return (isFlagged() == false);
    }

    /** Is this cache record pending? 
     @return true if pending flag is set, or the state set is pending
     */
    public final boolean isPending() {
	// Bit 0x4 decides this only while no state is set; after that, only the state counts.
	boolean pending = ((this.flags & 0x4) > 0);
	if (this.stateSet) {
	    pending = (this.state == 112);
	}
	return pending;
    }

    /** Is this entry cached?
     @return true if created as cached, or the state set is cached
     */
    public final boolean isCached() {
	boolean cached = this.cached;
	if (this.stateSet) {
	    cached = (this.state == 110);
	}
	return cached;
    }

    /**
     * Is this item stored.
     * @return true if no flag above the two lowest bits is set, or the state set is stored
     */
    public final boolean isStored() {
	// The entry is stored when every bit from 0x4 upward is clear. Flags 0x3 count as stored and
	// 0x4 do not; a negative byte never does.
	boolean stored = ((this.flags >> 2) == 0);
	if (this.stateSet) {
	    stored = (this.state == 111);
	}
	return stored;
    }

    public final String toString() {
	return super.toString();
    }

    public final int getState() {
	return this.state;
    }

    public final boolean isStateSet() {
	return this.stateSet;
    }

    /**
     * The state can be set once: the first call wins and later calls are ignored.
     */
    public final void setState(int state2) {	
	if (!this.stateSet) {
	    this.stateSet = true;
	    this.state = state2;
	}
    }

}
