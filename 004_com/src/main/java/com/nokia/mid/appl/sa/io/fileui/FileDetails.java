package com.nokia.mid.appl.sa.io.fileui;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;

import java.io.IOException;

public class FileDetails {

    /** Mime type of the file */
    private final String mimeType;   
    /** File's displayname */
    private final String displayName;
    /** File's URI */
    private final String uri;
    /** Share permission of the file */
    private final boolean shareAllowed;
    /** File size */
    private final long size;

    public FileDetails(String mimeType, String displayName, String uri, boolean shareAllowed, long size) {
        this.mimeType = mimeType;
        this.displayName = displayName;
        this.uri = uri;
        this.shareAllowed = shareAllowed;
        this.size = size;
    }
    
    /**
     * Reads the fields in a fixed order (mime_type, display_name, url, share_allowed, size)
     * between an opening file_detail element and a closing one with type code -2. Reordering these
     * reads would break parsing of the stream.
     */
    FileDetails(ConvBEBReader reader) throws ConvBEBException, IOException {
        reader.readElement("file_detail", 14);
        this.mimeType = reader.readElement("mime_type")
                              .getStringValue();
        this.displayName = reader.readElement("display_name")
                                 .getWStringValue();
        this.uri = FileUIConnection.path2uri(reader.readElement("url")
                                             .getWStringValue());
        this.shareAllowed = reader.readElement("share_allowed")
                                  .getBooleanValue();
        this.size = reader.readElement("size")
                          .getULongValue();
        reader.readElement("file_detail", -2);
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUri() {
        return uri;
    }

    public boolean isShareAllowed() {
        return shareAllowed;
    }

    public long getSize() {
        return size;
    }

    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append('[');
        str.append("mimeType=").append(mimeType).append(',');
        str.append("displayName=").append(displayName).append(',');
        str.append("url=").append(uri).append(',');
        str.append("shareAllowed=").append(shareAllowed).append(',');
        str.append("size=").append(size).append(',');
        str.append(']');
        return str.toString();
    }
}
