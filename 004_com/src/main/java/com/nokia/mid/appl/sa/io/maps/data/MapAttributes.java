/*
 * Holds map display settings: zoom level and its bounds, orientation, perspective, map type,
 * colour scheme, 3D landmark display and detail level. Setters check or clamp their inputs, but
 * read stores decoded values directly. The zoom bounds are not serialised; read and write cover
 * only the seven display fields, in the same order.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 * This class manages MapAttributes.
 */
public class MapAttributes extends MapDataType {
    public static final String PLAIN="Plain";
    public static final String SATELLITE="Satellite";
    public static final String TERRAIN="Terrain";
    public static final String SAT_AND_STREET="SatelliteAndStreets";
    public static final String  DAY="Day";
    public static final String NIGHT="Night";
    public static final String  FULL="Full";
    public static final String LESS="Less";
    public static final String LEAST="Least";
    /**
     * minZoomLevel and maxZoomLevel (0 and 17 by default) bound setZoomLevel; their own setters do
     * not check that min stays at or below max.
     */
    private short minZoomLevel=0;

    public int getMinZoomLevel() {
        return minZoomLevel;
    }

    public void setMinZoomLevel(final short minZoomLevel) {
        this.minZoomLevel = minZoomLevel;
    }

    public int getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public void setMaxZoomLevel(final short maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
    }
    private short maxZoomLevel=17;
    private short zoomLevel = 0;
    private short orientation = 0; 
    private short perspective = 0;  
    private String mapType = PLAIN;  
    /**
     * Starts as the same text as DAY; setMapColor accepts any string without checking.
     */
    private String mapColor = "Day";  
    private boolean display3DLandmarks = false;
    private String details=FULL;
    
       
	public short getZoomLevel() {
        return zoomLevel;
    }
    
	public void setZoomLevel(final short zoomLevel) {
	    // Out-of-range values are clamped, not rejected: with bounds 0..17, setZoomLevel(20)
	    // stores 17 and setZoomLevel(-3) stores 0. Changing the bounds later does not re-clamp the
	    // stored level.
	    if (zoomLevel < minZoomLevel)
	    {
	        this.zoomLevel = minZoomLevel;
	    }
	    else if (zoomLevel > maxZoomLevel)
	    {
	        this.zoomLevel = maxZoomLevel;
	    }
	    else
	    {
	        this.zoomLevel = zoomLevel;
	    }
    }
    
    public short getOrientation() {
        return orientation;
    }
    
    public void setOrientation(final short orientation) {
        // Accepted range is 0 to 360 inclusive; anything else throws.
        if ( orientation < 0 || orientation > 360 )
        {
            throw new IllegalArgumentException("Out of range");
        }
        this.orientation = orientation;
    }   
    
    public short getPerspective()
    {
        return perspective;
    }
    
    public void setPerspective(final short perspective) {
        // Accepted range is 0 to 90 inclusive; anything else throws.
        if ( perspective < 0 || perspective > 90 )
        {
            throw new IllegalArgumentException("Out of range");
        }
        this.perspective = perspective;
    }   
    
    public String getMapType()
    {
        return mapType;
    }
    
    public void setMapType(final String mapType) {
        // Matching is case-insensitive and the argument is stored as given, so "terrain" stays
        // lower case. An unknown name falls back to PLAIN instead of throwing; a null argument
        // throws NullPointerException.
        if (   mapType.equalsIgnoreCase(TERRAIN)
            || mapType.equalsIgnoreCase(SAT_AND_STREET)
            || mapType.equalsIgnoreCase(SATELLITE)
            || mapType.equalsIgnoreCase(PLAIN)
           )
        {
        this.mapType = mapType;
        }
        else
        {
            this.mapType=PLAIN;
        }
    }   
    
    public String getMapColor()
    {
        return mapColor;
    }
    
    public void setMapColor(final String mapColor) {
        this.mapColor = mapColor;
    }
    
    public boolean isDisplay3DLandmarks()
    {
        return display3DLandmarks;
    }
    
    public void setDisplay3DLandmarks(final boolean display3DLandmarks) {
        this.display3DLandmarks = display3DLandmarks;
    }
    
    public void read(final DataDecoder decoder)
        throws IOException
    {
        // Fields are read positionally, in the order write emits them, bypassing the setters'
        // range checks and zoom clamping.
        this.zoomLevel= (short) decoder.getInteger(5);
        this.orientation = (short) decoder.getInteger(5);
        this.perspective = (short) decoder.getInteger(5);
        this.mapType = decoder.getString(10);
        this.mapColor = decoder.getString(10);
        this.display3DLandmarks = decoder.getBoolean();
        this.details = decoder.getString(10);
    }  
    
    public void write(final DataEncoder encoder)
        throws IOException
    {
        encoder.put(5, "zoomLevel", this.zoomLevel);
        encoder.put(5, "orientation", this.orientation);
        encoder.put(5, "perspective", this.perspective);
        encoder.put(10, "map_type", mapType);
        encoder.put(10, "map_color", mapColor);
        encoder.put(0, "display_3d_landmarks", display3DLandmarks);
        encoder.put(10, "details", this.details);
    }
	public String getDetails() {
		return details;
	}
	public void setDetails(final String details) {
		this.details = details;
	}

}
