/*
 * Settings menu that lists Volume, optionally Pitch, Repeat and Backlight, and opens a newly built
 * submenu for the chosen item.
 */
package com.nokia.mid.appl.kara;

public class Setting extends Listmenu {
	
	public Setting() {
		super(Local.getText(Local.QTJ_KARA_SETTINGS),new String[] {}, false);
		if (Karaoke.own.set.hasPitchSettings())
		{
			Set(	new String[] {
					Local.getText(Local.QTJ_KARA_TITLE_VOL),
					Local.getText(Local.QTJ_KARA_TITLE_PITCH),
					Local.getText(Local.QTJ_KARA_TITLE_REP),
					Local.getText(Local.QTJ_KARA_TITLE_BL) });
		} else {
			Set(	new String[] {
					Local.getText(Local.QTJ_KARA_TITLE_VOL),
					Local.getText(Local.QTJ_KARA_TITLE_REP),
					Local.getText(Local.QTJ_KARA_TITLE_BL) });
		}
	}
		
	public void Select(int idx) {
		// without the pitch entry, later items shift up by one
		if (!Karaoke.own.set.hasPitchSettings() && idx > 0) idx ++;
		switch (idx) {
		case 0: (new Volume()).Show(this); break;
		case 1: (new Key()).Show(this); break;
		case 2: (new Repeat()).Show(this); break;
		case 3: (new Backlight()).Show(this); break;
		}
	}
}
