/*
 * Callback for status notifications after CAMConnection.subscribe: handleEvent calls
 * notifyAppStatus with the status string, comparable to the constants here, plus the instance id,
 * uaid and parsed application data.
 */
package com.nokia.mid.appl.sa.io.cam;

public interface CAMListener {

  public static final String STATUS_SUSPENDED = "Suspended";
  public static final String STATUS_RESUMED = "Resumed";
  public static final String STATUS_SWITCHED_TO_FG = "SwitchedToForeground";
  public static final String STATUS_LAUNCHED = "Launched";
  public static final String STATUS_INSTALLED = "Installed";
  public static final String STATUS_UNINSTALLED = "Uninstalled";
  public static final String STATUS_EXITED = "Exited";
  public static final String STATUS_UPDATED = "Updated";
  public static final String STATUS_CRASHED = "Crashed";

  public void notifyAppStatus(String status,long instId,long uaid,ApplicationData appData);

}
