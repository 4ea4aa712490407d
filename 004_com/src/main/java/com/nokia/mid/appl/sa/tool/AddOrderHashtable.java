package com.nokia.mid.appl.sa.tool;

import java.util.Hashtable;
import java.util.Vector;

/**
 * You can store elements with primary key and you can
 * also get elements in the same order as they were added
 * in to the hashtable.
 */
public class AddOrderHashtable extends Hashtable {

    /**
     *	Vector is used to store keys in the same
     *	order as they were added in to the hashtable.
     */
    private Vector addingOrder = null;

    /**
     *  Maps the specified key to the specified value
     *  in this hashtable. Neither the key nor the
     *  value can be null. The key can be any
     *  non-null object.
     *  If a value exists for the same key then that
     *  value is replaced. Use this for updating the
     *  key lists.
     *
     * @param key         key value
     * @param data        element
     * @param inOrder     append the key to the adding order
     * @return            previous element for the key, or null
     * @exception         NullPointerException if key or data is null
     */
    public Object put(Object key, Object data, boolean inOrder)
            throws NullPointerException {

        // Hashtable.put throws on a null key or value before the order list is touched. A key put
        // twice with inOrder true is appended twice to the adding order.
        Object value = super.put(key, data);
        if (inOrder) {
            if (addingOrder == null) {
                addingOrder = new Vector();
            }
            addingOrder.addElement(key);
        }
        return value;
    }

    /**
     *  Removes the key (and its corresponding
     *  value) from this hashtable. Use this
     *	for updating the key lists.
     * @param key         key value
     * @return            removed element
     */
    public Object remove(Object key) {
		Object value = super.remove(key);
        if (addingOrder != null) {
            // removeElement drops only the first occurrence, so a key added in order twice still
            // has one entry left.
            addingOrder.removeElement(key);
			// The list is dropped when empty so that popFirstKey can treat null as "no keys" and
			// never calls elementAt(0) on an empty Vector.
			if(addingOrder.size() == 0) {
				addingOrder = null;
			}
        }
        return value;
    }

	
    /**
     *  Clears this hashtable so that it contains no
     *  keys.
     */
    public void clear() {
        super.clear();
		// Without this, keys from before the clear could still be popped later.
		addingOrder = null;
    }	
	
	/**
	 *	Removes the first key to be added to
	 *	hashtable from the hashtable's key list and
	 *	returns it.
	 *  Use this for updating a list of objects. 
	 *	@return		key of the first element, or null if there is none
	 */
	public Object popFirstKey() {
		if(addingOrder == null) {
			return null;
		}
		// Only the order list loses the key; its value stays in the hashtable.
		Object key = addingOrder.elementAt(0);
		addingOrder.removeElementAt(0);
		if(addingOrder.size() == 0) {
			addingOrder = null;
		}
		return key;
	}
}// AddOrderHashtable
