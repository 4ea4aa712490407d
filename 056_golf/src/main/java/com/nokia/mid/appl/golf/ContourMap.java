/*
 * Builds and draws a height field for the course map, with 16 samples per map cell (course grid
 * size times the map scale). shade() must run first. It sets every sample to 63, seeds the centre
 * of each 16-sample cell with the course's tileExtras height, then blends each seed outwards with
 * a 49-by-49 weight kernel. drawContours() then scans a window of that field every 8 samples and
 * draws small triangle markers where the height changes by 4 or more.
 */
package com.nokia.mid.appl.golf;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class ContourMap {

    public byte[][] heights;
    public int width;
    public int height;

    public GolfMidlet midlet;

    public ContourMap(GolfMidlet midlet) {
        this.midlet = midlet;
        // Sizes are counted in samples, 16 per scaled cell; heights is indexed [x][y].
        this.width = this.midlet.course.gridWidth * this.midlet.mapScaleX * 16;
        this.height = this.midlet.course.gridHeight * this.midlet.mapScaleY * 16;
        this.heights = new byte[this.width][this.height];
    }

    public void shade() {
        int i;
        int j;
        int k;
        int l;
        int m;
        int targetY;
        int targetX;
        byte oldHeight;

        for (i = 0; i < this.width; ++i) {
            for (j = 0; j < this.height; ++j) {
                this.heights[i][j] = 0x3F;
            }
        }

        // Seeds sit at offset 8 inside each 16-sample cell (8, 24, 40 ...), and each one takes its
        // course index from column j/16 and row i/16.
        k = 8;

        // seed the height at the centre of each tile
        for (i = k; i < this.height; i += 16) {
            for (j = k; j < this.width; j += 16) {
                l = i / 16;
                m = midlet.course.toIndex(j / 16, l);
                this.heights[j][i] = midlet.course.tileExtras[m];
            }
        }

        byte size = 49;
        byte[][] weights = new byte[size][size];

        int distance;
        int weight;

        // Each kernel weight is a percentage from 0 to 100 taken from the sine of the sample's
        // scaled distance to the kernel centre, with negative values clamped to 0.
        for (i = 0; i < size; ++i) {
            for (j = 0; j < size; ++j) {
                l = j - 24;
                m = i - 24;
                distance = NGameMidlet.sqrt(l * l + m * m) * 8;
                distance = distance * 360 / 768;
                weight = NGameMidlet.sine(distance);
                weight = Math.max(0, 100 * weight >> 14);
                weights[j][i] = (byte) weight;
            }
        }

        k = 8;

        // blend each tile centre into its surroundings
        for (i = k; i < this.height; i += 16) {
            for (j = k; j < this.width; j += 16) {
                byte w;

                for (l = 0; l < size; ++l) {
                    for (m = 0; m < size; ++m) {
                        w = weights[m][l];

                        int offset = -24;
                        int dx = offset + m;
                        int dy = offset + l;
                        targetX = j + dx;
                        targetY = i + dy;
                        // Samples on the field's first row or column, or past its far edge, are
                        // skipped, and so are other seed points, so every seed keeps its exact
                        // height.
                        if (targetX <= 0 || targetX >= this.width || targetY <= 0 || targetY >= this.height || (targetX - 8) % 16 == 0 && (targetY - 8) % 16 == 0) {
                            continue;
                        }

                        oldHeight = this.heights[targetX][targetY];
                        // Each target moves w percent of the way toward the seed: old 63, seed 83
                        // and w 50 give 73. Seeds are handled row by row, so later seeds blend
                        // onto what earlier ones left behind.
                        int blended = (100 - w) * oldHeight;
                        int centre = this.heights[j][i];
                        byte newHeight = (byte) ((blended + w * centre) / 100);

                        this.heights[targetX][targetY] = newHeight;
                    }
                }
            }
        }
    }

    /**
     * tileX and tileY choose the first cell, screenX and screenY the top-left pixel, and tilesWide
     * and tilesHigh the size of the window; nothing is drawn when the start lies outside the
     * field.
     */
    public synchronized void drawContours(Graphics g, int tileX, int tileY, int screenX, int screenY, int tilesWide, int tilesHigh) {
        int startX = tileX * 16;
        int startY = tileY * 16;

        if (startX < this.width && startY < this.height && startX >= 0 && startY >= 0) {
            int size = 8;

            // On screen each sample covers tileWidth/16 by tileHeight/16 pixels.
            int scaleX = midlet.tileWidth / 16;
            int scaleY = midlet.tileHeight / 16;

            g.setClip(screenX, screenY, midlet.tileWidth * tilesWide, midlet.tileHeight * tilesHigh);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

            directGraphics.setARGBColor(805306368);
            int endX = Math.max(Math.min(startX + tilesWide * 16, this.width), 0);
            int endY = Math.max(Math.min(startY + tilesHigh * 16, this.height), 0);

            int strideX = 8;
            int strideY = 8;

            for (int y = startY; y < endY; y += strideY) {
                // Each row scan starts its baseline at column 0 and then samples columns 1, 9, 17
                // and so on from the start of the row, whatever startX is; markers are drawn only
                // from startX on.
                byte previous = this.heights[0][y];

                for (int x = 1; x < endX; x += strideX) {
                    byte current = this.heights[x][y];

                    // A small change is skipped without updating previous, so the baseline stays
                    // at the last marked sample and slow drifts still produce a marker once they
                    // add up to 4: heights 63, 65, 68 give a marker at 68.
                    if (Math.abs(current - previous) < 4) {
                        continue;
                    }

                    if (x >= startX) {
                        int px = screenX + (x - startX) * scaleX;

                        int py = screenY + (y - startY) * scaleY;

                        // The shape of the triangle shows whether the height rises or falls along
                        // the row.
                        if (previous < current) {
                            directGraphics.fillTriangle(px, py + (size >> 2), px + size, py + (size >> 1), px + size, py, 805306368);
                        } else {
                            directGraphics.fillTriangle(px, py, px, py + (size >> 1), px + size, py + (size >> 2), 805306368);
                        }
                    }

                    previous = current;
                }
            }

            // The column pass repeats the row pass with x and y swapped and marks changes down
            // each column.
            for (int x = startX; x < endX; x += strideX) {
                byte previous = this.heights[x][0];

                for (int y = 1; y < endY; y += strideY) {
                    byte current = this.heights[x][y];

                    if (Math.abs(current - previous) < 4) {
                        continue;
                    }

                    if (y >= startY) {
                        int px = screenX + (x - startX) * scaleX;

                        int py = screenY + (y - startY) * scaleY;

                        if (previous < current) {
                            directGraphics.fillTriangle(px + (size >> 2), py, px, py + size, px + (size >> 1), py + size, 805306368);
                        } else {
                            directGraphics.fillTriangle(px, py, px + (size >> 2), py + size, px + (size >> 1), py, 805306368);
                        }
                    }

                    previous = current;
                }
            }
        }
    }
}
