/*
 * Holds a postal address as a kind code plus six optional text parts, exchanged with the codec as
 * named elements in the fixed order kind, street, extendedAddress, city, state, postalCode,
 * country. read takes each element only after isExisted confirms it. write emits kind unless it is
 * -1 and each text part unless it is null.
 */
package com.nokia.mid.appl.sa.io.contacts.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class PostalAddress extends ContactDataType {

    public static int UNSPECIIFED = 0;
    public static int HOME = 1;
    public static int OFFICE = 2;
    public static int OTHER = 3;
    /**
     * Starts at 0, which is the UNSPECIIFED code, so kind is written even when it was never set.
     */
    private long kind;
    private String street;
    private String extendedAddress;
    private String city;
    private String state;
    private String postalCode;
    private String country;

    public long getKind() {
        return kind;
    }

    public void setKind(long kind) {
        this.kind = kind;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getExtendedAddress() {
        return extendedAddress;
    }

    public void setExtendedAddress(String extendedAddress) {
        this.extendedAddress = extendedAddress;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Reads the data type from the input stream
     */
    public void read(DataDecoder decoder) throws IOException {
        // A missing kind is skipped cleanly, because the next element, a type-11 string, fails the
        // type check. The six text parts share type 11, so a missing one is not skipped: if
        // extendedAddress is absent, its check sees city with the right type but the wrong name
        // and throws, ending the read with the later parts unread.
        if (isExisted(7, "kind", decoder)) {
            kind = decoder.getInteger(7);
        }
        if (isExisted(11, "street", decoder)) {
            street = decoder.getString(11);
        }
        if (isExisted(11, "extendedAddress", decoder)) {
            extendedAddress = decoder.getString(11);
        }
        if (isExisted(11, "city", decoder)) {
            city = decoder.getString(11);
        }
        if (isExisted(11, "state", decoder)) {
            state = decoder.getString(11);
        }
        if (isExisted(11, "postalCode", decoder)) {
            postalCode = decoder.getString(11);
        }
        if (isExisted(11, "country", decoder)) {
            country = decoder.getString(11);
        }
    }

    /**
     * Writes the data type to the output stream
     */
    public void write(DataEncoder encoder) throws IOException,
            NullPointerException {

        // A text part set to an empty string is still written; only null parts are skipped.
        if (kind != -1) {
            encoder.put(7, "kind", kind);
        }
        if (street != null) {
            encoder.put(11, "street", street);
        }
        if (extendedAddress != null) {
            encoder.put(11, "extendedAddress", extendedAddress);
        }
        if (city != null) {
            encoder.put(11, "city", city);
        }
        if (state != null) {
            encoder.put(11, "state", state);
        }
        if (postalCode != null) {
            encoder.put(11, "postalCode", postalCode);
        }
        if (country != null) {
            encoder.put(11, "country", country);
        }
    }
}
