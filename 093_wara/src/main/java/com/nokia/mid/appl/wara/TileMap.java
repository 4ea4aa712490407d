/*
 * Stores a map of width × height cells in parallel arrays: tileIds, rotations and extras hold one
 * byte per cell, while flags and terrain pack four 2-bit values per byte, read back through
 * getPackedValue. readFrom or clearTiles sizes the arrays through allocate before anything reads
 * them. rotateFlags turns a tile's 4-bit direction mask into the mask for a given rotation, using
 * the shared directionBits table, and loadStrings fills a shared string table from a resource.
 */
package com.nokia.mid.appl.wara;

import java.io.DataInputStream;

public class TileMap
{
    public byte[] tileIds;
    public byte[] flags;
    public byte[] rotations;
    public byte[] terrain;
    public byte[] extras;
    public static int[] directionBits;
    public int height;
    public int width;
    public static final int[] dirOffsets = { 0, 1, -1, 1, -1, 0, -1, -1, 0, -1, 1, -1, 1, 0, 1, 1 };
    public static String[] strings;
    
    /**
     * The resource holds a short count followed by that many UTF strings; on an error the trace is
     * printed and strings keeps what was read, with later entries null, or stays unchanged if the
     * count could not be read.
     */
    public static void loadStrings(final String s) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(new TileMap().getClass().getResourceAsStream(s));
            final short count = dataInputStream.readShort();
            TileMap.strings = new String[count];
            for (int i = 0; i < count; ++i) {
                TileMap.strings[i] = dataInputStream.readUTF();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (dataInputStream != null) {
            try {
                dataInputStream.close();
            }
            catch (Exception ex2) {}
        }
    }
    
    public void readFrom(final DataInputStream dataInputStream) throws Exception {
        // The header gives height first, then width; the five arrays follow in the order tileIds,
        // flags, rotations, terrain, extras, each exactly as long as allocate made it.
        final int height = dataInputStream.readShort();
        this.allocate(dataInputStream.readShort(), height);
        for (int i = 0; i < this.tileIds.length; ++i) {
            this.tileIds[i] = dataInputStream.readByte();
        }
        for (int j = 0; j < this.flags.length; ++j) {
            this.flags[j] = dataInputStream.readByte();
        }
        for (int k = 0; k < this.rotations.length; ++k) {
            this.rotations[k] = dataInputStream.readByte();
        }
        for (int l = 0; l < this.terrain.length; ++l) {
            this.terrain[l] = dataInputStream.readByte();
        }
        for (int n = 0; n < this.extras.length; ++n) {
            this.extras[n] = dataInputStream.readByte();
        }
    }
    
    public void clearTiles(final int width, final int height) {
        this.allocate(width, height);
        for (int i = 0; i < this.tileIds.length; ++i) {
            // -1 marks an empty cell, which rotateFlags treats as having no directions.
            this.tileIds[i] = -1;
        }
    }
    
    protected void allocate(final int width, final int height) {
        this.height = height;
        this.width = width;
        this.tileIds = new byte[width * height];
        // The packed arrays get width * height / 4 bytes, rounded down: a 10 × 6 map of 60 cells
        // gets 15 bytes.
        this.flags = new byte[width * height / 4];
        this.extras = new byte[width * height];
        this.rotations = new byte[width * height];
        this.terrain = new byte[width * height / 4];
        if (TileMap.directionBits == null) {
        }
    }
    
    public static int rotateFlags(final byte tileId, final byte rotation) {
        // Covers empty cells and any id above 127, which is negative as a byte.
        if (tileId < 0) {
            return 0;
        }
        final int bits = TileMap.directionBits[tileId];
        // An empty or full mask looks the same under every rotation, and rotation 0 keeps the mask
        // as it is.
        if (bits == 0 || bits == 15 || rotation == 0) {
            return bits;
        }
        int rotated = bits;
        // Rotation bit 1 swaps mask bits 0 and 1, and rotation bit 0 swaps bits 2 and 3: mask 5
        // with rotation 3 becomes 6 after the first swap, then 10.
        if ((rotation & 0x2) != 0x0) {
            rotated = ((rotated & 0xC) | ((rotated & 0x2) >> 1) | ((rotated & 0x1) << 1));
        }
        if ((rotation & 0x1) != 0x0) {
            rotated = ((rotated & 0x3) | ((rotated & 0x8) >> 1) | ((rotated & 0x4) << 1));
        }
        return rotated;
    }
    
    // Reads the 2-bit value at the given index from an array holding four values per byte.
    public static byte getPackedValue(final byte[] packed, final int index) {
        // Index 0 is in the top two bits: for index = 5, byte 1 is shifted right by (3 - 1) * 2 = 4.
        return (byte)(packed[index >> 2] >> (3 - (index & 0x3) << 1) & 0x3);
    }
}
