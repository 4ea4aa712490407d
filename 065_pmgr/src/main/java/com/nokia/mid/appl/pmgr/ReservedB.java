/*
 * Declares a package-private class with no fields or methods.
 */
package com.nokia.mid.appl.pmgr;

class ReservedB {  
}
