/*
 * Abstract base form with a Back command that pops the display stack; subclasses append their
 * content and may call appendPrices for a three-line price block.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.Strings;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.util.Commands;
import com.nokia.mid.appl.coin.util.Formatter;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public abstract class InfoForm extends Form implements CommandListener {
  public InfoForm(String title) {
    super(title);
    addCommand(Commands.BACK);
    // Subclasses that replace commandAction must handle Back themselves.
    setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d) {
    if (c == Commands.BACK)
      DisplayManager.getInstance().pop2();
  }

  /**
   * Each number goes to formatPrices with value as the second argument, e.g. value 4 and revenue 3
   * give formatPrices(4.0, 4.0) and formatPrices(3.0, 4.0). The first two strings returned fill
   * templates 25, 17 and 23 next to the raw number.
   */
  protected void appendPrices(int value, int revenue, int cost) {
    String[] v = Formatter.getInstance().formatPrices((double)value, (double)value);
    String[] r = Formatter.getInstance().formatPrices((double)revenue, (double)value);
    String[] c = Formatter.getInstance().formatPrices((double)cost, (double)value);

    String lblValue = Strings.format(25, new String[] { String.valueOf(value), v[0], v[1] });
    String lblRevenue = Strings.format(17, new String[] { String.valueOf(revenue), r[0], r[1] });
    String lblCost = Strings.format(23, new String[] { String.valueOf(cost), c[0], c[1] });

    String text = new StringBuffer().append(lblValue).append("\n").append(lblRevenue).append("\n").append(lblCost).toString();

    append(text);
  }
}
