/*
 * A form for entering a one- or two-digit amount. Save either shows an error alert or goes back
 * and posts event code 0 carrying the text. Cancel only goes back. The last entered text is kept
 * in a static field, so each new instance starts with it filled in.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.Resources;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.manager.EventQueue;
import com.nokia.mid.appl.coin.misc.Event;
import com.nokia.mid.appl.coin.util.CommandRegistry;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class AmountInputScreen extends Form implements CommandListener {
	
    private TextField amountField;
    /**
     * Static, so all instances share it. It starts as "2" and becomes whatever was last saved.
     */
    private static String amount = "2";
    
    public AmountInputScreen() {
        super(Resources.getString(40)); 
        addCommand(CommandRegistry.cancelCommand);
        addCommand(CommandRegistry.saveCommand);
        // Max size 2 with the NUMERIC constraint limits input to two digits, though a leading
        // minus is possible, which the check below rejects.
        amountField = new TextField(Resources.getString(18) + ":", amount, 2, TextField.NUMERIC);
        append(amountField);
        setCommandListener(this);
    }
    
    public void commandAction(Command cmd, Displayable displayable) {
        if (cmd == CommandRegistry.cancelCommand) {
            DisplayManager.getInstance().goBack();
        } else if (cmd == CommandRegistry.saveCommand) {
            // The text is stored before validation, so rejected input such as "" or "0" also
            // becomes the next pre-fill.
            amount = amountField.getString();
            if (amountField.size() == 0) {
                Alert alert = new Alert(Resources.getString(40),
                    Resources.getString(2), null, AlertType.ERROR);
                DisplayManager.getInstance().showError(alert);
            } else if (amount.equals("0") || amount.equals("00") || amount.startsWith("-"))  {
                Alert alert = new Alert(Resources.getString(40),
                    Resources.getString(3), null, AlertType.ERROR);
                DisplayManager.getInstance().showError(alert);
            } else {
                // The screen goes back first, and only then is the amount posted as event code 0.
                DisplayManager.getInstance().goBack();
                Event event = new Event(0, amount);
                EventQueue.getInstance().post(event);
            }
        }
    }
}
