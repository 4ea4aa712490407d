/*
 * Describes a selectable point as a center GeoPoint, a radius and a MapColor. read and write
 * handle them in the same order: the center inside a type-14 pair, the radius as a type-5 integer,
 * then the color inside another type-14 pair. center and color start as new objects, so a fresh
 * instance can be written without calling the setters.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class SelectablePoint extends MapDataType {

    // body tags
    private GeoPoint center = new GeoPoint();
    private int radius;
    private MapColor color = new MapColor();

    public SelectablePoint() {
    }

    public void read(DataDecoder decoder) throws IOException {
        decoder.getStart(14);
        center.read(decoder);
        decoder.getEnd(14);
        // radius sits between the two structs; moving it here without the same change in write
        // would misalign every later value.
        radius = (int) decoder.getInteger(5);

        decoder.getStart(14);
        color.read(decoder);
        decoder.getEnd(14);
    }

    /**
     * center and color are used without a null check, so the setters must not have stored null
     * before write is called.
     */
    public void write(DataEncoder encoder) throws IOException, NullPointerException {

        encoder.putStart(14, "center");
        center.write(encoder);
        encoder.putEnd(14, "center");
        encoder.put(5, "radius", radius);

        encoder.putStart(14, "color");
        color.write(encoder);
        encoder.putEnd(14, "color");
    }

    public GeoPoint getCenter() {
        return center;
    }

    public void setCenter(GeoPoint center) {
        this.center = center;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public MapColor getColor() {
        return color;
    }

    public void setColor(MapColor color) {
        this.color = color;
    }
}
