/*
 * Decodes one running-application record from a DataDecoder: two numeric ids and six strings, read
 * in fixed order between a start and an end call for tag 14, each then returned by a getter.
 */
package com.nokia.mid.appl.sa.io.cam2;

import com.nokia.mid.appl.sa.io.DataException;
import com.nokia.mid.s40.codec.DataDecoder;

import java.io.IOException;

public class RunningApplication {
   private final long uaid;
   private final String displayName;
   private final String name;
   private final String vendor;
   private final long instanceId;
   private final String appStatus;
   private final String appType;
   private final String appVisibility;

   RunningApplication(final DataDecoder dd) throws DataException, IOException {
      // These reads must keep this order, since each takes the next value in the stream. Swapping
      // two would put values in the wrong fields, for example the name into displayName.
      dd.getStart(14);
      uaid = dd.getInteger(7);
      displayName = dd.getString(10);
      name = dd.getString(10);
      vendor = dd.getString(10);
      instanceId = dd.getInteger(7);
      appStatus = dd.getString(10);
      appType = dd.getString(10);
      appVisibility = dd.getString(10);
      dd.getEnd(14);
   }

   public long getUaid() { return uaid; }
   public String getDisplayName() { return displayName; }
   public String getName() { return name; }
   public String getVendor() { return vendor; }
   public long getInstanceId() { return instanceId; }
   public String getApplicationStatus() { return appStatus; }
   public String getApplicationType() { return appType; }
   public String getApplicationVisibility() { return appVisibility; }
}
