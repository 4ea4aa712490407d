package com.nokia.mid.appl.search.ui;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.NoteListener;
import com.nokia.mid.appl.search.ui.views.LocationSelection;
import com.nokia.mid.appl.search.util.UiTexts;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

/**
 * 
 *An Utillity class to create fast and simple alerts 
 *
 *@see NoteListener
 */
public class Note implements CommandListener
{	
	/**
	 * Yes Command defined for all notes with confirmation alert type 
	 */
	public static final Command  cmdYes = new Command(UiTexts.getInstance().getLocalized(153, null),Command.OK, 1); 
	/**
	 * No Command defined for all notes with confirmation alert type 
	 */
	 public static final Command  cmdNo = new Command(UiTexts.getInstance().getLocalized(148, null),Command.CANCEL, 1);	 
	 /**
	  * Walks backwards so that removeElementAt never shifts an element not yet visited. Only
	  * tracked commands are removed, so the Yes and No commands added by the constructor stay on
	  * the alert.
	  */
	 public  void removeAllCommands(){
		 if (commands!=null){
		 for (int i=commands.size()-1;i>=0;i--){
				 alert.removeCommand((Command)commands.elementAt(i));
				 commands.removeElementAt(i);
			 }	
		 }
		 // Detaching the listener and dropping the vector lets the next addCommand start from an
		 // empty list. A confirmation keeps its listener for Yes and No.
		 if (!AlertType.CONFIRMATION.equals(alert.getType()))
			 alert.setCommandListener(null);
		 commands = null;
	 }
	 /**
	  * Replaces every tracked command with the single given one.
	  */
	 public  void setCommand(Command cmd){
		 removeAllCommands();
		 addCommand(cmd);
	 }
	   
	 /**
	  * When the last tracked command goes, the listener is detached (unless Yes and No remain) and
	  * the vector dropped, just as in removeAllCommands.
	  */
	 public  void removeCommand(Command cmd){

		 if (commands!=null){
			 commands.removeElement(cmd);
		 }

		 // Runs even when nothing is tracked. MIDP ignores removal of a command the alert does not
		 // hold.
		 alert.removeCommand(cmd);
	 
		 if (commands!=null && commands.size()<1){
			 if (!AlertType.CONFIRMATION.equals(alert.getType()))
				 alert.setCommandListener(null);
			 commands = null;
		 }
	 }
	 public  void hide(){
		 hidden=true;
	 }

	 /** Shows the alert through the controller, which reuses an alert already on screen. */
	 public void show(){
		 hidden=false;
		 controller.showAlert(alert, this, handleFormExits);
	 }

	 public boolean isShown(){
		 return !hidden && alert.isShown();
	 }

	 public void setTimeout(int time){
		 alert.setTimeout(time);
	 }
	 
	 /**
	  * The vector is created lazily, so it is null whenever no commands are tracked.
	  */
	 public  void addCommand(Command cmd){
		
		 if (commands==null){
			 commands = new Vector();
		 }

		 alert.addCommand(cmd);
		 commands.addElement(cmd);
		 // The Note stays the listener so commandAction can record the choice and forward it.
		 alert.setCommandListener(this);
	 }	 
	 
	 /**
	 * The Alert of this Note 
	 *@see javax.microedition.lcdui.Alert
	 */
	private Alert alert;	 
	 /**
	  * Defines if alert was hidden
	  */	
	 private boolean hidden;
	 
	 /**
	  * Vector containing alert commands 
	  */
	 private Vector commands;
	/**
	 * the controller of the application 
	 */
	private Controller controller;
	/**
	 * Passed to the controller when the alert is shown.
	 */
	private boolean handleFormExits = false;
	/**
	 * A string attached to this alert 
	 */
	private String content;
	/**
	 * an object attached to this alert 
	 */
	private Object objectContent;	

	/**
	 * true if the user chose Yes 
	 */
	private boolean confirmed;
	/**
	 * a listener for this Note 
	 */
	private NoteListener noteListener;	
	/**
	 * a command listener in case there are any commands in this note. 
	 */
	private CommandListener commandListener;
	
	
	 /**
	  * A constructor, that creates the Alert automatically
	  * 
	  * @param title The title
	  * @param bodytext The text 
	  * @param image The image 
	  * @param type The type: ALARM, CONFIRMATION, WARNING, ERROR, INFO 
	  * @param controller the controller that shows the alert
	  * @param indicator if gauge indicator should be shown
	  * @param handleFormExits passed to the controller when the alert is shown
	  */
	 public Note(String title, String bodytext, Image image, AlertType type, 
		Controller controller, boolean indicator, boolean handleFormExits)
	 {	    
 		alert = new Alert(title, bodytext, image, type);
 		this.handleFormExits = handleFormExits;
 		this.controller = controller;
 		// Yes and No are added straight to the alert and never to the tracked vector.
 		if (AlertType.CONFIRMATION.equals(type))
 		{
 			alert.addCommand(cmdYes);
 			alert.addCommand(cmdNo);
 			alert.setCommandListener(this);
 		}
 		if (indicator==true){
 			// A non-interactive gauge with indefinite range that keeps running continuously.
 			alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
 		}
 		
 		confirmed = false;
	 }
	 public Alert getAlert(){
		 return alert;
	 }
	 public void setText(String text){
		 alert.setString(text);
	 }
	 /**
	  * Sets the flag passed to the controller when the alert is shown.
	  * @param handle - the flag value
	  */	
	 public void setHandleFormExits(boolean handle){
		 this.handleFormExits = handle;
	 }  
	 /**
	  * Listener of the Note 
	  * If this Note has commands and will have a listener, both have to be set trough this class
	  * @param listener - the NoteListener implementer of this Note 
	  */
	 public void setNoteListener(NoteListener listener){		 
		 noteListener = listener;
	 }
	 /**
	  * Listener of the Note 
	  * If this alert has commands and will have a listener, both have to be set trough this class
	  * @param listener the CommandListener implementer of this Alert 
	  */
	 public void setCommandListener(CommandListener listener){		 
		 commandListener = listener;
	 }	 	
	 /**
	  * A String that may be attached to the alert for the purpose of in alert identification.
	  * This way the Listener of the alert can distinguish between many alerts and content.
	  * @param cont - the content String 
	  */
	 public void setContent(String cont){		 
		 content = cont;
	 }
	 /**
	  * A String that may be attached to the alert for the purpose of in alert identification.
	  * This way the Listener of the alert can distinguish between many alerts and content.
	  * @see #setContent
	  * @return the content String
	  */
	 public String getContent(){		 
		 return content;
	 }	
	 /**
	  * A Object that may be attached to the alert for the purpose of in alert use.
	  * This way the Listener of the alert can distinguish between many alerts and content.
	  * @param cont - the content Object 
	  */
	 public void setObjectContent(Object cont){		 
		 objectContent = cont;
	 }
	 /**
	  * A Object that may be attached to the alert for the purpose of in alert use.
	  * This way the Listener of the alert can distinguish between many alerts and content.
	  * @return the content Object 
	  */
	 public Object getObjectContent(){		 
		 return objectContent;
	 }	
	 public boolean getConfirmed(){		 
		 return confirmed;
	 }
	 /**
	  * Records whether Yes was chosen and forwards the command to the listeners
	  */
	 public void commandAction(Command c, Displayable d)
	 {
		 // Only Yes sets this to true. No, and any command added later, set it to false.
		 confirmed = c.equals(cmdYes);
		 if (noteListener!=null){		    
			 // The NoteListener is told before the CommandListener receives the command.
			 noteListener.setConfirmation(this);
			}
		 if (commandListener!=null){			 
			 commandListener.commandAction(c,d);
		 }
	 }
	 
	 /**
	  * Copies this Note's values to the given Alert and makes it the Note's alert. 
	  * @param al The given Alert
	  */
	  public void copyValues(Alert al)
	  {
	  	  // Moves this Note's state onto another alert. Afterwards getAlert and every other method
	  	  // act on that alert.
	  	  al.setString(alert.getString());
	  	  al.setTitle(alert.getTitle());
	  	  // Cleared first so the given alert reports to no one unless a branch below attaches this
	  	  // Note.
	  	  al.setCommandListener(null);
	  	  al.setTimeout(alert.getTimeout());
	  	  if (alert.getType() == AlertType.CONFIRMATION)
	  	  {
	  	  	al.addCommand(cmdYes);
	  	  	al.addCommand(cmdNo);
	  	  	al.setCommandListener(this);
	  	  }
	  	  else
	  	  	if (al.getType()!=alert.getType())
	  	  		if (al.getType() == AlertType.CONFIRMATION)
	  	  		{
	  	  			// The given alert held Yes and No from an earlier confirmation, and this Note
	  	  			// is not one.
	  	  			al.removeCommand(cmdNo);
	  	  			al.removeCommand(cmdYes);
	  	  		}
	  	  // The given alert may still carry the Cancel command of LocationSelection.
	  	  al.removeCommand(LocationSelection.cmdCancel);
	  	  if (commands!=null){
		  	 for (int i=0;i<commands.size();i++){
		  		al.addCommand((Command)commands.elementAt(i));
		  		al.setCommandListener(this);
		  	 }	  	  	
	  	  }
	  	  if (alert.getImage()!=null){
	  		 al.setImage(alert.getImage());
	  	  }
	  	 al.setType(alert.getType());
	  	if (alert.getIndicator()!=null){	  		
	  		// A new gauge is built instead of sharing this alert's indicator, because one gauge
	  		// serves only one alert.
	  		al.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));	    	
	  	}else{
	  		al.setIndicator(null);
	  	}
	  	  // The previous alert is no longer referenced by this Note.
	  	  alert = al;
	  } 
}
