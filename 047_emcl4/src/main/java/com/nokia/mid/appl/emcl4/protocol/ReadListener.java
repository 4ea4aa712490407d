/*
 * Runs one mail connection from start to finish. run checks the preconditions, opens a plain or
 * SSL socket and starts an SMTP, POP3 or IMAP session, and runs it. execute then performs the
 * chosen send or receive action with those sessions, and finish closes them and records the
 * elapsed time. showScreen builds the progress forms and alerts for each tag, and the transfer
 * methods update them through the shared gauge and status fields. Receive paths share the parallel
 * keys, positions and sizes arrays filled by loadPage or prefetch, plus the pairs vector of
 * alternating server key and local id. The cancelled and stopRequested flags, set from outside,
 * are polled between steps.
 */
package com.nokia.mid.appl.emcl4.protocol;

import com.nokia.mid.appl.emcl4.Alerts;
import com.nokia.mid.appl.emcl4.CommandDispatcher;
import com.nokia.mid.appl.emcl4.CommandDispatcher2;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.data.Account;
import com.nokia.mid.appl.emcl4.data.FolderList;
import com.nokia.mid.appl.emcl4.data.ItemTransfer;
import com.nokia.mid.appl.emcl4.data.MailSettings;
import com.nokia.mid.appl.emcl4.gui.BaseItem;
import com.nokia.mid.appl.emcl4.gui.MessageItem;
import com.nokia.mid.appl.emcl4.storage.StorageException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.pki.CertificateException;

/**
 * Keeps all per-connection state in fields, so one instance serves one operation at a time; run
 * must complete before execute, because execute uses the sessions that connect created.
 */
public final class ReadListener {
	
	private MailSettings settings;
   
	private CommandDispatcher dispatcher;
	
	private Navigator navigator;
	
    private CommandDispatcher2 commandSet;
	
	/**
	 * Replaced only when the error-notice screen receives an Exception as its first argument;
	 * otherwise it keeps its earlier value.
	 */
	public Exception error;
    
    private Alert alert;

	private Form form;
    
    /**
     * Ends the downloadAll loop before its next entry when set.
     */
    public boolean aborted    = false;
    
    /**
     * Server keys, indexed in parallel with positions and sizes; an entry whose position is -1 is
     * skipped by the download loops.
     */
    private String[] keys      = null;
    
    private int[] sizes      = null;
    
    private int[] positions  = null;
    
    private int available    = 0;
    
    /**
     * Number of live entries in the parallel arrays; trimSizes lowers it as entries are blanked.
     */
    private int resultCount   = 0;
    
    private int processed      = 0;
    
    /**
     * Alternating server key and local message id, as findKey and indexOfUid read it; new pairs
     * are appended after each stored message.
     */
    public Vector pairs    = null;
    
    public Account account;

    /**
     * Compared with the current time in checkTimeout; trimSizes resets it to 0 when trimming by
     * size.
     */
    private int deadline     = 0;
    
    /**
     * Outbox messages of this account, collected by prepare for action 1, or for action 5 without
     * fullSync.
     */
    private Vector messages    = null;
    
    /**
     * Filled by prepare for action 3 and used for the gauge size of tag 6016 and as the non-empty
     * check in processSelected.
     */
    private Vector selectedMessages = null;
    
    /**
     * Set by connect from storageType, and chooses the IMAP or POP3 branch in retrieve and
     * prefetch.
     */
    private boolean imapMode    = false;
    
    public boolean secure      = false;
    
    private long beginTimeMs   = 0;

    private long accumulatedTimeMs    = 0;
    
    public int downloaded = 0;
    
    private int discarded = 0;
    
    public int movedToSpam    = 0;
    
    private int sent        = 0;
    
    private String lastError;

    /**
     * Holds the action of the current run call, or -1 before the first one; showScreen reads it to
     * pick hosts and texts.
     */
    public int syncMode   = -1;
    
    /**
     * gauge tracks whole messages, while gauge2 tracks one message in per-mille steps through
     * setFraction and carries the current number through setLabel.
     */
    private Gauge gauge;

    private StringItem statusItem;
    
    private Gauge gauge2;

    private StringItem statusItem2;
    
    private Pop3Session pop3;
    
    private ImapSession imap;
    
    private SmtpSession smtp;
    
    private SocketConnection socket;
    
    private InputStream input;
    
    private OutputStream output;
    
    public boolean connected;
    
    public boolean fullSync;
    
    /**
     * Ends send and download loops after the current item while keeping results. cancelled instead
     * makes run throw code 16 and execute throw code 17.
     */
    private boolean stopRequested = false;
    
    public boolean cancelled = false;
    
    /**
     * Copies the store, display, command set and account from the dispatcher once. Later
     * replacements of those fields on the dispatcher are not seen here.
     */
    public ReadListener(CommandDispatcher dispatchEvent) {
    	dispatcher = dispatchEvent;
    	settings = dispatchEvent.store;
    	navigator = dispatchEvent.display;
    	commandSet = dispatchEvent.commands;
    	account = dispatchEvent.account;
    }
    
    public final void requestStop() {
    	stopRequested = true;
    }
    
    public final void cancel() {
    	cancelled = true;
    }
    
    /**
     * Builds and shows the form or alert for a tag and stores it in the shared fields. Every case
     * sets handled to false, so the method returns false for all tags, including unknown ones.
     */
    public final boolean showScreen(int tag, Object[] args) {
    	boolean handled = false;
    	
    	switch (tag) {
	        case 1300: // password prompt
		        // The current command field is passed in and the result stored back, so every
		        // screen works with the same command fields that commandSet listens for.
		        commandSet.cmdOk = CommandDispatcher2.getOrCreateCommand(
		        		commandSet.cmdOk, Messages.getString(351), Command.OK, 0);
		        commandSet.cmdBack = CommandDispatcher2.getOrCreateCommand(
				commandSet.cmdBack, Messages.getString(347), Command.BACK, 0);
		    	TextBox box = Alerts.createTextBox(
		    			Messages.getString(327, new String[] { account.name }), "", 100, TextField.PASSWORD);
		    	box.addCommand(commandSet.cmdOk);
		    	box.addCommand(commandSet.cmdBack);
		    	box.setCommandListener(commandSet);
		    	navigator.show(box);
		    	handled = false;
	        	break;
	        case 6000: // connecting
		    	form = new Form("\n");

		    	int connectTitleId = 214;
		    	
		        // syncMode 0 and 1 take the receive SSL flag and host, which matches the host
		        // connect opens for those actions.
		        boolean isReceive = (syncMode == 1 || 
		        		syncMode == 0) ? true : false;

		        boolean useSsl = (isReceive && account.receiveSsl) || (!isReceive && account.sendSsl);
		        
		        if (useSsl) {
		        	connectTitleId = 215;
		        }

		        // The send host is shown only when syncMode is not 0 or 1 and is either not 5 or
		        // fullSync is set. For example, syncMode 5 without fullSync shows receiveHost, and
		        // syncMode 4 shows sendHost.
		        String server = !isReceive && (syncMode != 5 || fullSync) ? 
		        				account.sendHost : account.receiveHost;
		        
		        String msg = Messages.getString(connectTitleId, new String[] { server });
				gauge2 = new Gauge(msg, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
		    	form.append(gauge2);
		    	form.setCommandListener(commandSet);
		    	navigator.show(form);
		    	handled = false;
	        	break;
	        case 6001: // disconnecting
	        	commandSet.cmdClose = CommandDispatcher2.getOrCreateCommand(
				commandSet.cmdClose, Messages.getString(348), Command.BACK, 0);
	
		    	form = new Form("\n");

	        	gauge2 = new Gauge(Messages.getString(225),
				false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
	
		    	form.append(gauge2);
		    	form.addCommand(commandSet.cmdClose);
		    	form.setCommandListener(commandSet);
		    	navigator.show(form);
		    	handled = false;
	        	break;
	        case 6002: // sending all messages
		        commandSet.cmdHelp = CommandDispatcher2.getOrCreateCommand(
					commandSet.cmdHelp, Messages.getString(168), Command.BACK, 0);

		        form = new Form("\n");
		
				// messages must already be filled by prepare; prepare rejects an empty list, so
				// the gauge maximum is at least 1.
				int count = messages.size();

		        gauge = new Gauge(Messages.getString(230,  
		        		new String[] { String.valueOf(count), account.userName }), 
		    	false, count, Gauge.CONTINUOUS_IDLE);
				form.append(gauge);

		        gauge2 = new Gauge(Messages.getString(219, 
		        	new String[] { String.valueOf(1) }), 
		    	false, 1, Gauge.CONTINUOUS_IDLE);
				form.append(gauge2);

		        statusItem2 = Alerts.createStringItem(null, "");
		    	form.append(statusItem2);

				form.addCommand(commandSet.cmdHelp);
				form.setCommandListener(commandSet);
		    	navigator.show(form);

		        handled = false;
	        	break;
	        case 6003: // sending a single message
		        commandSet.cmdClose = CommandDispatcher2.getOrCreateCommand(
					commandSet.cmdClose, Messages.getString(348), Command.BACK, 0);
	
		        form = new Form("\n");
		
	        	gauge2 = new Gauge(Messages.getString(231,  
	        		new String[] { String.valueOf(account.userName) } ), 
				false, 1, Gauge.CONTINUOUS_IDLE);
		    	form.append(gauge2);
		    	form.addCommand(commandSet.cmdClose);
		    	form.setCommandListener(commandSet);
		    	navigator.show(form);
		
		        handled = false;
	        	break;
	        case 6004: // receiving all messages
		        commandSet.cmdHelp = CommandDispatcher2.getOrCreateCommand(
					commandSet.cmdHelp, Messages.getString(168), Command.BACK, 0);

		    	form = new Form("\n");

		        gauge = new Gauge(Messages.getString(217, 
		        		new String[] { account.userName }), 
		    	false, 1, Gauge.CONTINUOUS_IDLE);
		    	form.append(gauge);

		        statusItem = Alerts.createStringItem(null, "");
		        statusItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER);
		    	form.append(statusItem);

		        statusItem2 = Alerts.createStringItem(null, "");
		    	form.append(statusItem2);

		    	form.addCommand(commandSet.cmdHelp);
		    	form.setCommandListener(commandSet);
		    	navigator.show(form);

		    	handled = false;
	        	break;
	        case 6005: // receiving a page of messages
		        commandSet.cmdHelp = CommandDispatcher2.getOrCreateCommand(
					commandSet.cmdHelp, Messages.getString(168), Command.BACK, 0);
	
		    	form = new Form("\n");
		
				// The page gauge is capped by the page size. For example, 7 listed entries with a
				// page size of 20 give a gauge of 7 steps.
				int maxMessages = Math.min(resultCount, account.pageSize);
		        gauge = new Gauge(Messages.getString(221,
		    		new String[] { String.valueOf(maxMessages), account.userName }), 
		            false, maxMessages, Gauge.CONTINUOUS_IDLE);
		        form.append(gauge);
	
		        gauge2 = new Gauge(Messages.getString(219,
		        		new String[] { String.valueOf(1) }), 
		            false, 1, Gauge.CONTINUOUS_IDLE);
		        form.append(gauge2);
	
		        statusItem2 = Alerts.createStringItem(null, "");
		        form.append(statusItem2);
	
		        form.addCommand(commandSet.cmdHelp);
		    	form.setCommandListener(commandSet);
		        navigator.show(form);
	
		        handled = false;
	        	break;
	        case 6006: // receiving the focused message
		        commandSet.cmdClose = CommandDispatcher2.getOrCreateCommand(
					commandSet.cmdClose, Messages.getString(348), Command.BACK, 0);
	
		        form = new Form("\n");
		        
	        	gauge2 = new Gauge(Messages.getString(228, 
	        		new String[] { account.userName }), false, 1, Gauge.CONTINUOUS_IDLE);
		    	form.append(gauge2);
		    	form.addCommand(commandSet.cmdClose);
		    	form.setCommandListener(commandSet);
		    	navigator.show(form);
		        
		        handled = false;
	        	break;
	        case 6007:
	        case 6008:
	        case 6009:
		        commandSet.cmdOk = CommandDispatcher2.getOrCreateCommand(
					commandSet.cmdOk, Messages.getString(351), Command.OK, 0);

		        commandSet.cmdYes = CommandDispatcher2.getOrCreateCommand(
				commandSet.cmdYes, Messages.getString(151), Command.OK, 0);

				// Picks text 7 for syncMode 4 or 5 and text 64 for all others.
				int questionId = 
					(syncMode != 4 && syncMode != 5) ? 64 : 7;
	
		        alert = Alerts.createAlert(Messages.getString(questionId), 
		    	commandSet, commandSet.cmdOk, commandSet.cmdYes);
			  
		        alert.setCommandListener(commandSet);
		        navigator.show(alert);
		        alert = null;
		        handled = false;
		        break;
	        case 6010:
	        case 6011: // error notice
	    		// args may be null; when given it must have at least one element.
	    		if (args != null &&	args[0] instanceof Exception) {
		    		error = (Exception)args[0];
		    	}

		        commandSet.cmdOk = CommandDispatcher2.getOrCreateCommand(
					commandSet.cmdOk, Messages.getString(351), Command.OK, 0);
		        
		        commandSet.cmdYes = CommandDispatcher2.getOrCreateCommand(
				commandSet.cmdYes, Messages.getString(151), Command.OK, 0);
	
		        alert = Alerts.createAlert(Messages.getString(68), 
		    	commandSet, commandSet.cmdOk, commandSet.cmdYes);
			  
		        alert.setCommandListener(commandSet);
		        navigator.show(alert);
		        alert = null;
		        handled = false;
		        break;
	        case 6012:
	        case 6014:
	        	// args[0] must be a String; checkTimeout passes the remaining count or selection
	        	// count.
	        	String errorMsg = (String)args[0];
	        	commandSet.cmdOk = CommandDispatcher2.getOrCreateCommand(
					commandSet.cmdOk, Messages.getString(351), Command.OK, 0);
	
	        	commandSet.cmdClose = CommandDispatcher2.getOrCreateCommand(
				commandSet.cmdClose, Messages.getString(348), Command.BACK, 0);
	
	        	alert = Alerts.createAlert(Messages.getString(
	    			47, 
	    			new String[] { errorMsg }), 
				commandSet, commandSet.cmdOk, commandSet.cmdClose);
	
	   		    alert.setCommandListener(commandSet);
	   		    navigator.show(alert);
	   		    alert = null;
	   		    handled = false;
	   		    break;
	        case 6013:
	        case 6015:
	        	// Expects two Strings; checkLimit passes the stored total and the listed count.
	        	String firstValue = (String)args[0];
	        	String secondValue = (String)args[1];
		        commandSet.cmdOk = CommandDispatcher2.getOrCreateCommand(
					commandSet.cmdOk, Messages.getString(351), Command.OK, 0);
	
		        commandSet.cmdClose = CommandDispatcher2.getOrCreateCommand(
					commandSet.cmdClose, Messages.getString(348), Command.BACK, 0);
	
		        alert = Alerts.createAlert(Messages.getString(46,
				new String[] { firstValue, secondValue }), 
		        commandSet, commandSet.cmdOk, commandSet.cmdClose);
	
			    alert.setCommandListener(commandSet);
			    navigator.show(alert);
			    alert = null;
			    handled = false;
			    break;
	        case 6016: // receiving the selected messages
		        commandSet.cmdHelp = CommandDispatcher2.getOrCreateCommand(
					commandSet.cmdHelp, Messages.getString(168), Command.BACK, 0);

		    	form = new Form("\n");

				// selectedMessages is set by prepare for action 3; prepare rejects an empty
				// selection.
				int size = selectedMessages.size();

		        gauge = new Gauge(Messages.getString(229, new String[] { String.valueOf(size), account.userName }),
					false, size, Gauge.CONTINUOUS_IDLE);
		        form.append(gauge);

		        gauge2 = new Gauge(Messages.getString(219, new String[] { String.valueOf(1) }),
					false, 1, Gauge.CONTINUOUS_IDLE);
		        form.append(gauge2);

		        statusItem2 = Alerts.createStringItem(null, "");
		        form.append(statusItem2);

				form.addCommand(commandSet.cmdHelp);
				form.setCommandListener(commandSet);
				navigator.show(form);

		    	handled = false;
		        break;
	        default:
	        	break;
        	}

    	return handled;
    }
    
	/**
	 * Resets both stop flags, records the action, runs the checks, shows the connect screen,
	 * connects and runs the session. Because the finally block throws code 16 when cancelled,
	 * cancellation replaces any exception in flight and skips the disconnect screen.
	 */
	public final void run(int action, Object[] args) throws StorageException, ProtocolException {
		// Reset
		cancelled = false;
		stopRequested = false;
		
		boolean inSession = false;
		
		try {
			this.syncMode = action;

			// Go through some checks
			prepare(action, args);
			
			// Show the connect orb
			dispatcher.dispatch(6000, null);
			
			// Establish the connection
			connect(action);
			
			// Run the session
			inSession = true;
			runSession(action, args);
			inSession = false;
		}
		catch (IOException e) {
			// An IOException while the session runs is reported as code 4, and one raised before
			// it as code 36.
			if (inSession) throw new ProtocolException(4, e.getMessage());
			throw new ProtocolException(36, e.getMessage());
		}
		catch (ProtocolException e) {
			e.printStackTrace();
			// Protocol errors raised during the session are recoded to 4 while their message is
			// kept.
			if (inSession) e.code = 4;
			throw e;
		}
		finally {
			// If the operation was cancelled, throw it as an exception 
			// so that the dispatcher must handle it
			if (cancelled)
				throw new ProtocolException(16, null);
		}

		// Show the disconnect orb
		dispatcher.dispatch(6001, null);
	}
	
	/**
	 * args[0] must be an Integer tag, and tag 14 needs a FolderList in args[1]. The method returns
	 * true when deadline is not later than now, and false otherwise after trimming and dispatching
	 * the matching notice.
	 */
	public final boolean checkTimeout(Object[] args) {
		
		int tag = ((Integer)args[0]).intValue();
		long now = Alerts.currentTime();
		
		boolean ok = true;
	
		// Here the current time is passed as the size budget, so trimming keeps entries while
		// their running total stays below it.
		if (deadline > now) {
			if (tag == 12) {
				trimSizes(now, -1);
				System.gc();
				dispatcher.dispatch(6012, new Object[] { String.valueOf(resultCount) });
			}
			else if (tag == 14 && args.length > 1) {
				FolderList list = trimSelection(
						(FolderList)args[1], now, -1);
				dispatcher.dispatch(6014, new Object[] { String.valueOf(list.selectedCount) });
			}
			ok = false;
		}

		return ok;
	}
	
	/**
	 * Only tags 12 and 4 are checked; any other tag returns true without looking at the counts.
	 */
	public final boolean checkLimit(Object[] args) {
		
		int tag = ((Integer)args[0]).intValue();
		boolean ok = true;
		int maxMessages = MailSettings.getMaxMessages(); 
		int totalCount = MailSettings.getTotalMessageCount();
		
	   	if (tag == 12 || tag == 4) {
    		if (totalCount + resultCount > maxMessages) {
    			// The second argument works out to maxMessages - totalCount, at least 0. For example,
    			// with max 100, stored 90 and 25 listed, only the first 10 listed entries are kept and
    			// the user is shown 90 and 25.
    			trimSizes(-1, Math.max(0, resultCount - (resultCount + totalCount - maxMessages)));
    			dispatcher.dispatch(6013, new Object[] { 
    				String.valueOf(totalCount), String.valueOf(resultCount) });
    			ok = false;
    		}
    	}
		
		return ok;
	}
	    
	/**
	 * Runs the chosen action over the sessions opened by run, then calls finish. Only action 4
	 * sets the returned count, so actions 0 to 3 return 0. Any exception skips finish.
	 */
	public final int execute(int action, Object[] args) throws StorageException, ProtocolException, IOException {
		
		int count = 0;

		// Checked before any screen is shown, so a cancelled run never starts a transfer.
		if (cancelled)
			throw new ProtocolException(17, Messages.getString(64));

    	switch(action) {
    		case 0:
    		{
		        dispatcher.dispatch(6003, null);
		        // Passing no folder makes processMessage open and close the sent folder itself.
		        boolean success = processMessage(null, (MessageItem)args[0], 1, form);
		        if (success) {
		        	if (stopRequested) {
		        		alert = Alerts.createNotice(Messages.getString(68), 3000);
		        	}
		        	else {
		        		alert = Alerts.createNotice(Messages.getString(69), 1500);
		        	}
		        	navigator.showAlert(alert);
		        	alert = null;
		        	break;
		        }
		        // Reached when processMessage returns false. That happens either after a code 26
		        // error, which sets lastError, or when the item belongs to another account, where
		        // lastError keeps its earlier value.
		        throw new ProtocolException(28, lastError);
    		}
    		case 1:
    		{
		        dispatcher.dispatch(6002, null);
		        processMatching();
		        // A stop request or code 26 failures leave sent below the list size, which selects
		        // the partial-result alert.
		        if (sent != messages.size()) {
		        	alert = Alerts.createAlert(Messages.getString(70,
		        			new String[] { String.valueOf(sent), String.valueOf(messages.size()) }), 3000);
		        }
		        else {
		        	alert = Alerts.createNotice(Messages.getString(71,
		        			new String[] { String.valueOf(sent) }), 1500);
		        }
		        navigator.showAlert(alert);
		        alert = null;
		        break;
    		}
    		case 2:
			{
				if (cancelled) 
					throw new ProtocolException(17, null);

    			// The folder comes from args[1] here, while prepare read the selection from
    			// args[0] for action 3.
    			prefetch(action, (FolderList)args[1]);

		        dispatcher.dispatch(6006, null);
		        processFocused((FolderList)args[1]);
		        // Reports one result for the focused message, whether it was fetched, replaced by
		        // a placeholder or skipped.
		        dispatcher.handleResult(1);

    			break;
			}
    		case 3:
			{
				if (cancelled) 
					throw new ProtocolException(17, null);

    			prefetch(action, (FolderList)args[1]);

		        dispatcher.dispatch(6016, null);
		        int selectedCount = processSelected((FolderList)args[1]);
		        dispatcher.handleResult(selectedCount);
    			break;
			}
    		case 4:
    		{
    			// fullDownload fetches every listed message in full, while the other path fetches
    			// each page entry through processList.
    			if (account.fullDownload) {
		        	dispatcher.dispatch(6004, null);
		    		count = downloadAll(account);
		    	}
    			else {
		        	dispatcher.dispatch(6005, null);
		    		count = processList();
    			}
				break;
	    	}
    		default:
    			break;
		} // switch
	    	    		    	
     	finish();
     	
     	return count;
	}
	
	/**
	 * Closes the sessions before the streams, then passes the measured session length to
	 * addUsedBytes. takeElapsed resets it, so a second finish adds 0.
	 */
	public final void finish() throws IOException {
		closeSessions();
		closeStreams();

        settings.addUsedBytes(takeElapsed());		
	}
	
	private void prepare(int action, Object[] args) throws ProtocolException {
		int currentScreen = dispatcher.state;
		// Actions 1 and 5 without fullSync need outbox messages, and action 3 needs a selection.
		// Both are collected here, and an empty result stops the run with code 24 or 25.
		if (action == 1 || (action == 5 && !fullSync)) {
			messages = collectMessages();
			if (messages.size() == 0) {
				throw new ProtocolException(24,
							Messages.getString(45));
			}
		}
		else if (action == 3) {
			selectedMessages = collectSelected((FolderList)args[0]);
			if (selectedMessages.size() == 0) {
				throw new ProtocolException(25,
						Messages.getString(36));
			}
		}
		// Set defaults
		Alerts.applySettings(settings, (action == 3 || action == 2) ? false : true, true);
		// The password checks are skipped while the password prompt is the current screen
		if (currentScreen != 1300) {
			// Actions 2, 3 and 4 need a non-empty sendPassword, else code 29.
			if ((action == 4 || action == 3 || action == 2)
    				&& account.sendPassword.length() == 0) {
    			throw new ProtocolException(29, "");	
    		}
			// Actions 0 and 1 need a receivePassword only when sendUser is set and authMode is
			// non-zero. For example, a sendUser with authMode 0 passes with an empty password.
			if ((action == 1 || action == 0)
        			&& account.sendUser.length() > 0 && account.receivePassword.length() == 0
        				&& account.authMode != 0) {
        			throw new ProtocolException(29, "");	
        	}
		}
	}
        
    /**
     * Opens the socket for the action and creates its session. Each failure is mapped to a
     * ProtocolException: 21 for connection and I/O errors, 32 for certificate errors, and 16 when
     * cancelled.
     */
    private void connect(int action) throws ProtocolException, CertificateException, ConnectionNotFoundException, 
    		IllegalArgumentException {
		
		beginTimeMs = 0;
		
		SocketConnection closing = null;
	    
		String host = null;
		String selectedBackground;
		
		// SSL is used only when the account flag is set and MailSettings.isSslAllowed() agrees.
		// The URL is built as scheme + host + ":" + port.
		boolean isSend = (action == 0 || action == 1
        		|| (action == 5 && !fullSync));
        
		if (isSend) {
			selectedBackground = (account.receiveSsl && MailSettings.isSslAllowed()) ? "ssl://" : "socket://";
			host = selectedBackground + account.receiveHost + ":" + account.receivePort;
		}
	    else {
        	selectedBackground = (account.sendSsl && MailSettings.isSslAllowed()) ? "ssl://" : "socket://";
        	host = selectedBackground + account.sendHost + ":" + account.sendPort;
		}

        // Remembers the previous socket so the finally block can close it once a different one has
        // replaced it.
        closing = socket;
        
        if (cancelled)
        	throw new ProtocolException(16, Messages.getString(8));
        
        InputStream in;
        OutputStream out;
        try {

        	boolean reuse = false;
        	
        	// With a socket left from an earlier run, a new open is tried first. On failure the
        	// old socket is closed and dropped, and the code waits 2.5 s before the fresh open
        	// below.
        	if (socket != null) {
        		try {
        			// Try to re-open over the existing connection
        	    	socket = (SocketConnection)Connector.open(host, Connector.READ_WRITE, true); 
        	    	connected = true;
        	    	reuse = true;
        		}
        		catch (IOException e) {
    	        	socket.close();
        			socket = null;
    	        	connected = false;
    	        	Thread.sleep(2500L);
        		}
        		catch (Exception e) {
        			if (e instanceof CertificateException) {
        				throw e;
        			}
    	        	Thread.yield();
    	        	socket.close();
        			socket = null;
    	        	connected = false;
    	        	Thread.sleep(2500L);
        		}
        	}
        	
        	// If there was no socket or the above failed, open a new
        	// socket connection, if this too fails, the exception
        	// just falls through outside this block
        	if (!reuse) {
        		socket = (SocketConnection)Connector.open(host, Connector.READ_WRITE, true); 
            	connected = true;
        	}
         		
        	if (cancelled)
        		throw new ProtocolException(16, Messages.getString(8));
        	
        	// Flag SSL connections
        	secure = socket != null && socket instanceof SecureConnection;
        	
	        commandSet.cmdClose = CommandDispatcher2.getOrCreateCommand(
					commandSet.cmdClose, Messages.getString(348), Command.BACK, 0);

        	// Adds the close command to the form last built by showScreen; a null form here ends
        	// as code 21 through the general catch.
        	form.addCommand(commandSet.cmdClose);
        	
        	in = socket.openInputStream();
        	out = socket.openOutputStream();
        	
        	// The delay option is set to 0 only on SSL sockets.
        	if (secure) {
				socket.setSocketOption(SocketConnection.DELAY, 0);
        	}

            // Set only after a successful open; closeSessions measures a duration only when this
            // is above 0.
            beginTimeMs = System.currentTimeMillis();
        }
        catch (ConnectionNotFoundException e) {
        	throw new ProtocolException(21, Messages.getString(42));
        }
        catch (CertificateException e) {
        	// Maps the certificate reason to one of three texts: reasons 0, 8 and 14 use text 11,
        	// reason 3 uses text 9, and all others use text 10.
        	byte reason = e.getReason();
        	String certificateText = Messages.getString(10);
        	if (reason == 0 || reason == 14 || reason == 8) {
        		certificateText = Messages.getString(11);
        	}
        	else if (reason == 3) {
        		certificateText = Messages.getString(9);
        	}
        	throw new ProtocolException(32, certificateText);
        }
        catch (IOException e) {
        	throw new ProtocolException(21, Messages.getString(42));
        }
        catch (Exception e) {
        	throw new ProtocolException(21, Messages.getString(42));
        }
        finally {
        	// Closes the replaced socket and ignores any error from that close. The cancel check
        	// below throws code 16 even when the try block ended with another exception.
        	if (closing != null && closing != socket) {
        		try {
        			closing.close();
        		}
        		catch (IOException e) {
        		}
        	}
            if (cancelled)
        		throw new ProtocolException(16, Messages.getString(8));
        }
        
        // The send actions get an SMTP session. Otherwise storageType 0 gives POP3 and 1 gives
        // IMAP, and any other value creates no session and leaves imapMode unchanged.
        try {
        	if (action == 0 || action == 1
        			|| (action == 5 && !fullSync)) {
    			smtp = new SmtpSession(account, in, out, this);
     		}
	        else {
	        	if (account.storageType == 0) {
	        		pop3 = new Pop3Session(account, in, out, this);
	            	imapMode = false;
	        	}
				else if (account.storageType == 1) {
			        imap = new ImapSession(in, out, this);	        
					imapMode = true;
				}
	        }
		}
        catch (IOException e) {
        	throw new ProtocolException(21, Messages.getString(42));
        }
   }
    
    /**
     * Only the first non-null session is asked, in the order SMTP, POP3, IMAP; with no session the
     * result is false.
     */
    public final boolean isConnected() {
    	boolean connected = false;
    	
    	if (smtp != null)
    		connected = smtp.isConnected();
    	else if (pop3 != null)
    		connected = pop3.isConnected();
    	else if (imap != null)
    		connected = imap.isConnected();
    	
    	return connected;
    }

    /**
     * Records the connection state before closing, then closes and drops each open session.
     */
    private void closeSessions() throws IOException  {
    	if (smtp != null || pop3 != null || imap != null) {
    		connected = isConnected();
    	}
    	if (smtp != null) {
    		smtp.close();
    		smtp = null;
    	}
		if (pop3 != null) {
			pop3.close(true);
			pop3 = null;
		}
		if (imap != null) {
			imap.close(true); 
			imap = null;
		}
		// calculate the session length
    	if (accumulatedTimeMs == 0 && beginTimeMs > 0) {
    		// Measured only once per takeElapsed cycle. For example, a start at 10000 ms and a
    		// close at 14500 ms give 4500, and a second close before takeElapsed keeps that value.
    		accumulatedTimeMs = System.currentTimeMillis() - beginTimeMs;
    	}
   	}

    /**
     * Errors from close are ignored; the field is always cleared and connected set to false.
     */
    public final void closeSocket() {
    	try {
    		if (socket != null) 
    			socket.close();    	
    	}
    	catch (Exception e) {
    	}
    	finally {
    		socket = null;
    		System.gc();
    		connected = false;
    	}
    }
    
    /**
     * Each stream is closed in its own try block, so a failure on the input does not stop the
     * output from being closed, and both fields end null.
     */
    private void closeStreams() {
    	try {
    		input.close();
    	}
    	catch (Exception e) {
    	}
    	finally {
    		input = null;
    	}
    	try {
    		output.close();
    	}
    	catch (Exception e) {
    	}
    	finally {
    		output = null;
    	}
    }
    
    /**
     * Returns the stored duration and resets it to 0, so each measured session is handed out once.
     */
    public final long takeElapsed() {
    	long elapsed = accumulatedTimeMs;
    	if (accumulatedTimeMs != 0)
    		accumulatedTimeMs = 0;

    	return elapsed;
    }
    
    /**
     * Stores an optional password from args[1] and then starts the session. Send actions set
     * receivePassword and connect SMTP over the socket, matching the checks in prepare; receive
     * actions set sendPassword and sync POP3 or IMAP.
     */
    private void runSession(int action, Object[] args) throws IOException, ProtocolException {
    	
        if (action == 0
                || action == 1
                || (action == 5 && !fullSync)) {
        	// A missing, short or null args keeps the stored password.
        	account.receivePassword = (args != null && args.length > 1 && args[1] != null) ? 
        			(String)args[1] : account.receivePassword;
        	
            smtp.connect(socket);
	    }
		else {
			// Any IMAP failure becomes code 4 with the session's error text, while POP3 exceptions
			// propagate unchanged to run.
			account.sendPassword = (args != null && args.length > 1 && args[1] != null) ? 
					(String)args[1] : account.sendPassword;
			
			if (account.storageType == 1) {
				try {
					imap.sync(account);
				} catch (Exception e) {
					throw new ProtocolException(4, imap.errorText);
				}
			} else {
		        pop3.sync(account);	
			}
		}
    }
    
    /**
     * Lists one page of server messages into the parallel arrays and returns the live count. When
     * nothing is available it returns 0 early and leaves resultCount unchanged. IOException
     * becomes code 38, and other exceptions, including the code 16 cancel, are rethrown.
     */
    public final int loadPage(Account account) throws ProtocolException, IOException, Exception {

        Runtime.getRuntime().totalMemory();
        Runtime.getRuntime().freeMemory();
        System.currentTimeMillis();  

   		try {
   			pairs = account.getItems();
	    	if (account.storageType == 1) { // imap
	    	 	this.available = imap.messageCount;
			    if (available < 1) {
			        return 0;
			    }
			    // The page is the smaller of pageSize and the server count. For example, 50
			    // messages with a page size of 20 allocate 20 slots.
			    int toFetch = Math.min(account.pageSize, available);
			    keys = new String[toFetch];
			    positions = new int[toFetch];
			    int count;
				// Indexed accounts list with mode 3, and others with mode 1.
				if (this.account.indexed) {
					count = imap.list(toFetch, pairs, keys, positions, 3);
		    	} else {
		    		count = imap.list(toFetch, pairs, keys, positions, 1);
		    	}
		    	if (count > 0) {
				    sizes = new int[toFetch];
			    	imap.fetchSizes(count, positions, sizes, false);
		  	   }
				// sizes is allocated only when something was listed, so an empty listing gives
				// resultCount 0.
				resultCount = sizes != null ? count : 0;
				if (cancelled)
		    		throw new ProtocolException(16, null);
	    	} else { // pop3
	        	this.available = pop3.count();
			    if (available < 1) {
			    	return 0;
			    }
			    int toFetch = Math.min(account.pageSize, available);
			    keys = new String[toFetch];
			    positions = new int[toFetch];
				int count = pop3.fetch(toFetch, pairs, keys, positions, false);
		    	if (count > 0) {
				    sizes = new int[toFetch];
			    	pop3.fetchSizes(count, positions, sizes);
		    	}
				resultCount = sizes != null ? count : 0;
				if (cancelled)
		    		throw new ProtocolException(16, null);
	    	}
   	    }
        catch (IOException e) {
			e.printStackTrace();
        	throw new ProtocolException(38, null);
        }
        catch (Exception e) {
			e.printStackTrace();
        	throw e;
        }
		

		System.gc();
        Runtime.getRuntime().totalMemory();
        Runtime.getRuntime().freeMemory();
        System.currentTimeMillis();
   		
   	    
   		return resultCount;
    }
        
    /**
     * Deselects items so that the selection fits a budget, or deselects the first count items.
     * Passing -1 for both leaves the list unchanged.
     */
    private FolderList trimSelection(FolderList list, long sizeLimit, int count) {

    	long totalSize = sizeLimit;
		
		// Only shown items without flag 2 spend the budget. An item is kept while the remainder
		// stays positive: a budget of 100 with sizes 40, 50 and 30 leaves 60 and then 10, and the
		// third item is deselected because 10 - 30 is not above 0.
		if (sizeLimit != -1) {
	        for (int i = 0; i < list.size(); i++) {
	    		MessageItem item = (MessageItem)list.elementAt(i);
	    		if (((BaseItem)item).iconVisible && !item.hasFlag(2)) {
	    			long margin = totalSize;
	    			margin -= clampSize(item.sizeBytes);
	    			if (margin > 0) {
	    				totalSize = margin;
	    			}
	    			else {
	    				item.setIconVisible(false, true);
	    				list.selectedCount--;
	    			}
	    		}
	        }
		}
		else if (count != -1) {
	        // Count mode deselects elements 0 to count-1 and lowers selectedCount by one for each.
	        for (int i = 0; i < count; i++) {
	    		MessageItem item = (MessageItem)list.elementAt(i);
	    		item.setIconVisible(false, true);
				list.selectedCount--;
	        }			
		}
        
        return list;
	}
    
    /**
     * Blanks entries that exceed a size budget, or all entries after the first count. A blanked
     * entry has an empty key, position -1 and size 0, which the download loops skip, and
     * resultCount drops by one for each.
     */
    private void trimSizes(long sizeLimit, int count) {

    	long totalSize = sizeLimit;
    	int newCount = resultCount;
		
		if (sizeLimit != -1) {
	    	// The budget is spent in array order, and an entry that would bring it to 0 or below
	    	// is dropped, exactly as in trimSelection.
	    	deadline = 0;
	        for (int i = 0; i < resultCount; i++) {
	    		long margin = totalSize;
	    		margin -= sizes[i];
	    		if (margin > 0) {
	    			totalSize = margin;
	    		}
	    		else {
	    			keys[i] = "";
	    			positions[i] = -1;
	    			sizes[i] = 0;
	    			newCount--;
	    		}
	        }
		}
		else if (count != -1) {
			// For example, resultCount 25 with count 10 blanks indexes 10 to 24 and leaves
			// resultCount at 10.
			if (resultCount > count) {
		        for (int i = count; i < resultCount; i++) {
	    			keys[i] = "";
	    			positions[i] = -1;
	    			sizes[i] = 0;
	    			newCount--;
		        }			
			}
		}
		
		resultCount = newCount;
	}
    
  	/**
  	 * Fetches every live listed entry in full, stores it with spam filtering, marks or removes it
  	 * on the server and records its key. Any exception becomes code 19. The finally block still
  	 * saves the pairs gathered so far, releases the arrays and closes the folder.
  	 */
  	private int downloadAll(Account account) throws IOException, ProtocolException,
   		StorageException {

  		downloaded = 0;
  		movedToSpam = 0;
  		discarded = 0;

  		// New messages go into the folder type that settings maps to this account's uid.
  		int folderType = settings.getEntryTypeByUid(account.uid);
  		FolderList newItems = new FolderList(folderType, settings);

   		try {
   			System.gc();

   			setGauge(downloaded, resultCount);
   			
   			stopRequested = false;
   			
   			int keyCount = positions.length;
   			// Stops when resultCount messages are done, the arrays end, aborted is set or a stop
   			// is requested; blanked entries are skipped without counting.
   			for (int i = 0; downloaded < resultCount && i < keyCount && !aborted && !stopRequested; i++) {	 
   				setStatusText(statusItem, downloaded + " / " + resultCount);
   				if (positions[i] > -1) {

	   				ItemTransfer transfer = new ItemTransfer(account);
   					retrieve(transfer, keys[i], positions[i], sizes[i], true);
	   				
	   				transfer.size = sizes[i];
	   				transfer.expectedSize = sizes[i];
	   				transfer.close();
	   				
   					storeItem(transfer, newItems);
	   				
   					// Passing false means only an IMAP flag is set and nothing is deleted.
   					removeRemote(keys[i], positions[i], false);
   					// The key is recorded only after the item was stored, so a failure during
   					// storage leaves that message unrecorded.
   					pairs.addElement(keys[i]);
   					pairs.addElement(String.valueOf(transfer.messageId));  

  		           	downloaded++;

   					setGauge(downloaded, resultCount);
   	   	 		}
	   		}

  		    setGauge(downloaded, resultCount);
  		    setStatusText(statusItem, downloaded + " / " + resultCount);
  		    
 		     alert = Alerts.createNotice(Messages.getString(
 		    		 26, 
 				new String[] { String.valueOf(downloaded), String.valueOf(movedToSpam) }), 1500);

		    navigator.showAlert(alert);
		    alert = null;

   		} 
   		catch(Exception e) {
   			e.printStackTrace();
   			throw new ProtocolException(19, e.getMessage());
   		} 
   		finally { 	   			
   			// releaseBuffers runs after the save and clears pairs, so the save must come first.
   			account.saveItems(pairs);
   			
   			releaseBuffers();
   			
   			newItems.closeStreams();
   		}

   		return downloaded;
 	}
  	
  	/**
  	 * Spam is inserted into folder specialBase + 3 when spamAction is 0 and discarded when it is
  	 * 1; any other action neither stores nor discards it. Every spam item counts in movedToSpam,
  	 * and other items are added to the given list.
  	 */
  	private void storeItem(ItemTransfer transfer, FolderList list) throws IOException, 
  		StorageException {
  			if (transfer.isSpam(settings.spamFilterEnabled, 
  					settings.spamThreshold, settings.whitelist, settings.blacklist)) {
	 			if (settings.spamAction == 0) {
	 				list.insertItem(FolderList.specialBase + 3, transfer);
	 			}
	 			else if (settings.spamAction == 1) {
	 				transfer.discard();
	 			}
	 			movedToSpam++;
	 		}
 			else {
 				list.addItem(transfer);
 				discarded++;
 			}
  	}
  	
  	/**
  	 * Has an effect only on forms that have statusItem2, built for tags 6002, 6004, 6005 and 6016.
  	 * It removes the help command and the listener, so the form no longer delivers commands.
  	 */
  	public final void showCancelled() {
  		if (statusItem2 != null) {
			setStatusText(statusItem2, Messages.getString(293));
			form.removeCommand(dispatcher.commands.cmdHelp);
			form.setCommandListener(null);			
  		}
 	}
  	
  	private void setStatusCount(int currentPosition) {
    	if (statusItem2 != null) {
    		statusItem2.setText(Messages.getString(309, new String[] { 
    			String.valueOf(currentPosition) } ));
    	}
 	}
  	
  	/**
  	 * Writes only when the target is statusItem or statusItem2; a null or any other item changes
  	 * nothing.
  	 */
  	private void setStatusText(StringItem itemToUse, String text) {
  		if (itemToUse == null) 
  			return;
  		if (itemToUse == statusItem && statusItem != null) {
	  		statusItem.setText(text);
  		}
  		else if (itemToUse == statusItem2 && statusItem2 != null) {
	  		statusItem2.setText(text);
  		}
  	}

    /**
     * The gauge is rescaled on every call and skipped when length is 0 or position exceeds length.
     * For example, position 3 with length 10 shows 3 of 10.
     */
    private void setGauge(int position, int length) {
    	if (gauge != null && length >= position && length > 0) {
			gauge.setMaxValue(length);
			gauge.setValue(position);
		}
    }

    public final void setFraction(long position, long length) {
    	if (gauge2 != null && position <= length && length > 0) {
    		// Scales progress to per-mille. For example, 2048 of 8192 bytes gives 250.
    		long fraction = position * 1000L / length;
    		gauge2.setMaxValue(1000);
    		gauge2.setValue((int)fraction);
    	}
    }
    
    private void setLabel(String position) {
    	if (gauge2 != null) {
    		gauge2.setLabel(Messages.getString(219, new String[] { 
    			position } ));
    	}
    }
    
    /**
     * Loads the whole outbox, keeps the items of this account and then empties and closes the
     * outbox. Errors are printed and the list built so far is returned, so prepare sees an empty
     * list as no messages.
     */
    private Vector collectMessages() {
    	Vector list = new Vector();
    	
    	try {
	    	FolderList outbox = new FolderList(FolderList.specialBase + 1, settings);
	    	int count = MailSettings.getMessageCounts()[FolderList.specialBase + 1];
	    	outbox.loadRange(0, count);
	    	
	    	for (int i = 0, max = outbox.size(); i < max; i++) {
	    		MessageItem item = (MessageItem)outbox.elementAt(i);
	    		// An item belongs to this account when its messageId equals account.id.
	    		if (item.messageId == account.id) {
	    			list.addElement(item);
	    		}
	    	}
	    	
	    	outbox.removeAllElements();
	    	outbox.closeStreams();
	    	System.gc();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return list;
    }
    
    /**
     * Keeps the shown items that lack flag 2 and belong to this account, then closes the folder
     * streams. Errors leave a partial list.
     */
    private Vector collectSelected(FolderList folder) {
    	Vector list = new Vector();
    	
    	try {
	    	
	    	for (int i = 0, max = folder.size(); i < max; i++) {
	    		MessageItem item = (MessageItem)folder.elementAt(i);
	    		if (((BaseItem)item).iconVisible && !item.hasFlag(2)) {
	    			if (item.messageId == account.id) {
	    				list.addElement(item);
	    			}
				}
	    	}
	    	
	    	folder.closeStreams();
	    	System.gc();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return list;
    }
    
    /**
     * Sends each collected message over the one open sent folder and counts successes in sent. The
     * gauge shows the index before each message and the total at the end, and the folder is closed
     * even on failure.
     */
    private void processMatching() throws ProtocolException {
    	int total = messages.size();

		FolderList sentbox = new FolderList(FolderList.specialBase + 2, settings);
		
    	try {
    		sent = 0;
	    	// A stop request ends the loop after the current message.
	    	for (int i = 0; i < total && !stopRequested; i++) {
	    		setGauge(i, total);
	    		if (processMessage(sentbox, (MessageItem)messages.elementAt(i), i + 1, form))
	    			sent++;
	    		setLabel(String.valueOf(sent));
	    		System.gc();
	    	}
	    	setGauge(total, total);
    	}
    	catch (ProtocolException e) {
    		throw e;
    	}
    	finally {
    		sentbox.closeStreams();
    	}
    }
    
    /**
     * Sends one outbox item through SMTP and moves it to the sent folder. Items of other accounts
     * return false with no work. A code 26 error shows a three-second alert over previousForm,
     * waits three seconds, sets lastError and returns false so a batch can continue. IOException
     * becomes code 27, and other failures are wrapped.
     */
    private boolean processMessage(FolderList destFolder, MessageItem item, int field, Displayable previousForm) throws ProtocolException {
    	
    	boolean success = false;
    	
    	if (item.messageId == account.id) {
    		
    		ItemTransfer transfer = new ItemTransfer(item.position, (int)item.messageId);
    		try {
    			if (syncMode == 1)
    				setLabel(String.valueOf(field));
		   		transfer.open();
		   		setFraction(0, transfer.getSize());
		   		
    			// The message starts with the stored size, then send runs with false when header 4
    			// or 5 is non-empty and with true when header 6 is non-empty.
    			smtp.startMessage(transfer.getSize());
		   		if (transfer.getHeader(4).length() > 0 || 
		   				transfer.getHeader(5).length() > 0)
		   			smtp.send(account, transfer, false);
		   		if (transfer.getHeader(6).length() > 0) 
		   			smtp.send(account, transfer, true);
		   		setFraction(transfer.getSize(), transfer.getSize());
		   		
		  		// When the caller passes no folder, one is opened here and closed again after the
		  		// move, also when the move fails.
		  		boolean selfOpened = false;
		  		if (destFolder == null) {
			    	destFolder = new FolderList(FolderList.specialBase + 2, settings);
			    	selfOpened = true;
		  		}

		   		transfer.close();

		   		// Every message must be transferred to keep repository consistent
		   		try {
   				// The move goes from folder specialBase + 1 to specialBase + 2, and the values
   				// read from getFolderTimestamps shift by the stored size. For example, 3000 bytes
   				// turns 10000 and 500 into 7000 and 3500.
   				destFolder.moveItem(
   						FolderList.specialBase + 1,
   						FolderList.specialBase + 2, 
   						transfer);

		   		settings.setFolderTimestamp(FolderList.specialBase + 1, 
			   			MailSettings.getFolderTimestamps()[FolderList.specialBase + 1] - transfer.getStoredSize()); 

		   		settings.setFolderTimestamp(FolderList.specialBase + 2,
			   			MailSettings.getFolderTimestamps()[FolderList.specialBase + 2] + transfer.getStoredSize()); 

		   		} finally {
			   	if (selfOpened)
			   		destFolder.closeStreams();
		   		}
			   	
			   	success = true;
    		}
    		catch (ProtocolException e) {
    			if (e.code == 26) {
    				lastError = e.message;
	    			Alert notice = Alerts.createAlert(e.message, 3000);
	    		    navigator.show(notice, previousForm);
	    		    
		            try { Thread.sleep(3000L); } catch (Exception ie) {} 
    			}
    			else {
    				throw e;
    			}
    	   		success = false;
    		}
    		catch (IOException e) {
    			throw new ProtocolException(27, e.getMessage());
    		}
    		catch (Exception e) {
    			throw new ProtocolException(e);
    		}
    	}
    	
    	return success;
    }
        
    /**
     * Fills the arrays from the local selection with selectKeys, then asks the server to fill
     * them. IMAP lists all messageCount messages with mode 2, and POP3 fetches resultCount
     * entries. Cancellation gives code 17, IOException code 38, and other failures are wrapped.
     */
    private void prefetch(int action, FolderList folder) throws IOException, ProtocolException {

		if (cancelled)
    		throw new ProtocolException(17, null);

    	try {
    		resultCount = selectKeys(action, folder);
   	    	if (imapMode) {
		    	available = imap.messageCount;
				imap.list(available, pairs, keys, positions, 2);
				if (cancelled)
					throw new ProtocolException(17, null);
   	    	} else {	
		    	available = pop3.count();
		    	pop3.fetch(resultCount, pairs, keys, positions, true);
		    	if (cancelled)
			    	throw new ProtocolException(17, null);
	    	}
    	}
        catch (IOException e) {
          	throw new ProtocolException(38, null);
        }
        catch (ProtocolException e) {
        	throw e;
        }
        catch (Exception e) {
        	throw new ProtocolException(e);
        }
    }
   
    /**
     * Fetches or replaces the message at the selected position, unless it already has flag 2 or a
     * stop was requested. Protocol errors become code 23 and IO or storage errors code 36, and the
     * folder streams are closed on both the normal and the error path.
     */
    private void processFocused(FolderList list) throws IOException, ProtocolException, StorageException {
    	 
  		// Reset
  		stopRequested = false;
  		
   		try {   			
   			setGauge(1, list.selectedCount);
 				
    		if (list != null) {
	    		MessageItem item = (MessageItem)list.elementAt(list.getSelectedPosition());
		    	if (!item.hasFlag(2) && !stopRequested) {
		     		long messageLimit = account.getSizeLimit();
			    	long messageSize = item.sizeBytes;
			    	// The comparison is strict, so a message whose size equals the limit gets the
			    	// placeholder.
			    	if (messageLimit > item.sizeBytes) {
			    		if (fetchOne(list, item, true, 0)) {
				   		    alert = Alerts.createNotice(
						    		Messages.getString(37), 1500);
				    		navigator.showAlert(alert);
			        	}
			    	} 
		    		else {
			    		// The placeholder path shows the same notice as a completed fetch.
			    		writePlaceholder(list, item, messageSize, true);
				   		alert = Alerts.createNotice(
				    			Messages.getString(37), 1500);
				   		navigator.showAlert(alert);
			    	}
		    	}
	    	}
    		list.closeStreams();
   		} 
	    catch(Exception e) {
	    	e.printStackTrace();
	    	list.closeStreams();
   			
			if (e instanceof ProtocolException) {
				throw new ProtocolException(23, e.getMessage());
			}
			else if (e instanceof IOException) {
				throw new ProtocolException(36, e.getMessage());
			}
			else if (e instanceof StorageException) {
				throw new ProtocolException(36, Messages.getString(64));
			}
   		} 
		finally { 	   			
			alert = null;
   		}
  	}
    
    /**
     * Walks the folder and handles each shown item without flag 2 in order, returning how many
     * were handled. Afterwards it deselects all and closes the folder. Protocol errors become code
     * 20, and an IOException sets downloaded to count - 1 and becomes code 37.
     */
    private int processSelected(FolderList list) throws IOException, ProtocolException, StorageException {
    	 
  		int count = 0;
  		
  		// Reset
  		stopRequested = false;

   		try {   			
   			if (stopRequested)
   				throw new ProtocolException();
   			
		 	int selectedCount = selectedMessages.size();
				
    		if (list != null && selectedCount > 0) {
    			
    	    	long messageLimit = account.getSizeLimit();
		    	for (int i = 0; i < list.size() && !stopRequested; i++) {	 
		    		MessageItem item = (MessageItem)list.elementAt(i);
		    		
		    		if (((BaseItem)item).iconVisible && !item.hasFlag(2) && !stopRequested) {
		    			count++;
		    			
		    	    	// The count-th eligible item uses slot count - 1, the order in which
		    	    	// selectKeys filled the arrays.
		    	    	int messageSize = sizes[count - 1];
				    	setLabel(String.valueOf(count));
				   		setFraction(0, messageSize);

		    			setStatusText(null, Messages.getString(219, new String[] { String.valueOf(count) }));
		    			
		    	    	// Messages strictly under the size limit are fetched, and larger ones get
		    	    	// a placeholder body.
		    	    	if (messageLimit > messageSize) {
		    	    		fetchOne(list, item, false, count - 1);
		    	    	}
		    	    	else {
		    	    		writePlaceholder(list, item, messageSize, false);
		    	    	}
		    		}
		           	setGauge(count, selectedCount);
		    	}
 				
		    	// Runs only after the loop finished, so a failure leaves the selection in place.
		    	list.selectAll(false);
 				
		    	list.closeStreams();
 				
				alert = Alerts.createNotice(Messages.getString(
				 38, new String[] { String.valueOf(count) }), 1500);
		    	navigator.showAlert(alert);
    		}
		} 
	    catch(Exception e) {
	    	list.closeStreams();
	    	
			if (e instanceof ProtocolException) {
				throw new ProtocolException(20, Messages.getString(64));
			}
			else if (e instanceof IOException) {
				downloaded = count - 1;
				throw new ProtocolException(37, e.getMessage());
			}

	    } 
	    finally { 	   			
			alert = null;
   		}
   		
   		return count;
  	}
   
    /**
     * Fetches each live entry of the page, stores it, removes or flags it on the server and
     * records its key. The method returns failed plus successful. The finally block shows the
     * result, saves the pairs and releases the arrays even after a failure.
     */
    private int processList() throws ProtocolException, IOException, StorageException  {

		// This local counter shadows the field of the same name, so the field is not changed here.
		int downloaded = 0;
   		int failed = 0;
   		int successful = 0;
   		movedToSpam = 0;
   		discarded = 0;

  		int folderType = settings.getEntryTypeByUid(account.uid);
   		FolderList newItems = new FolderList(folderType, settings);

       	try {       		
   			System.gc();

   			int keyCount = positions.length;
   			for (int i = 0; downloaded < resultCount && i < keyCount && !stopRequested; i++) {	 
   				if (positions[i] > -1) {
   					downloaded++;
   					
   					setLabel(String.valueOf(downloaded));
			   		setFraction(0, sizes[i]);
   					setGauge(downloaded, resultCount);
	
   					ItemTransfer transfer = new ItemTransfer(account);
	   				// useBytes false lets retrieve take the partial branch for messages under the
	   				// size limit, which then count as failed here.
	   				boolean completed = retrieve(transfer, keys[i], positions[i], sizes[i], false);
	   				if (completed) {
	   					// Write out generic headers
		   				successful++;
	   					// When retrieve reports completion, the UTF-8 bytes of text 285 are
	   					// written as a text/plain, 8bit body.
	   					byte[] bytesUTF8 = Messages.getString(285).getBytes("UTF-8");
		   				transfer.setHeader(12, "text/plain\r\n\tcharset=\"UTF-8\"");
		   				transfer.setHeader(13, "8bit");
			   			transfer.writeHeaders("0", "text/plain", "UTF-8", "", "8bit", "", 0, bytesUTF8.length);
			   			transfer.writeBody(bytesUTF8, 0, bytesUTF8.length, 0);
	   				}
	   				else {
	   					failed++;
	   				}
	   				
   					// Flush out
	   		  		transfer.flush();
	   		  		transfer.close();
	   				
			   		setFraction(sizes[i], sizes[i]);
			   		
					storeItem(transfer, newItems);
	   				
	   				// Server deletion is requested only for entries that retrieve did not
	   				// complete, and it still depends on keepCopies.
	   				removeRemote(keys[i], positions[i], !completed);
					pairs.addElement(keys[i]);
					pairs.addElement(String.valueOf(transfer.messageId));  

					// Blanks the entry so it is never handled twice, whatever the later loop
					// bounds are.
					keys[i] = "";
			   		positions[i] = -1;
			   		sizes[i] = 0;
   	    		}
   			}
       	}
        catch(ProtocolException e) {
			e.printStackTrace();
			if (e.code == 20) {
				throw new ProtocolException(20, Messages.getString(33));
			}
			else {
				throw new ProtocolException(19, Messages.getString(7));					
			}
   		} 
        catch(Exception e) {
			e.printStackTrace();
			throw new ProtocolException(19, Messages.getString(7));
   		}
   		finally { 	   			
   			// Counted in the finally block, so the notice reports the items handled before any
   			// failure.
   			processed = failed + successful;
		      	alert = Alerts.createNotice(Messages.getString(
		      		26, 
				new String[] { String.valueOf(processed), String.valueOf(movedToSpam) }), 1500);

		      	navigator.showAlert(alert);
		      	alert = null;
		
   			account.saveItems(pairs);

   			releaseBuffers();
   		}
   		
   		return processed;
    }
    
    /**
     * Writes one server message into the transfer and returns whether the full retrieve branch
     * ran. A number of -1 does nothing and returns false.
     */
    private boolean retrieve(ItemTransfer transfer, String message, int number, int messageSize, boolean useBytes) throws ProtocolException, IOException, StorageException {
		boolean completed = false;
		int messageNumber = number;
   		long messageLimit = account.getSizeLimit();

		if (messageNumber != -1) {

 		   	transfer.beginWrite();

   			if (imapMode) {
        		// For example, with a limit of 50000 and useBytes false, a 12000-byte message
        		// takes the partial branch and returns false, while an 80000-byte message is
        		// fetched in full and returns true.
        		if (messageLimit > messageSize && !useBytes) {
        			imap.fetch(transfer, String.valueOf(message), 
        					messageSize, true, true);
        			// the message is partial
        			completed = false;
        		}
        		else {
        			imap.fetch(transfer, String.valueOf(message), 
        					messageSize, true);
   	   				completed = true;
        		}
	   		}
	   		else { 
        		if (messageLimit > messageSize && !useBytes) {
   					pop3.retrieve(transfer, messageNumber, messageSize);
   					// the message is partial
   	   				completed = false;
   				}
   				else {
   					pop3.retrieve(transfer, messageNumber);
   					completed = true;
   				}
			}
		}
	  
   		return completed; 
   	}
    
    /**
     * Deletes on the server only when keepCopies and delete are both set: IMAP deletes by key when
     * indexed and by number otherwise, and POP3 deletes by number.
     */
    private void removeRemote(String key, int number, boolean delete) throws IOException, ProtocolException {
   		if (account.keepCopies && delete) {
   			if (account.storageType == 1) {
   				if (account.indexed) {
   					imap.delete(key);  
   				} else {
   					imap.delete(number);  
   				}
   			} 
   			else { // POP3
				pop3.delete(number);  
   			}
   		}
   		else {
   			// Without deletion, IMAP sets flag 1 on the message number and POP3 does nothing.
   			if (account.storageType == 1) {
   				imap.setFlag(number, (byte) 1);
   			}
   		}
    }
    
    /**
     * Scans the ids at odd indexes and returns the key just before the first match, or null. For
     * example, [k1, 5, k2, 9] with "9" gives k2.
     */
    private static String findKey(Vector list, String value) {
    	
  		int matched = -1;
    	for (int i = 1; i < list.size() && matched == -1; i += 2) {
    		if (((String)list.elementAt(i)).compareTo(value) == 0) {
    			matched = i - 1;
    		}
    	}
    	
    	if (matched > -1) {
    		return list.elementAt(matched).toString();
    	}
    	else {
    		return null;
    	}
    }
   
    /**
     * Scans the keys at even indexes and returns the index of the first match. Lists shorter than
     * two entries give -1, and for [k1, 5, k2, 9] the value k2 gives 2.
     */
    public static int indexOfUid(Vector list, String value) {
    	if (list == null || list.size() < 2) {
    		return -1;
    	}
    	
  		int matched = -1;
    	for (int i = 0; i < list.size() && matched == -1; i = i + 2) {
    		if (((String)list.elementAt(i)).compareTo(value) == 0) {
    			matched = i;
    		}
    	}
    	if (matched > -1) {
    		return matched;
    	}
    	else {
    		return -1;
    	}
    }
    
    /**
     * Drops the pairs and the parallel arrays, so loadPage or prefetch must run again before
     * another receive.
     */
    private void releaseBuffers() {
		pairs = null;
		keys = null;
		positions = null;
		sizes = null;
		System.gc();
   	}
   
    /**
     * A size above the account limit is replaced by the value MailSettings.getMaxAccounts()
     * returns before it is charged against the budget.
     */
    private long clampSize(long messageSize) {
 		if (messageSize > account.getSizeLimit()) {
			messageSize = MailSettings.getMaxAccounts();
		}
		
		return messageSize;
    }
    
    /**
     * Fetches a stored item from the server into its local transfer, or writes text 308 as a
     * placeholder when the server gave no position. It returns false for the placeholder, and only
     * a focused item gets the alert.
     */
    private boolean fetchOne(FolderList folder, MessageItem item, 
    		boolean isFocused, int index) throws IOException, ProtocolException, StorageException {
		boolean completed = true;
		int messageNumber = item.position;
		// A position of -1 means the server listing did not supply this entry.
		if (positions[index] != -1) {
			// Retrieve
			ItemTransfer transfer = new ItemTransfer(messageNumber, this.account);
			// Always read size from transfer
	   		transfer.open();
	   		// Reads the size stored before the fetch so the folder value can be swapped for the
	   		// new one. For example, 800 old and 5000 new bytes give a net change of 4200.
	   		long oldTimestamp = transfer.getStoredSize();
	   		retrieve(transfer, keys[index], positions[index], sizes[index], false);
    		transfer.flush();
    		transfer.close();
	   		
	   		settings.addToFolderTimestamp(folder.folderIndex, 
	   			-oldTimestamp);  
	   		
	   		settings.addToFolderTimestamp(folder.folderIndex,
	   			transfer.getStoredSize());  
		   				
			// Remove on server if needed
			removeRemote(keys[index], positions[index], true);
			
			setFraction(sizes[index], sizes[index]);
			
			// Clears flag 8192 and adds flags 2 and 1, plus flag 4 when attachments arrived; flag
			// 2 keeps the item out of later selections.
			item.clearFlags(8192);
		   	item.addFlags(2);
		   	item.addFlags(1);
			if (transfer.attachmentCount > 0) {
				item.addFlags(4);
			}
			
			item.folderId = transfer.getStoredSize();
			folder.addItem(item);
			
			if (isFocused) {
		    	item.removeCommands();
		    	item.addCommands();
			}
		}
		else {
			// The placeholder path adds flags 1 and 2 as well, so the item is not offered for
			// fetching again.
			completed = false;
			setFraction(sizes[index], sizes[index]);
			setStatusCount(1);
		   	ItemTransfer transfer = new ItemTransfer(item.position, (int)item.messageId);
			// Always read size from transfer
		   	transfer.open();
		   	
	   		// Write out generic headers
	   		byte[] bytesUTF8 = Messages.getString(308).getBytes("UTF-8");
	   		transfer.setHeader(12, "text/plain\r\n\tcharset=\"UTF-8\"");
	   		transfer.setHeader(13, "8bit");
	   		transfer.writeHeaders("0", "text/plain", "UTF-8", "", "8bit", "", 0, bytesUTF8.length);
	   		transfer.writeBody(bytesUTF8, 0, bytesUTF8.length, 0);
		   	
	   		transfer.flush();
	    	transfer.close();
		    	
    		item.clearFlags(8192);
	    	item.addFlags(1);
	    	item.addFlags(2);
	    	
	    	folder.addItem(item);
	    	
	    	item.removeCommands();
	    	item.addCommands();

	    	// Only the focused message gets an alert
	    	if (isFocused) {
			    alert = Alerts.createAlert(Messages.getString(
			    	40), 3000);
			    navigator.showAlert(alert);
			    alert = null;	    		
	    	}
	   }
		
	   return completed;
    }
    
    /**
     * Writes text 285 as the body and adds flag 1 but not flag 2, so the item stays eligible for a
     * later fetch. Any failure is ignored.
     */
    private void writePlaceholder(FolderList folder, MessageItem item, long messageSize, boolean isFocused) {
		setFraction(messageSize, messageSize);

    	try {
	    	ItemTransfer transfer = new ItemTransfer(item.position, (int)item.messageId);
	    	
	   		transfer.open();
			// Write out generic headers
   			byte[] bytesUTF8 = Messages.getString(285).getBytes("UTF-8");
   			transfer.setHeader(12, "text/plain\r\n\tcharset=\"UTF-8\"");
   			transfer.setHeader(13, "8bit");
   			transfer.writeHeaders("0", "text/plain", "UTF-8", "", "8bit", "", 0, bytesUTF8.length);
   			transfer.writeBody(bytesUTF8, 0, bytesUTF8.length, 0);
   			
   			transfer.flush();
   			transfer.close();

   			item.clearFlags(8192);
		   	item.addFlags(1);
			
			folder.addItem(item);

			if (isFocused) {
		    	item.removeCommands();
		    	item.addCommands();
			}
    	}
    	catch (Exception e) {
    	}
   }
    
    /**
     * Fills the parallel arrays from the local folder and returns how many slots were filled; any
     * action other than 2 or 3 returns 0 and leaves the arrays as they were.
     */
    private int selectKeys(int action, FolderList folder) {
    	
    	pairs = account.getItems();
    	int matchCount = 0;

		// Uses single-slot arrays for the focused item. The count is 1 only when its position has
		// a key in pairs, and its size is set only then.
		if (action == 2) {   
	    	MessageItem item = (MessageItem)folder.elementAt(folder.getSelectedPosition());
			keys = new String[1];
			positions = new int[1];
			sizes = new int[1];
			
    	    keys[0] = findKey(pairs, String.valueOf(item.position));
	    	positions[0] = -1; // unknown position
    	    // A key is found only when the item's position, as a string, is stored as an id in
    	    // pairs.
    	    if (keys[0] != null) {
	    		sizes[0] = (int)item.sizeBytes;
		    	matchCount = 1;
    	    }
		} 
		else if (action == 3) {
	 		int selectionCount = folder.selectedCount;
	     	
	    	// Arrays are sized by selectedCount. Every shown, unflagged item takes the next slot, so
	    	// processSelected finds it at its own count; an item with no key gets an empty one.
	    	keys = new String[selectionCount];
	    	positions = new int[selectionCount];
	    	sizes = new int[selectionCount];
	    	int totalCount = folder.size();
	    	for (int i = 0; i < totalCount; i++) {
	    		Object obj = folder.elementAt(i);
	    		if (obj instanceof MessageItem) {
		    		MessageItem item = (MessageItem)obj;
		    		if (((BaseItem)item).iconVisible && !item.hasFlag(2)) {
		    			keys[matchCount] = findKey(pairs, String.valueOf(item.position));
	   	    			if (keys[matchCount] == null) {
	   	    				keys[matchCount] = "";
	   	    			}
		    	    	sizes[matchCount] = (int)item.sizeBytes;
		    	    	// flag unknown positions
		    	    	positions[matchCount] = -1;
		    	    	matchCount++;
		    		}
	    		}
	    	}	
		}
    	
    	return matchCount;
	}
    
} //class
