/*
 * Holds sixteen pressed-key flags, all false when created.
 */
package com.nokia.mid.appl.rally3d;

final class KeyState
{
    boolean[] pressed = new boolean[ 16 ];
}
