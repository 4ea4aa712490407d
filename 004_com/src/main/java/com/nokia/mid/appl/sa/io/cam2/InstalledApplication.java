/*
 * Decodes one installed-application record from a DataDecoder into fields that are set once and
 * read through getters: a nested ApplicationData, a numeric id, three strings and a list of
 * service strings, all read in a fixed wire order. The constructor is package-private, so only
 * code in this package builds these records.
 */
package com.nokia.mid.appl.sa.io.cam2;

import com.nokia.mid.appl.sa.io.DataException;
import com.nokia.mid.s40.codec.DataDecoder;

import java.io.IOException;
import java.util.Vector;

public class InstalledApplication {
   private final ApplicationData appData;
   private final long uaid;
   private final String appType;
   private final String appVisibility;
   private final String appVersion;
   private final String[] services;

   public static final String APPLICATION_TYPE_NORMAL  = "Normal";
   public static final String APPLICATION_TYPE_AUTORUN = "Autorun";
   public static final String APPLICATION_TYPE_ALWAYS_ON = "AlwaysOn";
   public static final String APPLICATION_VISIBILITY_VISIBLE = "Visible";
   public static final String APPLICATION_VISIBILITY_HIDDEN = "Hidden";

   InstalledApplication(final DataDecoder dd) throws DataException, IOException {
      dd.getStart(14);

      appData = new ApplicationData(dd);
      uaid = dd.getInteger(7);
      appType = dd.getString(10);
      appVisibility = dd.getString(10);
      appVersion = dd.getString(10);

      final Vector tmp = new Vector();
      int type;
      dd.getStart(16);
      // Reads service strings until the decoder reports type 16. An IOException on a string ends
      // the list but keeps what was already read. Two strings give a two-element array, and none
      // gives a zero-length array, never null.
      while((type = dd.getType()) != 16) {
         try {
            tmp.addElement(dd.getString(10));
         } catch (IOException io) {
            break;
         }
      }
      services = new String[tmp.size()];
      tmp.copyInto(services);
      dd.getEnd(16);
      dd.getEnd(14);
   }

   public ApplicationData getApplicationData() { return appData; }
   public long getUaid() { return uaid; }
   public String getApplicationType() { return appType; }
   public String getApplicationVisibility() { return appVisibility; }
   public String getApplicationVersion() { return appVersion; }
   public String[] getApplicationServices() { return services; }
}
