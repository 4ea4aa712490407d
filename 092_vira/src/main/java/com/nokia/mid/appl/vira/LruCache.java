/*
 * A bounded map kept as two parallel Vectors, ordered from most to least recently used. Lookups
 * through take or touch move an entry to index 0, and eviction works from the tail. A Filter
 * decides whether an entry may leave and receives each removed value through process; an entry it
 * refuses is moved to the front instead of being dropped. Every method locks on the values Vector,
 * and private helpers re-enter that lock when public methods call them.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

public final class LruCache{

	/** Cache keys, most recently used first; parallel to values */
    private final Vector keys; 
    private final Vector values;
    private final int capacity;
    private final Filter listener;
    
    /**
     * A capacity below 1 is rejected with IllegalArgumentException; an initialCapacity below 1 is
     * raised to 1 and only sizes the Vectors.
     */
    public LruCache(int initialCapacity, int capacity, Filter listener){
        this.listener = listener;
        if (capacity < 1) {
            throw new IllegalArgumentException("LRUCache capacity must be at least 1");
        }
        if (initialCapacity < 1) {
            initialCapacity = 1;
        }
        this.capacity = capacity;
        this.values = new Vector(initialCapacity);
        this.keys = new Vector(initialCapacity);
    }
    
    /**
     * Conditional removal: the entry leaves only if the listener accepts it, otherwise it becomes
     * the most recent.
     */
    public final void remove(Object line) {
        this.removeKey(line, false);
    }
    
    /**
     * With forReAppend true the entry is removed without asking; otherwise it needs a non-null
     * listener that accepts the key and value. A removed value always goes to listener.process
     * when a listener exists, and a refused entry moves to the front. An index out of range,
     * including -1 from a failed indexOf, does nothing and returns false.
     */
    private boolean removeAt(int index, boolean forReAppend) {
    	boolean retValue = false;
    	synchronized (this.values) {
    		if (index > -1 && index < this.values.size()) {
        		Object key = this.keys.elementAt(index);
        		Object value = this.values.elementAt(index);
        		if (forReAppend 
        				|| (this.listener != null && this.listener.accepts(key, value)) ) {
                    this.values.removeElementAt(index);
                    this.keys.removeElementAt(index);
                    if (this.listener != null) {
                        this.listener.process(value);
        			}
                    retValue = true;
        		} else {
                    this.moveToFront(index);
        		}
        	}
		}
    	return retValue;
    }
    
    public final void removeKey(Object line, boolean destroy){
    	synchronized (this.values) {
            this.removeAt(this.keys.indexOf(line), destroy);
		}
    }
    
    /**
     * Returns the tail key, the least recently used one, or null when the cache is empty.
     */
    public final Object getOldestValue() {
    	synchronized (this.values) {
            if (this.values.size() > 0) {
                return this.keys.lastElement();
    		}
		}
        return null;
    }
    
    public final int size() {
    	synchronized (this.values) {
            return this.keys.size();
		}
    }

	/**
	 * Returns null both for a missing key and for a key stored with a null value.
	 */
	public final Object take(Object line) {
    	Object retValue = null;
        synchronized (this.values) {
	        int index = this.keys.indexOf(line);
	        if (index > -1) {
	            retValue = this.values.elementAt(index);
	            this.moveToFront(index);
	        }
        }
        return retValue;
    }
	
	private void moveToFront(int i) {
		synchronized (this.values) {
			if (i > -1 && i < this.values.size()) {
				Object value = this.values.elementAt(i);
				Object key = this.keys.elementAt(i);
				this.values.removeElementAt(i);
				this.keys.removeElementAt(i);
				this.values.insertElementAt(value, 0);
				this.keys.insertElementAt(key, 0);
			}
		}
        
    }
	
	public final void compact() {
		synchronized (this.values) {
			this.values.trimToSize();
			this.keys.trimToSize();
		}
	}
	
	public final boolean containsKey(Object key) {
		synchronized (this.values) {
	        return this.keys.contains(key);
		}
    }
	
	/**
	 * A replaced value is dropped without process. At or past capacity one entry is evicted first;
	 * if none is accepted, the size grows past capacity.
	 */
	public final void put(Object key, Object value) {
		synchronized (this.values) {
			int index;
			if ((index = this.keys.indexOf(key)) > -1) {
			    this.keys.removeElementAt(index);
			    this.values.removeElementAt(index);
			}
			if (this.keys.size() >= this.capacity) {
			    this.evictLeastRecent();
			}
			this.keys.insertElementAt(key, 0);
			this.values.insertElementAt(value, 0);
        }
	}
	
	/**
	 * Offers the tail entry up to size times. Each refusal moves it to the front, so every entry
	 * is tried once: for keys [A, B, C] with C refused the order becomes [C, A, B] and B is
	 * offered next. Returns false if all are refused, and the size is then unchanged.
	 */
	public final boolean evictLeastRecent() {
		boolean retValue = false;
        synchronized (this.values) {
		    for (int n = this.values.size(); n > 0; n--) {
		        if (this.removeAt(this.values.size() - 1, false)) {
		            retValue = true;
		            break;
		        }
		    }
        }
	    return retValue;
	}
	
	public final void touch(Object key) {
        synchronized (this.values) {
		    int index;
		    if ((index = this.keys.indexOf(key)) > -1) {
		        this.moveToFront(index);
		    }
        }
    }
}
