package com.nokia.mid.appl.adreply;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows a system message (its type, sender and text) with Reply, which opens the message input to
 * the sender, and Back to the main list.
 */
public class AdReplyDialog implements CommandListener {
	private Command replyCommand = new Command(KQQMIDlet.strings.replyLabel, Command.SCREEN, 1);

	private Command backCommand = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 2);

	private long from;

	public void show(int type, String from, String text) {
		this.from = Long.parseLong(from);
		Form form = new Form(KQQMIDlet.strings.infoTitle);
		form.append(text);
		form.addCommand(replyCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		KQQMIDlet.display.setCurrent(form);
	}

	public void commandAction(Command command, Displayable d) {
		if (command == replyCommand) {
			KQQMIDlet.chatInput.showInput(from, false);
		} else {
			KQQMIDlet.chatManager.showMain();
		}
	}
}
