/*
 * String constants naming media categories, each value being the capitalised word, such as
 * "Picture" or "Ringtone". ALL has the same text, "All", as MemoryLocations.ALL.
 */
package com.nokia.mid.appl.sa.io.fileui;

public class MediaTypes {
    
    public static final String ALL        = "All";
    public static final String PICTURE    = "Picture";
    public static final String VIDEO      = "Video";
    public static final String MUSIC      = "Music";
    public static final String WALLPAPER  = "Wallpaper";
    public static final String RINGTONE   = "Ringtone";
    public static final String SOUND      = "Sound";
    public static final String THEME      = "Theme";
    public static final String GAME       = "Game";
    public static final String APPLICATION = "Application";


}
