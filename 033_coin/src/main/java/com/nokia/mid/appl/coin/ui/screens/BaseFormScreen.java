/*
 * An abstract form base that adds a Back command and handles it by going back. Subclasses may
 * override commandAction and must then handle Back themselves. appendSummary turns a total and two
 * side counts into three percentage rows in one string item.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.Resources;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.util.AppUtils;
import com.nokia.mid.appl.coin.util.CommandRegistry;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public abstract class BaseFormScreen extends Form implements CommandListener {

    public BaseFormScreen(String title) {
        super(title);
        addCommand(CommandRegistry.backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command cmd, 
			Displayable displayable) {
		
        if (cmd == CommandRegistry.backCommand) {
            DisplayManager.getInstance().goBack();
        }
    }
    
    /**
     * Each count is passed with the total to splitPercent. Its two result strings fill the
     * template next to the raw count. The total row passes total/total, so it shows the total's
     * own share.
     */
    protected void appendSummary(int total, int side1, int side2) {
        String tPercent[] = AppUtils.getInstance().splitPercent(total, total);
        String vPercent[] = AppUtils.getInstance().splitPercent(side1, total);
        String hPercent[] = AppUtils.getInstance().splitPercent(side2, total);
        
        String trows = Resources.getString(25, new String [] {
            String.valueOf(total),
            tPercent[0],
            tPercent[1]
        });
        String vrows = Resources.getString(17, new String [] {
            String.valueOf(side1),
            vPercent[0],
            vPercent[1]
        });
        String hrows = Resources.getString(23, new String [] {
            String.valueOf(side2),
            hPercent[0],
            hPercent[1]
        });
        
        StringBuffer buf = new StringBuffer();
        buf.append(trows);
        buf.append("\n");
        buf.append(vrows);
        buf.append("\n");
        buf.append(hrows);
        // All three rows are joined by newlines and appended as a single string item after any
        // items already on the form.
        append(buf.toString());
    }
}
