/*
 * Builds a record of one application's details by reading named items from a DataDecoder until an
 * item named "event" is reached, then returns each value through a getter. Keys are matched
 * ignoring case, and a field whose item never appears keeps its default of null, false or 0. The
 * constructor is package-private, so instances come from code in this package that passes a
 * decoder positioned at the first named item. toString prints every field except the service
 * attributes.
 */
package com.nokia.mid.appl.sa.io.cam2;

import com.nokia.mid.appl.sa.io.DataException;
import com.nokia.mid.appl.sa.tool.General;
import com.nokia.mid.s40.codec.DataDecoder;

import java.io.IOException;
import java.util.Vector;

/**
 * Application details class.
 * Contains information about single application such as name, vendor, version etc.
 */
public class AppDetails {
    private final String reason;
    private final String uri;
    private final String displayName;
    private final String icon;
    private final boolean deleteEnabled;
    private final String name;
    private final String vendor;
    private final String version;
    private final int size;
    private final boolean visible;
    private final long uaid;
    private final String[] serviceAttributes;

    /**
     * Values are first gathered in locals and copied into the final fields only after the loop, so
     * each final field is assigned exactly once whatever order or subset of items arrives. If a
     * key repeats, its last value wins.
     */
    AppDetails(final DataDecoder dec)
        throws DataException, IOException {

        String reason = null;
        String uri = null;
        String displayName = null;
        String icon = null;
        boolean deleteEnabled = false;
        String name = null;
        String vendor = null;
        String version = null;
        int size = 0;
        boolean visible = false;
        String[] serviceAttributes = null;
        long uaid = 0;

        // Read named items until the "event" item is reached
        while (!dec.getName().equalsIgnoreCase("event")) {
            final String key = dec.getName();

            if ("reason".equalsIgnoreCase(key)) {
                reason = dec.getString(10);
            } else if ("uri".equalsIgnoreCase(key)) {
                uri = dec.getString(10);
            } else if ("display_name".equalsIgnoreCase(key)) {
                displayName = dec.getString(11);
            } else if ("icon".equalsIgnoreCase(key)) {
                // The icon arrives as a file path and is stored in the URI form that
                // General.filePathToUri returns.
                icon = General.filePathToUri(dec.getString(11));
            } else if ("app_options".equalsIgnoreCase(key)) {
                // The app_options item is read as a boolean and kept as the delete-enabled flag.
                deleteEnabled = dec.getBoolean();
            } else if ("name".equalsIgnoreCase(key)) {
                name = dec.getString(10);
            } else if ("vendor".equalsIgnoreCase(key)) {
                vendor = dec.getString(10);
            } else if ("version".equalsIgnoreCase(key)) {
                version = dec.getString(10);
            } else if ("size".equalsIgnoreCase(key)) {
                // A size that is not a plain decimal int, such as "12kB" or "3000000000", throws
                // NumberFormatException, and size stays at 0.
                try {
                    size = Integer.parseInt(
                            dec.getString(10));
                } catch (NumberFormatException ex) {
                   // Keep default size
                }
            } else if ("app_visibility".equalsIgnoreCase(key)) {
                final String sVisibility =
                    dec.getString(10);
                // This comparison is case-sensitive, unlike the key match, so "visible", "Hidden"
                // or a null value all give false.
                visible = "Visible".equals(sVisibility);
            } else if ("services".equalsIgnoreCase(key)) {
                final Vector vec = new Vector();
                // Services form a nested sequence that is opened with getStart and closed with
                // getEnd on the same type code. Strings are collected until getType reports that
                // closing code.
                dec.getStart(16);
                int type = dec.getType();
                while (type != 16) {
                    try {
                        String service =
                            dec.getString(10);
                        vec.addElement(service);
                        type = dec.getType();
                    } catch (IOException ex) {
                        break;
                    }
                }
                // An empty services sequence gives a zero-length array, while a missing services
                // item leaves the field null.
                serviceAttributes = new String[vec.size()];
                vec.copyInto(serviceAttributes);
                dec.getEnd(16);
            } else if ("uaid".equalsIgnoreCase(key)) {
                // Stays 0 when no uaid item is present.
                uaid = dec.getInteger(7);
            }
        }

        this.reason = reason;
        this.uri = uri;
        this.displayName = displayName;
        this.icon = icon;
        this.deleteEnabled = deleteEnabled;
        this.name = name;
        this.vendor = vendor;
        this.version = version;
        this.size = size;
        this.visible = visible;
        this.uaid = uaid;
        this.serviceAttributes = serviceAttributes;
    }

    /**
     * @return Reason reported for the application.
     */
    public String getReason() {
        return reason;
    }

    /**
     * @return Uri of application.
     */
    public String getUri() {
        return uri;
    }

    /**
     * @return Display name of application.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return Uri of application display icon.
     */
    public String getIcon() {
        return icon;
    }

    /**
     * @return Value of the application options flag.
     */
    public boolean isDeleteEnabled() {
        return deleteEnabled;
    }

    /**
     * @return Application name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return Vendor that provided application.
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * @return Version of application.
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return Size of application, 0 if not given or not a number.
     */
    public int getSize() {
        return size;
    }

    /**
     * @return Whether application visibility is "Visible".
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @return Service attribute strings, or null if none were given.
     */
    public String[] getServiceAttributes() {
        return serviceAttributes;
    }

    /**
     * @return Unique Application Identifier.
     */
    public long getUaid() {
        return uaid;
    }

    /**
     * Prints fields in a fixed order as comma-separated name=value pairs, for example
     * AppDetails[reason=null,name=Foo,...,visible=true]. Null strings print as "null".
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer();

        sb.append("AppDetails[");
        sb.append("reason").
           append('=').
           append(reason).
           append(',');
        sb.append("name").
           append('=').
           append(name).
           append(',');
        sb.append("vendor").
           append('=').
           append(vendor).
           append(',');
        sb.append("displayName").
           append('=').
           append(displayName).
           append(',');
        sb.append("uri").
           append('=').
           append(uri).
           append(',');
        sb.append("icon").
           append('=').
           append(icon).
           append(',');
        sb.append("version").
           append('=').
           append(version).
           append(',');
        sb.append("size").
           append('=').
           append(size).
           append(',');
        sb.append("uaid").
           append('=').
           append(uaid).
           append(',');
        sb.append("deleteEnabled").
           append('=').
           append(deleteEnabled).
           append(',');
        sb.append("visible").
           append('=').
           append(visible);
        sb.append("]");
        return sb.toString();
    }
}
