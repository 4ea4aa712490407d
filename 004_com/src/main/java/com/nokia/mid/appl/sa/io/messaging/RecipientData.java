/*
 * Holds one recipient's name, address and location in plain fields with no validation. write()
 * serializes the values currently set into a DataEncoder as a single nested "recipient_data"
 * group, so the caller sets all three fields before calling it.
 */
package com.nokia.mid.appl.sa.io.messaging;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 * Recipient of an outgoing message: name, address and recipient location
 * (To, Cc or Bcc).
 */
public class
    RecipientData
{
    // ----------------------------------------------------------------------

    public static final String RECIPIENT_LOCATION_TO    = "To";
    /**
     * These constants are the suggested location values, but setRecipientLocation stores any
     * string it is given, not only these three.
     */
    public static final String RECIPIENT_LOCATION_CC    = "Cc";
    public static final String RECIPIENT_LOCATION_BCC   = "Bcc";

    // ----------------------------------------------------------------------
    private String name;
    private String address;
    private String recipientLocation;

    // ----------------------------------------------------------------------

    public
    RecipientData()
    {
    }

    // ----------------------------------------------------------------------

    public String
    getName()
    {
        return this.name;
    }

    // ----------------------------------------------------------------------

    public void
    setName(
        final String value )
    {
        this.name = value;
    }

    // ----------------------------------------------------------------------

    public String
    getAddress()
    {
        return this.address;
    }

    // ----------------------------------------------------------------------

    public void
    setAddress(
        final String value )
    {
        this.address = value;
    }

    // ----------------------------------------------------------------------

    public String
    getRecipientLocation()
    {
        return this.recipientLocation;
    }

    // ----------------------------------------------------------------------

    public void
    setRecipientLocation(
        final String value )
    {
        this.recipientLocation = value;
    }

    // ----------------------------------------------------------------------

    public void
    write(
        final DataEncoder encoder )
    throws IOException
    {
        Log.note("[RecipientData.write]");

        // Opens the group that holds this recipient's fields; every put until the matching putEnd
        // below lands inside it.
        encoder.putStart(
            14,
            "recipient_data" );

        // Fields are written in a fixed order: name, address, then location. Name and address use
        // type 11, while location uses type 10.
        encoder.put(
            11,
            "name",
            this.name );

        encoder.put(
            11,
            "address",
            this.address );

        encoder.put(
            10,
            "recipient_location",
            this.recipientLocation );

        // Closes the group with the same type code and name that putStart opened it with, leaving
        // the encoder at the level where the group began.
        encoder.putEnd(
            14,
            "recipient_data" );
    }

    // ----------------------------------------------------------------------
}
// EOF
