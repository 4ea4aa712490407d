/*
 * Implicit list screen that opens a CategoryScreen for the chosen entry and goes back on the back
 * command. On the info command it resets GameState and then shows an alert. Each entry is stored
 * with an item code in itemCodes, so commandAction can switch on that code rather than on the raw
 * list position.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.manager.GameState;
import com.nokia.mid.appl.coin.misc.CoinType;
import com.nokia.mid.appl.coin.util.CommandRegistry;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MenuScreen extends List implements CommandListener {

    /**
     * Created once for the class so commandAction can compare the incoming command with it by
     * identity.
     */
    private static final Command infoCommand = new Command(com.nokia.mid.appl.coin.Resources.getString(7), Command.ITEM, 0);
    // maps list index to item code
    private Hashtable itemCodes = new Hashtable();

    public MenuScreen() {
        super(com.nokia.mid.appl.coin.Resources.getString(41), List.IMPLICIT);

        // With these five appends, list index n maps to code n. Code 0 opens a CategoryScreen with
        // a null coin type, and codes 1 to 4 map to CoinType.ONE through FOUR in commandAction.
        addItem(0, com.nokia.mid.appl.coin.Resources.getString(28));
        addItem(1, com.nokia.mid.appl.coin.Resources.getString(27, new String[]{"1"}));
        addItem(2, com.nokia.mid.appl.coin.Resources.getString(27, new String[]{"2"}));
        addItem(3, com.nokia.mid.appl.coin.Resources.getString(27, new String[]{"3"}));
        addItem(4, com.nokia.mid.appl.coin.Resources.getString(27, new String[]{"4"}));


        addCommand(CommandRegistry.backCommand);
        addCommand(infoCommand);
        // Registering selectCommand as the select command makes choosing an item in the implicit
        // list deliver that command to commandAction.
        setSelectCommand(CommandRegistry.selectCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == CommandRegistry.backCommand) {
            DisplayManager.getInstance().goBack();

        } else if (c == CommandRegistry.selectCommand) {
            int selected = this.getSelectedIndex();
            // Looks up the code that addItem stored for this position; a fresh Integer key finds
            // the entry because Integer equality and hashing go by value.
            Integer selectedCode = (Integer) itemCodes.get(new Integer(selected));
            CategoryScreen ac = null;
            switch (selectedCode.intValue()) {
                case 0:
                    ac = new CategoryScreen(com.nokia.mid.appl.coin.Resources.getString(37), null);
                    break;
                case 1:
                    ac = new CategoryScreen(com.nokia.mid.appl.coin.Resources.getString(35,
                            new String[]{
                                "1"
                            }), CoinType.ONE);
                    break;
                case 2:
                    ac = new CategoryScreen(com.nokia.mid.appl.coin.Resources.getString(35,
                            new String[]{
                                "2"
                            }), CoinType.TWO);
                    break;
                case 3:
                    ac = new CategoryScreen(com.nokia.mid.appl.coin.Resources.getString(35,
                            new String[]{
                                "3"
                            }), CoinType.THREE);
                    break;
                case 4:
                    ac = new CategoryScreen(com.nokia.mid.appl.coin.Resources.getString(35,
                            new String[]{
                                "4"
                            }), CoinType.FOUR);
            }

            DisplayManager.getInstance().show(ac);

        } else if (c == infoCommand) {
            // reset() runs before the alert is built, so the state is already cleared when the
            // alert appears, whatever the user then does with it.
            GameState.getInstance().reset();
            Alert a = new Alert(com.nokia.mid.appl.coin.Resources.getString(41),
                    com.nokia.mid.appl.coin.Resources.getString(1),
                    null, AlertType.INFO);
            DisplayManager.getInstance().show(a);

        }
    }

    private void addItem(int code, String title) {
        // append returns the new item's position, which becomes the key for its code.
        int index = append(title, null);
        itemCodes.put(new Integer(index), new Integer(code));
    }
}
