package com.nokia.mid.appl.sensor.util;

/**
 * Turns ARGB pixels into palette indexes for an indexed PNG: the image's own colours while they
 * fit, else a 3-3-2 bit colour cube.
 */
public final class PaletteQuantizer {

    private final int[] pixels;

    private int[] colors;

    private int colorCount;

    public PaletteQuantizer(int[] pixels, int width, int height) {
        this.pixels = pixels;
    }

    /** Returns one palette index a pixel. */
    public int[] quantize(int maxColors) {
        int[] indexes = new int[pixels.length];
        colors = new int[maxColors];
        colorCount = 0;
        for (int i = 0; i < pixels.length; i++) {
            int rgb = pixels[i] & 0xFFFFFF;
            int index = 0;
            while (index < colorCount && colors[index] != rgb) {
                index++;
            }
            if (index == colorCount) {
                if (colorCount == maxColors) {
                    return cube(indexes);
                }
                colors[colorCount++] = rgb;
            }
            indexes[i] = index;
        }
        return indexes;
    }

    private int[] cube(int[] indexes) {
        colorCount = 256;
        colors = new int[256];
        for (int c = 0; c < 256; c++) {
            colors[c] = ((c >> 5) * 255 / 7) << 16 | (((c >> 2) & 7) * 255 / 7) << 8 | (c & 3) * 255 / 3;
        }
        for (int i = 0; i < pixels.length; i++) {
            int rgb = pixels[i];
            indexes[i] = ((rgb >> 21) & 7) << 5 | ((rgb >> 13) & 7) << 2 | ((rgb >> 6) & 3);
        }
        return indexes;
    }

    /** The palette as red, green, blue bytes, one triple a colour. */
    public byte[] getPalette() {
        byte[] palette = new byte[colorCount * 3];
        for (int c = 0; c < colorCount; c++) {
            palette[c * 3] = (byte) (colors[c] >> 16);
            palette[c * 3 + 1] = (byte) (colors[c] >> 8);
            palette[c * 3 + 2] = (byte) colors[c];
        }
        return palette;
    }
}
