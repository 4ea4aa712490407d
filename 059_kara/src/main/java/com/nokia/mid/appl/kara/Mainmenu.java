/*
 * Top-level menu whose Play, Lyrics and Settings items map in that order to Select0, Select1 and
 * Select2, with Exit quitting the application.
 */
package com.nokia.mid.appl.kara;

public class Mainmenu extends Listmenu {

	private Lyrics l;
	private Setting set;

	public Mainmenu() {
		super(Local.getText(Local.QTJ_KARA_MOBILEKARAOKE), new String[] {
			Local.getText(Local.QTJ_KARA_PLAY),
			Local.getText(Local.QTJ_KARA_LYRICS),
			Local.getText(Local.QTJ_KARA_SETTINGS) }, true);
		this.l = new Lyrics();
		this.set = new Setting();
	}

	public void Select0() { kara.start(); }
	/**
	 * Passes lst as the owner so Back on the lyrics form returns to this list.
	 */
	public void Select1() { l.Show(lst); }
	public void Select2() { this.set.Show(this); }
	public void Exit() {kara.quit();}
}
