/*
 * A menu screen that picks the transposition key from -5 to 5: list index minus five gives the
 * key, which is saved and confirmed.
 */
package com.nokia.mid.appl.kara;

public class Key extends Listmenu {
	public Key() {
		super(Local.getText(Local.QTJ_KARA_PITCH),
				new String[] { "-5", "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4", "5", }, false);
	}

	public void Select(int id) {
		owner.Update();


		kara.set.key = id - 5;

		kara.set.Save();
		kara.Alert(Local.getText(Local.QTJ_KARA_PITCH), Local.getText(Local.QTJ_KARA_PITCH_SEL,
				new String[] { "" + (id - 5) }), owner);


	}

	public void PreActive() {
		SetSelect(kara.set.key + 5); // 左からだしね
	}
}
