/*
 * Records whether something is visible over a span of zoom levels, as a from/to pair plus a
 * boolean. read takes the two type-5 integers and then the boolean, in the order write puts them
 * out as zoomlevel_from, zoomlevel_to and visible. Values are stored as given; no method here
 * compares them with MIN or MAX.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class ScaleDependentVisibility extends MapDataType {

    public static final int MIN = 0;
    public static final int MAX = 16;
    
    private int zoomLevelFrom;
    private int zoomLevelTo;
    private boolean visible;

    public ScaleDependentVisibility() {
    }

    /**
     * Builds a filled record directly, for visibility set in code rather than decoded.
     */
    public ScaleDependentVisibility(int zoomlevelFrom, int zoomLevelTo, boolean visible) {
        this.zoomLevelFrom = zoomlevelFrom;
        this.zoomLevelTo = zoomLevelTo;
        this.visible = visible;
    }
    
    public int getzoomLevelFrom() {
        return zoomLevelFrom;
    }

    public void setzoomLevelFrom(int zoomLevelFrom) {
        this.zoomLevelFrom = zoomLevelFrom;
    }

    public long getzoomLevelTo() {
        return zoomLevelTo;
    }

    public void setzoomLevelTo(int zoomLevelTo) {
        this.zoomLevelTo = zoomLevelTo;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The order must mirror write; the boolean comes last and is read without a type argument,
     * while write tags it with 0.
     */
    public void read(DataDecoder decoder) throws IOException {
        zoomLevelFrom = (int) decoder.getInteger(5);
        zoomLevelTo = (int) decoder.getInteger(5);
        visible = decoder.getBoolean();
    }

    public void write(DataEncoder encoder) throws IOException {
        encoder.put(5, "zoomlevel_from", zoomLevelFrom);
        encoder.put(5, "zoomlevel_to", zoomLevelTo);
        encoder.put(0, "visible", visible);
    }
}
