/*
 * String constants naming the memory locations All, Internal and External.
 */
package com.nokia.mid.appl.sa.io.fileui;

public class MemoryLocations {
    
    public static final String ALL        = "All";
    public static final String INTERNAL   = "Internal";
    public static final String EXTERNAL   = "External";

}
