/*
 * Implicit list with one row per coin of a CoinSet, each row built from template 32 with its
 * number and the coin's label; Back pops the screen.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.Strings;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.misc.CoinSet;
import com.nokia.mid.appl.coin.misc.CoinType;
import com.nokia.mid.appl.coin.util.Commands;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class CoinChoiceList extends List implements CommandListener {

	public CoinChoiceList(String title, CoinSet coinSet) {
		super(title, List.IMPLICIT);

		CoinType[] coins = coinSet.getCoins();

		String val = "";
		Image img = null;
		/* Fill the list */
		for (int i = 1; i <= coinSet.coinCount(); i++) {
			val = Strings.format(32, new String[] { String.valueOf(i),
					coins[i - 1].getLabel() });
			
			append(val, img);
		}

		addCommand(Commands.BACK);

		// With no select command, choosing a row sends nothing to commandAction; only Back acts.
		setSelectCommand(null);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == Commands.BACK)
			DisplayManager.getInstance().pop2();
	}
}
