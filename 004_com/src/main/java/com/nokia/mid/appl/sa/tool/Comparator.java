package com.nokia.mid.appl.sa.tool;

/**
 * The comparator that needs to be implemented by the caller
 * of a sort. Note that unlike java standard
 * comparator, this one does not only do the compare, but
 * 1) extract Object out of the comparable target object and 2)
 * compare the order of the extracted keys.
 * This is so that the extracted key can also be an integer (as
 * the int code of the target object may need to be extracted).
 */
public interface Comparator {
    /**
     * Compares the order of the keys. <p>
     * Returns a negative integer, zero, or a positive integer
     * as the first argument is less than, equal to, or greater
     * than the second.  <p>
     * This method should not modify the given DataObjects.
     *
     * @param o1    the first Object to be compared
     * @param o2    the second Object to be compared.
     * @return  a negative integer, zero, or a positive integer
     *          as the first argument is less than, equal to, or
     *          greater than second.
     */
    public int compare(Object o1, Object o2);

    /**
     * Extracts a key out of the DataObject
     *
     * @param dataObj a DataObject where the key will be extracted
     * @return        key
     */
    public Object getKey(DataObject dataObj);

}
