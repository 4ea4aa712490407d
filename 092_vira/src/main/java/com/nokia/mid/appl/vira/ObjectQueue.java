package com.nokia.mid.appl.vira;

import java.util.Vector;

public class ObjectQueue
{

    /** internal storage */
    private final Vector items;

    /**
     * Constructor
     * @param capacity
     * @param increment
     */
    public ObjectQueue(int capacity, int increment)
    {
        items = new Vector(capacity, increment);        
    }

    /**
     * Add object to end of queue.
     * @param item
     */
    public final void push(Object item)
    {
        items.addElement(item);
    }

    /**
     * Remove object from front of queue.
     * @return first item in queue
     */
    public final Object pop()
    {
        Object item = null;
        if (!isEmpty())
        {
            item = items.firstElement();
            items.removeElementAt(0);
            // conditionally scale down internal storage
            if(items.capacity() > 2 * items.size())
            {
                items.trimToSize();
            }
        }
        return item;
    }

    /**
     * Look for contents of queue.
     * @return true if queue is empty
     */
    public final boolean isEmpty()
    {
        return items.isEmpty();
    }

    /**
     * Clear queue.
     */
    public final void clear()
    {
        items.removeAllElements();
        items.trimToSize();
    }
}
