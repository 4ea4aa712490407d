/*
 * Static configuration shared across the application, mostly filled when the class first loads. It
 * holds Bluetooth service identifiers and URLs built from one UUID, and platform detection that
 * selects the capture URL. It measures the screen through a throwaway Form and picks fonts and
 * layout sizes for narrow or wider screens. Runtime status flags for pause, connection and data
 * arrival also live here and are read by other classes such as MonitorTask. The initializer passes
 * the chosen padding to ItemListCanvas and sets bluetoothEnabled from a product-specific message.
 */
package com.nokia.mid.appl.sensor;

import javax.bluetooth.UUID;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

/**
 * This is a global settings class
 */
public final class SensorSettings {

    public static int offsetY;

    public static int lineSpacing;

    public static int charWidth;

    public static int paddingValue;

    public static final javax.bluetooth.UUID serviceUuid
            = new UUID("F0E0D0C0B0A000908070605040302022", false);

    public static String serviceName = "PTKIT";

    public static String pushServiceName = "SENSOR_BTPUSH1";

    public static String serviceAttributes = "mtu=628;applicationid=270530947";

    /**
     * Static fields initialise in text order, so serviceUuid must stay declared above both URLs.
     * The L2CAP URL uses serviceName with 628-byte receive and transmit MTUs, matching the mtu
     * value in serviceAttributes.
     */
    public static String l2capUrl = "btl2cap://localhost:"
            + serviceUuid.toString() + ";name=" + serviceName
            + ";authorize=false;encrypt=false;authenticate=false"
            + ";receiveMTU=" + 628 + ";transmitMTU=" + 628;

    /**
     * The SPP URL shares the UUID but advertises pushServiceName and sets no MTU.
     */
    public static String sppUrl = "btspp://localhost:" + serviceUuid.toString()
            + ";name=" + pushServiceName
            + ";authorize=false;encrypt=false;authenticate=false";

    public static String platform = "J2ME";

    public static boolean isJ2me = false;

    public static boolean bluetoothEnabled = true;

    public static Font titleFont;

    public static Font plainFont;

    public static Font boldFont;

    public static Font headingFont;

    public static Font smallFont;

    public static Font captionFont;

    public static Font smallBoldFont;

    public static int itemWidth;

    public static int itemHeight;

    public static int labelWidth;

    public static int labelHeight;

    public static int maxWidth;

    public static int maxHeight;

    public static int iconMargin;

    public static int panelWidth;

    public static int counter = 0;

    public static String captureUrl;

    public static boolean paused = false;

    public static boolean connecting = false;

    public static boolean btReady = false;

    public static boolean wasInterrupted = false;

    public static boolean sensorAvailable = true;

    public static boolean dataReceived = false;

    public static boolean notifyOnChange = true;

    public static boolean captureSupported = true;

    public static boolean soundSupported = false;

    public static int screenWidth;

    public static int screenHeight;

    public static int smallGap;

    public static int largeGap;    

    static {
        Form dummy;
        int padding;

        // The platform property may be null; "j2me".equals(platform) then simply returns false
        // instead of throwing.
        platform = System.getProperty("microedition.platform");
        isJ2me = false;
        captureUrl = "capture://image";
        if ("j2me".equals(platform)) {
            isJ2me = true;
            captureSupported = true;
            captureUrl = "capture://video";
        }
    
        // The Form is created only to read the usable display height and width.
        screenHeight = (dummy = new Form("\n")).getHeight();
        screenWidth = dummy.getWidth();
        
        // Widths up to 129 take the compact branch, so a 128-pixel-wide screen gets small fonts
        // and a 130 limit. Width 130 and above get larger fonts and a 300 limit.
        if (screenWidth < 130) {
            // 128 * 128
            titleFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            plainFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL);
            boldFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_SMALL);

            headingFont = Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            smallFont = Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_PLAIN, Font.SIZE_SMALL);
            captionFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL);
            smallBoldFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_SMALL);

            labelWidth = 40;
            labelHeight = 34;
            iconMargin = 9;
            panelWidth = 92;

            itemWidth = 40;
            itemHeight = 30;
            maxWidth = 130;
            maxHeight = 130;
            smallGap = 2;
            largeGap = 1;
            padding = 4;
        } else {
            titleFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_LARGE);
            plainFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            boldFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM);

            headingFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            smallFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL);
            captionFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL);
            smallBoldFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_SMALL);

            labelWidth = 82;
            labelHeight = 63;
            iconMargin = 18;
            panelWidth = 185;

            itemWidth = 48;
            itemHeight = 36;
            maxWidth = 300;
            maxHeight = 300;
            smallGap = 4;
            largeGap = 0;
            padding = 2;
        }
        // padding is local to this block and is only handed on here: 4 on narrow screens, 2
        // otherwise.
        com.nokia.mid.appl.sensor.customui.ItemListCanvas.padding = padding;
        // bluetoothEnabled ends false only when product string 278, after trimming, equals "1";
        // any other value keeps it true.
        bluetoothEnabled = !(Messages
                .getProductSpecificString(278)
                .trim().equals("1"));
    }
}
