/*
 * Stores the parts of a postal address and a kind, and moves them to and from the encoder's named
 * entries. Read handles one decoded entry per call, and write emits only the parts that are set.
 */
package com.nokia.mid.appl.sa.io.contactui;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/*
 * Class implements reading and writing of a postal address.
 */
public class PostalAddress {

	/**
	 * Defaults to 0, so it is written unless set to -1.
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
	 * Each call inspects the decoder's current entry name and sets at most one field, because the
	 * names are distinct. Matching ignores case, so "CITY" fills city; unknown names change
	 * nothing.
	 */
	public void read(DataDecoder dataDecoder) throws IOException {
		if (dataDecoder.getName().equalsIgnoreCase("kind")) {
			// The cast truncates the value to 32 bits before it is stored as a long.
			kind = (int) dataDecoder.getInteger(7);
		}
		if (dataDecoder.getName().equalsIgnoreCase("street")) {
			street = dataDecoder.getString(11);
		}
		if (dataDecoder.getName().equalsIgnoreCase("extendedAddress")) {
			extendedAddress = dataDecoder.getString(11);
		}
		if (dataDecoder.getName().equalsIgnoreCase("city")) {
			city = dataDecoder.getString(11);
		}
		if (dataDecoder.getName().equalsIgnoreCase("state")) {
			state = dataDecoder.getString(11);
		}
		if (dataDecoder.getName().equalsIgnoreCase("postalCode")) {
			postalCode = dataDecoder.getString(11);
		}
		if (dataDecoder.getName().equalsIgnoreCase("country")) {
			country = dataDecoder.getString(11);
		}
	}
	
	/**
	 * Entries are written in a fixed order: kind, street, extendedAddress, city, state,
	 * postalCode, country. Null strings are skipped, so an address with only city set writes kind
	 * 0 and then city.
	 */
	public void write(DataEncoder encoder) throws IOException, NullPointerException {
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
