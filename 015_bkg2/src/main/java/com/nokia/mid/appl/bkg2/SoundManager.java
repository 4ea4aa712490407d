/*
 * Declares an interface with no members.
 */
package com.nokia.mid.appl.bkg2;

interface SoundManager {
}
