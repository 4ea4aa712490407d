/*
 * Pairs a position with an address and serialises them as two nested elements, "position" and
 * "address". On read the address is parsed only when the next element's type differs from the type
 * that opened the address block.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 * A class for GeoLocation.
 */
public class GeoLocation extends MapDataType
{
    private GeoPoint position;
    private Address address;

    public GeoLocation(){
    	position = new GeoPoint();
    	address = new Address();
    }
    
    public void read(final DataDecoder decoder)
        throws IOException
    {
        decoder.getStart(14);
        position.read(decoder);
        decoder.getEnd(14);
        decoder.getStart(15);
        // When the types match, no address fields are read and the existing Address object keeps
        // its previous contents.
        if ( decoder.getType() != 15 )
        {
            address.read(decoder);
        }
        decoder.getEnd(15);
    }

    public void write(final DataEncoder encoder)
        throws IOException
    {
        encoder.putStart(14, "position");
        position.write(encoder);
        encoder.putEnd(14, "position");
        encoder.putStart(15, "address");
        address.write(encoder);
        encoder.putEnd(15, "address");
    }

	public GeoPoint getPosition() {
		return position;
	}

	public void setPosition(GeoPoint position) {
		this.position = position;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

}
