/*
 * Global configuration held in static fields and filled once by the static initializer when the
 * class is first used: Bluetooth service identity and connection URLs, platform flags, screen
 * metrics and fonts. The initializer measures an empty Form to pick a height class and one of two
 * font and layout sets, writes the matching layout mode into DiaryItemList, and reads a string
 * resource to set textOnly. Other classes read these fields directly, so they hold their final
 * values only after class initialization has finished.
 */
package com.nokia.mid.appl.sensor;

import com.nokia.mid.appl.sensor.customui.DiaryItemList;

import javax.bluetooth.UUID;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

public class SensorConfig {

  public static final UUID serviceUuid = new UUID("F0E0D0C0B0A000908070605040302022", false);
  public static String localServiceName = "PTKIT";
  public static String serviceName = "SENSOR_BTPUSH1";
  public static String connectionParams = "mtu=628;applicationid=270530947";
  /**
   * Built during class initialization, so serviceUuid and localServiceName must stay declared
   * above this field; both receive and transmit MTU are fixed at 628, the same figure as the mtu
   * in connectionParams.
   */
  public static String l2capUrl =
      "btl2cap://localhost" + ":" + serviceUuid.toString() + ";" + "name" + "="
          + localServiceName + ";" + "authorize" + "=" + "false" + ";"
          + "encrypt" + "=" + "false" + ";" + "authenticate" + "="
          + "false" + ";" + "receiveMTU" + "=" + 628 + ";"
          + "transmitMTU" + "=" + 628;
  /**
   * Uses the same UUID as the L2CAP URL but names the service with serviceName instead of
   * localServiceName.
   */
  public static String sppUrl =
      "btspp://localhost" + ":" + serviceUuid.toString() + ";" + "name" + "="
          + serviceName + ";" + "authorize" + "=" + "false" + ";"
          + "encrypt" + "=" + "false" + ";" + "authenticate" + "="
          + "false";

  /** value of the "microedition.platform" system property */
  public static String platform = "J2ME";
  public static boolean textOnly = true;
  public static boolean j2meMode = false;

  public static int screenSizeFlag, screenTier, largeLayout, layoutTier;

  public static Font titleFont, bodyFont, headingFont, labelFont, smallFont, captionFont, hintFont;
  public static int rowHeight, itemHeight, cellWidth, cellHeight, maxWidth, maxHeight, iconSize,
      padding, columns, spacing;

  /** 0 for tall screens, 1 for medium, 2 for short */
  public static int sizeClass;

  public static int screenWidth, screenHeight;


  public static int mode = 0;
  public static boolean recording = false, paused = false, locked = false, ready = false;

  public static boolean idleEnabled = true;

  public static String captureUrl;
  public static boolean sessionOpen = false;
  public static boolean touchEnabled = true;
  public static boolean keyboardEnabled = true;

  static {
    // The default "J2ME" is always overwritten here; the comparison below is case-sensitive, so
    // only an exact "j2me" switches the capture locator to video.
    platform = System.getProperty("microedition.platform");
    j2meMode = false;
    captureUrl = "capture://image";
    if ("j2me".equals(platform)) {
      j2meMode = true;
      captureUrl = "capture://video";
    }
    if (j2meMode) {
      keyboardEnabled = true;
    }
    // The Form exists only to measure the usable content area of the screen.
    Form tempForm = new Form("\n");
    screenHeight = tempForm.getHeight();
    // Example: a height of 180 gives class 0, 150 gives 1, and exactly 130 gives 2 because both
    // tests are strict.
    if (screenHeight > 170) {
      sizeClass = 0;
    } else if (screenHeight > 130) {
      sizeClass = 1;
    } else {
      sizeClass = 2;
    }
    
    screenWidth = tempForm.getWidth();
    // Example: a width of 128 takes the smaller set, with 2 columns, maxWidth 130 and
    // DiaryItemList layout mode 1.
    if (screenWidth >= 130) {
      titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      headingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      captionFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      hintFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      cellWidth = 82;
      cellHeight = 63;
      iconSize = 18;
      padding = 185;
      rowHeight = 48;
      itemHeight = 36;
      maxWidth = 300;
      maxHeight = 300;
      columns = 4;
      spacing = 0;
      DiaryItemList.layoutMode = 2;
    } else {
      titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      headingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      captionFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      hintFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      cellWidth = 40;
      cellHeight = 34;
      iconSize = 9;
      padding = 92;
      rowHeight = 40;
      itemHeight = 30;
      maxWidth = 130;
      maxHeight = 130;
      columns = 2;
      spacing = 1;
      DiaryItemList.layoutMode = 1;
    }

    String temp = StringResources.getString(274).trim();
    // textOnly becomes false only when resource 274, trimmed, is exactly "1"; any other value
    // keeps it true.
    textOnly = !temp.equals("1");

  }

}
