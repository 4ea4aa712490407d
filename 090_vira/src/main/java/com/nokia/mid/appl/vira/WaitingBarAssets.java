/*
 * Shared constants for the waiting bar: a bold large proportional font and the eight image
 * resource paths of its animation, in frame order.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Font;

public interface WaitingBarAssets {
	Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
	String[] frames = {
		    "/vira_waiting_bar_01.png", 
            "/vira_waiting_bar_02.png",
            "/vira_waiting_bar_03.png",               
            "/vira_waiting_bar_04.png",
            "/vira_waiting_bar_05.png",
            "/vira_waiting_bar_06.png",           
            "/vira_waiting_bar_07.png",                        
            "/vira_waiting_bar_08.png"                                 
	};
}
