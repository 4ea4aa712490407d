/*
 * Keeps the four parts of an address in one array indexed by field number, which is the position
 * of the part's name in NAMES. Read fills the parts by name, and write emits only the parts that
 * are set, in NAMES order.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import java.io.IOException;

/**
 * A postal address for geocoding: street, city, postal code and country, each written when set
 * and read by name.
 */
public class Address extends MapDataType {

    private static final String[] NAMES = { "street", "city", "postal_code", "country" };

    private final String[] values = new String[NAMES.length];

    public String get(int field) {
        return values[field];
    }

    public void set(int field, String value) {
        values[field] = value;
    }

    public void read(final DataDecoder decoder) throws IOException {
        while (decoder.listHasMoreItems()) {
            String name = decoder.getName();
            // Searches NAMES from the end. An unknown name stops reading and leaves that element
            // and any later ones unread.
            int field = NAMES.length - 1;
            while (field >= 0 && !NAMES[field].equalsIgnoreCase(name)) {
                field--;
            }
            if (field < 0) {
                return;
            }
            values[field] = decoder.getString(11);
        }
    }

    public void write(final DataEncoder encoder) throws IOException {
        for (int i = 0; i < NAMES.length; i++) {
            if (values[i] != null) {
                encoder.put(11, NAMES[i], values[i]);
            }
        }
    }
}
