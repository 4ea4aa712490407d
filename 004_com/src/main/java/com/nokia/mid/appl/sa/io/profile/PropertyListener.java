package com.nokia.mid.appl.sa.io.profile;

/**
 * This public interface is to be implemented by the profile service
 * client to receive notifications of property changes.<br>
 * <p/>
 * @see ProfileConnection#subscribe
 */
public interface PropertyListener {
    /**
     * Notifies the listener of a property change.
     * <p/>
     * After the connection is closed explicitly, the listeners aren't guaranteed
     * to get invoked anymore.
     *
     * @param changedProperty the updated property name
     * @param changedValue    the values reported for the change
     *                        as an array of Java strings.
     */
    public void propertyChanged(String changedProperty,
                                String[] changedValue);
}
