/*
 * Holds a rectangular map as four parallel byte layers of width × height entries each, read from a
 * data stream, plus a shared static string table loaded from a resource.
 */
package com.nokia.mid.appl.golf;

import java.io.DataInputStream;

public class TerrainMap {
    public int 		    height;
    public int 		    width;
    public byte[]		tiles;
    public byte[]		flags;
    public byte[]		slopes;
    public byte[]		extra;

    public static String[]  strings;
    public static int[]     levelIndex;

    /**
     * The resource holds a count as a short followed by that many UTF strings. On any failure the
     * stack trace is printed and strings may be only partly filled, or null if the count was never
     * read.
     */
    public static void loadStrings(String resname)
    {
        DataInputStream d = null;
        try {
            d = new DataInputStream(new TerrainMap().getClass().getResourceAsStream(resname));
            short lines = d.readShort();

            strings = new String[lines];
            for (int i = 0; i < lines; i++) {
                strings[i] = d.readUTF();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (d!=null) {
            try {
                d.close();
            }
            catch (Exception e) {};
        }
    }

    /**
     * Reads width and then height as shorts, allocates the layers, then fills tiles, flags, slopes
     * and extra in that order, w*h bytes each.
     */
    public void read( DataInputStream d ) throws Exception
    {
        short w = d.readShort();
        short h = d.readShort();

        allocate( w, h );

        for( int i=0; i<tiles.length; i++) {
            tiles[i] = d.readByte();
        }
        for( int i=0; i<flags.length; i++) {
            flags[i] = d.readByte();
        }
        for( int i=0; i<slopes.length; i++) {
            slopes[i] = d.readByte();
        }
        for( int i=0; i<extra.length; i++) {
            extra[i] = d.readByte();
        }
    }

    /**
     * Every layer is sized width × height, replacing any earlier arrays.
     */
    protected void allocate( int coloumns, int rows )
    {
        height  = rows;
        width   = coloumns;
        tiles   = new byte[ width*height ];
        flags   = new byte[ width*height ];
        slopes  = new byte[ width*height ];
        extra   = new byte[ width*height ];

        if ( levelIndex==null ) {
        }
    }

}
