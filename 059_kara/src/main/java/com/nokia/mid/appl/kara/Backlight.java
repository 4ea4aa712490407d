/*
 * Two-item list screen that writes a boolean flag in kara.set: the first item sets it true and the
 * second false, each saving and alerting; PreActive preselects the stored value.
 */
package com.nokia.mid.appl.kara;

public class Backlight extends Listmenu {

    public Backlight() {
	super(Local.getText(1), new String[] {Local.getText(12),Local.getText(11)}, false);
    }

    public void Select0() {
	owner.Update();
	kara.set.bl = true;
	kara.set.Save();
	kara.Alert(Local.getText(1),Local.getText(3),owner);
    }

    public void Select1() {
	owner.Update();
	kara.set.bl = false;
	kara.set.Save();
	kara.Alert(Local.getText(1),Local.getText(2),owner);
    }

    public void PreActive() {
	SetSelect((kara.set.bl==true)?0:1);
    }
}
