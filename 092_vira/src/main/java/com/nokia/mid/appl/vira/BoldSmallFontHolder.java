/*
 * Exposes the shared bold, small, proportional font from ResourceLoader as an interface constant.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Font;

public interface BoldSmallFontHolder {

    Font boldFont = ResourceLoader.boldSmallFont;
}
