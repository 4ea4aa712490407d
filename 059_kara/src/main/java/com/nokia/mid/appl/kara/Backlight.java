/*
 * Two-item list screen that writes a boolean flag in kara.set: the first item sets it true and the
 * second false, each saving and alerting; PreActive preselects the stored value.
 */
package com.nokia.mid.appl.kara;

public class Backlight extends Listmenu {

    public Backlight() {
	super(Local.getText(Local.QTJ_KARA_BL), new String[] {Local.getText(Local.QTJ_KARA_ON),Local.getText(Local.QTJ_KARA_OFF)}, false);
    }

    public void Select0() {
	owner.Update();
	kara.set.bl = true;
	kara.set.Save();
	kara.Alert(Local.getText(Local.QTJ_KARA_BL),Local.getText(Local.QTJ_KARA_BL_SON),owner);
    }

    public void Select1() {
	owner.Update();
	kara.set.bl = false;
	kara.set.Save();
	kara.Alert(Local.getText(Local.QTJ_KARA_BL),Local.getText(Local.QTJ_KARA_BL_SOFF),owner);
    }

    public void PreActive() {
	SetSelect((kara.set.bl==true)?0:1);
    }
}
