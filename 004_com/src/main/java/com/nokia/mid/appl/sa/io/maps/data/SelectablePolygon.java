/*
 * Extends the polyline record with a fill color. read and write first let SelectablePolyline
 * handle the points and line attributes, then deal with an optional type-14 fill_color block.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class SelectablePolygon extends SelectablePolyline {

    // body tags
    private MapColor color = new MapColor();

    public SelectablePolygon() {
        super();
    } 

    public void read(DataDecoder decoder) throws IOException {
        super.read(decoder);
        
        // The fill color is optional; when it is absent, color keeps its previous value, a default
        // MapColor on a new instance.
        if (isExisted(14, "fill_color", decoder)) {
            decoder.getStart(14);
            color.read(decoder);
            decoder.getEnd(14);
        }
    }

    public void write(DataEncoder encoder) throws IOException, NullPointerException {
        super.write(encoder);
        
        // color is only null after setColor(null), and in that case fill_color is left out.
        if (color != null) {
            encoder.putStart(14, "fill_color");
            color.write(encoder);
            encoder.putEnd(14, "fill_color");
        }
    }

    public MapColor getColor() {
        return color;
    }

    public void setColor(MapColor color) {
        this.color = color;
    }
}
