/*
 * Checks whether the media API lists GIF among supported content types, joining the names into one
 * string and searching it case-insensitively.
 */
package com.nokia.mid.appl.kqq4.ui.library.media;

import javax.microedition.media.Manager;

/**
 * GIF support
 * 
 * Functions to recognize GIF.
 */
public final class GifSupport
{
    public static boolean supportsGif()
    {
        // Null requests types for every protocol.
        return joinTypes( Manager.getSupportedContentTypes( null ) )
                .toLowerCase().indexOf( "image/gif" ) != -1;
    }

    private static String joinTypes(String[] contentTypes)
    {
        if ( contentTypes == null || contentTypes.length == 0 )
        {
            // No types means no match, so supportsGif returns false.
            return "";
        }

        StringBuffer buf = new StringBuffer( contentTypes[0] );
        for ( int i = 1; i < contentTypes.length; ++i )
        {
            buf.append( ", " );
            buf.append( contentTypes[i] );
        }

        return buf.toString();
    }
}
