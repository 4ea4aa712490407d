/*
 * Parses an app_data struct from a ConvBEBReader into four final strings. The constructor reads
 * the opening element, then reads member elements until the end marker, matching names without
 * regard to case. Unknown members are skipped and missing ones stay null. It consumes the whole
 * struct, so CAMConnection can keep reading the same reader afterwards.
 */
package com.nokia.mid.appl.sa.io.cam;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.Element;

import java.io.IOException;

public class ApplicationData {

  // Struct member names
  private final String name;
  private final String vendor;
  private final String path;
  private final String displayName;

  ApplicationData(ConvBEBReader reader) throws ConvBEBException, IOException {
    String val_name = null;
    String val_vendor = null;
    String val_source = null;
    String val_displayName = null;

    reader.readElement("app_data", 15);

    // Read members until the end of the struct
    Element e = reader.readElement();
    while (e.getType() != -2) {
      String name = e.getName();
      // A repeated member overwrites the earlier value; name and vendor are read as plain strings,
      // source and display_name as wide strings.
      if ("name".equalsIgnoreCase(name)) {
        val_name = e.getStringValue();
      } else if ("vendor".equalsIgnoreCase(name)) {
        val_vendor = e.getStringValue();
      } else if ("source".equalsIgnoreCase(name)) {
        val_source = e.getWStringValue();
      } else if ("display_name".equalsIgnoreCase(name)) {
        val_displayName = e.getWStringValue();
      } 

      e = reader.readElement();
    }

    this.name = val_name;
    this.vendor = val_vendor;
    this.displayName = val_displayName;
    // The source member becomes the path.
    this.path = val_source;

  }

  public String getVendor() {
    return vendor;
  }
  
  public String getDisplayName() {
    return displayName;
  }
  
  public String getName() {
    return name;
  }
  
  public String getPath() {
    return path;
  }

  /**
   * Members that were absent print as null.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("ApplicationData[");
    sb.append("name=").append(name).append(',');
    sb.append("vendor=").append(vendor).append(',');
    sb.append("path=").append(path).append(',');
    sb.append("displayName=").append(displayName);
    sb.append("]");
    return sb.toString();
  }
}
