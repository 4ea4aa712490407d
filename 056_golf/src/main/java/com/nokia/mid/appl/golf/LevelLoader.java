/*
 * Reads a level's screen table and packed screen records from a stream, places the screens on a
 * zero-based grid, then expands each screen's template into four level-wide tile arrays. load runs
 * the steps in a fixed order: computeGrid rewrites screen coordinates inside levelData, and
 * buildTiles relies on those shifted coordinates and on the templates read by loadTemplates. The
 * templates are dropped once the tiles are built, and tile positions follow the row-major layout
 * of toIndex.
 */
package com.nokia.mid.appl.golf;

import java.io.DataInputStream;

public class LevelLoader
{
    public GolfMidlet midlet;
    public byte grid[];
    public int gridWidth;
    public int gridHeight;
    public byte levelData[];
    public int screenOffsets[];

    public byte tileImages[];
    public byte tileColors[];
    public byte tileMasks[];
    public byte tileExtras[];

    public MapData[] templates;

    protected int screenCount;

    public LevelLoader(GolfMidlet gm)
    {
        midlet = gm;
    }

    public void load(String directory, DataInputStream r)
        throws Exception
    {
        // Drops the previous level's tile arrays before collecting garbage, so their memory can be
        // reclaimed before the new arrays are allocated.
        tileImages = null;
        tileColors = null;
        tileMasks = null;
        tileExtras = null;
        System.gc();

        screenCount = r.readShort();
        System.out.println("**** screens in this level: " + screenCount);
        screenOffsets = new int[screenCount];
        for (int i = 0; i < screenCount; i++)
        {
            // Each offset is where that screen's record starts in levelData: byte 0 is its
            // template index, and bytes 2 and 3 are its screen x and y.
            screenOffsets[i] = (int) r.readShort();
        }

        levelData = new byte[r.readInt()];
        r.readFully(levelData);
        computeGrid();

        loadTemplates(directory);

        buildTiles();
        // Templates are needed only while the tiles are built, so they are released once the
        // arrays are filled.
        templates = null;

        System.gc();
    }


    // shift screen coordinates so they start at zero and map each grid cell to its screen index
    void computeGrid()
    {
        // Minimums start at the largest byte and maximums at the smallest, so the first screen
        // sets both.
        byte xmin = 127, ymin = 127;
        byte xmax = -128, ymax = -128;

        for (int i = 0; i < screenOffsets.length; i++)
        {
            byte sx = levelData[screenOffsets[i] + 2];
            byte sy = levelData[screenOffsets[i] + 3];

            xmin = (byte) Math.min(sx, xmin);
            ymin = (byte) Math.min(sy, ymin);
            xmax = (byte) Math.max(sx, xmax);
            ymax = (byte) Math.max(sy, ymax);
        }

        int ox = -xmin;
        int oy = -ymin;

        // For example, screens at x -1, 0 and 2 give xmin -1, xmax 2, gridWidth 4 and ox 1,
        // shifting them to 0, 1 and 3.
        gridWidth = xmax - xmin + 1;
        gridHeight = ymax - ymin + 1;
        grid = new byte[gridWidth * gridHeight];
        for (int i = 0; i < grid.length; i++)
        {
            // Cells that hold no screen keep -1.
            grid[i] = -1;
        }

        for (int i = 0; i < screenOffsets.length; i++)
        {
            // Shifts the coordinates inside levelData itself, so buildTiles later reads zero-based
            // values.
            levelData[screenOffsets[i] + 2] += ox;
            levelData[screenOffsets[i] + 3] += oy;
            byte sx = levelData[screenOffsets[i] + 2];
            byte sy = levelData[screenOffsets[i] + 3];
            grid[sx + gridWidth * sy] = (byte) i;
        }
    }

    public void loadTemplates(String directory)
        throws Exception
    {
        DataInputStream r = null;
        try
        {
            String fn = directory + "/templates.dat";
            r = new DataInputStream(getClass().getResourceAsStream(fn));
            // One template is read for each entry in MapData.strings, in order, from a single
            // stream.
            templates = new MapData[MapData.strings.length];

            for (int i = 0; i < templates.length; i++)
            {
                templates[i] = new MapData();
                templates[i].readData(r);
                System.gc();
            }
        }
        finally
        {
            // Closes the stream whether reading succeeded or failed.
            if (r != null)
            {
                r.close();
            }
        }
    }

    // allocate tiles for whole level and fill it in with templates
    void buildTiles()
    {
        // Sizes are counted in tiles: the level spans gridWidth screens of screenWidthTiles
        // columns each.
        int pixelswide = gridWidth * midlet.screenWidthTiles;
        int pixelshigh = gridHeight * midlet.screenHeightTiles;
        tileImages = new byte[pixelswide * pixelshigh];
        tileColors = new byte[pixelswide * pixelshigh];
        tileMasks = new byte[pixelswide * pixelshigh];
        tileExtras = new byte[pixelswide * pixelshigh];

        // -1 marks tiles that no screen covers, while tileExtras stays zero there.
        for (int i = 0; i < tileImages.length; i++)
        {
            tileImages[i] = -1;
            tileColors[i] = -1;
            tileMasks[i] = -1;
        }

        for (int i = 0; i < screenOffsets.length; i++)
        {
            byte sx = levelData[screenOffsets[i] + 2];
            byte sy = levelData[screenOffsets[i] + 3];
            byte ti = levelData[screenOffsets[i] + 0];
            // A negative template index leaves that screen's tiles at their fill values.
            if (ti < 0)
            {
                continue;
            }

            // get template
            int ox = sx * midlet.screenWidthTiles;
            int oy = sy * midlet.screenHeightTiles;
            MapData t = templates[ti];

            int srcidx = 0;
            for (int y = 0; y < midlet.screenHeightTiles; y++)
            {
                // The row stride is the whole level width in tiles. With screenWidthTiles 8 and
                // gridWidth 3, row y 2 of a screen at sx 1, sy 0 gives base 8 + 2*24 = 56.
                int base = ox + (oy + y) * gridWidth * midlet.screenWidthTiles;
                for (int x = 0; x < midlet.screenWidthTiles; x++, srcidx++)
                {
                    // Template arrays are read row-major, with srcidx running on across rows.
                    tileImages[base + x] = t.tiles[srcidx];
                    tileColors[base + x] = t.heights[srcidx];
                    tileMasks[base + x] = t.types[srcidx];
                    tileExtras[base + x] = t.attributes[srcidx];
                }
            }
        }
    }

    public int toIndex(int x, int y)
    {
        // Uses the same row stride as buildTiles, so x and y are level tile coordinates.
        return x + y * gridWidth * midlet.screenWidthTiles;
    }


    public int getScreenCount()
    {
        return screenCount;
    }
}
