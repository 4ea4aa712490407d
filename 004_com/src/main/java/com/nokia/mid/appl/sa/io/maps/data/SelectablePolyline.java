/*
 * Stores a line on the map as an ordered array of GeoPoints plus LineAttributes. read opens the
 * type-16 points block, collects type-14 point records until another type appears and closes the
 * block, then reads the line attributes inside a type-15 pair. write emits points and line_attr in
 * that same order. SelectablePolygon reads and writes these fields before its own.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

public class SelectablePolyline extends MapDataType {

    // body tags
    private GeoPoint[] points;
    private LineAttributes lineAttr = new LineAttributes();

    public SelectablePolyline() {
        // Starts empty so that write on a new instance emits an empty points block.
        points = new GeoPoint[0];
    }

    public void read(DataDecoder decoder) throws IOException {
        GeoPoint oGeoPoint;
        Vector v = new Vector();
        

        decoder.getStart(16); // points
        int nType = decoder.getType();

        // A decode error inside the loop only ends it; the points read before the error are kept
        // and decoding goes on to getEnd(16).
        try {
            while (nType == 14) { // type for struct
                decoder.getStart(14);
                oGeoPoint = new GeoPoint();
                oGeoPoint.read(decoder);
                v.addElement(oGeoPoint);
                decoder.getEnd(14);
                nType = decoder.getType();
            }
        } catch (IOException e) {
            // stop reading items on a decode error
        }

        // With five point records the Vector holds five entries and points becomes an array of
        // length 5, in the order they were read.
        points = null;
        points = new GeoPoint[v.size()];
        v.copyInto(points);

        decoder.getEnd(16);

        // Unlike some other fields, the line attributes are not checked with isExisted and are
        // read every time.
        decoder.getStart(15); // line attributes
        lineAttr.read(decoder);
        decoder.getEnd(15);
    }

    public void write(DataEncoder encoder) throws IOException, NullPointerException {

        encoder.putStart(16, "points");
        for (int i = 0; i < points.length; i++) {
            encoder.putStart(14, "point");
            points[i].write(encoder);
            encoder.putEnd(14, "point");
        }
        encoder.putEnd(16, "points");

        encoder.putStart(15, "line_attr");
        lineAttr.write(encoder);
        encoder.putEnd(15, "line_attr");
    }

    public GeoPoint[] getPoints() {
        return points;
    }

    public void setPoints(GeoPoint[] points) {
        this.points = points;
    }

    public LineAttributes getLineAttr() {
        return lineAttr;
    }

    public void setLineAttr(LineAttributes lineAttr) {
        this.lineAttr = lineAttr;
    }
}
