/*
 * Runs an activity session by turning integer event codes into store changes and lcdui screens.
 * handleEvent is the single entry point. The screens it builds are CommandScreens whose commands
 * send further event codes back through screenHost. Follow-up steps are queued with
 * screenHost.push. The store state (0 to 5) decides what the select (9001), menu (9000) and back
 * (9002) events do. Typed input or a list choice sets resultCount, which showSummary saves and
 * shows. The fields busy, paused, editMode, selectedId and currentRecord carry state from one
 * event to the next; for example, 6119 re-selects the selectedId stored by 9001.
 */
package com.nokia.mid.appl.fit2;

import java.util.Vector;

import com.nokia.mid.appl.fit2.dao.ActivityRecord;
import com.nokia.mid.appl.fit2.dao.ItemStore;
import com.nokia.mid.appl.fit2.util.PlanChooser;
import com.nokia.mid.appl.fit2.util.SmsSender;
import com.nokia.mid.appl.fit2.util.SplashScreen;
import com.nokia.mid.appl.fit2.util.UiUtils;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Handles the events of an activity session.
 */
class PlanController implements CommandHandler {

	/**
	 * ItemStore		doing the data operations.
	 */
	protected ItemStore store;

	/**
	 * SplashScreen	bound to the store together with the plan view.
	 */
	private SplashScreen alertPresenter;

	/**
	 * ScreenManager	doing the interaction between controller and lcdui.
	 */
	private ScreenManager displayManager;

	/**
	 * PlanChooser		showing the plan of the current record.
	 */
	private PlanChooser chooser;
	
	/**
	 * Created once in showPlanView, with mode 0 for a basic record and 1 otherwise, then reused
	 * for every later plan view.
	 */
	private InfoPanel planProvider;
	
	/**
	 * temporary <code>int</code> keeping the item chosen by user .
	 */
	private int selectedId = -1;
	
	/**
	 * temporary <code>int</code> keeping the result.
	 */
	private int resultCount;

	/**
	 * The record of the current session.
	 */
	private ActivityRecord currentRecord;
	
	/**
	 * Queue that receives the pushed follow-up events; every CommandScreen built here gets it, so
	 * the screen's commands return to handleEvent as event codes.
	 */
	protected EventQueue screenHost;
	
	/**
	 * Lets showPlanView show the splash screen only for the first plan view.
	 */
	private boolean firstRun = true;
	/**
	 * True only after a user pause (6103). Case 101 then advances instead of resuming, so a paused
	 * session stays paused when the user backs out of a screen.
	 */
	private boolean paused = false;
	/**
	 * Set while a record is being selected (9001 in state 0) or mode choices are open. Cleared by
	 * 6119, by 9001 in state 5, or when selection fails. While it is set, 6105 and the done alert
	 * of 9002 are ignored.
	 */
	private boolean busy = false;
	/**
	 * When true, 6105 skips the commit, summaries get a 4112 back command, and SMS sending
	 * continues with 4112 instead of 101.
	 */
	protected boolean editMode = false;

	public PlanController(EventQueue screenHost, ItemStore store) {
		this.screenHost = screenHost;
		this.store = store;
		// The ScreenManager is looked up with a null Display rather than one passed in.
		this.displayManager = ScreenManager.forDisplay((Display) null);
		firstRun = true;
	}
	
	/**
	 * Handles the given event.
	 */
	public void handleEvent(int event, Object param) {
		
		switch (event) {

			// Lists all records and sets the store to state 0, so the next select event (9001)
			// treats the choice as picking a record.
			case 100:
				Vector vector = store.getRecords();
				store.setState(0);
				showItemList(vector, Strings.get(310));
				break;
	
			// Returns to the previous screen. The session resumes only when it is paused (state 2)
			// and the pause did not come from the user. For example, showMainMenu pauses a running
			// session without setting paused, so backing out of the menu resumes it.
			case 101:
				displayManager.goBack();
				if (store.getState() == 2 && !paused) {
					store.resume();
				} else {
					store.advance();
				}
				break;
	
			case 6102:
				store.stop(); 
				break;
	
			case 6103:
				pauseSession();
				break;
	
			case 6104:
				resumeSession();
				break;
	
			// Does nothing while busy. A paused store is resumed before the mode choices are
			// shown, and outside edit mode the screen stack is cleared and changes are committed
			// first.
			case 6105:
				if (busy) break;
				if (store.getState() == 2) {
					store.resume();
				}
				if (!editMode) {
					displayManager.clear();
					saveChanges();
				}
				showModeChoices();
		        break;
	
			// param holds the chosen mode
			case 6106:
				// param holds the chosen values. Only a single choice is read; anything else
				// leaves select at 0, which opens the count input.
				Object[] list = (Object[]) param;
				int select = 0;
				if (list != null && list.length == 1) {
				select = ((Integer) list[0]).intValue();
				}
				switch (select) {
				case 0:
					showCountInput();
					break;
				case 1:
					showAmountInput();
					break;
				case 2:
					showQuantityInput();
					break;
				case 3:
					showOptionsMenu();
					break;
				default:
					break;
				}
				break;
	
			case 6107:
	            // id indexes messageIds, so it must be 0 to 3, matching the values added in
	            // showOptionsMenu. For example, id 2 puts string 160 into alert 174.
	            Object[] data = (Object[]) param;
	            int id = 0;
	            if (data != null && data.length == 1) id = ((Integer) data[0]).intValue();
	            resultCount = store.countFor(id,store.getStartDate());
	            int[] messageIds = new int[] { 205, 224, 160, 341 };
	            Alert alert = UiUtils.createAlertWithParams(AlertType.INFO, 174, new String[] { Strings.get(messageIds[id]) });
	            displayManager.show(alert);
	            displayManager.clear();
	            showSummary();
				break;
	
			case 6108:
				// Empty input counts as 0 and so fails the positive check below, like any value of
				// 0 or less.
				int quantity = (((String) param).length() == 0) ? 0 : Integer.parseInt((String) param);
				if (quantity <= 0) {
					Alert wrong = UiUtils.createAlert(AlertType.ERROR, 181);
					displayManager.showAlert(wrong);
					break;
				}
				// The count is worked out from the entered quantity and the session start date; an
				// info alert shows the quantity, then the stack is cleared for the summary.
				resultCount = store.amountFor(quantity, store.getStartDate());
				alert = UiUtils.createAlertWithParams(AlertType.INFO, 22, 
						new String[] {Integer.toString(quantity)});
				displayManager.show(alert);
				displayManager.clear();
				showSummary();
				break;
	
			case 6109:
				int amount = (((String) param).length() == 0) ? 0 : Integer.parseInt((String) param);
				if (amount <= 0) {
						Alert wrong = UiUtils.createAlert(AlertType.ERROR, 184);
						displayManager.showAlert(wrong);
						break;
				}
				resultCount = store.intervalCount(amount, store.getStartDate());
				alert = UiUtils.createAlertWithParams(AlertType.INFO, 190, 
						new String[] {Integer.toString(amount)});
				displayManager.show(alert);
				displayManager.clear();
				showSummary();
				break;
	
	        case 6110:
	                int days = (((String) param).length() == 0) ? 0 : Integer.parseInt((String) param);
	                if (days <= 0) {
	                        Alert wrong = UiUtils.createAlert(AlertType.ERROR, 187);
	                        displayManager.showAlert(wrong);
	                        break;
	                }
	                resultCount = store.dayCount(days, store.getStartDate());
	                alert = UiUtils.createAlertWithParams(AlertType.INFO, 359, 
	                                new String[] {Integer.toString(days)});
	                displayManager.show(alert);
	                displayManager.clear();
	                showSummary();
	                break;
	        
		    // The entered minutes become the store amount and the session takes its next step.
		    // Only when that reaches state 3 (finished) is the summary shown, using the record's
		    // span as the result. Otherwise the previous screen returns.
		    case 6111: // timer entering
			        short minutes = (((String) param).length() == 0) ? 0 : Short.parseShort((String) param);
				    alert = UiUtils.createAlertWithParams(AlertType.INFO, 216, new String[] {
						Integer.toString(minutes), Integer.toString(store.getUnitCount()) });
				    displayManager.show(alert);
				    store.setAmount(minutes);
				    store.nextStep();
				    if(store.getState() == 3){
				    	resultCount = currentRecord.getSpan();
						displayManager.clear();
						showSummary();
				    } else {
				    	displayManager.goBack();
				    }
					break;
	
			// Menu entry that leads to 6115, which commits, clears the store and pushes event 4.
			case 6112:
				screenHost.push(6115, true);
				break;
				
			case 6113:
				screenHost.push(6117, true);
				break;
				
			// Clears without saving; 6115 differs only in committing first.
			case 6114:
				store.clearAll();
				screenHost.push(4, true);
				break;
				
			case 6115:
				saveChanges();
				store.clearAll();
				screenHost.push(4, true);
				break;
				
			case 6116:
				showPrompt(6111);
				break;
	
			// Commits and leaves the dialog. In state 4 (plan view, no session run) it goes back
			// to the record list. Otherwise it marks the record done, then finishes kind 3 records
			// or offers the mode choices.
			case 6117:
				displayManager.clear();
				saveChanges();
	     	    displayManager.goBack();
	     	    if(store.getState() == 4){
	     	    	screenHost.push(100, true);
	     	    } else {
	     	    	store.markDone();
	     	    	if(currentRecord.getKind() == 3) finishSession();
	     	    	else showModeChoices();
	     	    }
				break;
				
			case 6118:
				finishSession();
				break;
	
			// Pushed by 9001 after a successful select. Kind 3 records get no SplashScreen
			// presenter; others reuse or create one before the store is bound. Any exception is
			// ignored, and busy is cleared in both cases.
			case 6119:
				try {
					store.select(selectedId);
					store.setState(4);
					currentRecord = store.getCurrent();
					showPlanView();
					if(currentRecord.getKind() == 3) this.alertPresenter = null;
					else if(alertPresenter == null) this.alertPresenter = new SplashScreen(store);
					store.bind(chooser, alertPresenter);
				} catch (Exception e) { }
				busy = false;
				break;
	
			case 6120:
				showTextEditor();
				break;
	
			case 6121:
				sendSms((String) param);
				break;
				
			// Goes to event 4 when no record has mode 0; otherwise switches the display manager to
			// mode 2.
			case 6123:
				Vector items = store.getRecords();
				boolean empty = true;
				for (int i = 0; i < items.size(); i++) {
					if (((ActivityRecord) items.elementAt(i)).getMode() == 0) {
						empty = false;
						break;
					}
				}
				if (empty) {
					screenHost.push(4, true);
				}
				else displayManager.setMode(2);
				break;
				
			// The menu key does nothing in states 0 and 3.
			case 9000:
				switch (store.getState()) {
				case 0:
				case 3:
					return;
					
				default:
					showMainMenu();
					break;
				}
				return;
	
			// Maps the store state to one follow-up event. For example, state 1 with a kind 3
			// record gives 6116 (timer prompt), and other kinds give 6103 (pause). dest stays -1
			// for states not listed.
			case 9001:
				int dest = -1;
				switch (store.getState()) {
				case 0:
					// busy guards against input until 6119 clears it; if select throws here, it is
					// cleared at once and nothing is pushed.
					busy = true;
					selectedId = ((Integer) param).intValue();
					try {
						store.select(selectedId);
						store.setState(4);
						dest = 6119;
						new SplashScreen();
					} catch (Exception e) { busy = false; }
					break;
	
				case 1:
					if (currentRecord.getKind() == 3) {
						dest = 6116;
						break;
					}
					dest = 6103;
					break;
	
				case 2:
					dest = 6104;
					break;
	
				case 3:
					dest = 6105;
					break;
	
				// Picking a record in state 5 resets its timestamp to 0. Kind 3 records go to the
				// 6122 step sequence; others go to the mode choices.
				case 5:
					selectedId = ((Integer) param).intValue();
					store.select(selectedId);
					store.setTimestamp(0L);
					currentRecord = store.getCurrent();
					if (store.getCurrent().getKind() == 3) {
						dest = 6122;
						break;
					}
					busy = false;
					dest = 6105;
					break;
	
				case 4:
					dest = 6102;
					break;
				}
	
				if (dest != -1) {
					screenHost.push(dest, true);
				}
				break;
	
			// The back key returns to event 4 from the record list (state 0) and shows the done
			// alert from the plan view (state 4).
			case 9002:
				switch (store.getState()) {
				case 0:
						screenHost.push(4, true);
					break;
	
				case 4:
					if (!busy) showDoneAlert();
					break;
				}
				break;
				
			// With a null param only the prompt is shown. With typed seconds, a nonzero value
			// becomes the amount and the store steps on, until state 3 shows the summary with the
			// record's span.
			case 6122:
				currentRecord = store.getCurrent();
				if (param != null) {
					short seconds = (((String) param).length() == 0) ? 0 : Short.parseShort((String) param);
					if (seconds != 0) {
						store.setAmount(seconds);
					}
					if (store.getState() != 3) {
						store.nextStep();
					}
				}
				if (store.getState() != 3) {
					showPrompt(6122);
				} else {
					resultCount = this.currentRecord.getSpan();
					showSummary();
				}
				break;
		}
	}
	
	/**
	 * In edit mode the record is marked as editing with mode 3 before the result is saved. The
	 * store is then set to state 0 and a form shows the result and the total. The soft key opens
	 * the SMS editor (6120).
	 */
	private void showSummary() {
		if(editMode){
			store.setEditing(true);
			store.getCurrent().setMode(3);
		}
		store.saveResult(resultCount);
		store.setState(0);
        Form form = new Form(Strings.get(317));
        form.append(new StringItem(Strings.get(238), String.valueOf(resultCount), 1));
        form.append(new Spacer(1,5));
        form.append(new StringItem(Strings.get(239), String.valueOf(store.getTotal()), 1));
        CommandScreen screen = new CommandScreen(screenHost, form);
        screen.addSoftKey(72, 4, 6120);
        if (!editMode) {
            screen.addCommand(Strings.get(90), Command.BACK, 6123);
        } else
        	screen.addCommand(Strings.get(71), Command.BACK, 4112);
        screen.show();
	}

	protected void showItemList(Vector vector, String title) {
		ItemList list = new ItemList(title, vector, true);
		ItemCanvas canvas = new ItemCanvas(screenHost, list);
		displayManager.show(canvas, "");
	}
	
	/**
	 * Phone-number editor, at most 24 characters, prefilled with the stored text; confirming sends
	 * event 6121 with the text, and back sends 101.
	 */
	private void showTextEditor() {
        TextBox box = new TextBox(Strings.get(328), store.getText(), 24, TextField.PHONENUMBER);
        CommandScreen screen = new CommandScreen(screenHost, box, 6121);
		screen.addCommand(Strings.get(144), Command.BACK, 101);
		screen.show();
	}

	/**
	 * Sends the result by SMS to the given address, then goes on whether
	 * sending succeeded or not.
	 */
	private void sendSms(String addr) {
		// The SMS is recorded and marked sent only if send returns without an exception; a failure
		// is just logged, and the flow continues below in both cases.
		try {
			String data = Strings.get(302, new String[] {
					String.valueOf(resultCount), currentRecord .getDescription(), String.valueOf(store.getSlot()) });
			new SmsSender(data).send(addr);
			store.recordSms(addr);
			store.markSent();
		} catch (Exception e) {
			System.err.println("Could not send SMS: " + e);
		}
		if (!editMode)
			screenHost.push(101, true);
		else
			screenHost.push(4112, true);
	}

	private void saveChanges() {
		store.commit();
	}

	/**
	 * Finish the current session, decide the next step
	 */
	private void finishSession (){
		// After finishing, state 0 leads to event 4; any other state returns to the record list
		// (100).
		store.finish();
		if (store.getState() == 0) screenHost.push(4, true);
		else screenHost.push(100, true);
	}
	
	/**
	 * call text box to show prompt for input.
	 * 
	 * @param id event fired when the input is confirmed
	 */
	private void showPrompt(int id) {
		// The caption depends on the kind code, and the unit count is added to the message. The
		// three-digit numeric box fires id on confirm and 101 on cancel.
		String caption = "";
		String message;
		if (store.getKindCode() == 0) {
			caption = Strings.get(193);
		} else {
			caption = Strings.get(240);
	    }
	    message = Strings.get(217,
			new String[]{ caption, Integer.toString(store.getUnitCount()) });
		TextBox box = new TextBox(message, "",3, TextField.NUMERIC);
		CommandScreen screen = new CommandScreen(screenHost, box, id, 101);
		screen.show();
	}
	
	/**
	 * Each choice carries the index 0 to 3 that 6107 uses with its messageIds array.
	 */
	private void showOptionsMenu() {
		ChoiceGroup group = new ChoiceGroup(Strings.get(172), ChoiceGroup.EXCLUSIVE);
		CommandScreen screen = new CommandScreen(screenHost, group, 111, 6107, 101);
		screen.addChoice(204, new Integer(0));
		screen.addChoice(223, new Integer(1));
		screen.addChoice(159, new Integer(2));
		screen.addChoice(340, new Integer(3));
		((Form) screen.getItem()).setItemStateListener(screen);
		screen.show();
	}

	/**
	 * Up to 3 digits; confirming fires 6108.
	 */
	private void showQuantityInput() {
		TextBox box = new TextBox(Strings.get(23), "", 3, TextField.NUMERIC);
		CommandScreen screen = new CommandScreen(screenHost, box, 6108, 101);
		screen.show();
	}

	/**
	 * Up to 4 digits; confirming fires 6109.
	 */
	private void showAmountInput() {
		TextBox box = new TextBox(Strings.get(191), "", 4, TextField.NUMERIC);
		CommandScreen screen = new CommandScreen(screenHost, box, 6109, 101);
		screen.show();
	}

    /**
     * Up to 3 digits; confirming fires 6110.
     */
    private void showCountInput() {
    	TextBox box = new TextBox(Strings.get(360), "", 3, TextField.NUMERIC);
    	CommandScreen screen = new CommandScreen(screenHost, box, 6110, 101);
    	screen.show();
	}
	
    /**
     * Shows the mode selection for the current record.
	 */
	private void showModeChoices(){
		
		// Returns for records that are not basic, without setting busy and without showing
		// anything.
		if(!store.getCurrent().isBasic()) return;
		
		busy = true;
		ChoiceGroup group = new ChoiceGroup( Strings.get(273), ChoiceGroup.EXCLUSIVE);
		// The title string depends on whether the store has a timer; the chosen Integer comes back
		// in event 6106.
		CommandScreen screen = new CommandScreen(screenHost, group, store.hasTimer() ? 308 : 111, 6106);
		screen.addChoice(358, new Integer(0));
		screen.addChoice(189, new Integer(1));
		screen.addChoice(21, new Integer(2));
		screen.addChoice(173, new Integer(3));
		((Form)screen.getItem()).setItemStateListener(screen);
		if(editMode) screen.addCommand(Strings.get(144), Command.BACK, 101);
		// With flag 0, a splash screen is painted over the choice screen's item instead of showing
		// the screen directly.
		if(store.getFlag() == 0)
			new SplashScreen(Strings.get(274), Strings.get(344,new String[]{"3"}), screen.getItem()).paint();
		else 
			screen.show();
	}
	
	private void showPlanView() {
		if (planProvider == null) {
			if (store.getCurrent().isBasic()) {
				planProvider = new InfoPanel(store, 0);
			} else {
				planProvider = new InfoPanel(store, 1);
			}
		}
		chooser = new PlanChooser(screenHost, planProvider);
		
		// Only the first plan view goes through the splash screen; firstRun is then cleared.
		if (firstRun) {
			new SplashScreen(Strings.get(274), Strings.get(345), chooser).paint();
			firstRun = false;
		} else {
			displayManager.show(chooser, "");
		}
	}

	/**
	 * Clearing paused before resuming lets the next 101 resume automatically again.
	 */
	private void resumeSession (){
		paused = false;
		store.resume();
	}
	
	private void pauseSession (){
		paused = true;
		store.pause();
	}


	/**
	 * Confirming fires 6117 (save and finish or continue); cancel fires 101.
	 */
	private void showDoneAlert() {
		Alert alert = new Alert(null, Strings.get(99), null,AlertType.INFO);
		CommandScreen screen = new CommandScreen(screenHost, alert, 6117, 101);
		screen.show();
	}

	/**
	 * A running session (state 1) is paused without setting paused, so the 101 back command
	 * resumes it. The entries fire 6113 and 6112.
	 */
	private void showMainMenu() {
		if (store.getState() == 1) {
			store.pause();
		}
		List menuList = new List(Strings.get(149), List.IMPLICIT);
		CommandScreen screen = new CommandScreen(screenHost, menuList);
		screen.addMenuItem(98, 6113, -1);
		screen.addMenuItem(109, 6112, -1);
		screen.setBackCommand(2, 101);
		screen.show();	
	}
	
}
