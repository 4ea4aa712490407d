/*
 * Wraps one selectable map shape with an id, a drawing order and optional zoom-dependent
 * visibility. read takes the id as type 7, then the optional z_order and scale_visibilities. It
 * then reads at most one of four shape kinds, trying point, icon, polyline and polygon in that
 * order and building the matching class to decode the body. write always emits id and z_order,
 * adds the visibility block only when it has entries, and picks the shape tag from the runtime
 * class of object. Because SelectablePolygon extends SelectablePolyline, the class tests in write
 * must keep polygons apart from polylines.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

public class SelectableObject extends MapDataType {

    // maximum id is 2 ^ 27 - 1
    public static final int MAX_ID = 134217727;
    
    // body tags
    private int id = 1;
    /**
     * Default drawing order, kept when the decoded data has no z_order; write always sends it.
     */
    private int zOrder = 0xffff;
    private ScaleDependentVisibility[] scales;
    /**
     * After a successful read this holds a SelectablePoint, SelectableIcon, SelectablePolyline or
     * SelectablePolygon; if none is found it keeps its earlier value, null on a new instance.
     */
    private MapDataType object = null;

    public SelectableObject() {
    }

    public void read(DataDecoder decoder) throws IOException {
        String strOptional;

        // The id is required and comes first; only z_order and the fields after it are checked for
        // presence.
        id = (int) decoder.getInteger(7);

        strOptional = "z_order";
        if (isExisted(5, strOptional, decoder)) {
            zOrder = (int) decoder.getInteger(5);
        }

        strOptional = "scale_visibilities";
        if (isExisted(16, strOptional, decoder)) {
            ScaleDependentVisibility oScaleDependent;
            decoder.getStart(16);
            Vector v = new Vector();
            int nType = decoder.getType();

            // A decode error inside the loop ends it without being passed on, so the records read
            // before it are still stored in scales.
            try {
                while (nType == 14) { // type for struct
                    decoder.getStart(14);
                    oScaleDependent = new ScaleDependentVisibility();
                    oScaleDependent.read(decoder);
                    decoder.getEnd(14);
                    v.addElement(oScaleDependent);
                    nType = decoder.getType();
                }
            } catch (IOException e) {
                // stop reading items on a decode error
            }

            scales = null;
            scales = new ScaleDependentVisibility[v.size()];
            v.copyInto(scales);
            decoder.getEnd(16);
        }

        // object
        strOptional = "o_point";
        // Only the first shape kind found is read; point, polyline and polygon all use type 14 and
        // differ here only in the name given to isExisted.
        if (isExisted(14, strOptional, decoder)) {
            decoder.getStart(14);
            object = new SelectablePoint();
            object.read(decoder);
            decoder.getEnd(14);
        } else {
            strOptional = "o_icon";
            if (isExisted(15, strOptional, decoder)) {
                decoder.getStart(15);
                object = new SelectableIcon();
                object.read(decoder);
                decoder.getEnd(15);
            } else {
                strOptional = "o_polyline";
                if (isExisted(14, strOptional, decoder)) {
                    decoder.getStart(14);
                    object = new SelectablePolyline();
                    object.read(decoder);
                    decoder.getEnd(14);
                } else {
                    strOptional = "o_polygon";
                    if (isExisted(14, strOptional, decoder)) {
                        decoder.getStart(14);
                        object = new SelectablePolygon();
                        object.read(decoder);
                        decoder.getEnd(14);
                    }
                }
            }
        }
    }

    public void write(DataEncoder encoder) throws IOException {
        encoder.put(7, "id", id);
        encoder.put(5, "z_order", zOrder);

        // Unlike in SelectableIcon, an empty array writes nothing here, the same as null.
        if (scales != null && scales.length > 0) {
            encoder.putStart(16, "scale_visibilities");
            for (int i = 0; i < scales.length; i++) {
                encoder.putStart(14, "scale_visibility");
                scales[i].write(encoder);
                encoder.putEnd(14, "scale_visibility");
            }
            encoder.putEnd(16, "scale_visibilities");
        }

        if (object != null && object instanceof SelectablePoint) {
            encoder.putStart(14, "o_point");
            object.write(encoder);
            encoder.putEnd(14, "o_point");
        } else if (object != null && object instanceof SelectableIcon) {
            encoder.putStart(15, "o_icon");
            object.write(encoder);
            encoder.putEnd(15, "o_icon");
        } else if (object != null && object instanceof SelectablePolyline
                && !(object instanceof SelectablePolygon)) {
            encoder.putStart(14, "o_polyline");
            object.write(encoder);
            encoder.putEnd(14, "o_polyline");
        } else if (object != null && object instanceof SelectablePolygon) {
            encoder.putStart(14, "o_polygon");
            object.write(encoder);
            encoder.putEnd(14, "o_polygon");
        }
    }

    public int getId() {
        return id;
    }

    /**
     * Only the upper bound is checked: 134217728 throws and 134217727 is stored.
     */
    public void setId(int id) {
        if (id > MAX_ID)
            throw new IllegalArgumentException("Max Id can only be " + MAX_ID);
        
        this.id = id;
    }

    public int getZOrder() {
        return zOrder;
    }

    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public ScaleDependentVisibility[] getScales() {
        return scales;
    }

    public void setScales(ScaleDependentVisibility[] scales) {
        this.scales = scales;
    }

    public MapDataType getObject() {
        return object;
    }

    public void setObject(MapDataType object) {
        this.object = object;
    }
}
