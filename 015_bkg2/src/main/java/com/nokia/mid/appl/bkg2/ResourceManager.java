/*
 * Declares an empty package-private interface with no methods or constants.
 */
package com.nokia.mid.appl.bkg2;

interface ResourceManager {

}
