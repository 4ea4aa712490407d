/*
 * Detail form for one CoinSet: it shows the formatted amount, bonus and remaining counts, and the
 * level label, then InfoForm's price block, and lets the user go back or open a CoinChoiceList of
 * its coins.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.Strings;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.misc.CoinSet;
import com.nokia.mid.appl.coin.util.Commands;
import com.nokia.mid.appl.coin.util.Formatter;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class CoinDetailScreen extends InfoForm {
  private CoinSet coin;
  
  public CoinDetailScreen(CoinSet coin) {
    super(Strings.get(38));
    this.coin = coin;

    appendCoinInfo();
    addCommand(Commands.BACK);
    // List is offered only when the set holds more than one coin; a single-coin set shows Back
    // alone.
    if (coin.coinCount() > 1)
      addCommand(Commands.LIST);

    setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d) {
    if (c == Commands.BACK)
      DisplayManager.getInstance().pop2();
    else if (c == Commands.LIST)
      DisplayManager.getInstance().push2(new CoinChoiceList(Strings.get(38), coin));
  }

  private void appendCoinInfo() {
    // Formatter output fills templates 16, 24 and 15, which are joined by newlines into one text
    // item.
    String amount = Formatter.getInstance().formatAmount(coin.getTotal(), coin.getCollected(), coin.getMissed());
    String bonus = Formatter.getInstance().formatCounts(coin.getBonus(), coin.getRemaining());
    String lblAmount = Strings.format(16, new String[] { amount });
    String lblRemaining = Strings.format(24, new String[] { bonus });
    String lblYear = Strings.format(15, new String[] { coin.getLevel().getLabel() });

    String text = new StringBuffer().append(lblAmount).append("\n").append(lblRemaining).append("\n").append(lblYear).append("\n").toString();
    
    append(text);
    
    // Coin count is the value, with countFirstKind and countSecondKind as revenue and cost for the
    // price lines.
    appendPrices(coin.coinCount(), coin.countFirstKind(), coin.countSecondKind());
  }
}
