/*
 * On/Off menu for the repeat setting; each choice stores the flag, persists it and shows a
 * confirmation alert that returns to the owner menu.
 */
package com.nokia.mid.appl.kara;

public class Repeat extends Listmenu {

	public Repeat() {
		super(Local.getText(Local.QTJ_KARA_REP),new String[] {
			Local.getText(Local.QTJ_KARA_ON),
			Local.getText(Local.QTJ_KARA_OFF) },false);
	}

	public void Select0() {
		owner.Update();
		kara.set.rep=true;
		kara.set.Save();
		kara.Alert(Local.getText(Local.QTJ_KARA_REP),
			Local.getText(Local.QTJ_KARA_REP_SON),owner);
	}

	public void Select1() {
		owner.Update();
		kara.set.rep=false;
		kara.set.Save();
		kara.Alert(Local.getText(Local.QTJ_KARA_REP),
			Local.getText(Local.QTJ_KARA_REP_SOFF),owner);
	}

	/**
	 * Highlights the current value before display: true maps to item 0 (On), false to item 1
	 * (Off), matching the item order.
	 */
	public void PreActive() {
		SetSelect(kara.set.rep?0:1);
	}
}
