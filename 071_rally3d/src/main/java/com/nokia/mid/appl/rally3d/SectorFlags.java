package com.nokia.mid.appl.rally3d;

/**
 * Holds sixteen boolean flags.
 */
class SectorFlags {
    /**
     * Indices 0 to 15 are valid, and every flag starts false.
     */
    boolean[] flag = new boolean[16];
}
