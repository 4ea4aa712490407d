/*
 * Constants for a waiting animation: a large, bold, proportional font and the resource paths of
 * eight frame images numbered 01 to 08.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Font;

public interface WaitingBarResources {

    Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    String[] waitingBarFrames = {
        "/vira_waiting_bar_01.png", "/vira_waiting_bar_02.png",
        "/vira_waiting_bar_03.png", "/vira_waiting_bar_04.png",
        "/vira_waiting_bar_05.png", "/vira_waiting_bar_06.png",
        "/vira_waiting_bar_07.png", "/vira_waiting_bar_08.png"};
}
