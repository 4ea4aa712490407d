/*
 * Base class for the list screens: it builds an implicit List with a select command and either an
 * exit or a back command, and turns command events into calls on overridable hooks. Show() or
 * Show(owner) runs PreActive() and displays the list; a selection calls Select(index) and then
 * Select0 to Select3 for the first four rows.
 */
package com.nokia.mid.appl.kara;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class Listmenu implements CommandListener, IActive {
	protected Karaoke kara;

	private Command cmdSel, cmdExit, cmdBack;

	protected List lst;

	IActive owner;

	public Listmenu(String c, String[] m, boolean clsFirst) {
		// view form

		kara = Karaoke.own;

		cmdSel = new Command(Local.getText(Local.QTJ_KARA_SELECT), Command.SCREEN, 1);
		cmdExit = new Command(Local.getText(Local.QTJ_KARA_EXIT), Command.EXIT, 1);
		cmdBack = new Command(Local.getText(Local.QTJ_KARA_BACK), Command.EXIT, 1);

		// An implicit list delivers List.SELECT_COMMAND on selection, which commandAction treats
		// like cmdSel.
		lst = new List("", List.IMPLICIT); // implicitでSELECT_COMMANDが来る
		owner = null;

		lst.setTitle(c);
		for (int i = 0; i < m.length; i++) {
			lst.append(m[i], null);
		}

		lst.addCommand(cmdSel);
		if (clsFirst) {
			lst.addCommand(cmdExit);
		} else {
			lst.addCommand(cmdBack);
		}
		lst.setCommandListener(this);
	}

	/**
	 * Overwrites existing rows and appends extra ones; rows beyond m's length are left in place.
	 */
	public void Set(String[] m) {
		for (int i = 0; i < m.length; i++) {
			if (i < lst.size()) {
				lst.set(i, m[i], null);
			} else {
				lst.append(m[i], null);
			}
		}
	}

	// ユーザー枠から…
	public void Show() {
		owner = null;
		PreActive(); // Setする前ね
		Karaoke.Set(lst);
	}

	// 途中改造ok, 基本的にコンストラクタからの枠繰り上がりなのでupdateいらね
	public void Show(IActive show) {
		owner = show;
		Update();
		PreActive(); // Setする前ね
		Karaoke.Set(lst);
	}

	/**
	 * Does nothing when shown without an owner.
	 */
	public void Exit() { // 本人かもしれないシナ
		if (owner != null) {
			owner.Update();
			owner.Return();
		}
	}

	public void Return() {
		// ここに戻る時は、一応動的consもありえるので、変化の原因をぶら下げておく必要あり => Updateで
		Karaoke.Set(this.getDsp()); // インスタンス
	}

	public void Update() {
	}

	public Displayable getDsp() {
		return lst;
	}

	public void Select0() {
	}

	public void Select1() {
	}

	public void Select2() {
	}

	public void Select3() {
	}

	// implicitなのでおっけー
	public void commandAction(Command c, Displayable d) {

		// Ignores events from any other screen.
		if (d != lst)
			return;

		if (c == cmdExit || c == cmdBack) {
			Exit();
		} else if (c == List.SELECT_COMMAND || c == cmdSel) {
			int idx = lst.getSelectedIndex();
			Select(idx);

			// Select(idx) has already run; these hooks are only for rows 0 to 3.
			switch (idx) {
			case 0:
				Select0();
				break;
			case 1:
				Select1();
				break;
			case 2:
				Select2();
				break;
			case 3:
				Select3();

				break;
			default:
				break;
			}

		}
	}

	public void Select(int i) {
	}

	public void PreActive() {
	}

	public void SetSelect(int i) {
		lst.setSelectedIndex(i, true); // これはずらしてくれるらしい

	}
}
