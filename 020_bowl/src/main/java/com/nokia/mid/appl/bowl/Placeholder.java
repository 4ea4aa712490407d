/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.nokia.mid.appl.bowl;

class Placeholder {};
