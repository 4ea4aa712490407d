/*
 * Empty package-private class declaring no fields or methods.
 */
package com.nokia.mid.appl.wclk;

class Placeholder{
}
