package com.nokia.mid.appl.sa.tool;

import com.nokia.mid.appl.sa.data.Serializable;

/**
 * The interface that a Data (information element) object to be put into the
 * datasource must implement. The
 * interface also requires the information item to return an Object that
 * uniquely identifies the information element. It should not happen that two
 * information items with an identical key in one file are compared. For
 * consistency the identified object is assumed to override the following
 * methods in order to provide seamless functionality: <p>
 * (*) public abstract int hashCode() <p>
 * (*) public abstract boolean equals(Object obj) <p>
 * (*) public abstract String toString()
 */
public interface DataObject extends Serializable
{
    /**
     * This number communicates information about the type of the data item
     * (for example, version of the implementation)
     *
     * @return a value of the object instance
     */
    public int getKeyCode();

    /**
     * This key unambiguously identifies this object instance
     * inside of the system where it exists. It's assumed that only one
     * instance of an object with one set of keys can exists
     *
     * @return the primary key for the object instance
     */
    public Object getPrimaryKey();
}
