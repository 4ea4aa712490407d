/*
 * Form that takes a numeric amount and checks it when OK is pressed. A valid entry pops the screen
 * and posts an Event with code 0 carrying the text to the EventQueue. Empty, zero or minus-signed
 * entries reset the field to the default instead, with an error alert in most of those cases.
 * Cancel pops the screen and posts nothing.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.Strings;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.manager.EventQueue;
import com.nokia.mid.appl.coin.misc.Event;
import com.nokia.mid.appl.coin.util.Commands;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class AmountInputScreen extends Form implements CommandListener
{
	private TextField amountField;
	/**
	 * Static, so the last accepted amount outlives the screen and becomes the starting text of
	 * every later instance.
	 */
	private static String defaultAmount = "2";
	
	public AmountInputScreen() 
	{
		super(Strings.get(40));
		
        // adding local commands
		addCommand( Commands.CANCEL );    
        addCommand( Commands.OK );
		
        // Max size 2 with NUMERIC means at most two characters, so "0" and "00" are the only
        // all-zero entries the zero check must catch.
        amountField = new TextField(Strings.get(18) + ":",
        		defaultAmount, 2, TextField.NUMERIC);
        
        append(amountField);
        setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if (c == Commands.CANCEL)
			DisplayManager.getInstance().pop2();
          
		else if (c == Commands.OK) 
		{
			String text = amountField.getString();
            
			// Empty input shows alert string 2 and resets the field; the screen stays up so the
			// user can retry.
			if(text.equals("")){
			    // show error if string is empty
			      Alert errorAlert = new Alert(Strings.get(40),
			 Strings.get(2), null, AlertType.ERROR);
				  DisplayManager.getInstance().showAlert(errorAlert);
				  amountField.setString(defaultAmount);
			   }
			   else if (text.equals("0") || text.equals("00")) 
			   {
				   // amount is 0, can't allow that !!
			       Alert errorAlert = new Alert(Strings.get(40),
			    		   Strings.get(3), null, AlertType.ERROR);
				   DisplayManager.getInstance().showAlert(errorAlert);
				   amountField.setString(defaultAmount);
			    }
			    else 
			    { 
				      // Text with a minus sign is never posted: "-0" also shows the zero alert,
				      // while other negatives like "-5" are only reset to the default.
				      if (text.indexOf("-")!= -1)
				      {
					      if (text.indexOf("0")!= -1)
					      {
					         Alert errorAlert = new Alert(Strings.get(40),
					        	Strings.get(3), null, AlertType.ERROR);      
						     DisplayManager.getInstance().showAlert(errorAlert);
				      	  }
					        amountField.setString(defaultAmount);
				      }
				      else 
				      {
				    	  //creating the event and inserting it into event queue
				    	   DisplayManager.getInstance().pop2();
                           Event e = new Event(0, String.valueOf(text));
                           EventQueue.getInstance().insertEvent2(e);
                           // updating the defaultAmount var.
                           defaultAmount = text;
				       }   
			     }
			   }
		    }
}
