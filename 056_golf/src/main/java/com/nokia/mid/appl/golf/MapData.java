/*
 * Reads course map data from streams: a static table of strings from a resource, and for each
 * instance map layers of one byte per cell. readData reads the size, has allocate create four
 * arrays of width*height bytes, then fills tiles, heights, types and attributes in that order.
 */
package com.nokia.mid.appl.golf;

import java.io.DataInputStream;

public class MapData {

    public static String[] strings;
    public static int[] indices;
    public byte[] tiles;
    public byte[] heights;
    public byte[] types;
    public byte[] attributes;
    public int height;
    public int width;

    /**
     * The resource starts with a short count followed by that many UTF strings. Any exception is
     * printed and leaves strings unchanged or partly filled, and the stream is closed afterwards
     * if it was opened.
     */
    public static void loadStrings(String resource) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new MapData().getClass().getResourceAsStream(resource));
            short count = in.readShort();
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                strings[i] = in.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public void readData(DataInputStream inputStream) throws Exception {
        // assumes the input stream is already positioned to read the map

        int h = inputStream.readShort();
        int w = inputStream.readShort();
        allocate(w, h);

        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = inputStream.readByte();
        }

        for (int i = 0; i < heights.length; i++) {
            heights[i] = inputStream.readByte();
        }

        for (int i = 0; i < types.length; i++) {
            types[i] = inputStream.readByte();
        }

        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = inputStream.readByte();
        }
    }

    /**
     * Replaces all four arrays and throws away any earlier contents.
     */
    protected void allocate(int width, int height) {
        this.height = height;
        this.width = width;
        this.tiles = new byte[width * height];
        this.heights = new byte[width * height];
        this.types = new byte[width * height];
        this.attributes = new byte[width * height];
        if (indices == null) {
        }
    }
}
