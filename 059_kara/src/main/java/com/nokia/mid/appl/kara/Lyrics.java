/*
 * Shows the song's full lyrics text in a form with a Back command that returns to whichever screen
 * opened it.
 */
package com.nokia.mid.appl.kara;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class Lyrics implements CommandListener {

	private Karaoke kara=Karaoke.own;
	private Command cmdExit=new Command(Local.getText(Local.QTJ_KARA_BACK),Command.EXIT,1);
	private Form frm;
	private Displayable owner;

	public Lyrics() {
		super();
		frm=new Form(Local.getText(Local.QTJ_KARA_LYRICS));
		frm.addCommand(cmdExit);
		frm.setCommandListener(this);
	}

	public void Show(Displayable owner) {
		// The text is appended only on the first show, so reopening the form never duplicates it.
		if (frm.size()==0) {
			frm.append(kara.allword.toString());
		}
		// The caller is stored here so the Back command in commandAction can go back to it.
		this.owner=owner;
		kara.Set(frm);
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd==cmdExit) {
			kara.Set(owner);
		}
	}
}
