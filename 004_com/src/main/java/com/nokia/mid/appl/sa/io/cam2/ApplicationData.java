/*
 * Builds a record of an application's name, vendor, source path and display name by reading named
 * items from a DataDecoder while its current list reports more items. Keys are matched ignoring
 * case, and a field whose key is absent stays null. The package-private constructor expects a
 * decoder already inside that list. The getters return the stored strings, and toString prints all
 * four.
 */
package com.nokia.mid.appl.sa.io.cam2;

import com.nokia.mid.appl.sa.io.DataException;
import com.nokia.mid.s40.codec.DataDecoder;

import java.io.IOException;

/**
 * Application data class.
 * Contains information about single application such as name, vendor etc.
 */
public class ApplicationData {
    private final String name;
    private final String vendor;
    private final String path;
    private final String displayName;

    ApplicationData(final DataDecoder dec)
        throws DataException, IOException {

        String name = null;
        String vendor = null;
        String displayName = null;
        String path = null;

        // Reading stops at the end of the list rather than at a named item as in AppDetails. A
        // repeated key keeps its last value.
        while (dec.listHasMoreItems()) {
            final String key = dec.getName();
            if ("name".equalsIgnoreCase(key)) {
                name = dec.getString(10);
            } else if ("vendor".equalsIgnoreCase(key)) {
                vendor = dec.getString(10);
            } else if ("source".equalsIgnoreCase(key)) {
                // The "source" item fills the path field and is read with the same string code as
                // display_name, not the one used for name and vendor.
                path = dec.getString(11);
            } else if ("display_name".equalsIgnoreCase(key)) {
                displayName = dec.getString(11);
            }
        }

        this.name = name;
        this.vendor = vendor;
        this.displayName = displayName;
        this.path = path;

    }

    /**
     * @return Vendor that provided application.
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * @return Display name of application.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return Application name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return Source path of application.
     */
    public String getPath() {
        return path;
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer();

        sb.append("ApplicationData[");
        sb.append("name=").append(name).append(',');
        sb.append("vendor=").append(vendor).append(',');
        sb.append("path=").append(path).append(',');
        sb.append("displayName=").append(displayName);
        sb.append("]");
        return sb.toString();
    }

}
