/*
 * Holds the result of CAMConnection.launchApplication: the instance id and uaid read from the
 * reply plus its parsed ApplicationData, built only within this package.
 */
package com.nokia.mid.appl.sa.io.cam;

public class LaunchData {

  private final long instanceId;
  private final long uaid;
  private final ApplicationData appData;

  LaunchData(long instanceId,long uaid,ApplicationData appData) {
    this.instanceId = instanceId;
    this.uaid = uaid;
    this.appData = appData;
  }

  public ApplicationData getAppData() {
    return appData;
  }

  public long getUaid() {
    return uaid;
  }

  public long getInstanceId() {
    return instanceId;
  }

}
