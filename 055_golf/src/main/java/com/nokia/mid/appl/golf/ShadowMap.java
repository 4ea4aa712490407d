/*
 * Builds a fine grid of 16 cells per tile from the current grid's tile shade values, indexed as
 * shadeMap[x][y]. Each tile's value is placed at its centre cell and spread outwards with a radial
 * cosine weight. drawShadows then samples a visible region along its rows and columns and draws
 * small translucent triangles wherever the sampled value jumps by 4 or more. The direction of each
 * triangle follows the sign of the jump. The midlet's current grid must be set before
 * construction, and buildShadeMap must run before drawing.
 */
package com.nokia.mid.appl.golf;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class ShadowMap {
    public byte[][] shadeMap;
    public int pixelWidth;
    public int pixelHeight;
    public GolfMidlet midlet;

    public ShadowMap(GolfMidlet midlet) {
        this.midlet = midlet;
        this.pixelWidth = midlet.currentGrid.width * midlet.colsPerScreen * 16;
        this.pixelHeight = midlet.currentGrid.height * midlet.rowsPerScreen * 16;
        this.shadeMap = new byte[this.pixelWidth][this.pixelHeight];
    }

    public void buildShadeMap() {
        int i;
        for (i = 0; i < this.pixelWidth; ++i) {
            // The blend below never writes row 0 or column 0, so they keep this value.
            for (int j = 0; j < this.pixelHeight; ++j) {
                this.shadeMap[i][j] = 63;
            }
        }

        // Seeds each tile's centre cell (offset 8 within its 16 cells) with that tile's shade
        // value.
        for (i = 8; i < this.pixelHeight; i += 16) {
            for (int x = 8; x < this.pixelWidth; x += 16) {
                int cell = this.midlet.currentGrid.cellIndex(x / 16, i / 16);
                this.shadeMap[x][i] = this.midlet.currentGrid.tileShades[cell];
            }
        }

        // Radial falloff kernel used to blend tile centre values outwards
        int size = 49;
        byte[][] kernel = new byte[size][size];

        int cy;
        int cx;
        int kx;
        int pos;
        for (cy = 0; cy < size; ++cy) {
            for (cx = 0; cx < size; ++cx) {
                // The kernel is centred at (24, 24). A distance d maps to an angle of d * 3.75
                // degrees, so d = 0 gives the full weight and d = 24 gives 24 * 2880 / 768 = 90
                // degrees, where the cosine reaches zero.
                kx = cx - 24;
                pos = cy - 24;
                int distance = NGameMidlet.sqrt(kx * kx + pos * pos);
                int angle = distance * 8 * 360 / 768;
                int cosValue = NGameMidlet.cos(angle);
                // The shifted product is clamped at zero and stored as a percentage weight for the
                // blend below.
                kernel[cx][cy] = (byte) Math.max(0, 100 * cosValue >> 14);
            }
        }

        for (cy = 8; cy < this.pixelHeight; cy += 16) {
            for (cx = 8; cx < this.pixelWidth; cx += 16) {
                for (int ky = 0; ky < size; ++ky) {
                    for (kx = 0; kx < size; ++kx) {
                        pos = cx + (kx - 24);
                        int targetY = cy + (ky - 24);
                        // Centre cells are skipped so that every seed keeps its own value. Centres
                        // are processed in order, so later centres blend over the results of
                        // earlier ones where their kernels overlap.
                        if (pos > 0 && pos < this.pixelWidth && targetY > 0 && targetY < this.pixelHeight && ((pos - 8) % 16 != 0 || (targetY - 8) % 16 != 0)) {
                            // This computes a weighted average as a percentage. With weight 40,
                            // old value 63 and centre value 10, it gives (60 * 63 + 40 * 10) / 100
                            // = 41.
                            this.shadeMap[pos][targetY] = (byte) (((100 - kernel[kx][ky]) * this.shadeMap[pos][targetY] + kernel[kx][ky] * this.shadeMap[cx][cy]) / 100);
                        }
                    }
                }
            }
        }

    }

    /**
     * tileX and tileY are in tiles and are converted to shade cells; each cell spans tileWidth /
     * 16 screen pixels. Calls are serialized on this object.
     */
    public synchronized void drawShadows(Graphics graphics, int tileX, int tileY, int screenX, int screenY, int tilesWide, int tilesHigh) {
        int startX = tileX * 16;
        int startY = tileY * 16;
        if (startX < this.pixelWidth && startY < this.pixelHeight && startX >= 0 && startY >= 0) {
            byte triSize = 8;
            int scaleX = this.midlet.tileWidth / 16;
            int scaleY = this.midlet.tileHeight / 16;
            graphics.setClip(screenX, screenY, this.midlet.tileWidth * tilesWide, this.midlet.tileHeight * tilesHigh);
            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            dg.setARGBColor(805306368);
            // Both ends are clamped to the map, so a region that extends past the map edge is cut
            // off.
            int endX = Math.max(Math.min(startX + tilesWide * 16, this.pixelWidth), 0);
            int endY = Math.max(Math.min(startY + tilesHigh * 16, this.pixelHeight), 0);
            int stepX = 8;
            int stepY = 8;

            // Horizontal scan: mark height changes along each row
            int scan;
            for (scan = startY; scan < endY; scan += stepY) {
                // Each row scan starts from column 0 and compares samples to the left of startX as
                // well. This way the reference value is already correct when the scan reaches the
                // visible area, but only changes at px >= startX are drawn.
                byte prev = this.shadeMap[0][scan];

                for (int px = 1; px < endX; px += stepX) {
                    byte cur = this.shadeMap[px][scan];
                    // Samples are taken every 8 cells (1, 9, 17, and so on). The reference value
                    // moves only when a jump is found, so a slow drift that accumulates to 4 also
                    // triggers a triangle.
                    if (Math.abs(cur - prev) >= 4) {
                        if (px >= startX) {
                            int drawX = screenX + (px - startX) * scaleX;
                            int drawY = screenY + (scan - startY) * scaleY;
                            if (prev < cur) {
                                dg.fillTriangle(drawX, drawY + (triSize >> 2), drawX + triSize, drawY + (triSize >> 1), drawX + triSize, drawY, 805306368);
                            } else {
                                dg.fillTriangle(drawX, drawY, drawX, drawY + (triSize >> 1), drawX + triSize, drawY + (triSize >> 2), 805306368);
                            }
                        }

                        prev = cur;
                    }
                }
            }

            // Vertical scan: mark height changes along each column
            scan = 8;
            int rowStep = 8;

            // The scan variable is reused here as the column step of 8. Columns run only across
            // the visible range, while rows start from 0 just as in the horizontal pass.
            for (int px = startX; px < endX; px += scan) {
                byte prev = this.shadeMap[px][0];

                for (int py = 1; py < endY; py += rowStep) {
                    byte cur = this.shadeMap[px][py];
                    if (Math.abs(cur - prev) >= 4) {
                        if (py >= startY) {
                            int drawX = screenX + (px - startX) * scaleX;
                            int drawY = screenY + (py - startY) * scaleY;
                            if (prev < cur) {
                                dg.fillTriangle(drawX + (triSize >> 2), drawY, drawX, drawY + triSize, drawX + (triSize >> 1), drawY + triSize, 805306368);
                            } else {
                                dg.fillTriangle(drawX, drawY, drawX + (triSize >> 2), drawY + triSize, drawX + (triSize >> 1), drawY, 805306368);
                            }
                        }

                        prev = cur;
                    }
                }
            }

        }
    }
}
