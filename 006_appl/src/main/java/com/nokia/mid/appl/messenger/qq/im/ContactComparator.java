/*
 * Orders ChatThread contacts ascending by an adjusted getLevel2 value and breaks ties by
 * getTimestamp, smaller first. A null on either side compares as equal.
 */
package com.nokia.mid.appl.messenger.qq.im;

import com.nokia.mid.appl.kqq4.qq.im.util.Comparator;

 //<editor-fold defaultstate="" desc="class ContactComparator">
final class ContactComparator implements Comparator
{
 //<editor-fold defaultstate="" desc="compare()">
    public final int compare(Object a, Object b)
     {
        if (a == null || b == null)
         return 0;

        ChatThread contactA = (ChatThread) a;
        ChatThread contactB = (ChatThread) b;
        int levelA = contactA.getLevel2();
        int levelB = contactB.getLevel2();

        // A level of 0x14 is raised by 0x32: 20 becomes 70, so it sorts after a plain 60. With bit
        // 0x4 set it then drops by 5, to 65.
        if (levelA == 0x14) levelA += 0x32;
        if (levelB == 0x14) levelB += 0x32;

        // Contacts with flag 0x4 set move slightly ahead.
        if ((contactA.getLastUpdate() & 4L) != 0L)
            levelA -= 5;
        if ((contactB.getLastUpdate() & 4L) != 0L)
            levelB -= 5;

        if (levelA < levelB)
            return -1;
        else if (levelA > levelB)
            return 1;
        else if (levelA == levelB)
         {
            // Only equal adjusted levels reach here, so getTimestamp alone decides the order, and
            // equal timestamps compare as 0.
            if (contactA.getTimestamp() < contactB.getTimestamp())
                return -1;
            if (contactA.getTimestamp() > contactB.getTimestamp())
                return 1;
            else if (contactA.getTimestamp() == contactB.getTimestamp())
                return 0;
            else
                return 0;
         }

        return 0;
     }
 //</editor-fold>

}
