/*
 * Helper routines over java.util.Vector: a most-recent-first list with an optional size cap, a
 * linear lookup by equals, and sorted insertion. Sorted insertion rests on a binary search that
 * returns -(insertion point + 1) when the element is absent, so addSorted and addSortedWith add
 * only missing elements, at the position that keeps the order. The search without a comparator
 * casts every element to QueueItem and orders by its compareTo.
 */
package com.nokia.mid.appl.kqq4.qq.im.util;

import java.util.Vector;

import com.nokia.mid.appl.messenger.qq.im.QueueItem;

public final class VectorUtil {
    /**
     * Moves o to the front, or inserts it there. Returns false without changing anything when o is
     * already first or an argument is null. With maxSize 3 and [a,b,c], adding d gives [d,a,b] and
     * adding b gives [b,a,c]. A maxSize of 0 or less means no cap.
     */
    public static boolean addRecent(Vector v, Object o, int maxSize) {
        if (v == null || o == null) {
            return false;
        }
        int dup;
        if ((dup = indexOf(v, o)) == 0) {
            return false;
        }
        if (dup > 0) {
            v.removeElementAt(dup);
        }
        v.insertElementAt(o, 0);
        if (maxSize > 0 && v.size() > maxSize) {
            v.removeElementAt(v.size() - 1);
        }
        return true;
    }

    public static int indexOf(Vector v, Object obj) {
        if (v == null || obj == null) return -1;
        int count;
        for (count = 0; count < v.size(); ++count) {
            if (obj.equals(v.elementAt(count))) {
                return count;
            }
        }

        return -1;
    }

    public static boolean addSorted(Vector v, Object o) {
        int i;
        if ((i = binarySearch(v, o)) < 0) {
            // A search result of -3 means insertion point 2, so the vector stays ordered.
            v.insertElementAt(o, -i - 1);
            return true;
        }
        return false;
    }

    public static boolean addSortedWith(Vector v, Object o, Comparator comparator) {
        int i;
        if ((i = binarySearchWith(v, o, comparator)) < 0) {
            v.insertElementAt(o, -i - 1);
            return true;
        }
        return false;
    }

    /**
     * Returns the index of o, or -(insertion point + 1) if it is not found.
     */
    public static int binarySearch(Vector v, Object o) {
        int high;
        int low;
        low = 0;
        high = v.size();
        while (low <= high - 1) {
            int mid;
            // "+" binds tighter than ">>", so this is (low + high) / 2; high is exclusive.
            mid = low + high >> 1;
            QueueItem midVal;
            int cmp;
            midVal = (QueueItem) v.elementAt(mid);
            if ((cmp = midVal.compareTo(o)) < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid;
            else
                return mid;
        }
        // Searching 5 in [2,4,6] ends with low 2 and returns -3.
        return -(low + 1);
    }

    /**
     * Same as binarySearch, but orders the elements with the given comparator.
     */
    public static int binarySearchWith(Vector v, Object o, Comparator comparator) {
        // A null comparator falls back to QueueItem ordering.
        if (comparator == null)
            return binarySearch(v, o);

        int high;
        int low;
        low = 0;
        high = v.size();
        while (low <= high - 1) {
            int mid;
            mid = low + high >> 1;
            int cmp;
            if ((cmp = comparator.compare(v.elementAt(mid), o)) < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid;
            else
                return mid;
        }
        return -(low + 1);
    }
}
