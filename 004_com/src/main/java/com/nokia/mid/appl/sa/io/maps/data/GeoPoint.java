package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 *  This class manages GPS points(longitude,latitude,altitude)
 */
public class GeoPoint extends MapDataType {

	/**longitude**/
    private  double longitude;
    /**latitude**/
    private  double latitude;
    /**altitude**/
    private  float altitude;

    /**
     * Constructor with a parameter list ,include GPS information(longitude,latitude,altitude)
     * @param longitude
     * @param latitude
     * @param altitude
     */
    public GeoPoint(double longitude, double latitude, final float altitude){
    	this.longitude = longitude;
    	this.latitude = latitude;
    	this.altitude = altitude;
    }

    public GeoPoint(){
    	
    }
    /**
     * 
     * @return longitude GPS information
     */
	public double getLongitude() {
		return this.longitude;
	}
	
	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(double longitude) {
	    // Bounds are inclusive, so -180 and 180 are both accepted.
	    if    (  longitude > 180
	        || longitude < -180
	       )
	    {
	        throw new IllegalArgumentException("Out of range");
	    }
	    this.longitude = longitude;
	}	

	/**
     * 
     * @return latitude GPS information
     */
	public double getLatitude() {
		return this.latitude;
	}
	

    /**
     * @param latitude the latitude to set
     */
    public void setLatitude(double latitude)
    {
        // Inclusive range from -90 to 90.
        if    (  latitude > 90
            || latitude < -90
           )
        {
            throw new IllegalArgumentException("Out of range");
        }
        this.latitude = latitude;
    }

	/**
     * 
     * @return altitude information
     */
	public float getAltitude() {
		return this.altitude;
	}

    /**
     * @param altitude the altitude to set
     */
    public void setAltitude(float altitude)
    {
        // Accepts -10000 to 10000 inclusive.
        if    (  altitude > 10000
            || altitude < -10000
           )
        {
            throw new IllegalArgumentException("Out of range");
        }
        this.altitude = altitude;
    }
    /**
     * Decoded values bypass the setter range checks and are stored as received, as the value
     * constructor also does.
     */
    public void read(final DataDecoder decoder)
        throws IOException
    {
        longitude = decoder.getFloat(9);
        latitude = decoder.getFloat(9);
        altitude = (float) decoder.getFloat(8);
    }
    /**
     * Tag 9 for longitude and latitude, tag 8 for altitude. read must use the same tags in the
     * same order.
     */
    public void write(final DataEncoder encoder)
        throws IOException
    {
        encoder.put(9, "longitude", longitude);
        encoder.put(9, "latitude", latitude);
        encoder.put(8, "altitude", altitude);
    }

}
