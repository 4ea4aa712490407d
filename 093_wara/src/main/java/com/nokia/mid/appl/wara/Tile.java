/*
 * Holds a tile map of width by height cells, read from a stream or filled empty, with per-cell
 * byte arrays plus two arrays of two-bit values packed four per byte. A static name table is
 * loaded separately from a resource, and flippedIndex reads the static tileFlags table by tile
 * index.
 */
package com.nokia.mid.appl.wara;

import java.io.DataInputStream;

public class Tile
{

    public static String resourceNames[];
    public static int tileFlags[];
    /**
     * Eight (dx, dy) pairs giving the offsets to a cell's eight neighbours.
     */
    public final static int tileDeltas[] = {
        0, 1, -1, 1, -1, 0, -1, -1, 0, -1, 
        1, -1, 1, 0, 1, 1
    };
    public byte pixels[];
    public int height;
    public int width;
    public byte pixelBits[];
    public byte pixelFlags[];
    public byte flagBits[];
    public byte pixelLayer[];

    public static void loadNames(String path)
    {
        DataInputStream dis = null;
        try {
             dis = new DataInputStream(new Tile().getClass().getResourceAsStream(path));
            int nameCount  = dis.readShort();
            resourceNames = new String[nameCount];
            for(int a=0;a<nameCount;a++)
                resourceNames[a] = dis.readUTF();
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        
        if(dis != null)try {
            dis.close();
        } catch (Exception e) { }
    }

    public void read(DataInputStream dis)
        throws Exception
    {
        // Height precedes width in the stream, and the arrays below must be read in this same
        // order.
        int h = dis.readShort();
        int w = dis.readShort();
        allocateArrays(w, h);
        int a;
        for(a = 0; a < pixels.length; a++)
            pixels[a] = dis.readByte();

        for(a = 0; a < pixelBits.length; a++)
            pixelBits[a] = dis.readByte();

        for(a = 0; a < pixelFlags.length; a++)
            pixelFlags[a] = dis.readByte();

        for(a = 0; a < flagBits.length; a++)
            flagBits[a] = dis.readByte();

        for(a = 0; a < pixelLayer.length; a++)
            pixelLayer[a] = dis.readByte();

    }

    public void allocate(int w, int h)
    {
        allocateArrays(w, h);
        for(int a = 0; a < pixels.length; a++)
            pixels[a] = -1;

    }

    protected void allocateArrays(int w, int h)
    {
        height = h;
        width = w;
        pixels = new byte[w * h];
        // Four two-bit entries per byte; a cell count not divisible by four truncates.
        pixelBits = new byte[(w * h) / 4];
        pixelLayer = new byte[w * h];
        pixelFlags = new byte[w * h];
        flagBits = new byte[(w * h) / 4];
        if(tileFlags == null)
        {
        }
    }

    public static int flippedIndex(byte tileIndex, byte flagBits)
    {
        if(tileIndex < 0)
            return 0;
        int tileFlags = Tile.tileFlags[tileIndex];
        // Masks 0 and 15 are unchanged by either bit swap.
        if(tileFlags == 0 || tileFlags == 15 || flagBits == 0)
            return tileFlags;
        if((flagBits & 2) != 0)
            tileFlags = tileFlags & 12 | (tileFlags & 2) >> 1 | (tileFlags & 1) << 1;
        if((flagBits & 1) != 0)
            tileFlags = tileFlags & 3 | (tileFlags & 8) >> 1 | (tileFlags & 4) << 1;
        return tileFlags;
    }

    public static byte readPacked(byte data[], int byteOffset)
    {
        // Offset 5 reads byte 1 shifted right by (3-1)*2=4, so earlier offsets sit in higher bits.
        return (byte)(data[byteOffset >> 2] >> ((3 - (byteOffset & 3)) << 1) & 3);
    }

}
