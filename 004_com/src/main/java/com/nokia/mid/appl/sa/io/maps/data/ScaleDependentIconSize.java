/*
 * Holds an icon's width and height for a span of zoom levels, and passes the four values between
 * the decoder and the encoder. read and write handle the fields in the same order: zoomLevelFrom,
 * zoomLevelTo, width, height. Each is a type-5 integer, so a record put out by write is taken back
 * field for field by read. Only the two zoom-level setters enforce the MIN to MAX bounds; read and
 * the width and height setters store any value.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class ScaleDependentIconSize extends MapDataType {

    /**
     * Inclusive bounds used by both zoom-level setters: 17 is accepted and 18 throws
     * IllegalArgumentException.
     */
    public static final int MIN = 0;
    public static final int MAX = 17;
    
    private int zoomLevelFrom;
    private int zoomLevelTo;
    private int width;
    private int height;
    
    public long getzoomLevelFrom() {
        return zoomLevelFrom;
    }

    public void setzoomLevelFrom(int zoomLevelFrom) {
        if (zoomLevelFrom < MIN || zoomLevelFrom > MAX) {
                throw new IllegalArgumentException("Out of range");
        }
        this.zoomLevelFrom = zoomLevelFrom;
    }

    public long getzoomLevelTo() {
        return zoomLevelTo;
    }

    public void setzoomLevelTo(int zoomLevelTo) {
        if (zoomLevelTo < MIN || zoomLevelTo > MAX) {
                throw new IllegalArgumentException("Out of range");
        }
        this.zoomLevelTo = zoomLevelTo;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Values must be taken in the order write emits them; swapping two lines here would mix up
     * zoom levels and sizes without any error.
     */
    public void read(DataDecoder decoder) throws IOException {
        zoomLevelFrom = (int) decoder.getInteger(5);
        zoomLevelTo = (int) decoder.getInteger(5);
        width = (int) decoder.getInteger(5);
        height = (int) decoder.getInteger(5);
    }

    public void write(DataEncoder encoder) throws IOException {
        encoder.put(5, "zoomlevel_from", zoomLevelFrom);
        encoder.put(5, "zoomlevel_to", zoomLevelTo);
        encoder.put(5, "width", width);     
        encoder.put(5, "height", height);
    }
}
