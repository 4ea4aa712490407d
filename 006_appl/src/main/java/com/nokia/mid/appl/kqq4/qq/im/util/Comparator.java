package com.nokia.mid.appl.kqq4.qq.im.util;

/**
* <code>Object</code>'s comparator. Compares an object with another object for
* order.
*/

public interface Comparator {
    /**
     * @return a negative integer, zero, or a positive integer as o1 is less
     *         than, equal to, or greater than o2.
     */
    public int compare(Object o1, Object o2);
}
