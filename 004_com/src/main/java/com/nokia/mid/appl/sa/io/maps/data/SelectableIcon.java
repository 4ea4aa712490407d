/*
 * Describes an icon placed on the map as a GeoPoint location, the raw icon bytes and an optional
 * set of per-zoom icon sizes. read expects the location inside a type-14 start/end pair, then the
 * byte array, then possibly a type-16 block of type-14 records, each decoded by
 * ScaleDependentIconSize. write emits the same structure under the names location, icon_data,
 * scale_sizes and scale_size. The constructor starts both arrays empty, so write works on a new
 * instance before any setter is called.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

public class SelectableIcon extends MapDataType {

    // body tags
    private GeoPoint location = new GeoPoint();
    /**
     * Raw image bytes, written together with their length; an empty array by default.
     */
    private byte[] icon;
    /**
     * Per-zoom size entries; null leaves out the scale_sizes block in write, while an empty array
     * writes the block with no entries.
     */
    private ScaleDependentIconSize[] scales;

    public SelectableIcon() {
        icon = new byte[0];
        scales = new ScaleDependentIconSize[0];
    }

    public void read(DataDecoder decoder) throws IOException {

        decoder.getStart(14);
        location.read(decoder);
        decoder.getEnd(14);
        icon = decoder.getByteArray();

        // The sizes block is optional; when isExisted does not report it, scales keeps whatever it
        // held before read.
        if (isExisted(16, "scale_sizes", decoder)) {
            ScaleDependentIconSize oScaleDependentSize;
            decoder.getStart(16);
            Vector v = new Vector();
            // The loop runs while the next item type is 14; a block holding two records loops
            // twice, then stops at the first other type and leaves the close of the type-16 block
            // to getEnd.
            int nType = decoder.getType();

            // A decode error is passed on to the caller, and scales keeps its previous value.
            try {
                while (nType == 14) { // type for struct
                    decoder.getStart(14);
                    oScaleDependentSize = new ScaleDependentIconSize();
                    oScaleDependentSize.read(decoder);
                    v.addElement(oScaleDependentSize);
                    decoder.getEnd(14);
                    nType = decoder.getType();
                }
            } catch (IOException e) {
                // pass a decode error on to the caller
                throw e;
            }

            // The Vector gathers an unknown count first, then copyInto fills an array of exact
            // size; three records give an array of length 3.
            scales = null;
            scales = new ScaleDependentIconSize[v.size()];
            v.copyInto(scales);
            decoder.getEnd(16);
        }
    }

    /**
     * Field order must match read so that encoded data decodes back into the same fields.
     */
    public void write(DataEncoder encoder) throws IOException {

        encoder.putStart(14, "location");
        location.write(encoder);
        encoder.putEnd(14, "location");
        encoder.put("icon_data", icon, icon.length);

        if (scales != null) {
            encoder.putStart(16, "scale_sizes");
            for (int i = 0; i < scales.length; i++) {
                encoder.putStart(14, "scale_size");
                scales[i].write(encoder);
                encoder.putEnd(14, "scale_size");
            }
            encoder.putEnd(16, "scale_sizes");
        }
    }

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public ScaleDependentIconSize[] getScales() {
        return scales;
    }

    public void setScales(ScaleDependentIconSize[] scales) {
        this.scales = scales;
    }
}
