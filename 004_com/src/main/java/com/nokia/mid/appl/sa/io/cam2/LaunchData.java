/*
 * Carries the launch reason, instance id, numeric id and ApplicationData of one launch. The
 * package-private constructor stores the values as given, with no checks, and the getters return
 * them unchanged.
 */
package com.nokia.mid.appl.sa.io.cam2;

public class LaunchData {
   private final String reason;
   private final long inst_id;
   private final long uaid;
   private final ApplicationData app_data;

   LaunchData(final String reason, final long inst_id, final long uaid, final ApplicationData app_data) {
      this.reason = reason;
      this.inst_id = inst_id;
      this.uaid = uaid;
      this.app_data = app_data;
   }

   public ApplicationData getAppData() { return app_data; }
   public long getUaid() { return uaid; }
   public long getInstanceId() { return inst_id; }
   public String getLaunchReason() { return reason; }
}
