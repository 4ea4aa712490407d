package com.nokia.mid.appl.sa.io.cam2;

import com.nokia.mid.appl.sa.io.DataException;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 * Application ID class.
 * Identifies an application by UAID, source path, or name and vendor.
 */
public class ApplicationID {
    public static final int MAX_PATH_LEN = 515;
    public static final int MAX_NAME_LEN = 100;
    public static final int MAX_VENDOR_LEN = 100;
    public static final int MAX_SERVICE_LEN = 515;

    /**
     * The UAID is boxed so that null can mean "not identified by UAID"; a UAID of 0 is still a
     * real identifier.
     */
    private final Long uaid;
    private final String name;
    private final String vendor;
    private final String path;

    /**
     * Creates an application ID by name and vendor.
     * @param name Name of the application. <I>name.length() &lt= 100</I>
     * @param vendor Vendor of the application.
     * <I>vendor.length() &lt= 100</I>
     * @return The application ID
     * @throws IllegalArgumentException length of name or vendor > 100
     */
    public static ApplicationID createAppId(String name, String vendor) {
        // Lengths are counted in chars, so exactly 100 is accepted. A null name or vendor throws
        // NullPointerException here.
        if (name.length() > MAX_NAME_LEN) {
            throw new IllegalArgumentException("Name string too long");
        }
        if (vendor.length() > MAX_VENDOR_LEN) {
            throw new IllegalArgumentException("Vendor string too long");
        }
        return new ApplicationID(null, name, vendor, null);
    }

    /**
     * Creates an application ID by source path.
     * @param path The path to the application source.
     * <I>path.length() &lt= 515</I>
     * @throws IllegalArgumentException length of path > 515
     */
    public static ApplicationID createAppId(String path) {
        if (path.length() > MAX_PATH_LEN) {
            throw new IllegalArgumentException("Path string too long");
        }
        return new ApplicationID(null, null, null, path);
    }

    /**
     * Creates an application ID by Unique Application Identifier.
     * @param uaid Unique Application Identifier.
     */
    public static ApplicationID createAppId(long uaid) {
        // No range check is applied, so any long value is accepted.
        return new ApplicationID(new Long(uaid), null, null, null);
    }

    /**
     * Creates an application ID without length checks.
     */
    public ApplicationID(Long uaid, String name, String vendor, String path) {
        // No argument is checked, so lengths may exceed the MAX_ limits and all four may be null.
        this.uaid = uaid;
        this.name = name;
        this.vendor = vendor;
        this.path = path;
    }

    /**
     * Exactly one identification form is written, even if several fields are set.
     */
    void write(final DataEncoder enc) throws DataException, IOException {
        // UAID takes precedence over path, path over name and vendor
        if (uaid != null) {
            enc.put(7,
                    "uaid",
                    uaid.longValue());
        } else if (path != null) {
            enc.put(10, "source", path);
        } else {
            // Type 14 both opens and closes the "app_name" group that wraps name and vendor.
            enc.putStart(14, "app_name");
            enc.put(10, "name", name);
            enc.put(10, "vendor", vendor);
            enc.putEnd(14, "app_name");
        }
    }
}
