/*
 * Menu of volume levels from 100 down to 0 in steps of 10, stored into the shared settings and
 * confirmed with an alert.
 */
package com.nokia.mid.appl.kara;

public class Volume extends Listmenu {

	public Volume() {
		super(Local.getText(Local.QTJ_KARA_VOL),new String[] {
			"100","90","80","70","60","50","40","30","20","10","0" },false);
	}

	public void Select(int idx) {
		owner.Update();
		// Index 0 gives 100 and index 10 gives 0; the alert's value 100-idx*10 equals the stored
		// volume.
		kara.set.vol=(10-idx)*10;
		if (kara.set.vol<0) kara.set.vol=0;
		else if (kara.set.vol>100) kara.set.vol=100;
		kara.set.Save();
		kara.Alert(Local.getText(Local.QTJ_KARA_VOL),Local.getText(Local.QTJ_KARA_VOL_SEL,new String[] {""+(100-idx*10)}),owner);
	}

	public void PreActive() {
		// The inverse of Select: volume 30 highlights index 7.
		SetSelect((100-kara.set.vol)/10);
	}
}
