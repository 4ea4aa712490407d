/*
 * Exposes ResourceLoader's shared plain, small, proportional font as an interface constant.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Font;

public interface SmallFontHolder {

    Font smallFont = ResourceLoader.smallFont;
}
