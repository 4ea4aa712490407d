/*
 * Runs mail operations (listing server headers, downloading, sending the outbox, and deleting,
 * moving or flagging messages) as a state machine that switches between the UI thread and
 * short-lived background threads. startOperation shows a progress screen and starts run at state
 * 127, which connects through prepare, logs in through saveChanges, loads server identifiers and
 * sizes through loadLists, and sets state 125 so the next run pass fetches headers or downloads.
 * handleCommand turns user commands on the list, password and confirmation screens into a new
 * state and usually starts another thread on this same object. The fields state, mode, form,
 * messageList, alert and the identifier vectors are shared by all these passes. The finally block
 * of run picks the next screen and decides whether to chain another pass.
 */
package com.nokia.mid.appl.emcl3;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import com.nokia.mid.appl.emcl3.protocol.ImapProtocol;
import com.nokia.mid.appl.emcl3.protocol.Pop3Protocol;
import com.nokia.mid.appl.emcl3.protocol.SmtpProtocol;

/**
* Executes mail operations as background tasks
*/

public class MessageTask implements Runnable {
    /**
     * Current step of the state machine; buildScreen also sets it to the code of the screen it
     * builds, so screen codes (8 list, 50 password, 51 and 52 confirmations) double as states next
     * to the run steps 125, 126 and 127.
     */
    private byte state;
    /**
     * Operation requested at construction; run copies it back into state after login. Modes 1, 2
     * and 4 use the incoming account and mode 3 sends through SMTP. Mode 4 switches itself to 3
     * after downloading.
     */
    private byte mode;
	/**
	 * Status line for the progress form; after a mode 2 batch, run's finally shows it as an info
	 * alert over the list.
	 */
	private String statusText;
	/**
	 * Outbox record to send; when null, deleteMessages loads and sends every record of folder 5.
	 */
	private Record currentMessage;
	/**
	 * Request loaded from currentMessage by deleteMessages and passed to SmtpProtocol.send.
	 */
	private FileState currentRequest;

	/** Progress form */
	public Form form;
	/**
	 * Created only by buildScreen for the progress states; updateProgress writes to them, so it
	 * must not be called before such a form exists.
	 */
	public Gauge progressGauge;
	public StringItem statusItem;

	/** UI message list */
	public List messageList;

	/** UI input box (password) */
	public TextBox inputBox;

	/** UI alert dialog */
	public Alert alert;
	
	/**
	 * Local folder shown in state 11, or -1 when built without one; in state 52 that value decides
	 * between local delete (state 6) and server delete (state 5).
	 */
	private int folder;
	/**
	 * Index of the first item on the folder page; moves in steps of 50 and is clamped after
	 * deletions.
	 */
	private int pageOffset;
	/**
	 * Target folder codes filled by ItemListScreen.createTypeList in list order, so the selected
	 * index of the target list maps straight to a code.
	 */
	private byte [] selectionCodes;
	private int selectedCode;
	
	/**
	 * Flag set on local messages by state 14: 256 for read, 128 for unread.
	 */
	private int targetFlag;
	
	private ImapProtocol primaryProtocol;
	private Pop3Protocol secondaryProtocol;
	
	/**
	 * True only for mode 3; prepare, saveChanges and releaseProtocols use it to pick SMTP.
	 */
	private boolean deleteMode;
	/**
	 * IMAP is used when not sending and the settings are not POP3; otherwise the POP3 object is
	 * used.
	 */
	private boolean usePrimaryProtocol;
	/**
	 * IMAP with UIDs enabled: headers, bodies and flags are addressed by UID instead of position.
	 */
	private boolean useBatch;
	private String accountLabel;
	
	/**
	 * Sizes parallel to uids; entries that fail to parse become -1.
	 */
	private int [] messageSizes = null;
	/**
	 * Message count on the server, shown as the third number in progress texts.
	 */
	private int totalCount = 0;
	private int matchCount = 0;
	/**
	 * Number of keys queued for this run; it is the progress gauge maximum in processPending.
	 */
	private int queuedCount = 0;
	/**
	 * Number of messages handled by the last download; a value above 0 rebuilds the inbox list
	 * when the task ends in state 51.
	 */
	private int completedCount = 0;
	private String [] uids = null;
	/**
	 * Identifiers already known from earlier runs, as read from the settings.
	 */
	private Vector selectedKeys = null;
	/**
	 * Identifiers still waiting to be fetched, newest first as chosen by selectBatch;
	 * processPending consumes them from the front.
	 */
	private Vector pendingKeys = null;
	/**
	 * Identifiers downloaded in this run; processPending stores them as known even when the run
	 * stops early.
	 */
	private Vector doneKeys = null;
	/**
	 * Estimated byte total of the chosen batch, where any message over 56320 bytes counts as 5120.
	 */
	private int batchBytes = 0;
	
	/**
	 * Set when run caught an error other than an AlertException; in state 51 it keeps summaryAlert
	 * from showing.
	 */
	private boolean failed = false;
	/**
	 * Header objects parallel to messages, kept so state 9 can build a view of one of them.
	 */
	private Vector protocolMessages;
	private Vector messages;
	
	/**
	 * Server flag for runBatch mode 3: 1 marks read, 2 marks unread.
	 */
	private byte operation;
	private int selectionCount;
	private boolean [] selectedFlags = null;
	/**
	 * True while the password box is waiting for input; run's finally then leaves the busy screen
	 * paused and does not return to the menu.
	 */
	private boolean cancelled;
	/**
	 * Result alert built by processPending and shown later by run (mode 4) or by the state 51
	 * handler.
	 */
	private Alert summaryAlert = null;
	
	private BusyScreen progressTracker = null;

	/**
	 * Builds a task that lists local folder folder, starting at page offset 0.
	 */
	public MessageTask(byte mode, int folder) {
		this(mode);
		this.folder = folder;
		this.pageOffset = 0;
	}

	/**
	 * Builds a task with no single outbox record, so mode 3 sends the whole outbox.
	 */
	public MessageTask(byte mode) {
		this(mode, null);
	}

    /**
     * state starts equal to mode, so startOperation can dispatch on the requested operation; the
     * global abort flag is cleared for the new task.
     */
    public MessageTask(byte mode, Record message) {
		this.folder = -1;
		this.currentMessage = message;
        this.mode = mode;
        state = mode;
		ConnectionState.aborted = false;
        statusText = null;
    }

	/**
	 * Called on the UI thread. For modes 1 to 4 it shows a progress form with a modal busy screen;
	 * for state 11 it shows the folder list and starts no thread. In every other state it sets
	 * state 127 and starts run on a new thread.
	 */
	public void startOperation() {
		switch (state) {
			case 1:
			case 2:
			case 3:
			case 4:
				// createScreen stores the form and sets state to the same value, so the switch
				// variable does not change here.
				createScreen(state, "\n");
				progressTracker = new BusyScreen();
				progressTracker.startModal();
					
				// Wait a bit to allow screen change
				ConnectionState.sleep(250);
				break;
				
			case 11: 
				// Remembers the inbox scroll position so the back command in state 11 can restore
				// it.
				pageOffset = ItemListScreen.scrollOffset;
				Displayable nextScreen;
				nextScreen = createScreen(state, FileState.folderName(folder, false));
				EMCL3.display.setCurrent(nextScreen);
				break;

			default:
				break;
		}
		
		// Folder listing needs no background process
		if (state != 11) {
			// 127 makes run connect and log in first.
			state = 127;
			new Thread(this).start();
		}
	}

    /**
     * Each pass handles one step chosen by state. States 5, 6, 7, 10, 13 and 14 are batch actions
     * started by handleCommand; 127 connects and checks the password; 126 continues after the
     * password was typed; 125 lists headers or downloads. Any exception becomes an AlertException
     * that the finally block shows before choosing the next screen or starting the next pass.
     */
    public void run() {
		ConnectionState.aborted = false;
		failed = false;
		AlertException exception = null;
		statusText = null;
		boolean isFatal = false;

		try
		{
			try
			{
				switch (state)
				{
					case 5:
						// Server delete: runBatch mode 1 deletes the selected messages on the
						// server.
						runBatch(1, uids, null, null, (byte)1);
						break;
						
					case 6:
						// Local delete of the selected records in the current folder.
						applyToSelected(4, messages, selectedFlags, -1, -1);
						break;
						
					case 7:
						// Server flag change with the flag chosen in handleCommand.
						runBatch(3, uids, null, null, operation);
						break;
						
					case 10:
						// Downloads the selected listed messages and records their identifiers as
						// known.
						runBatch(2, uids, messageSizes, selectedKeys, operation);
						break;
						
					case 13:
						// Moves the selected records from folder to the chosen target folder.
						applyToSelected(5, messages, selectedFlags, folder, selectedCode);
						break;
						
					case 14:
						// Sets the local read or unread flag.
						applyToSelected(6, messages, selectedFlags, targetFlag, -1);
						break;
						
					case 125:
						// Mode 2 builds the header list; modes 1 and 4 download the queued keys.
						state = mode;
						
						if (state == 2)
						{
							fetchMessages();
						}
						else if (state == 1 || state == 4)
						{
							processPending();
						}
						break;
						
					// prepare opens the connection and throws if settings are incomplete;
					// checkFields(true) only reports an empty password.
					case 127:
						cancelled = false;
						prepare();
						cancelled = checkFields(true);
						if (cancelled)
						{
							if (progressTracker != null)
								progressTracker.pause();
							
							// Ask for the missing password
							EMCL3.display.setCurrent(createScreen((byte)50, Messages.format(165, new String [] { accountLabel })));
							break;
						}
						// Password known, continue as after input
						
					case 126:
						if (progressTracker != null)
							progressTracker.resume();
						
						cancelled = false;
						// Logs in; state then returns to mode so the batch checks below can branch
						// on it.
						saveChanges();
						state = mode;
						
						if (state == 2 || state == 1 || state == 4)
						{
							// Fills uids, messageSizes, selectedKeys and pendingKeys from the
							// server.
							loadLists();
							
							if (state == 1 || state == 4)
							{
								// Get size of existing messages in all folders
								int bytesUsed = 0;
								// Adds up stored bytes over every folder to compare with the store
								// limit.
								for (int i=0; i < Record.folderSizes.length; i++)
									bytesUsed = (int)(bytesUsed + Record.folderSizes[i]);

								boolean swapped = false;
								
								// Check against limit of one run
								if (batchBytes > ConnectionState.maxBatchBytes)
								{
									// Byte mode of takeBatch returns a shorter list that fits the
									// limit without touching pendingKeys.
									Vector newList = takeBatch(pendingKeys, ConnectionState.maxBatchBytes, -1);
									if (mode == 8)
									{
										exception = new AlertException(Messages.format(51, new String []
										{
											String.valueOf(newList.size())
										}));
										newList = null;
										System.gc();
										break;
									}
									
									// The shorter list replaces the queue, and a 52 confirmation
									// built over it asks whether to continue.
									pendingKeys = null; System.gc();
									pendingKeys = newList;
									queuedCount = pendingKeys.size();
									alert = (Alert)buildScreen((byte)52, "\n", Messages.format(171, new String [] { String.valueOf(pendingKeys.size()) }), AlertType.CONFIRMATION);
								}
								
								// Check against message store size
								if (queuedCount > (Record.storeLimit - bytesUsed) && !swapped)
								{
									// Count mode moves the first N keys out of pendingKeys into a
									// new list, where N is the store limit minus bytes already
									// used.
									Vector newList = takeBatch(pendingKeys, -1L, (Record.storeLimit - bytesUsed));
									if (mode == 8)
									{
										exception = new AlertException(Messages.format(152, new String []
										{
											String.valueOf(newList.size())
										}));
										newList = null;
										System.gc();
									}
									else
									{
										pendingKeys = null; System.gc();
										pendingKeys = newList;
										// buildScreen sets state 52, but the following line sets
										// it back to 125, so the finally block shows this alert
										// and the OK command restarts the download.
										alert = (Alert)buildScreen((byte)52, "\n", Messages.format(199, new String[]
										{
											String.valueOf(bytesUsed),
											String.valueOf(pendingKeys.size())
										}), AlertType.CONFIRMATION);
										queuedCount = ((pendingKeys != null) ? pendingKeys.size() : 0);
										// Any path that ends with state 125 makes the finally
										// block start the next pass, or show the pending
										// confirmation first.
										state = 125;
									}
								}
								else
								{
									queuedCount = ((pendingKeys != null) ? pendingKeys.size() : 0);
									state = 125;
								}
							}
							else
							{
								// Mode 2 takes the whole queue for header listing.
								queuedCount = ((pendingKeys != null) ? pendingKeys.size() : 0);
								state = 125;
							}
						}
						else if (state == 3)
						{
							// State 3 sends the outbox; deleteMessages ends by throwing an alert
							// with the result.
							deleteMessages();
						}
						break;
						
					default:
						break;
				}
			}
			catch (Exception e)
			{
				// Record-store errors become a 3-second info alert; other errors are mapped to a
				// message depending on the mode.
				exception = null;
					
				if (!(e instanceof RecordStoreFullException) && !(e instanceof InvalidRecordIDException))
				{
					if (e instanceof AlertException)
					{
						if (e.getMessage() != null)
						{
							exception = (AlertException)e;
							
							// In mode 2 the generic failure text 129 is replaced with text 11.
							if (exception.getMessage().equals(Messages.get(129)) && mode == 2)
								exception = new AlertException(Messages.get(11));
							
							// After a user abort the error is dropped, except while sending.
							if (ConnectionState.aborted && state != 3)
								exception = null;
						}
						
						// Check error code
						isFatal = (((AlertException)e).errorCode == 1);

						if (isFatal && progressTracker != null)
							progressTracker.pause();
					}
					else
					{
						// An I/O failure marks the connection as lost, so returnToMenu checks it
						// again before offering to keep it.
						if (e instanceof IOException)
							ConnectionState.connected = false;
						
						failed = true;
						
						// Outbox send, header listing and downloads each have their own failure
						// text.
						if (mode == 3)
							exception = new AlertException(Messages.get(130));
						else if (mode == 2)
							exception = new AlertException(Messages.get(11));
						else
							exception = new AlertException(Messages.get(129));
						
						// Don't double error messages
						if (ConnectionState.aborted)
						{
							exception = null;
							ConnectionState.connected = true;
						}
					}
				}
				else
					exception = new AlertException(Messages.get(133), AlertType.INFO, 3000);
				
			}
		}
		finally
		{
			// Picks the screen to come back to and closes the busy screen unless a password must
			// be asked for.
			Displayable returnScreen = currentScreen();
			
			if (progressTracker != null && !isFatal && !cancelled)
			{
				progressTracker.resume();
				progressTracker.stopAndRestore(null);
				progressTracker = null;
			}
			
			// Get back screen if an alert is showing
			if (returnScreen instanceof Alert)
			{
				// The confirmation alert built by this task is dropped and the screen is computed
				// again; any other alert falls back to the list or the form.
				if (returnScreen == alert)
				{
					alert = null;
					returnScreen = currentScreen();
				}
				else
					returnScreen = (messageList != null) ? messageList : form;
			}				
			
			// setCurrent takes effect later, so each wait loop below polls every 5 ms until the
			// screen is visible.
			EMCL3.display.setCurrent(returnScreen);
			
			// Wait till it appears
			while (EMCL3.display.getCurrent() != returnScreen)
				ConnectionState.sleep(5);
			
			// State 50 means the password box is up and handleCommand takes over.
			if (state != 50)
			{
				// State stays 127 or 126 only when connecting or logging in failed before it was
				// reset to mode; the else branch handles that.
				if (state != 127 && state != 126)
				{
					// With no confirmation pending, another pass starts at once on a new thread;
					// otherwise the alert decides.
					if (state == 125)
					{
						if (alert == null)
							new Thread(this).start();
						else
							EMCL3.display.setCurrent(alert);
					}
					else if (mode == 2)
					{
						// A listing error is shown for 3 seconds, then the task asks whether to
						// disconnect.
						if (exception != null)
						{
							Alert a = ConnectionState.errorAlert(exception.getMessage(), 3000);
							EMCL3.display.setCurrent(a, form);
							
							while (EMCL3.display.getCurrent() != a)
								ConnectionState.sleep(5);
							
							long startTime = System.currentTimeMillis();
							while ((System.currentTimeMillis() - startTime) < 3000L && EMCL3.display.getCurrent() == a)
								ConnectionState.sleep(5);
							
							// Exit
							returnToMenu();
						}
						else if (!cancelled)
						{
							// createScreen(8) sets state 8 and reattaches the list commands before
							// the status alert appears over the list.
							if (statusText != null)
							{
								createScreen((byte)8, Messages.get(145));
								Alert a = ConnectionState.infoAlert(statusText, 1500);
								EMCL3.display.setCurrent(a, messageList);
							}
							else
								EMCL3.display.setCurrent(messageList);
						}

						// State 8 lets handleCommand treat the following commands as list actions.
						state = 8;
					}
					else if (mode == 4)
					{
						// Mode 4 shows the download summary for its timeout, then becomes a send
						// task (mode and state 3).
						if (summaryAlert != null)
						{
							EMCL3.display.setCurrent(summaryAlert, form);
							while (EMCL3.display.getCurrent() != summaryAlert)
								ConnectionState.sleep(5);

							long startTime = System.currentTimeMillis();
							while ((System.currentTimeMillis() - startTime) < summaryAlert.getTimeout() && EMCL3.display.getCurrent() == summaryAlert)
								ConnectionState.sleep(5);
							
							summaryAlert = null;
							
							// Continue with sending the outbox
							state = 3;
							// startOperation then shows a new progress form and starts run at
							// state 127, so the outbox is sent on a fresh connection step.
							mode = 3;
							
							EMCL3.display.setCurrent(form);
							while (EMCL3.display.getCurrent() != form)
								ConnectionState.sleep(5);
							
							startOperation();
						}
						else
						{
							if (exception != null)
							{
								Alert a = ConnectionState.errorAlert(exception.getMessage(), 3000);
								EMCL3.display.setCurrent(a, EMCL3.app.mainScreen());
								
								while (EMCL3.display.getCurrent() != a)
									ConnectionState.sleep(5);
								
								long startTime = System.currentTimeMillis();
								while ((System.currentTimeMillis() - startTime) < a.getTimeout() && EMCL3.display.getCurrent() == a)
									ConnectionState.sleep(5);
							}
							
							// Exit
							if (!cancelled)
								returnToMenu();
						}
					}
					else if (mode == 1 || mode == 3 || mode != 11)
					{
						// This condition holds for every mode other than 11. Confirmation-type
						// results, such as the sent count from deleteMessages, are shown as info
						// alerts with their own timeout; a list screen of type 3 is rebuilt so it
						// reflects changes made during the run.
						if (exception != null)
						{
							Alert a;
							if (exception.alertType != null && exception.alertType == AlertType.CONFIRMATION)
							{
								a = ConnectionState.infoAlert(exception.getMessage(), exception.timeout);
							}
							else
							{
								a = ConnectionState.errorAlert(exception.getMessage(), 3000);
							}
							
							EMCL3.display.setCurrent(a, EMCL3.app.mainScreen());
							while (EMCL3.display.getCurrent() != a)
								ConnectionState.sleep(5);
							
							long startTime = System.currentTimeMillis();
							while ((System.currentTimeMillis() - startTime) < a.getTimeout() && EMCL3.display.getCurrent() == a)
								ConnectionState.sleep(5);
						}
						
						// Rebuild the list screen of type 3
						if (EMCL3.itemList != null && EMCL3.itemList.type == 3)
							EMCL3.itemList = new ItemListScreen(3, false);
						
						// Exit
						if (!cancelled)
							returnToMenu();
					}
				}
				else
				{
					// Failure while connecting or logging in: shows the error, then asks for the
					// password again if the error was fatal.
					if (exception != null)
					{
						Alert a = ConnectionState.errorAlert(exception.getMessage(), 3000);
						EMCL3.display.setCurrent(a, EMCL3.app.mainScreen());
						while (EMCL3.display.getCurrent() != a)
							ConnectionState.sleep(5);
						
						long startTime = System.currentTimeMillis();
						while ((System.currentTimeMillis() - startTime) < a.getTimeout() && EMCL3.display.getCurrent() == a)
							ConnectionState.sleep(5);
					}
					
					if (isFatal)
						EMCL3.display.setCurrent(createScreen((byte)50, Messages.format(165, new String [] { accountLabel })));
					else if (!cancelled)
						returnToMenu();
				}
			}
		}
    }

	/**
	Validates fields required by an operation
	*/
	private boolean checkFields(boolean isPartial) throws AlertException
	{
		// With isPartial true it only reports whether the needed password is empty, without
		// throwing. With false it selects the matching connection and throws text 128 when host,
		// user name, or SMTP port or user is missing, so it can only return false then. Mode 3
		// needs an SMTP password only when SMTP auth is on.
		boolean isWrong = false;
		
		if (isPartial)
		{
			// Only check for a missing password
			switch (mode)
			{
				case 1: 
				case 2:
				case 4:
					isWrong = (EMCL3.app.settings.password.length() == 0);
					break;
					
				case 3:
					isWrong = (EMCL3.app.settings.smtpAuth && EMCL3.app.settings.smtpPassword.length() == 0);
					break;

				default:
					break;
			}
		}
		else
		{
			switch (mode)
			{
				case 1: 
				case 2:
				case 4:
					ConnectionsList.select(EMCL3.app.settings, ConnectionsList.INCOMING);
					isWrong = (EMCL3.app.settings.host.length() == 0 || EMCL3.app.settings.username.length() == 0);
					break;
					
				case 3:
					ConnectionsList.select(EMCL3.app.settings, ConnectionsList.OUTGOING);
					isWrong = (EMCL3.app.settings.smtpHost.length() == 0 || EMCL3.app.settings.smtpPort.length() == 0 || (EMCL3.app.settings.smtpAuth && EMCL3.app.settings.smtpUsername.length() == 0));
					break;

				default:
					break;
			}
			
			if (isWrong)
				throw new AlertException(Messages.get(128), AlertType.INFO, 3000);
		}
		
		return isWrong;
	}

	/**
	Handles user actions: selecting items executes, back goes back etc.
	*/
	public boolean handleCommand(Command c, Displayable source) {
		// Runs on the UI thread for commands on this task's screens. The cancel command is handled
		// first in any state: it closes the busy screen and sets the global abort flag that every
		// loop checks. Other commands are dispatched on state. The result is true when the task is
		// finished, in which case all its data is released at the end.
		boolean returnScreen = false;

		// Handle global command
		if (c == EMCL3.app.cancelCommand) {
			if (!ConnectionState.aborted) {
				if (progressTracker != null)
					progressTracker.stopAndRestore(null);

				// Mark abort state
				ConnectionState.aborted = true;

				if (mode != 11)
					EMCL3.app.notifier.show(Messages.get(42));
			}
			return returnScreen;
		}
		
		switch (state) {
			
			case 2:
			case 5:
			case 7:
				if (c == EMCL3.app.cancelCommand) {
					
					// Mark abort state
					ConnectionState.aborted = true;
				}
				break;
				
			// State 8 is the server header list. Mark-all, mark-none and exit work without a
			// selection; every other command needs one.
			case 8:
				if (c == EMCL3.app.markAllCommand) {
					
					// Select all messages
					selectAll(messageList);
					break;
				}
				if (c == EMCL3.app.markNoneCommand) {
					
					// Unselect all messages
					selectNone(messageList);
					break;
				}
				if (c == EMCL3.app.exitCommand) {
					returnToMenu();
					break;
				}
				
				// Get selections
				selectedFlags = new boolean [ messageList.size() ];
				selectionCount = getSelectedCount(selectedFlags);
				
				if (selectionCount <= 0) {
					
					// Tell user to select messages
					Alert a = ConnectionState.errorAlert(Messages.get(71), 3000);
					EMCL3.display.setCurrent(a, messageList);
					while (EMCL3.display.getCurrent() != a) ConnectionState.sleep(5);
					break;
				}
				
				// Asks for confirmation; OK in state 52 with folder -1 leads to state 5 (server
				// delete).
				if (c == EMCL3.app.deleteCommand) {
					selectedFlags = new boolean [ messageList.size() ];
					selectionCount = getSelectedCount(selectedFlags);
					
					// Confirm screen
					EMCL3.display.setCurrent(buildScreen((byte)52, "", Messages.format(20, new String [] {
						String.valueOf(selectionCount) })
					, AlertType.CONFIRMATION));
					break;
				}
				// Screen 10 sets state 10, which run maps to runBatch download mode.
				if (c == EMCL3.app.retrieveCommand) {
					selectedFlags = new boolean [ messageList.size() ];
					selectionCount = getSelectedCount(selectedFlags);
					
					// Progress screen and operation
					EMCL3.display.setCurrent(createScreen((byte)10, ""));
					new Thread(this).start();
					break;
				}
				if (c == EMCL3.app.markReadCommand) {
					selectedFlags = new boolean [ messageList.size() ];
					selectionCount = getSelectedCount(selectedFlags);
					
					// operation 1 makes runBatch mode 3 set the read flag on the server; 2 sets
					// unread.
					operation = 1;
					
					// Progress screen and operation
					EMCL3.display.setCurrent(createScreen((byte)7, ""));
					new Thread(this).start();
					break;
				}
				if (c == EMCL3.app.markUnreadCommand) {
					selectedFlags = new boolean [ messageList.size() ];
					selectionCount = getSelectedCount(selectedFlags);
					
					operation = 2;
					
					// Progress screen and operation
					EMCL3.display.setCurrent(createScreen((byte)7, ""));
					new Thread(this).start();
					break;
				}
				// A view shows one message; screen 9 builds it from the first selected header.
				if (c == EMCL3.app.viewCommand) {
					
					// Only one message can be viewed at a time
					if (selectionCount > 1) {
						Alert a = ConnectionState.errorAlert(Messages.get(71), 3000);
						EMCL3.display.setCurrent(a, messageList);
						while (EMCL3.display.getCurrent() != a) ConnectionState.sleep(5);
						break;
					}
					
					EMCL3.display.setCurrent(createScreen((byte)9, null));
				}
				break;
				
			case 9:
				if (c == EMCL3.app.backCommand) {
					
					// Back to the list
					EMCL3.display.setCurrent(createScreen((byte)8, Messages.get(145)));
				}
				break;
				
			// State 11 is a local folder page. Back restores the inbox scroll offset saved by
			// startOperation, or goes to the main screen.
			case 11:
				if (c == EMCL3.app.backCommand) {
					if (EMCL3.itemList != null) {
						ItemListScreen.selectedItem = null;
						ItemListScreen.scrollOffset = pageOffset;
						EMCL3.display.setCurrent(EMCL3.itemList.showScreen((byte)1, -1, 0));
					} else {
						EMCL3.activeScreen = null;
						EMCL3.display.setCurrent(EMCL3.app.mainScreen());
					}
					returnScreen = true;
					break;
				}
				if (c == EMCL3.app.markAllCommand) {
					
					// Select all messages
					selectAll(messageList);
					break;
				}
				if (c == EMCL3.app.markNoneCommand) {
					
					// Unselect all messages
					selectNone(messageList);
					break;
				}
				if (c == EMCL3.app.nextPageCommand) {
					EMCL3.app.notifier.show(Messages.get(157));
					// Pages move 50 items at a time; clearing messageList makes createScreen build
					// a fresh list and messages vector.
					pageOffset = pageOffset + 50;
					messageList = null;
					EMCL3.display.setCurrent(createScreen((byte)11, FileState.folderName(folder, false)));
					break;
				}
				if (c == EMCL3.app.previousPageCommand) {
					// Math.max keeps the offset from going below 0, for example 30 - 50 becomes 0.
					pageOffset = Math.max(pageOffset - 50, 0);
					messageList = null;
					EMCL3.display.setCurrent(createScreen((byte)11, FileState.folderName(folder, false)));
					break;
				}
								
				// Check selections
				selectedFlags = new boolean [ messageList.size() ];
				selectionCount = getSelectedCount(selectedFlags);
				
				if (selectionCount <= 0) {
					Alert a = ConnectionState.errorAlert(Messages.get(71), 3000);
					EMCL3.display.setCurrent(a, messageList);
					while (EMCL3.display.getCurrent() != a) ConnectionState.sleep(5);
					break;
				}
				
				if (c == EMCL3.app.deleteLocalCommand) {
					selectedFlags = new boolean [ messageList.size() ];
					selectionCount = getSelectedCount(selectedFlags);
					
					// Folder is not -1 here, so OK in state 52 leads to state 6 (local delete).
					EMCL3.display.setCurrent(buildScreen((byte)52, "", Messages.format(19, new String [] { String.valueOf(selectionCount), String.valueOf(FileState.folderName(folder, false)) })
					, AlertType.CONFIRMATION));
					break;
				}
				if (c == EMCL3.app.moveCommand) {
					
					// Choose target folder
					EMCL3.display.setCurrent(createScreen((byte)12, null));
					break;
				}
				if (c == EMCL3.app.markReadCommand) {
					// Screen 14 sets state 14, which run sends to applyToSelected action 6 with
					// this flag.
					targetFlag = 256;
					EMCL3.display.setCurrent(createScreen((byte)14, ""));
					new Thread(this).start();
					break;
				}
				if (c == EMCL3.app.markUnreadCommand) {
					targetFlag = 128;
					EMCL3.display.setCurrent(createScreen((byte)14, ""));
					new Thread(this).start();
				}
				break;
				
			case 12:
				if (c == EMCL3.app.backCommand) {
					
					// Return
					EMCL3.display.setCurrent(createScreen((byte)11, FileState.folderName(folder, false)));
					break;
				}
				if (c == EMCL3.app.selectCommand) {
					// The target list index maps to the folder code stored by createTypeList.
					selectedCode = selectionCodes[messageList.getSelectedIndex()];
					
					EMCL3.display.setCurrent(createScreen((byte)13, ""));
					new Thread(this).start();
				}
				break;
				
			// State 50 is the password box. Back abandons the task; OK stores the password in the
			// SMTP field for mode 3 and in the incoming field otherwise.
			case 50:
				if (c == EMCL3.app.backCommand) {
					if (progressTracker != null) {
						progressTracker.stopAndRestore(null);
						progressTracker = null;
					}
					
					alert = null;
					returnToMenu();
					returnScreen = false;
					break;
				}
				if (c == EMCL3.app.okCommand) {
					
					// Get user input box contents
					if (mode != 1 && mode != 4 && mode != 2)
						EMCL3.app.settings.smtpPassword = inputBox.getString();
					else
						EMCL3.app.settings.password = inputBox.getString();
					
					inputBox = null;
					
					// Process it
					form = (Form)createScreen(mode, "");
					state = 126;

					if (progressTracker != null)
						progressTracker.resume();
						
					new Thread(this).start();
				}
				break;
				
			case 51:
				// Both branches drop the protocol objects and streams; only disconnect also closes
				// the connection.
				if (c == EMCL3.app.disconnectCommand) {
					
					// Show busy screen
					EMCL3.display.setCurrent(form);
					Alert a = ConnectionState.busyAlert(Messages.get(132), 30000);
					EMCL3.display.setCurrent(a, form);
					while (EMCL3.display.getCurrent() != a) ConnectionState.sleep(5);
					
					// Logout
					releaseProtocols();
					closeStreams();
					ConnectionState.disconnect();
				} else {
					
					// Don't logout
					releaseProtocols();
					closeStreams();
				}
				
				// Go to main screen
				EMCL3.activeScreen = null;
				
				// Rebuild the inbox list after changes
				if (completedCount > 0 && (mode == 1 || mode == 4 || mode == 3 || mode == 2)) {
					EMCL3.itemList = new ItemListScreen(1, false);
				}
				
				// Mode 4 has already shown its summary, and a failed run shows none.
				if (summaryAlert != null && mode != 4 && !failed) {
					EMCL3.display.setCurrent(summaryAlert, EMCL3.app.mainScreen());							
					while (EMCL3.display.getCurrent() != summaryAlert)
						ConnectionState.sleep(5);
					
					// Pause for duration (close on screen loss)
					long startTime = System.currentTimeMillis();
					while ((System.currentTimeMillis() - startTime) < summaryAlert.getTimeout() && EMCL3.display.getCurrent() == summaryAlert)
						ConnectionState.sleep(5);
					
					summaryAlert = null;
				} else
					EMCL3.display.setCurrent(EMCL3.app.mainScreen());
				
				failed = false;
				// Returning true makes the end of this method release all task data.
				returnScreen = true;
				break;
				
			case 52:
			case 125:
				// In state 52 a progress screen for local (6) or server (5) delete is shown before
				// the thread starts; in state 125 the thread continues the download already
				// queued.
				if (c == EMCL3.app.okCommand) {
					if (state != 125) {
						if (folder != -1)
							EMCL3.display.setCurrent(createScreen((byte)6, ""));
						else
							EMCL3.display.setCurrent(createScreen((byte)5, ""));
					}
					
					// Resume now
					new Thread(this).start();
					break;
				}
				// No in state 52 returns to the list it came from. No in state 125 abandons the
				// download and drops the identifier lists before asking whether to disconnect.
				if (c == EMCL3.app.noCommand) {
					if (state != 125) {
						if (folder != -1) {
							alert = null;
							selectNone(messageList);
							EMCL3.display.setCurrent(createScreen((byte)11, FileState.folderName(folder, false)));
							break;
						}
						
						EMCL3.display.setCurrent(createScreen((byte)8, Messages.get(145)));
						break;
					}
					
					if (mode != 8) {
						
						// Logout
						releaseProtocols();
						
						selectedKeys = null; uids = null; doneKeys = null; pendingKeys = null; System.gc();
						returnToMenu();
						break;
					}
					
					EMCL3.display.setCurrent(createScreen((byte)8, Messages.get(145)));
				}
				break;

			default:
				break;
		}
		
		// Discard thread state
		if (returnScreen)
			reset(true);
		
		return returnScreen;
	}

	/**
	Get email message headers
	*/
	private void fetchMessages() throws AlertException {
		// Mode 2 step: fetches the header of each queued key, turns it into a Record with state 1,
		// and adds it to messages, protocolMessages and the list. Any failure is rethrown as text
		// 129. The finally block sets state 8 and shows how many headers were fetched.
		ConnectionState.aborted = false;
		completedCount = 0;
		
		// Status bar
		int count = 0;
		int total = 0;
		try
		{
			createScreen((byte)8, Messages.get(145));
			
			total = queuedCount;
			
			if (uids != null)
			{
				// Clear old list
				messages = new Vector();
				protocolMessages = new Vector();
				
				try
				{
					int messageIndex = -1;
					
					// Show progress form
					if (progressTracker != null)
						progressTracker.stopAndRestore(form);
					else
						EMCL3.display.setCurrent(form);
						
					// Fill out initial status
					updateProgress(total, count, accountLabel, Messages.format(0, new String [] { String.valueOf(count), String.valueOf(total), String.valueOf(totalCount) }));
	
					// Stops early when the user aborts; the keys already listed stay on the
					// screen.
					for (int i=0; i < pendingKeys.size() && !ConnectionState.aborted; i++)
					{
						String unseen = (String)pendingKeys.elementAt(i);
						
						// With IMAP UIDs the header is fetched by UID, so the index only has to be
						// non-negative; otherwise it is the key's position in uids.
						if (EMCL3.app.settings.useUids && !EMCL3.app.settings.pop3)
							messageIndex++;
						else
							messageIndex = indexOf(uids, unseen);
						
						if (messageIndex > -1)
						{
							FileState head;
							
							if (usePrimaryProtocol)
							{
								head = new FileState(true);
								
								if (useBatch)
									head = primaryProtocol.fetchHeaderByUid(head, unseen, true);
								else
									head = primaryProtocol.fetchHeader(head, messageIndex + 1);
							}
							else
								head = secondaryProtocol.fetchHeader(messageIndex + 1);
								
						
							// The parsed date is set on the record after fillRecord, so it
							// replaces whatever fillRecord stored there.
							long msgDate = ConnectionState.parseDate(head.date);
							
							Record m = new Record();
							m.state = 1;
							
							head.storageFormat = EMCL3.app.settings.pop3;
							head.encoding = EMCL3.encoding;
							
							// Read to find header fields
							head.fillRecord(m);
							m.date = msgDate;
							
							// Flag 64 marks a multipart message.
							if (head != null && head.contentType != null && head.contentType.indexOf("multipart") > -1)
								Record.setFlag(m, 64);
							
							m.uid = unseen;
							messages.addElement(m);
							
							// Keep protocol message
							protocolMessages.addElement(head);
	
							// Add to current screen
							ItemListScreen.updateCurrentItem(messageList, false, true, m);
						}
						count++;
						updateProgress(total, count, accountLabel, Messages.format(0, new String [] { String.valueOf(count), String.valueOf(total), String.valueOf(totalCount) }));
					}							
				}
				catch (Exception e)
				{
					throw new AlertException(e.getMessage());
				}
				finally
				{
					// Return to main list
					createScreen((byte)8, Messages.get(145));
					
					pendingKeys = null; System.gc();
				}
			}
		}
		catch (Exception e)
		{
			// Whatever failed, the caller sees the generic failure text 129.
			throw new AlertException(Messages.get(129));
		}
		finally
		{
			System.gc();
			statusText = null;
			
			if (count >= 0)
			{
				state = 8;
				
				Alert a = ConnectionState.errorAlert(Messages.format(144, new String[] { String.valueOf(count) }), 3000);
				EMCL3.display.setCurrent(a, messageList);
				while (EMCL3.display.getCurrent() != a) ConnectionState.sleep(5);
				long startTime = System.currentTimeMillis();
				while (EMCL3.display.getCurrent() == a && (System.currentTimeMillis() - startTime) < a.getTimeout()) ConnectionState.sleep(5);
			}
		}
	}

	/**
	Delete, move or flag the selected local messages
	*/
	private void applyToSelected(int action, Vector messages, boolean [] selections, int arg1, int arg2)
	{
		// Applies action 4 (delete), 5 (move from folder arg1 to arg2) or 6 (set flag arg1) to
		// each selected record, removes or redraws the matching inbox entry, and updates the
		// progress form. The page offset is then clamped, the folder list rebuilt, and a
		// 1.5-second result alert shown.
		ConnectionState.aborted = false;
		
		// Progress screen
		EMCL3.display.setCurrent(form);
		
		Vector inboxList = null;
		List inboxScreen = null;
		
		if (EMCL3.itemList != null)
		{
			inboxList = ConnectionState.inboxItems;
			inboxScreen = EMCL3.itemList.getMainList();
		}
		
		String task = null;
		switch (action)
		{
			case 4:
				task = Messages.get(17);
				break;
				
			case 5:
				task = Messages.format(127, new String [] { FileState.folderName(arg2, false) });
				break;
				
			case 6:
				if (arg1 == 256)
					task = Messages.get(181);
				else if (arg1 == 128)
					task = Messages.get(182);
					
				break;

			default:
				break;
		}
		
		// Update status of total
		updateProgress(selectionCount, 0, task, Messages.format(164, new String [] { "0", String.valueOf(selectionCount) }));
		int count = 0;
		
		int skipped = 0;
		// selections and messages are parallel, so index i picks the record for list row i.
		for (int i=0; i < selections.length && !ConnectionState.aborted; i++)
		{
			if (selections[i])
			{
				Record m = (Record)messages.elementAt(i);
				
				switch (action)
				{
					case 4:
						FileState.delete(m, folder);
						
						if (EMCL3.itemList != null)
						{
							// When the record is also in the inbox list, it is removed there too;
							// an empty inbox loses its commands.
							int deletedIndex = m.indexIn(inboxList);
							if (deletedIndex != -1)
							{
								inboxList.removeElementAt(deletedIndex);
								inboxScreen.delete(deletedIndex);
								if (inboxScreen.size() <= 0)
									EMCL3.itemList.removeAllCommands();
							}
						}
						break;
	
					case 5:
						try
						{
							Record.move(arg1, arg2, m);
							
							if (EMCL3.itemList != null)
							{
								int deletedIndex = m.indexIn(inboxList);
								if (deletedIndex != -1)
								{
									inboxList.removeElementAt(deletedIndex);
									inboxScreen.delete(deletedIndex);
									if (inboxScreen.size() <= 0)
										EMCL3.itemList.removeAllCommands();
								}
							}
						}
						catch (Exception e) { continue; }
						break;
						
					case 6:
						// Clears the read, unread and 131072 flags before setting the chosen one,
						// so exactly one of read or unread remains.
						m.removeFlag(128);
						m.removeFlag(256);
						m.removeFlag(131072);
						m.addFlag(arg1);
						
						// Read (256) gives state 0; unread gives state 1 and sets flag 131072
						// again.
						int msgToState = 1;
						if (arg1 == 256)
							msgToState = 0;
						else
							m.addFlag(131072);
							
						// Change status of flag now
						try 
						{
							m.state = (byte)msgToState;
							Record.update(m, folder);
							
							// Update UI
							if (EMCL3.itemList != null)
							{
								int updateIndex = m.indexIn(inboxList);
								if (updateIndex != -1)
								{
									// Sets the state on the inbox entry at that index and redraws
									// its row.
									m = (Record)inboxList.elementAt(updateIndex);
									m.state = (byte)msgToState;
									ItemListScreen.addItem(inboxScreen, false, updateIndex, m);
									m = null;
								}
							}
						} 
						catch (Exception e) { continue; }
						break;

					default:
						break;
				}
				
				// Update count
				count++;
				// count leaves out messages whose move or flag update threw.
				updateProgress(selectionCount, count, task, Messages.format(164, new String [] { String.valueOf(count), String.valueOf(selectionCount) }));
			}
		}
		
		// Make sure not paged beyond
		pageOffset = Record.clampOffset(folder, pageOffset);
		
		EMCL3.display.setCurrent(createScreen((byte)11, FileState.folderName(folder, false)));
		
		String alertText = null;
		switch (action)
		{
			case 4:
				EMCL3.updateFolders();
				alertText = Messages.format(91, new String [] { String.valueOf(count), String.valueOf(FileState.folderName(folder, false)) });
				break;
				
			case 5:
				alertText = Messages.format(92, new String [] { String.valueOf(count), String.valueOf(FileState.folderName(arg2, false)) });
				break;
				
			case 6:
				if (arg1 == 256)
					alertText = Messages.format(93, new String [] { String.valueOf(count) });
				else
					alertText = Messages.format(134, new String [] { String.valueOf(count) });
				break;

			default:
				break;
		}
		
		// Confirmation
		EMCL3.display.setCurrent(form);
		// The local alert variable shadows the alert field, so run's alert handling is not
		// affected.
		Alert alert = ConnectionState.infoAlert(alertText, 1500);
		EMCL3.display.setCurrent(alert, form);
		while (EMCL3.display.getCurrent() != alert) ConnectionState.sleep(5);
		
		long startTime = System.currentTimeMillis();
		while (EMCL3.display.getCurrent() == alert && (System.currentTimeMillis() - startTime) < alert.getTimeout()) ConnectionState.sleep(5);
		
		// Clearing messageList makes createScreen build a new messages vector and list from
		// storage.
		messageList = null;
		EMCL3.display.setCurrent(createScreen((byte)11, FileState.folderName(folder, false)));
	}
		
	/**
	Deletes on server, downloads or flags the selected messages
	*/
	private void runBatch(int mode, String [] uids, int [] sizes, Vector selectedKeys, byte flag) throws Exception
	{
		// The mode parameter shadows the field: 1 deletes on the server, 2 downloads, 3 sets
		// server flag flag. It walks the selectedFlags and messages fields, not its parameters.
		// The finally block removes handled rows (except for flags), sets statusText, expunges
		// after an IMAP delete, and stores downloaded identifiers as known.
		int count = 0;
		Vector sentList = null;
		Vector selectedIndex = new Vector();
		
		try
		{
			ConnectionState.aborted = false;
			EMCL3.display.setCurrent(currentScreen());
			
			String batchHeader = null;
			switch (mode)
			{
				case 1:
					batchHeader = Messages.get(21);
					break;
					
				case 2:
					batchHeader = accountLabel;
					sentList = new Vector();
					break;
					
				case 3:
					if (flag == 1)
						batchHeader = Messages.get(181);
					else if (flag == 2)
						batchHeader = Messages.get(182);
					break;

				default:
					break;
			}
			
			// Update status display
			count = 0;			
			// Selected count, shown as both the current total and the length in the progress text.
			int length = selectionCount;
			switch (mode)
			{
				case 1:
				case 3:
					updateProgress(selectionCount, count, batchHeader,  Messages.format(164, new String[] { String.valueOf(count), String.valueOf(length) }));
					break;
					
				case 2:
					updateProgress(selectionCount, count, batchHeader,  Messages.format(172, new String[] { String.valueOf(count), String.valueOf(selectionCount), String.valueOf(length) }));
					break;

				default:
					break;
			}
	
			for (int i=0; i < selectedFlags.length && !ConnectionState.aborted; i++)
			{
				if (selectedFlags[i])
				{
					Record m = null;
					String unseen = ((Record)messages.elementAt(i)).uid;
	
					// Looks up the record by UID; it is used only by the flag branch.
					m = findMessage(messages, unseen);
					
					// Index of the message on the server
					int selectionIndex = indexOf(uids, unseen);
					
					boolean largeMessage = false;
					
					switch (mode)
					{
						case 1:
							// Forced update, so the message is deleted on the server whatever its
							// size or the settings say.
							updateRemoteFlag(unseen, selectionIndex, true);
							break;
		
						case 2:
							// Stores the message locally and sets the server flag the settings ask
							// for.
							transferOne(unseen, selectionIndex, false);
							
							Record.countNew(1);
							
							// Update list of downloaded messages
							sentList.addElement(unseen);
							completedCount++;
							break;
							
						case 3:
							// Flag 1 clears unread (128), sets read (256) and state 0; flag 2 does
							// the reverse with state 1, and the row icon is redrawn.
							if (EMCL3.app.settings.useUids)
								primaryProtocol.setFlagByUid(unseen, flag);
							else
								primaryProtocol.setFlag(selectionIndex + 1, flag);
							
							if (flag == 1)
							{
								Record.clearFlag(m, 128);
								Record.setFlag(m, 256);
								m.state = 0;
							}
							else if (flag == 2)
							{
								Record.clearFlag(m, 256);
								Record.setFlag(m, 128);
								m.state = 1;
							}
								
							// Update screen
							messageList.set(i, messageList.getString(i), EMCL3.iconFor(m));
							m = null;
							break;

						default:
							break;
					}
					// Handled rows are recorded so the finally block can remove them after the
					// loop.
					selectedIndex.addElement(new Integer(i));
					count++;
					
					// Update total
					switch (mode)
					{
						case 1:
						case 3:
							updateProgress(selectionCount, count, batchHeader,  Messages.format(164, new String[] { String.valueOf(count), String.valueOf(length) }));
							break;
							
						case 2:
							updateProgress(selectionCount, count, batchHeader,  Messages.format(172, new String[] { String.valueOf(count), String.valueOf(selectionCount), String.valueOf(length) }));
							break;

						default:
							break;
					}
				}
			}
		}
		catch (AlertException e)
		{
			throw new AlertException(e.getMessage());
		}
		finally
		{
			// Remove handled messages from the list
			if (mode != 3 && selectedIndex != null)
			{
				// Removal goes from the highest index down so earlier indices stay valid; with
				// rows 2 and 5 handled, row 5 goes first and row 2 still points at the right item.
				for (int i=selectedIndex.size() - 1; i >= 0; i--)
				{
					messageList.delete(((Integer)selectedIndex.elementAt(i)).intValue());
					messages.removeElementAt(((Integer)selectedIndex.elementAt(i)).intValue());
					protocolMessages.removeElementAt(((Integer)selectedIndex.elementAt(i)).intValue());
				}
			}
	
			System.gc();
			
			// Clean out selections
			selectNone(messageList);
	
			// Update status text
			switch (mode)
			{
				case 1:
					statusText = Messages.format(18, new String [] { String.valueOf(count) });
					break;
					
				case 2:
					statusText = Messages.format(2, new String [] { String.valueOf(count) });
					break;
	
				case 3:
					if (flag == 1)
						statusText = Messages.format(93, new String [] { String.valueOf(count) });
					else
						statusText = Messages.format(134, new String [] { String.valueOf(count) });
					break;

				default:
					break;
			}
			
			// On IMAP the deletes only take effect after expunge; POP3 needs no extra call here.
			if (!EMCL3.app.settings.pop3 && mode == 1)
				primaryProtocol.expunge();
			
			// Remember the downloaded identifiers
			if (sentList != null)
				EMCL3.app.settings.updateKnownUids(selectedKeys, sentList, uids);
		}
	}

	/**
	Sends the messages waiting in the outbox
	*/
	public void deleteMessages() throws RecordStoreException, AlertException, IOException
	{
		// Sends the outbox, from the last record to the first. Each record needs at least one
		// recipient; to and cc are sent in one call and bcc in a separate one, then the record
		// moves from folder 5 to folder 3, leaves the inbox list and is stored. A failure on one
		// record is shown and counted, and the loop goes on. The method always ends by throwing an
		// AlertException holding the result.
		AlertException alert = null;
		statusText = null;
		
		boolean allOne = false;
		int errors = 0;
		int count = 0;
		int processed = 0;
		int total = 1;
		
		try
		{
			int minimumIndex = 0;
			
			// Clear visuals
			updateProgress(-1, -1, accountLabel, null);
			
			Vector selected = null;
			
			// Without a single record, every record in folder 5 is loaded and total becomes their
			// count.
			if (currentMessage == null)
			{
				allOne = true;
				selected = new Vector();
				Record.loadAll(5, selected);
				total = selected.size();
			}
	
			System.gc();
			
			statusText = Messages.format(1, new String [] { String.valueOf(processed), String.valueOf(total) });
			updateProgress(total, processed, null,  statusText);
	
			// Update status display
			if (progressTracker != null)
				progressTracker.stopAndRestore(form);
			else
				EMCL3.display.setCurrent(form);
			
			// minimumIndex is 0, so the loop covers every loaded record unless aborted.
			for (int i=total - 1; i >= minimumIndex && !ConnectionState.aborted; i--)
			{
				if (allOne)
					currentMessage = (Record)selected.elementAt(i);
	
				currentRequest = FileState.load(currentMessage, 4, 5);
				
				if (ConnectionState.aborted)
					break;
				
				try
				{
					// A message needs at least one recipient
					if (currentRequest.to.length() <= 0 && currentRequest.cc.length() <= 0 && currentRequest.bcc.length() <= 0)
						throw new AlertException(Messages.format(169, new String[] { Messages.get(104) }));
					
					// The first call sends to the to and cc recipients; the bcc call runs only
					// when there are bcc recipients.
					if (currentRequest.to.length() > 0 || currentRequest.cc.length() > 0)
						SmtpProtocol.send(EMCL3.app.settings, currentRequest, currentMessage, false);
					
					if (currentRequest.bcc != null && currentRequest.bcc.length() > 0)
						SmtpProtocol.send(EMCL3.app.settings, currentRequest, currentMessage, true);
						
					currentRequest.fillRecord(currentMessage);
					currentMessage.date = System.currentTimeMillis();
					// Moving to folder 3 happens only after both sends returned.
					Record.move(5, 3, currentMessage);
									
					// Remove from the shown list
					if (EMCL3.itemList != null)
					{
						List mainList = EMCL3.itemList.getMainList();
						Vector inboxList = ConnectionState.inboxItems;
						
						int deletedIndex = currentMessage.indexIn(inboxList);
						if (deletedIndex >= 0 && deletedIndex < inboxList.size())
						{
							inboxList.removeElementAt(deletedIndex);
							mainList.delete(deletedIndex);
						}
						
						if (mainList.size() <= 0)
							EMCL3.itemList.removeAllCommands();
					}
					
					// Finished sending
					FileState.store(currentRequest, currentMessage, 3, true, false, -1L, false, null);
					count++;
				}
				catch (AlertException e)
				{
					if (e.getMessage() != null)
					{
						Alert a = ConnectionState.errorAlert(e.getMessage(), 3000);
						EMCL3.display.setCurrent(a, form);
						while (EMCL3.display.getCurrent() != a) ConnectionState.sleep(5);
						long startTime = System.currentTimeMillis();
						while ((System.currentTimeMillis() - startTime) < 3000L && EMCL3.display.getCurrent() == a) ConnectionState.sleep(5);
	
						// Only errors with a message are counted; the loop continues with the next
						// record.
						errors++;
					}
				}
				
				// Update status
				processed++;
				statusText = Messages.format(1, new String [] { String.valueOf(processed), String.valueOf(total) });
				updateProgress(total, processed, null,  statusText);
				
				// Clean up
				System.gc();
			}
		}
		catch (Exception e)
		{
			alert = new AlertException(e.getMessage());
		}
		finally
		{
			statusText = null;
			EMCL3.updateFolders();
			System.gc();
		}
	
		// Any per-record failure gets one extra alert once the loop is done.
		if (errors > 0 && alert == null)
		{
			Alert a = ConnectionState.errorAlert(Messages.get(130), 3000);
			EMCL3.display.setCurrent(a, form);
			while (EMCL3.display.getCurrent() != a) ConnectionState.sleep(5);
			long startTime = System.currentTimeMillis();
			while ((System.currentTimeMillis() - startTime) < a.getTimeout() && EMCL3.display.getCurrent() == a) ConnectionState.sleep(5);
		}
	
		// With 3 sent of 3 the result is confirmation text 95; with 2 of 3 it is text 1 with "2"
		// and "3". run shows the confirmation type as an info alert.
		if (count == total && alert == null)
			alert = new AlertException(Messages.format(95, new String[] { String.valueOf(count) }), AlertType.CONFIRMATION, 1500);
		else if (alert == null)
			alert = new AlertException(Messages.format(1, new String[] { String.valueOf(count), String.valueOf(total) }));
	
		if (alert != null)
			throw alert;
	}

	/**
	Counts identifiers that are not in the skip list
	*/
	public int countUnlisted(String [] uids, Vector skip) throws Exception
	{
		// Counts identifiers not present in skip, where a null skip counts them all. An abort
		// throws a plain Exception so the caller stops.
		int unlisted = 0;
		
		if (uids != null)
		{
			for (int i=0; i < uids.length && !ConnectionState.aborted; i++)
			{
				if (skip == null || !skip.contains(uids[i]))
					unlisted++;
			}
		}
		
		if (ConnectionState.aborted)
			throw new Exception();
		
		return unlisted;
	}
	
	/**
	Picks the newest unlisted identifiers, up to the number of messages to fetch
	*/
	private Vector selectBatch(String [] uids, Vector skip, int [] sizes) throws Exception
	{
		// Walks uids from the end (newest) and takes up to maxMessages identifiers not in skip,
		// adding their sizes to batchBytes. Sizes over 56320 count as 5120. Example: maxMessages
		// 2, uids a, b, c with sizes 1000, 60000, 2000 gives c then b and batchBytes 2000 + 5120 =
		// 7120. It returns null when uids or sizes are null, and throws if aborted.
		batchBytes = 0;
		
		if (uids != null && sizes != null)
		{
			int fetchRemaining = EMCL3.app.settings.maxMessages;
			Vector selected = new Vector();
			
			// Break at number of messages to fetch, or last item in list
			for (int i=uids.length - 1; i >= 0 && fetchRemaining > 0 && !ConnectionState.aborted; i--)
			{
				if (skip == null || !skip.contains(uids[i]))
				{
					// Large messages count with a fixed size
					int msize = sizes[i];
					if (msize > 56320)
						msize = 5120;
					
					batchBytes += msize;
					selected.addElement(uids[i]);
					fetchRemaining--;
				}
			}
			
			System.gc();
			
			if (ConnectionState.aborted)
				throw new Exception();
			
			return selected;
		}
		
		return null;
	}
	
	// State interaction

	/**
	Connection and settings
	*/
	public void prepare() throws AlertException {
		// Chooses SMTP, IMAP or POP3 from mode and settings. Sending needs a given record or at
		// least one record in folder 5, else it throws text 4; receiving prepares the connection
		// first. checkFields(false) throws on incomplete settings. The label is the user name part
		// before the at sign, then an at sign and the host, or the SMTP host alone when SMTP auth
		// is off. POP3 also turns UID use off in the settings.
		deleteMode = (mode == 3);
		usePrimaryProtocol = !deleteMode && !EMCL3.app.settings.pop3;
		useBatch = EMCL3.app.settings.useUids && usePrimaryProtocol;

		// Check for messages to send
		if (deleteMode) {
			boolean fetch = (currentMessage != null);
			if (!fetch)
				fetch = (Record.count(5) > 0);
			if (!fetch)
				throw new AlertException(Messages.get(4));
		} else {
			ConnectionState.prepareConnection();
		}
		
		checkFields(false);
		
		accountLabel = ConnectionState.textBefore(EMCL3.app.settings.username, "@") + "@" + EMCL3.app.settings.host;
			
		if (deleteMode) {
			if (EMCL3.app.settings.smtpAuth)
				accountLabel = ConnectionState.textBefore(EMCL3.app.settings.smtpUsername, "@") + "@" + EMCL3.app.settings.smtpHost;
			else
				accountLabel = EMCL3.app.settings.smtpHost;
				
			// Connect
			SmtpProtocol.open(EMCL3.app.settings);
		} else if (usePrimaryProtocol) {
			primaryProtocol = new ImapProtocol(ConnectionState.transport);
			primaryProtocol.open(EMCL3.app.settings);
		} else {
			EMCL3.app.settings.useUids = false;
			secondaryProtocol = new Pop3Protocol(ConnectionState.transport);
			secondaryProtocol.open(EMCL3.app.settings);
		}
		
		// Clear visuals
		updateProgress(-1, -1, accountLabel, null);
	}

	/**
	 * Logs in with the protocol chosen by prepare, so prepare must run first. With SMTP auth and a
	 * blank SMTP user name, the incoming user name and password are copied over before the login.
	 */
	private void saveChanges() throws AlertException, IOException
	{
		if (deleteMode)
		{
			// Use incoming account if no SMTP user is given
			if (EMCL3.app.settings.smtpAuth && EMCL3.app.settings.smtpUsername.trim().length() == 0)
			{
				EMCL3.app.settings.smtpUsername = EMCL3.app.settings.username;
				EMCL3.app.settings.smtpPassword = EMCL3.app.settings.password;
			}
			
			SmtpProtocol.login(EMCL3.app.settings);
		}
		else if (usePrimaryProtocol)
			primaryProtocol.login(EMCL3.app.settings);
		else
			secondaryProtocol.login(EMCL3.app.settings);
			
		// Clear visuals
		updateProgress(-1, -1, accountLabel, null);
	}
	
	/** 
	Fetch unique identifiers on server
	*/
	public void loadLists() throws Exception, IOException, AlertException, RecordStoreException, RecordStoreFullException
	{
		// IMAP with UIDs reads all UIDs and their sizes, then replaces totalCount with the
		// server's new count. IMAP without UIDs reads sizes by position range. POP3 lists
		// identifiers and sizes. Then it loads the known identifiers, counts the unknown ones and
		// picks the queue with selectBatch.
		if (usePrimaryProtocol)
		{
			if (useBatch)
			{
				totalCount = primaryProtocol.messageCount();
	
				// Fetch identifiers of all messages
				uids = primaryProtocol.fetchUids(0, totalCount, totalCount);
				
				if (uids != null)
					messageSizes = parseInts(primaryProtocol.fetchSizes(uids));
				else
					messageSizes = null;
	
				totalCount = primaryProtocol.newCount();
			}
			else
			{
				totalCount = primaryProtocol.messageCount();
	
				uids = primaryProtocol.fetchUids(0, totalCount, totalCount);
	
				messageSizes = parseInts(primaryProtocol.fetchSizeRange(0, totalCount));
			}
		}
		else
		{
			totalCount = secondaryProtocol.messageCount();
	
			uids = secondaryProtocol.list(0, totalCount, true);
			messageSizes = parseInts(secondaryProtocol.list(0, totalCount, false));
		}
	
		// Get already known identifiers
		selectedKeys = EMCL3.app.settings.knownUids();
		
		if (!useBatch)
			matchCount = countUnlisted(uids, selectedKeys);
		else
			matchCount = primaryProtocol.newCount();
		
		pendingKeys = selectBatch(uids, selectedKeys, messageSizes);
		
		// Initial number in queue
		queuedCount = ((pendingKeys != null) ? pendingKeys.size() : 0);
	}

	/**
	Downloads the pending messages one by one
	*/
	public void processPending() throws RecordStoreFullException, RecordStoreException, AlertException, IOException
	{
		// Downloads queued keys in order. Each key leaves pendingKeys and joins doneKeys right
		// after its transfer, so the finally block stores exactly the identifiers handled even
		// when a later key fails. Header-only (large) messages count as failCount. The finally
		// block builds summaryAlert and clears the identifier lists.
		boolean bell = false;
		
		// Status bar
		int count = 0;
		int sentCount = 0;
		int failCount = 0;
		
		try
		{
			System.gc();
			doneKeys = new Vector();
			
			if (queuedCount >= count && queuedCount > 0)
			{
				// Fill out initial status
				statusText = Messages.format(172, new String [] { String.valueOf(count), String.valueOf(queuedCount), String.valueOf(totalCount) });
				updateProgress(queuedCount, count, accountLabel, statusText);
			}
	
			int commandIndex = -1;
			
			// Add progress form
			if (progressTracker != null)
				progressTracker.stopAndRestore(form);
			else
				EMCL3.display.setCurrent(form);
				
			while (pendingKeys != null && !pendingKeys.isEmpty() && !ConnectionState.aborted)
			{
				String pendingKey = (String)pendingKeys.firstElement();
				
				boolean skipped;
				// transferOne returns true when only the header was stored.
				skipped = transferOne(pendingKey, indexOf(uids, pendingKey), false);
				
				pendingKeys.removeElementAt(0);
				doneKeys.addElement(pendingKey);
				
				Record.countNew(1);
				if (skipped)
					failCount++;
				else
					sentCount++;
					
				// Update status and markers
				count++;
				statusText = Messages.format(172, new String [] { String.valueOf(count), String.valueOf(queuedCount), String.valueOf(totalCount) });
				updateProgress(queuedCount, count, null, statusText);
				
				skipped = false;
			}
		}
		catch (AlertException e)
		{
			// After a download error the summary is dropped unless the user had aborted.
			bell = true;
			throw new AlertException(Messages.get(129));
		}
		finally
		{
			completedCount = sentCount + failCount;
			
			// Nothing handled gives text 148; all complete gives info text 2; otherwise text 90
			// with complete and header-only counts, so 3 whole and 1 large gives "3" and "1".
			if ((sentCount + failCount) <= 0)
				summaryAlert = ConnectionState.errorAlert(Messages.get(148), 3000);
			else if (failCount <= 0 && sentCount > 0)
				summaryAlert = ConnectionState.infoAlert(Messages.format(2, new String [] { String.valueOf(sentCount) }), 1500);
			else if (failCount >= 0)
				summaryAlert = ConnectionState.errorAlert(Messages.format(90, new String [] { String.valueOf(sentCount), String.valueOf(failCount) }), 3000);
			
			if (bell && !ConnectionState.aborted)
				summaryAlert = null;
	
			// Done identifiers are saved as known so later runs do not queue them again.
			EMCL3.app.settings.updateKnownUids(selectedKeys, doneKeys, uids);
					
			selectedKeys = null;
			uids = null;
			doneKeys = null;
			pendingKeys = null;
			System.gc();
		}
	}

	/**
	 * Messages up to 51200 bytes are fetched whole; larger ones only by header, with placeholder
	 * text and flag 262144. So 51200 bytes is fetched whole and 51201 is not. The record gets
	 * flags 128 and 131072, flag 4 when complete, and state 3 for IMAP or 2 for POP3. It is stored
	 * in folder 1, then the server flag is updated. The result says whether the message was large.
	 */
	private boolean transferOne(String pendingKey, int pendingIndex, boolean mailboxUploadOnly) throws RecordStoreException, AlertException, IOException
	{
		FileState head;
	
		// Small messages are fetched whole, large ones by header only
		if (messageSizes[pendingIndex] <= 51200)
		{
			if (usePrimaryProtocol)
			{
				if (useBatch)
					head = primaryProtocol.fetchMessage(pendingKey, messageSizes[pendingIndex], true);
				else
					head = primaryProtocol.fetchMessage(String.valueOf(pendingIndex + 1), messageSizes[pendingIndex], false);
			}
			else
				head = secondaryProtocol.fetchMessage(pendingIndex + 1, messageSizes[pendingIndex]);
		}
		else if (usePrimaryProtocol)
		{
			head = new FileState(true);
			
			if (useBatch)
				head = primaryProtocol.fetchHeaderByUid(head, pendingKey, true);
			else
				head = primaryProtocol.fetchHeader(head, pendingIndex + 1);
		}
		else
			head = secondaryProtocol.fetchHeader(pendingIndex + 1);
		
		boolean largeMessage = false;
		
		// Create inbox entry
		Record unread = new Record();
		unread.state = 1;
		Record.setFlag(unread, 128);
		Record.setFlag(unread, 131072);
		Record.clearFlag(unread, 4);
		
		// Read to find header line 
		head.fillRecord(unread);
		unread.uid = pendingKey;
		unread.date = ConnectionState.parseDate(head.date);
		// This overwrites the state 1 set at creation, after fillRecord has run.
		unread.state = (usePrimaryProtocol) ? (byte)3 : (byte)2;
		
		head.storageFormat = !usePrimaryProtocol;
		head.encoding = EMCL3.encoding;
	
		if (messageSizes[pendingIndex] > 51200)
		{
			head.placeholderText = Messages.get(3);
			unread.addFlag(262144);
			largeMessage = true;
		}
		else
			Record.setFlag(unread, 4);
		
		// Attachment flag 64 is set only for messages fetched whole.
		if (head.hasAttachments && !largeMessage)
			Record.setFlag(unread, 64);
	
		FileState.store(head, unread, 1, largeMessage, !usePrimaryProtocol, -1L, true, null);
		head.hasAttachments = false;
	
		updateRemoteFlag(pendingKey, pendingIndex, mailboxUploadOnly);
	
		return largeMessage;
	}

	/**
	Flags one message on server
	*/
	private void updateRemoteFlag(String pendingKey, int pendingIndex, boolean isForced) throws IOException, AlertException
	{
		// The same 51200-byte threshold as transferOne decides whether the message is large.
		boolean sentBackground;
		sentBackground = (messageSizes[pendingIndex] > 51200);
	
		// Large messages are left unchanged on the server, unless the delete is forced
		if (isForced || !sentBackground)
		{
			// Delete on the server when the settings ask for it or the call is forced: IMAP flag 3
			// or a POP3 delete. Otherwise IMAP only gets flag 1, and POP3 is left unchanged.
			if (EMCL3.app.settings.deleteFromServer || isForced)
			{
				if (usePrimaryProtocol)
				{
					if (useBatch)
						primaryProtocol.setFlagByUid(pendingKey, (byte)3);
					else
						primaryProtocol.setFlag(pendingIndex + 1, (byte)3);
				}
				else
				{
					secondaryProtocol.delete(pendingIndex + 1);
				}
			}
			else if (usePrimaryProtocol)
			{
				if (useBatch)
					primaryProtocol.setFlagByUid(pendingKey, (byte)1);
				else
					primaryProtocol.setFlag(pendingIndex + 1, (byte)1);
			}
		}
	}

	/**
	Take messages up to a byte limit, or the first N messages
	*/
	private Vector takeBatch(Vector uidList, long bytes, int count) 
	{
		// Byte mode runs when bytes is not -1; otherwise count mode runs when count is not -1;
		// with both -1 the result is empty. Count mode moves the first count keys out of uidList
		// into the result, so uidList shrinks by that count.
		Vector fetchKeys = new Vector();
			
		// Byte mode keeps a key only if the remainder stays above 0, and it leaves uidList
		// unchanged. With a 100000 limit and sizes 40000, 70000, 30000: 40000 is taken (60000
		// left), 70000 counts as 5120 and is taken (54880 left), 30000 is taken (24880 left).
		int totalEntries = uidList.size();
		if (bytes != -1L)
		{
			batchBytes = 0;
			long fetchRemaining = bytes;
			
			for (int i=0; i < totalEntries && fetchRemaining > 0L; i++)
			{
				String uid = (String)uidList.elementAt(i);
				
				int msgIndex = indexOf(uids, uid);
					
				int msize = messageSizes[msgIndex];
				if (msize > 56320)
					msize = 5120;
	
				// Byte size remaining
				if (fetchRemaining - msize > 0L)
				{
					fetchKeys.addElement(uid);
					fetchRemaining -= (long)msize;
				}
			}
		}
		else if (count != -1)
		{
			// Move the first N messages
			for (int i=0; i < count; i++)
			{
				fetchKeys.addElement(uidList.firstElement());
				uidList.removeElementAt(0);
			}
		}
		
		return fetchKeys;
	}
	
	// Display
	private Displayable createScreen(byte s, String headerText) {
		// Builds screen s with no alert text; used for progress forms, lists and the password box.
		return buildScreen(s, headerText, null, AlertType.INFO);
	}
	
	/**
	 * Clears the password box and alert first, builds the screen for s, sets state to s, falls
	 * back to currentScreen when nothing was built, and attaches the commands for that state.
	 */
	private Displayable buildScreen(byte s, String headerText, String alertText, AlertType alertType) {
		boolean attach = true;
		
		resetInput(s == 8 || s == 52 || s == 51);
		Displayable next = null;
		
		switch (s) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 10:
			case 13:
			case 14:
				// Gauge starts at maximum 1; updateProgress sets the real total later.
				form = new Form("\n");
				progressGauge = new Gauge("", false, 1, 1);
				progressGauge.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
				form.append(progressGauge);
				statusItem = new StringItem("", "");
				statusItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER);
				form.append(statusItem);
				next = form;
				break;
				
			case 8:
				// List messages
				if (messageList == null)
				{
					// The list is created once and reused; its selection commands are removed so
					// attachCommands can add them again to match the current size.
					messageList = new List(headerText, List.MULTIPLE);
					messageList.setFitPolicy(List.TEXT_WRAP_ON);
				}
				
				removeSelectionCommands(messageList);
				break;
				
			case 9:
				// Show the selected message
				int first = 0;
				// Finds the first selected row; first stays 0 when row 0 is selected or nothing is
				// found.
				for (int i=0; i < selectedFlags.length && first == 0; i++)
				{
					if (selectedFlags[i])
						first = i;
				}
				
				form = ((FileState)protocolMessages.elementAt(first)).createView(null);
				break;
				
			case 11:
				try
				{
					// A missing list gets a new messages vector for createList to fill from
					// storage.
					if (messageList == null)
						messages = new Vector();
					
					messageList = ItemListScreen.createList(headerText, folder, pageOffset, 2, messages, messageList == null);
				}
				catch (AlertException e) {}
				break;
				
			case 12:
				// Target folder list
				selectionCodes = new byte [3];
				messageList = ItemListScreen.createTypeList(selectionCodes, folder);
				break;
				
			case 50:
				// Type in password
				inputBox = new TextBox(headerText, "", 30, TextField.PASSWORD);
				break;
				
			case 51:
			case 52:
				// Stored in the alert field so run's finally can recognise it as this task's own
				// alert.
				alert = ConnectionState.confirmAlert(alertText);
				next = alert;
				break;

			default:
				break;
		}
		
		state = s;
		
		if (next == null)
			next = currentScreen();
		
		if (attach)
			attachCommands(next);
		return next;
	}
	
	/**
	 * Screen for the current state: the password box first, then the list in list states (6, 8,
	 * 11, 12, 13, 14), then the form, then the main screen.
	 */
	public Displayable currentScreen()
	{
		if (inputBox != null) 
		   return inputBox;
		else if (messageList != null && (state == 8 || 
		state == 11 || 
		state == 6 || 
		state == 13 || 
		state == 14 || 
		state == 12)) 
		  return messageList;
		else if (form != null) 
			return form;
		else 
			return EMCL3.app.mainScreen();
	}
	
	/**
	 * Non-positive totals, negative values and null texts leave that part unchanged, so
	 * updateProgress(-1, -1, label, null) only sets the gauge label.
	 */
	public void updateProgress(int total, int value, String caption, String status)
	{
		if (total > 0)
			progressGauge.setMaxValue(total);
		
		if (value > -1)
			progressGauge.setValue(value);
		
		if (caption != null)
			progressGauge.setLabel(caption);
		
		if (status != null)
			statusItem.setText(status);
	}
	
	/**
	 * Commands are created through ConnectionState.createCommand and stored on EMCL3.app, so
	 * handleCommand can compare them by identity. The listener is always EMCL3.app.
	 */
	private void attachCommands(Displayable target)
	{
		// Update visible commands
		switch (state)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 10:
			case 13:
			case 14:
				target.addCommand(EMCL3.app.cancelCommand = ConnectionState.createCommand(EMCL3.app.cancelCommand, Messages.get(168), Command.BACK, 0));
				break;
				
			case 8:
				
				// No commands on an empty list
				if (target == messageList && messageList.size() > 0)
				{
					target.addCommand(EMCL3.app.retrieveCommand = ConnectionState.createCommand(EMCL3.app.retrieveCommand, Messages.get(139), Command.ITEM, 1));
					target.addCommand(EMCL3.app.deleteCommand = ConnectionState.createCommand(EMCL3.app.deleteCommand, Messages.get(137), Command.ITEM, 2));
					
					// Flags on the server are not available for POP3
					if (!EMCL3.app.settings.pop3)
					{
						target.addCommand(EMCL3.app.markReadCommand = ConnectionState.createCommand(EMCL3.app.markReadCommand, Messages.get(140), Command.ITEM, 3));
						target.addCommand(EMCL3.app.markUnreadCommand = ConnectionState.createCommand(EMCL3.app.markUnreadCommand, Messages.get(141), Command.ITEM, 4));
					}
					
					target.addCommand(EMCL3.app.viewCommand = ConnectionState.createCommand(EMCL3.app.viewCommand, Messages.get(153), Command.ITEM, 5));
					target.addCommand(EMCL3.app.markAllCommand = ConnectionState.createCommand(EMCL3.app.markAllCommand, Messages.get(138), Command.ITEM, 6));
					target.addCommand(EMCL3.app.markNoneCommand = ConnectionState.createCommand(EMCL3.app.markNoneCommand, Messages.get(142), Command.ITEM, 7));
				}
				
				// Exit is added even to an empty list so the user can always leave it.
				target.addCommand(EMCL3.app.exitCommand = ConnectionState.createCommand(EMCL3.app.exitCommand, Messages.get(186), Command.BACK, 0));
				break;
				
			case 9:
				
				target.addCommand(EMCL3.app.backCommand);
				break;
				
			case 11:

				// No commands on an empty list
				if (target == messageList && messageList.size() > 0)
				{
					target.addCommand(EMCL3.app.deleteLocalCommand = ConnectionState.createCommand(EMCL3.app.deleteLocalCommand, Messages.get(63), Command.ITEM, 1));
					target.addCommand(EMCL3.app.moveCommand = ConnectionState.createCommand(EMCL3.app.moveCommand, Messages.get(65), Command.ITEM, 2));
					target.addCommand(EMCL3.app.markReadCommand = ConnectionState.createCommand(EMCL3.app.markReadCommand, Messages.get(67), Command.ITEM, 3));
					target.addCommand(EMCL3.app.markUnreadCommand = ConnectionState.createCommand(EMCL3.app.markUnreadCommand, Messages.get(68), Command.ITEM, 4));
					target.addCommand(EMCL3.app.markAllCommand = ConnectionState.createCommand(EMCL3.app.markAllCommand, Messages.get(64), Command.ITEM, 5));
					target.addCommand(EMCL3.app.markNoneCommand = ConnectionState.createCommand(EMCL3.app.markNoneCommand, Messages.get(69), Command.ITEM, 6));
					
					// Paging commands depend on the folder's record count and the current offset.
					ItemListScreen.addPagingCommands(target, true, 6, Record.count(folder), pageOffset);
				}

				target.addCommand(EMCL3.app.backCommand);
				break;
				
			// The select command fires when an item in the target folder list is chosen.
			case 12:
				((List)target).setSelectCommand(EMCL3.app.selectCommand = ConnectionState.createCommand(EMCL3.app.selectCommand, Messages.get(192), Command.OK, 0));
				break;
				
			case 50:
				target.addCommand(EMCL3.app.okCommand = ConnectionState.createCommand(EMCL3.app.okCommand, Messages.get(151), Command.OK, 0));
				target.addCommand(EMCL3.app.backCommand);
				break;
				
			case 51:
				target.addCommand(EMCL3.app.disconnectCommand = ConnectionState.createCommand(EMCL3.app.disconnectCommand, Messages.get(200), Command.OK, 0));
				target.addCommand(EMCL3.app.keepCommand = ConnectionState.createCommand(EMCL3.app.keepCommand, Messages.get(147), Command.BACK, 1));
				break;
				
			case 52:
				target.addCommand(EMCL3.app.okCommand = ConnectionState.createCommand(EMCL3.app.okCommand, Messages.get(151), Command.OK, 0));
				target.addCommand(EMCL3.app.noCommand = ConnectionState.createCommand(EMCL3.app.noCommand, Messages.get(156), Command.BACK, 1));
				break;

			default:
				break;
		}
		
		target.setCommandListener(EMCL3.app);
	}
	
	/**
	Ask whether to disconnect, or close the connection and go to the main screen
	*/
	private void returnToMenu()
	{
		// If the connection was marked lost it is checked again. A live connection leads to the
		// disconnect-or-keep alert (state 51); otherwise the protocol, streams and connection are
		// closed and the main screen is shown.
		if (!ConnectionState.connected)
			ConnectionState.connected = ConnectionState.checkConnection(ConnectionState.connection, ConnectionState.outputStream, ConnectionState.inputStream, mode);
		
		if (ConnectionState.connected)
		{
			if (EMCL3.display.getCurrent() instanceof Alert)
			{
				// Remove alert screen (prevent it showing up again)
				alert = null;
				
				Displayable returnScreen = currentScreen();
				EMCL3.display.setCurrent(returnScreen);
				
				// Wait till it appears
				while (EMCL3.display.getCurrent() != returnScreen)
					ConnectionState.sleep(5);
			}
			
			// Buttons: Logout and Keep
			EMCL3.display.setCurrent(createInfoScreen());
		}
		else
		{			
			// Remove existing
			releaseProtocols();
			closeStreams();
			ConnectionState.disconnect();
			
			EMCL3.activeScreen = null;
			
			EMCL3.display.setCurrent(EMCL3.app.mainScreen());
		}
	}
	
	private Displayable createInfoScreen() {
		// Confirmation alert with Disconnect and Keep commands, handled in state 51.
		return buildScreen((byte)51, "\n", Messages.get(167), AlertType.INFO);
	}

	/**
	Reset active variables, data needed for running
	*/
	private void reset(boolean isEishooked)
	{
		// Drops every reference the task holds when isEishooked is true, and detaches listeners
		// from its list and form so old screens stop sending commands.
		resetInput(isEishooked);
		if (isEishooked)
		{
			statusText = null;
	
			currentMessage = null;
			currentRequest = null;
			
			selectionCodes = null;
			accountLabel = null;
			
			messageSizes = null;
			uids = null;
			selectedKeys = null;
			pendingKeys = null;
			doneKeys = null;
			
			protocolMessages = null;
			messages = null;
			
			selectedFlags = null;
			summaryAlert = null;
			
			if (messageList != null)
				messageList.setCommandListener(null);
				
			messageList = null;
			
			progressTracker = null;
				
			if (form != null)
			{
				form.setCommandListener(null);
	
				progressGauge = null;
				statusItem = null;
				
				form = null;
			}
		}
	}
	
	private void resetInput(boolean isEishooked)
	{
		// Detaches the password box listener before dropping it, and drops the alert.
		if (inputBox != null)
			inputBox.setCommandListener(null);
			
		inputBox = null;
		
		alert = null;
		
		// Clean up
		System.gc();
	}
	
	/**
	Clean up from using protocols
	*/
	private void releaseProtocols()
	{
		// Closes the protocol chosen by the same flags prepare used.
		if (deleteMode)
			SmtpProtocol.close();
		else if (usePrimaryProtocol && primaryProtocol != null)
		{
			primaryProtocol.close(true);
			primaryProtocol = null;
		}
		else if (secondaryProtocol != null)
		{
			secondaryProtocol.close(true);
			secondaryProtocol = null;
		}
	}
	
	/**
	Cleans up input output streams used for current protocol
	*/
	private void closeStreams()
	{
		// Each stream is closed in its own try so a failure on one does not skip the other, and
		// both fields end as null.
		try { ConnectionState.outputStream.close(); } catch (Exception e) {} finally { ConnectionState.outputStream = null; }
		try { ConnectionState.inputStream.close(); } catch (Exception e) {} finally { ConnectionState.inputStream = null; }
	}

	private int getSelectedCount(boolean [] flags) {
		int selectionCount = 0;
		
		// Fills flags with the list selection and returns the count; an empty list or a null array
		// gives 0.
		if (messageList != null && flags != null && messageList.size() > 0)
			selectionCount = messageList.getSelectedFlags(flags);

		return selectionCount;
	}
	
	private int indexOf(String [] array, String item)
	{
		// First index whose entry equals item, skipping null entries, or -1.
		int result = -1;
		for (int i=0; i < array.length && result == -1; i++)
		{
			if (array[i] != null && array[i].equals(item))
				result = i;
		}
		return result;
	}
	
	private Record findMessage(Vector messages, String unseen)
	{
		// First record whose uid equals unseen, or null.
		Record message = null;
		for (int i=0; i < messages.size() && message == null; i++)
		{
			Record m = (Record)messages.elementAt(i);
			if (m.uid.equals(unseen))
				message = m;
		}
		return message;
	}
	
	private int [] parseInts(String [] sizes)
	{
		// Null stays null; each text that fails to parse becomes -1, so "120" and "x" give 120 and
		// -1.
		if (sizes == null)
			return null;
		
		int size = sizes.length;
		int [] ints = new int[size];
		
		for (int i=0; i < size; i++)
		{
			try { ints[i] = Integer.parseInt(sizes[i]); } catch (NumberFormatException e) { ints[i] = -1; }
		}
		
		return ints;
	}
 
	/**
	Select all messages
	*/
	private void selectAll(List listBox)
	{
		// Select all items
		boolean [] flags = new boolean [ listBox.size() ];
		// One true flag per list item selects every row.
		for (int i=0; i < flags.length; i++)
			flags[i] = true;
		
		listBox.setSelectedFlags(flags);
	}

	/**
	Unselect all messages
	*/
	private void selectNone(List listBox)
	{
		// A new boolean array is all false, so every row is unselected.
		listBox.setSelectedFlags(new boolean [listBox.size()]);
	}
	
	/**
	Remove selection-based commands from menu
	*/
	private void removeSelectionCommands(Displayable displayable)
	{
		// Removes only the commands already created, including exit, from the given screen.
		if (EMCL3.app.retrieveCommand != null)
			displayable.removeCommand(EMCL3.app.retrieveCommand);
		
		if (EMCL3.app.deleteCommand != null)
			displayable.removeCommand(EMCL3.app.deleteCommand);

		if (EMCL3.app.markReadCommand != null)
			displayable.removeCommand(EMCL3.app.markReadCommand);

		if (EMCL3.app.markUnreadCommand != null)
			displayable.removeCommand(EMCL3.app.markUnreadCommand);

		if (EMCL3.app.viewCommand != null)
			displayable.removeCommand(EMCL3.app.viewCommand);

		if (EMCL3.app.markAllCommand != null)
			displayable.removeCommand(EMCL3.app.markAllCommand);

		if (EMCL3.app.markNoneCommand != null)
			displayable.removeCommand(EMCL3.app.markNoneCommand);
	
		if (EMCL3.app.exitCommand != null)
			displayable.removeCommand(EMCL3.app.exitCommand);
	}
}
