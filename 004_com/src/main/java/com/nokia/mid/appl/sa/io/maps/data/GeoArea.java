/*
 * Wraps one of two area shapes, a circle or a rectangle, and serialises it as a named nested
 * element. On read the element name decides which shape is built and the other field is cleared.
 * On write the circle wins if both are set, since the setters do not clear the other field.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 * This class manages GeoArea.
 */
public class GeoArea extends MapDataType {

    private GeoAreaCircle circle;
    private GeoAreaRectangle rect;

    /**
     * @return circle
     */
    public GeoAreaCircle getCircle() {
        return circle;
    }

    /**
     * @param circle
     *            geo area circle
     */
    public void setCircle(final GeoAreaCircle circle) {
        this.circle = circle;
    }

    /**
     * @return rectangle
     */
    public GeoAreaRectangle getRect() {
        return rect;
    }

    /**
     * @param rect
     *            area rectangle
     */
    public void setRect(final GeoAreaRectangle rect) {
        this.rect = rect;
    }

    public void read(final DataDecoder decoder) throws IOException {
        // The name is matched case-insensitively, so "Circle" and "circle" both select the circle
        // branch; any other name ends the read with an IOException.
        String name=decoder.getName();
        if (name.equalsIgnoreCase("circle")) {
            decoder.getStart(14);
            // Clearing the other shape means that after a read only the shape just decoded is
            // reported by its getter.
            this.rect = null;
            circle = new GeoAreaCircle();
            circle.read(decoder);
            decoder.getEnd(14);
        } else if (name.equalsIgnoreCase("rectangle")){
            decoder.getStart(14);
            // Without this reset, a circle left from an earlier read would be written instead of
            // this rectangle, because write checks circle first.
            this.circle = null;
            rect = new GeoAreaRectangle();
            rect.read(decoder);
            decoder.getEnd(14);
        }
        else {
            throw new IOException("No area found - next ele name is: " + name);
        }
    }

    public void write(final DataEncoder encoder) throws IOException {
        if (circle != null) {
            encoder.putStart(14, "circle");
            circle.write(encoder);
            encoder.putEnd(14, "circle");
        }
        else if (rect != null) {
            encoder.putStart(14, "rectangle");
            rect.write(encoder);
            encoder.putEnd(14, "rectangle");
        }
        else {
            // An area with neither shape set is refused, so callers must set a circle or rectangle
            // before writing.
            throw new IOException("No area to write");
        }
    }

}
