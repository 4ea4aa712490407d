/*
 * Describes how a line is drawn: colour, width, joint style and end style, defaulting to width 1,
 * "Sharp" joints and "Cut" ends. write always emits all four fields, while read treats width and
 * both styles as optional, checking each with isExisted before consuming it.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 * This class manages LineAttributes.
 */
public class LineAttributes extends MapDataType {

    public static String SHARP = "Sharp";
    public static String FLAT = "Flat";
    public static String ROUND = "Round";
    public static String CUT = "Cut";
    public static String SQUARE = "Square";
    public static String ROUND1 = "Round";
    /**
     * The colour is created eagerly so read can fill it in place; after setColor(null), read and
     * write throw NullPointerException.
     */
    private MapColor color = new MapColor();
    private int width = 1;
    private String jointStyle = SHARP;
    private String endStyle = CUT;

    public void read(final DataDecoder decoder) throws IOException {
        decoder.getStart(14);
        color.read(decoder);
        decoder.getEnd(14);
        // A missing width resets to 1 instead of keeping the current value, unlike the two styles
        // below, which keep whatever they held.
        if (isExisted(5, "width", decoder)) {
            width =(int)decoder.getInteger(5);
        }else{
            width=1;
        }
        // If the type matches but the name differs, isExisted throws an IOException and the read
        // stops here.
        if (isExisted(10, "joint_style", decoder)) {
        jointStyle = decoder.getString(10);
        }
        if (isExisted(10, "end_style", decoder)) {
        endStyle = decoder.getString(10);
        }
    }

    public void write(final DataEncoder encoder) throws IOException,
                                                        NullPointerException {
        encoder.putStart(14, "color");
        color.write(encoder);
        encoder.putEnd(14, "color");
        encoder.put(5, "width", this.width);
        encoder.put(10, "joint_style", this.jointStyle);
        encoder.put(10, "end_style", this.endStyle);
    }

    /**
     * @return color
     */
    public MapColor getColor() {
        return color;
    }

    /**
     * @param color color
     */
    public void setColor(final MapColor color) {
        this.color = color;
    }

    /**
     * @return width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width width
     */
    public void setWidth(final int width) {
        // Zero is accepted; only negative widths are refused.
        if (width < 0) {
            throw new IllegalArgumentException("Out of range");
        }

        this.width = width;
    }

    /**
     * @return joint style
     */
    public String getJointStyle() {
        return jointStyle;
    }

    /**
     * @param jointStyle jointStyle
     */
    public void setJointStyle(final String jointStyle) {
        this.jointStyle = jointStyle;
    }

    /**
     * @return end style
     */
    public String getEndStyle() {
        return endStyle;
    }

    /**
     * @param endStyle endStyle
     */
    public void setEndStyle(final String endStyle) {
        this.endStyle = endStyle;
    }

}
