/*
 * Loads one level from a stream: a screen count, a short offset per screen into a level data blob,
 * then the blob itself. buildScreenGrid finds the bounding box of the screen coordinates stored at
 * offset+2 and offset+3, shifts them in place so they start at zero, and records which screen
 * fills each grid cell. buildTileLayers then copies each screen's template into four flat per-tile
 * layers. That order is required, because the layers are sized from width and height and placed
 * using the shifted coordinates.
 */
package com.nokia.mid.appl.golf;

import java.io.DataInputStream;

public class Level {
    public int[] screenOffsets;
    public byte[] levelData;
    public byte[] tileColors;
    public byte[] tileHeights;
    public byte[] tileTypes;
    public byte[] tileShades;
    protected int screenCount;
    public TerrainMap[] templates;
    public byte[] screenGrid;
    public int width;
    public int height;
    public GolfMidlet midlet;

    public Level(GolfMidlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Old layers are dropped and collected before anything new is allocated. This lets the
     * previous level's arrays be reclaimed before the next level's arrays are created.
     */
    public void load(String path, DataInputStream stream) throws Exception {
        this.tileColors = null;
        this.tileHeights = null;
        this.tileTypes = null;
        this.tileShades = null;
        System.gc();
        this.screenCount = stream.readShort();
        System.out.println("**** screens in this level: " + this.screenCount);
        this.screenOffsets = new int[this.screenCount];

        for (int i = 0; i < this.screenCount; ++i) {
            this.screenOffsets[i] = stream.readShort();
        }

        this.levelData = new byte[stream.readInt()];
        stream.readFully(this.levelData);
        this.buildScreenGrid();
        this.loadTemplates(path);
        this.buildTileLayers();
        // Templates are only needed while the layers are built, so they are released afterwards.
        this.templates = null;
        System.gc();
    }

    /**
     * For example, screens with x from -1 to 2 give minX -1 and width 4. Adding offsetX 1 then
     * moves x = -1 to column 0.
     */
    void buildScreenGrid() {
        byte minX = 127;
        byte minY = 127;
        byte maxX = -128;
        byte maxY = -128;

        for (int i = 0; i < this.screenOffsets.length; ++i) {
            byte sx = this.levelData[this.screenOffsets[i] + 2];
            byte sy = this.levelData[this.screenOffsets[i] + 3];
            minX = (byte) Math.min((int) sx, minX);
            minY = (byte) Math.min((int) sy, minY);
            maxX = (byte) Math.max((int) sx, maxX);
            maxY = (byte) Math.max((int) sy, maxY);
        }

        int offsetX = -minX;
        int offsetY = -minY;
        this.width = maxX - minX + 1;
        this.height = maxY - minY + 1;
        this.screenGrid = new byte[this.width * this.height];

        int idx;
        for (idx = 0; idx < this.screenGrid.length; ++idx) {
            // A value of -1 marks a grid cell that no screen occupies.
            this.screenGrid[idx] = -1;
        }

        // Shift screen coordinates so the grid starts at (0, 0)
        for (idx = 0; idx < this.screenOffsets.length; ++idx) {
            this.levelData[this.screenOffsets[idx] + 2] = (byte) (offsetX + this.levelData[this.screenOffsets[idx] + 2]);
            this.levelData[this.screenOffsets[idx] + 3] = (byte) (offsetY + this.levelData[this.screenOffsets[idx] + 3]);
            byte gx = this.levelData[this.screenOffsets[idx] + 2];
            byte gy = this.levelData[this.screenOffsets[idx] + 3];
            // The grid is row-major with a stride of width, and it stores each screen's index as a
            // byte.
            this.screenGrid[gx + gy * this.width] = (byte) idx;
        }

    }

    public void loadTemplates(String path) throws Exception {
        DataInputStream stream = null;

        try {
            String fileName = path + "/templates.dat";
            stream = new DataInputStream(this.getClass().getResourceAsStream(fileName));
            // The file must hold exactly one TerrainMap record for each entry of
            // TerrainMap.strings, read in sequence.
            this.templates = new TerrainMap[TerrainMap.strings.length];

            for (int i = 0; i < this.templates.length; ++i) {
                this.templates[i] = new TerrainMap();
                this.templates[i].read(stream);
                System.gc();
            }
        } finally {
            if (stream != null) {
                stream.close();
            }

        }

    }

    /**
     * Each layer is row-major with a stride of width * colsPerScreen tiles. A screen at grid (gx,
     * gy) fills a block of colsPerScreen by rowsPerScreen tiles starting at (gx * colsPerScreen,
     * gy * rowsPerScreen).
     */
    void buildTileLayers() {
        int layerWidth = this.width * this.midlet.colsPerScreen;
        int layerHeight = this.height * this.midlet.rowsPerScreen;
        this.tileColors = new byte[layerWidth * layerHeight];
        this.tileHeights = new byte[layerWidth * layerHeight];
        this.tileTypes = new byte[layerWidth * layerHeight];
        this.tileShades = new byte[layerWidth * layerHeight];

        int i;
        for (i = 0; i < this.tileColors.length; ++i) {
            this.tileColors[i] = -1;
            this.tileHeights[i] = -1;
            this.tileTypes[i] = -1;
        }

        for (i = 0; i < this.screenOffsets.length; ++i) {
            byte gx = this.levelData[this.screenOffsets[i] + 2];
            byte gy = this.levelData[this.screenOffsets[i] + 3];
            byte templateIndex = this.levelData[this.screenOffsets[i]];
            // A negative template index leaves that screen's tiles at their fill values.
            if (templateIndex >= 0) {
                int baseX = gx * this.midlet.colsPerScreen;
                int baseY = gy * this.midlet.rowsPerScreen;
                TerrainMap template = this.templates[templateIndex];
                int src = 0;

                for (int row = 0; row < this.midlet.rowsPerScreen; ++row) {
                    int rowStart = baseX + (baseY + row) * this.width * this.midlet.colsPerScreen;

                    // src advances with col and is never reset between rows, so the template
                    // arrays are read row-major across the whole screen.
                    for (int col = 0; col < this.midlet.colsPerScreen; ++src) {
                        this.tileColors[rowStart + col] = template.tiles[src];
                        this.tileHeights[rowStart + col] = template.flags[src];
                        this.tileTypes[rowStart + col] = template.slopes[src];
                        this.tileShades[rowStart + col] = template.extra[src];
                        ++col;
                    }
                }
            }
        }

    }

    /**
     * Converts tile coordinates to an index into the tile layers. For example, with width 3 and
     * colsPerScreen 10, tile (5, 2) maps to 5 + 2 * 30 = 65.
     */
    public int cellIndex(int x, int y) {
        return x + y * this.width * this.midlet.colsPerScreen;
    }

    public int getScreenCount() {
        return this.screenCount;
    }
}
