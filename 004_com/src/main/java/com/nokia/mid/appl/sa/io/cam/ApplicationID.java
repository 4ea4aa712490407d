/*
 * Identifies an application by exactly one of three forms: a uaid number, a source path, or a name
 * and vendor pair. The constructor is private, so each factory fills one form and leaves the rest
 * null, and write sends only that form.
 */
package com.nokia.mid.appl.sa.io.cam;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;

import java.io.IOException;

public class ApplicationID {

  public static final int MAX_PATH_LEN = 515;
  public static final int MAX_NAME_LEN = 100;
  public static final int MAX_VENDOR_LEN = 100;

  // Struct member names
  private final Long uaid;
  private final String name;
  private final String vendor;
  private final String path;

  /**
   * Limits count String characters, so a 101-character name is rejected; a null name or vendor
   * throws NullPointerException from length().
   */
  public static ApplicationID createAppId(String name,String vendor) {
    if (name.length() > MAX_NAME_LEN)
      throw new IllegalArgumentException("Name string too long");
    if (vendor.length() > MAX_VENDOR_LEN)
      throw new IllegalArgumentException("Vendor string too long");
    
    return new ApplicationID(null,name,vendor,null);
  }
  
  public static ApplicationID createAppId(String path) {
    if (path.length() > MAX_PATH_LEN)
      throw new IllegalArgumentException("Path string too long");
    
    return new ApplicationID(null,null,null,path);
  }
  
  public static ApplicationID createAppId(long uaid) {
    return new ApplicationID(new Long(uaid),null,null,null);
  }
  
  private ApplicationID(Long uaid,String name,String vendor,String path) {
    this.uaid = uaid;
    this.name = name;
    this.vendor = vendor;
    this.path = path;
  }

  /**
   * Checks uaid first, then path, otherwise the app_name struct; the factories ensure that the
   * last branch only sees the name and vendor form.
   */
  void write(ConvBEBWriter writer) throws ConvBEBException, IOException {
    if (uaid != null) {
      writer.writeULong("uaid",uaid.longValue());
    } else if (path != null) {
      writer.writeWString("source",path);
    } else {
      writer.startStruct("app_name");
      writer.writeString("name",name);
      writer.writeString("vendor",vendor);
      writer.endStruct();
    }
  }

}
