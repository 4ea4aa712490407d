/*
 * Runs mail transfers on a worker thread behind a progress form: fetching from an IMAP or POP3
 * server, sending queued drafts over SMTP, or, in import mode, passing each stored list to
 * Document.saveAll. startOperation checks the settings, may ask for a password through a TextBox,
 * and then starts run, which dispatches on mode and turns failures into one closing alert. The
 * static cancelled flag asks the loops to stop between messages, while aborted, together with
 * closing the shared network streams, breaks a blocked read or write. In retry mode a finished
 * fetch switches the form to send mode and calls startOperation again, so one retry performs a
 * fetch followed by a send.
 */
package com.nokia.mid.appl.emcl2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class SyncForm extends Form
	implements CommandListener, Runnable
{
	/**
	 * Category chosen by the caller; 0 means every list from 1 to 5 during import, and
	 * loadStoredRecords rewrites it to 1 in that case.
	 */
	private int startIndex;
	/**
	 * Mode as first given; unlike mode it stays 2 after a retry switches mode to send, so later
	 * steps can still tell a send that follows a fetch.
	 */
	private byte kind;
	private byte mode;
	/**
	 * Picks the ItemBrowser rebuilt after a send: values 2, 4 and 5 map to browser modes 4, 2 and
	 * 5.
	 */
	private byte variant = 0;
	/**
	 * Entry being sent or stored; a non-null value when a send starts limits the send to that
	 * single entry.
	 */
	private IndexEntry currentItem;
	private Document currentRecord;
	/**
	 * Server message count from login, or the search count when IMAP retrieves all; shown as the
	 * third progress value.
	 */
	private int totalCount;
	Command toggleCommand;
	private StringItem statusItem;
	private Gauge progressGauge;
	TextBox inputBox;
	com.nokia.mid.appl.emcl2.protocol.ImapClient session;
	com.nokia.mid.appl.emcl2.protocol.Pop3Client altSession;
	private MailSettings settings;
	/**
	 * True from the start of a send until its browser is rebuilt; getMainScreen rebuilds the
	 * browser while it is still set, as after a failed send.
	 */
	private boolean syncing;
	Command okCommand;
	Command retryCommand;
	Command closeCommand;
	/**
	 * Set by run on errors so getErrorScreen probes the link before offering to keep it open.
	 */
	private boolean failed;
	/**
	 * Number of messages stored by the last fetch; after a plain get a positive count makes run
	 * open browser mode 1.
	 */
	private int pendingCount;
	/**
	 * Last progress or summary text; run shows it in the closing alert, and a non-empty value at
	 * an AppException means work was done before the error.
	 */
	String statusText;
	/**
	 * Static, so it is shared by every form, and startOperation clears it. Loops check it between
	 * messages, and fetchHeaders also sets it on any error, which keeps a retry from going on to
	 * send.
	 */
	public static boolean cancelled = false;
	/**
	 * Set on the second cancel press, when the streams are also closed; the loops then throw
	 * instead of finishing normally.
	 */
	public boolean aborted;
	/**
	 * Network streams copied from MailUtil after connecting, kept here so commandAction can close
	 * them to break a blocking read or write.
	 */
	public DataInputStream inputStream;
	public OutputStream outputStream;
	/**
	 * Minimum free bytes in the settings store before each fetched message is saved; the smaller
	 * value is checked once before a send.
	 */
	private static final int RECORD_SPACE = 50000;
	private static final int NEW_RECORD_SPACE = 20000;

	private static final byte MODE_GET = 0;
	private static final byte MODE_SEND = 1;
	private static final byte MODE_RETRY = 2;
	private static final byte MODE_IMPORT = 3;
	
	/**
	 * Builds the form with a gauge and a status line; the MailSettings created here is filled
	 * later by startOperation from the stored protocol property.
	 */
	public SyncForm(byte mode, IndexEntry item, int category, byte variant)
	{
		super("");
		toggleCommand = new Command(LangStrings.getString(104), Command.BACK, 1);
		this.variant = variant;
		this.mode = mode;
		kind = mode;
		currentItem = item;
		startIndex = category;
		
		if(this.mode ==  MODE_IMPORT)
		{
			setTitle(LangStrings.getString(15));
		} else if(this.mode == MODE_SEND)
		{
			setTitle(LangStrings.getString(108));
		} else
		{
			setTitle(LangStrings.getString(106));
		}
		if(this.mode == MODE_IMPORT)
		{
			append("\r");
		}
		// Non-interactive gauge at 1 of 1; callers set the real range through updateProgress.
		progressGauge = new Gauge("", false, 1, 1);
		append(progressGauge);
		statusItem = new StringItem("", "");
		append(statusItem);
		addCommand(toggleCommand);
		setCommandListener(this);
		settings = new MailSettings();
	}
	
	// Initiate the selected operation
	public void startOperation()
	{
		// Both flags are reset here because cancelled is static and a retry calls this method
		// again from the worker thread.
		aborted = false;
		cancelled = false;
		if(mode == MODE_IMPORT)
		{
			EMCL2.display.setCurrent(this);
			// The phone shows a screen after setCurrent returns: the worker starts once it has.
			EMCL2.display.callSerially(new Runnable() {
				public void run() {
					(new Thread(SyncForm.this)).start();
				}
			});
		} else if(mode == MODE_SEND)
		{
			MailSettings.loadProtocolProperty(settings, MailSettings.debugEnabled);
			// Send needs a server, a sender address and, with authentication on, a user name;
			// without them any open fetch session is dropped and an error is shown.
			if(settings.sendHost.length() == 0 || settings.fromAddress.length() == 0 || settings.sendAuth && settings.sendUserName.length() == 0)
			{
				if(session != null)
				{
					session.disconnect(false);
					session = null;
				} else
				if(altSession != null)
				{
					altSession.disconnect(false);
					altSession = null;
				}
				// After a retry the fetch may have left a connection open, so the alert goes to
				// getErrorScreen, which can offer to keep or close it.
				if(kind == MODE_RETRY)
				{
					Displayable alertTarget = getErrorScreen();
					MailUtil.showAlert(LangStrings.getString(93), alertTarget, AlertType.ERROR, Alert.FOREVER);
				} else
				{
					MailUtil.showAlert(LangStrings.getString(93), EMCL2.mainList, AlertType.ERROR, Alert.FOREVER);
				}
			} else
			if(settings.sendAuth && settings.sendPassword.length() == 0)
			{
				inputBox = new TextBox(LangStrings.getString(107), "", 30, TextField.PASSWORD);
				// Created once and reused, so commandAction can match it by identity on every
				// prompt.
				if(retryCommand == null)
				{
					retryCommand = new Command(EMCL2.appTitle, Command.OK, 1);
				}
				inputBox.addCommand(retryCommand);
				inputBox.addCommand(EMCL2.backCommand);
				inputBox.setCommandListener(this);
				EMCL2.display.setCurrent(inputBox);
			} else
			{
				// The info alert stays up to 60 seconds over this form while the worker connects.
				MailUtil.showAlert(LangStrings.getString(96), this, AlertType.INFO, 60000);
				(new Thread(this)).start();
			}
		} else
		if(mode == MODE_GET || mode == MODE_RETRY)
		{
			MailSettings.loadProtocolProperty(settings, MailSettings.trace);
			// Fetch needs a host and a user name; a missing password is asked for as in send mode.
			if(settings.host.length() == 0 || settings.userName.length() == 0)
			{
				MailUtil.showAlert(LangStrings.getString(93), EMCL2.mainList, AlertType.ERROR, Alert.FOREVER);
			} else
			if(settings.password.length() == 0)
			{
				inputBox = new TextBox(LangStrings.getString(107), "", 30, TextField.PASSWORD);
				if(retryCommand == null)
				{
					retryCommand = new Command(EMCL2.appTitle, Command.OK, 1);
				}
				inputBox.addCommand(retryCommand);
				inputBox.addCommand(EMCL2.backCommand);
				inputBox.setCommandListener(this);
				EMCL2.display.setCurrent(inputBox);
			} else
			{
				MailUtil.showAlert(LangStrings.getString(96), this, AlertType.INFO, 60000);
				(new Thread(this)).start();
			}
		}
	}

	// Handle command input
	public void commandAction(Command command, Displayable displayable)
	{
		// Back from the password box returns to the main list without starting the worker.
		if(command == EMCL2.backCommand)
		{
			EMCL2.display.setCurrent(EMCL2.mainList);
		} else
		if(command == toggleCommand)
		{
			// The first press only sets cancelled, letting the current message finish; in send
			// mode a press keeps this soft path while SmtpClient reports it is not sending. Any
			// other press aborts: closing the streams makes the blocked worker fail with an
			// exception.
			if(!cancelled || mode == MODE_SEND && !com.nokia.mid.appl.emcl2.protocol.SmtpClient.isSending())
			{
				cancelled = true;
				if(mode != MODE_IMPORT)
				{
					updateProgress(-1, -1, null, LangStrings.getString(105));
				}
			} else
			{
				aborted = true;
				if(mode == MODE_GET || mode == MODE_RETRY)
				{
					updateProgress(-1, -1, null, LangStrings.getString(99));
				} else
				if(mode != MODE_IMPORT)
				{
					updateProgress(-1, -1, null, LangStrings.getString(100));
				}
				// Any exception here is swallowed; a failure on the first close skips the second.
				try
				{
					inputStream.close();
					inputStream = null;
					outputStream.close();
					outputStream = null;
				}
				catch(Exception exception1) { }
			}
		} else
		if(command == retryCommand)
		{
			// The typed password goes to the incoming or outgoing credentials depending on mode.
			if(mode == MODE_GET || mode == MODE_RETRY)
			{
				settings.password = inputBox.getString();
			} else
			{
				settings.sendPassword = inputBox.getString();
			}
			MailUtil.showAlert(LangStrings.getString(96), this, AlertType.INFO, 60000);
			(new Thread(this)).start();
		} else
		if(command == okCommand || command == closeCommand)
		{
			// Ok closes the network connection before the final alert; close returns to the main
			// screen and leaves the connection as it is.
			if(command == okCommand)
			{
				MailUtil.closeConnection();
			}
			showFinalScreen(command == okCommand);
		}
	}

	/**
	 * Each argument is applied only when given: -1 for the numbers and null for the strings leave
	 * that part unchanged, so callers can update just the value or just the text.
	 */
	public void updateProgress(int maxValue, int currentValue, String label, String status)
	{
		if(maxValue > -1)
		{
			progressGauge.setMaxValue(maxValue);
		}
		if(currentValue > -1)
		{
			progressGauge.setValue(currentValue);
		}
		if(label != null)
		{
			progressGauge.setLabel(label);
		}
		if(status != null)
		{
			statusItem.setText(status);
		}
	}

	// Thread entry point
	public void run()
	{
		// Runs the step for the current mode and its follow-up; the finally block always picks the
		// closing alert from errorText, statusText and the flags.
		failed = false;
		statusText = null;
		String errorText = null;
		boolean showOfflineOption = false;
		try
		{
			// Case labels are the MODE_ values: 0 and 2 fetch, 1 sends, 3 imports.
			switch(mode)
			{
			case 0:
			case 2:
				fetchHeaders();
				break;

			case 1:
				syncing = true;
				downloadMessages();
				break;

			// Import errors are shown here with the exception message and never reach the handlers
			// below.
			case 3:
				try
				{
					loadStoredRecords();
				}
				catch(Exception ex)
				{
					MailUtil.showAlert(ex.getMessage(), EMCL2.mainList, AlertType.CONFIRMATION, 4000);
				}
				break;
			}

			switch(mode)
			{
			case 0:
			case 2:
				// Drop the last record and entry so the collector can free the message body.
				currentRecord = null;
				currentItem = null;
				System.gc();
				break;

			case 1:
				// After a send the browser is rebuilt to show the moved entries: variant decides
				// first, then a retry opens browser mode 1, otherwise the current browser is
				// rebuilt in its own mode.
				if(variant == 2)
				{
					EMCL2.viewScreen = new ItemBrowser(4, false);
				} else
				if(variant == 4)
				{
					EMCL2.viewScreen = new ItemBrowser(2, false);
				} else
				if(variant == 5)
				{
					EMCL2.viewScreen = new ItemBrowser(5, false);
				} else
				if(kind == MODE_RETRY)
				{
					EMCL2.viewScreen = new ItemBrowser(1, false);
				} else
				if(EMCL2.viewScreen != null)
				{
					EMCL2.viewScreen = new ItemBrowser(EMCL2.viewScreen.mode, false);
				}
				syncing = false;
				break;
			}
		}
		catch(RecordStoreFullException e)
		{
			errorText = LangStrings.getString(98);
		}
		catch(InvalidRecordIDException e)
		{
			errorText = LangStrings.getString(98);
		}
		catch(AppException e)
		{
			// An AppException after progress text was set, such as the list-limit error raised
			// after a fetch summary, is not counted as a failure: the summary is shown first and
			// getErrorScreen skips the probe.
			failed = true;
			if(statusText != null && statusText.length() > 0)
			{
				failed = false;
				showOfflineOption = true;
			}
			errorText = e.getMessage();
		}
		catch(IOException e)
		{
			// I/O errors mark the shared connection as down, so getErrorScreen falls back to the
			// main screen.
			failed = true;
			MailUtil.connected = false;
			if(mode == MODE_SEND)
			{
				errorText = LangStrings.getString(100);
			} else
			{
				errorText = LangStrings.getString(99);
			}
		}
		catch(Exception e)
		{
			failed = true;
			if(mode == MODE_SEND)
			{
				errorText = LangStrings.getString(100);
			} else
			{
				errorText = LangStrings.getString(99);
			}
		}
		finally
		{
			// Tests kind, not mode, so only a plain get, not a retry, opens browser mode 1 when
			// messages were stored.
			if(kind == MODE_GET && pendingCount > 0)
			{
				EMCL2.viewScreen = new ItemBrowser(1, false);
			}
			if(mode != MODE_IMPORT)
			{
				// A retry whose fetch ended without cancel shows the fetch summary, waits 3
				// seconds, then turns this form into a send and starts it from this worker thread.
				// A fetch error sets cancelled, so such a retry takes the error path below
				// instead.
				if(mode == MODE_RETRY && !cancelled)
				{
					MailUtil.showAlert(statusText, this, AlertType.CONFIRMATION, 20000);
					if(!cancelled)
					{
						try
						{
							Thread.sleep(3000L);
						}
						catch(Exception exception) { }
						mode = MODE_SEND;
						setTitle(LangStrings.getString(108));
						updateProgress(1, 0, "", "");
						startOperation();
					}
				} else
				if(errorText != null)
				{
					if(showOfflineOption)
					{
						MailUtil.showAlert(statusText, this, AlertType.CONFIRMATION, 4000);
						try
						{
							Thread.sleep(4000L);
						}
						catch(Exception exception1) { }
					}
					// While a connection object exists, getErrorScreen may let the user keep it;
					// otherwise the alert returns to the main screen.
					if(MailUtil.connection != null)
					{
						MailUtil.showAlert(errorText, getErrorScreen(), AlertType.ERROR, Alert.FOREVER);
					} else
					{
						MailUtil.showAlert(errorText, getMainScreen(), AlertType.ERROR, Alert.FOREVER);
					}
					try
					{
						Thread.sleep(1500L);
					}
					catch(Exception exception2) { }
				} else
				{
					// Success: the summary alert returns to getErrorScreen, which, while
					// connected, replaces the form content with ok and close commands.
					Displayable targetScreen = getErrorScreen();
					MailUtil.showAlert(statusText, targetScreen, AlertType.CONFIRMATION, 4000);
					try
					{
						Thread.sleep(4000L);
					}
					catch(Exception exception3) { }
				}
			}
		}
	}

	// Synchronize outbound documents
	public void downloadMessages()
		throws Exception
	{
		// Sends drafts over SMTP: every entry of list 4, or only currentItem when it is set, is
		// sent and then moved to list 5. Limits, empty input and cancel end in an AppException so
		// run can show its text.
		statusText = null;
		int sent = 0;
		int total = 0;
		boolean refreshDrafts = false;
		int outboxCount = 0;
		try
		{
			Document.openSettings();
			// Requires NEW_RECORD_SPACE free bytes in the settings store before anything is sent.
			int remainingSpace = Document.settingsStore.getSizeAvailable();
			Document.closeSettings();
			if(remainingSpace < NEW_RECORD_SPACE)
			{
				throw new AppException(LangStrings.getString(98));
			}
			Vector entries = null;
			// currentItem null means send all of list 4; refreshDrafts then reloads currentItem
			// from the vector on each pass.
			if(currentItem == null)
			{
				refreshDrafts = true;
				entries = IndexEntry.listEntries(4);
				total = entries.size();
			} else
			{
				total = 1;
			}
			if(total == 0)
			{
				throw new AppException(LangStrings.getString(6));
			}
			outboxCount = IndexEntry.countEntries(5);
			// List 5 holds at most 50 entries; a full list stops the send before connecting.
			if(outboxCount >= 50)
			{
				String limitParams[] = {
					Document.typeName(5)
				};
				throw new AppException(LangStrings.getFormattedString(76, limitParams));
			}
			// With authentication on and no send user name, the incoming user name and password
			// are reused.
			if(settings.sendAuth && settings.sendUserName.trim().length() == 0)
			{
				settings.sendUserName = settings.userName;
				settings.sendPassword = settings.password;
			}
			updateProgress(-1, -1, EMCL2.title, null);
			com.nokia.mid.appl.emcl2.protocol.SmtpClient.open(this, settings);
			System.gc();
			inputStream = MailUtil.netIn;
			outputStream = MailUtil.netOut;
			String progressParams[] = {
				String.valueOf(sent), String.valueOf(total)
			};
			statusText = LangStrings.getFormattedString(2, progressParams);
			updateProgress(total, sent, null, statusText);
			EMCL2.display.setCurrent(this);
			// Number of stored sent items once the next message is added
			int nextSentCount = IndexEntry.countEntries(5) + 1;
			// Walks the drafts from the last index down to 0 and stops between messages once
			// cancelled is set.
			for(int j = total - 1; j >= 0 && !cancelled; j--)
			{
				// Example: with 48 entries in list 5, nextSentCount is 49; after one send 49 + 1 =
				// 50 passes, after two sends 51 exceeds 50 and the loop throws.
				if(nextSentCount + sent > 50)
				{
					String limitParams[] = {
						Document.typeName(5)
					};
					throw new AppException(LangStrings.getFormattedString(76, limitParams));
				}
				if(refreshDrafts)
				{
					currentItem = (IndexEntry)entries.elementAt(j);
				}
				currentRecord = Document.load(currentItem.timestamp, 4, 4);
				if(cancelled)
				{
					break;
				}
				boolean hasContent = false;
				// One record may be sent twice: once with false when to or cc is set,
				// and once with true when bcc is set. A record with neither is an error.
				if(currentRecord.to.length() > 0 || currentRecord.cc.length() > 0)
				{
					com.nokia.mid.appl.emcl2.protocol.SmtpClient.sendMessage(settings, currentRecord, currentItem, false);
					hasContent = true;
				}
				if(currentRecord.bcc != null && currentRecord.bcc.length() > 0)
				{
					com.nokia.mid.appl.emcl2.protocol.SmtpClient.sendMessage(settings, currentRecord, currentItem, true);
					hasContent = true;
				}
				if(!hasContent)
				{
					throw new AppException(LangStrings.getString(95));
				}
				// Counts the record once even when it went out in two passes.
				sent++;
				progressParams[0] = String.valueOf(sent);
				progressParams[1] = String.valueOf(total);
				statusText = LangStrings.getFormattedString(2, progressParams);
				updateProgress(-1, sent, null, statusText);
				// The entry moves from list 4 to list 5 and the record is saved there only after
				// its send calls return, so a send that throws leaves the draft in list 4.
				IndexEntry.removeEntry(4, 5, currentItem);
				Document.save(currentRecord, currentItem, 5, true, false);
				if(cancelled)
				{
					break;
				}
				System.gc();
			}

			// The empty AppException is replaced in the catch below with the send-stop text.
			if(aborted)
			{
				throw new AppException("");
			}
			com.nokia.mid.appl.emcl2.protocol.SmtpClient.close();
		}
		catch(Exception e)
		{
			// On any error: detach the listener, close SMTP ignoring its failures, and drop any
			// fetch session still open from a retry.
			com.nokia.mid.appl.emcl2.protocol.SmtpClient.listener = null;
			try
			{
				com.nokia.mid.appl.emcl2.protocol.SmtpClient.close();
			}
			catch(Exception exception) { }
			finally
			{
				if(session != null)
				{
					session.disconnect(false);
					session = null;
				} else
				if(altSession != null)
				{
					altSession.disconnect(false);
					altSession = null;
				}
			}
			if(aborted)
			{
				throw new AppException(LangStrings.getString(100));
			} else
			{
				throw e;
			}
		}
		// A cancel that let the loop end normally is still reported as an AppException.
		com.nokia.mid.appl.emcl2.protocol.SmtpClient.listener = null;
		if(cancelled || aborted)
		{
			throw new AppException(LangStrings.getString(100));
		}
	}

	// Fetch new messages from the incoming mail server
	public void fetchHeaders()
		throws Exception
	{
		// Fetches new mail: server ids are compared with the ids saved under settings.displayName,
		// only unseen messages within the 50-entry limit of list 1 are downloaded and saved, and
		// the id list is stored again at the end.
		String serverIds[] = null;
		pendingCount = 0;
		int indexOffset = 0;
		StringBuffer statusMsg = new StringBuffer(100);
		statusText = null;
		boolean isImap = !settings.isPop3;
		String localIds[] = null;
		boolean received[] = null;
		String messageSizes[] = null;
		int normalCount = 0;
		int reducedCount = 0;
		int fetched = 0;
		boolean maxReached = false;
		int size = 0;
		int localTotal = 0;
		try
		{
			if(isImap)
			{
				session = new com.nokia.mid.appl.emcl2.protocol.ImapClient(this, MailUtil.buffer);
			} else
			{
				// POP3 never uses retrieve-all.
				settings.retrieveAll = false;
				altSession = new com.nokia.mid.appl.emcl2.protocol.Pop3Client(this, MailUtil.buffer);
			}
			localIds = IndexEntry.loadNames(settings.displayName);
			updateProgress(-1, 0, EMCL2.title, null);
			localTotal = IndexEntry.countEntries(1);
			// Connect only if list 1 has room; 50 or more stored entries end with the limit error
			// before any network use.
			if(localTotal < 50)
			{
				if(isImap)
				{
					session.connect(settings);
					inputStream = MailUtil.netIn;
					outputStream = MailUtil.netOut;
					totalCount = session.getMessageCount();
					fetched = totalCount;
				} else
				{
					altSession.login(settings);
					inputStream = MailUtil.netIn;
					outputStream = MailUtil.netOut;
					totalCount = altSession.getMessageCount();
					fetched = totalCount;
				}
			} else
			{
				maxReached = true;
			}
			if(maxReached)
			{
				String limitParams[] = {
					Document.typeName(1)
				};
				throw new AppException(LangStrings.getFormattedString(76, limitParams));
			}
			// size is the batch limit: the smaller of the server count and settings.maxMessages.
			if(fetched < settings.maxMessages)
			{
				size = fetched;
			} else
			{
				size = settings.maxMessages;
			}
			// At most the last 50 server messages are listed. Example: 70 messages give
			// indexOffset 20, the start position passed to the listing calls.
			if(fetched < 50)
			{
				indexOffset = 0;
			} else
			{
				indexOffset = fetched - 50;
			}
			EMCL2.display.setCurrent(this);
			String statusParams[] = new String[3];
			if(size > 0 && fetched > 0)
			{
				// The gauge range is the full server count for POP3 and the batch size for IMAP.
				if(settings.isPop3)
				{
					updateProgress(fetched, -1, null, "");
				} else
				{
					updateProgress(size, -1, null, "");
				}
				if(isImap)
				{
					// With retrieve-all the IMAP uid list replaces the range: size and fetched
					// become the uid count, the offset becomes 0 and the shown total is the search
					// count.
					serverIds = session.fetchUids(indexOffset, fetched, size);
					if(settings.retrieveAll)
					{
						size = session.uids.size();
						fetched = size;
						indexOffset = 0;
						totalCount = session.getSearchCount();
					}
				} else
				{
					// POP3 is listed twice, once for ids and once for message sizes, both indexed
					// alike.
					serverIds = altSession.listMessages(indexOffset, fetched, true);
					messageSizes = altSession.listMessages(indexOffset, fetched, false);
				}
				// received parallels serverIds; a null id list leaves it null.
				if(serverIds != null)
				{
					received = new boolean[serverIds.length];
					System.gc();
					statusParams[0] = String.valueOf(0);
					statusParams[1] = String.valueOf(settings.maxMessages);
					statusParams[2] = String.valueOf(totalCount);
					statusMsg.delete(0, statusMsg.length());
					statusMsg.append(LangStrings.getFormattedString(1, statusParams));
					updateProgress(size, 0, null, statusMsg.toString());
				}
			}
			// newCount messages are handled, taken from the end of the range, and skipped is how
			// many earlier ones are left out. Example: fetched 10 and newCount 4 give skipped 6,
			// so messages 7 to 10 are handled as i + 1 + skipped.
			int newCount = matchRecords(localIds, serverIds, received, size, localTotal);
			int skipped = fetched - newCount;
			int uid = 0;
			boolean insufficientSpace = false;
			int i;
		
			for(i = 0; i < newCount && !cancelled; i++)
			{
				Document.openSettings();
				int remaining = Document.settingsStore.getSizeAvailable();
				Document.closeSettings();
				// Each message needs RECORD_SPACE free bytes; a shortage stops the loop and ends
				// with the full-store error.
				if(remaining < RECORD_SPACE)
				{
					insufficientSpace = true;
					break;
				}
				// (i + skipped) - indexOffset turns the message position into an index of received
				// and messageSizes, whose listing started at indexOffset. Ids already stored are
				// skipped unless IMAP retrieve-all is on.
				if(settings.retrieveAll || !received[(i + skipped) - indexOffset])
				{
					currentItem = new IndexEntry();
					int msgSize;
					if(isImap)
					{
						msgSize = session.getPosition(i + 1 + skipped);
					} else
					{
						msgSize = Integer.parseInt(messageSizes[(i + skipped) - indexOffset]);
					}
					boolean isTruncated = false;
					// POP3 messages over 27000 bytes get headers only and are saved as type 1 with
					// placeholder content.
					if(!isImap && msgSize > 27000)
					{
						currentRecord = altSession.retrieveHeaders(i + 1 + skipped);
						currentItem.typeCode = 1;
						reducedCount++;
						isTruncated = true;
					} else
					if(isImap)
					{
						// With retrieve-all the uid comes from the fetched uid list; otherwise the
						// message position serves as its number.
						if(settings.retrieveAll)
						{
							uid = ((Integer)session.uids.elementAt(i)).intValue();
						} else
						{
							uid = i + 1 + skipped;
						}
						currentRecord = session.fetchMessage(uid, msgSize);
						// Type 0 for retrieve-all records without compression, 3 for the rest;
						// session.truncated decides which counter grows.
						if(settings.retrieveAll && !currentRecord.useCompression)
						{
							currentItem.typeCode = 0;
						} else
						{
							currentItem.typeCode = 3;
						}
						if(session.truncated)
						{
							reducedCount++;
						} else
						{
							normalCount++;
						}
					} else
					{
						currentRecord = altSession.retrieveMessage(i + 1 + skipped, msgSize);
						// A negative contentLength from the POP3 fetch is stored like a
						// header-only message.
						if(currentRecord.contentLength < 0)
						{
							currentItem.typeCode = 1;
							reducedCount++;
							isTruncated = true;
						} else
						{
							currentItem.typeCode = 2;
							normalCount++;
						}
					}
					// POP3 records are compressed unless their body was replaced by placeholder
					// text.
					currentRecord.useCompression = settings.isPop3;
					if(isTruncated)
					{
						currentRecord.useCompression = false;
						currentRecord.content = LangStrings.getString(5);
					}
					currentRecord.extra = EMCL2.subtitle;
					currentItem.name = currentRecord.text;
					// Record and entry are cleared after saving so only one message body is held
					// at a time.
					Document.save(currentRecord, currentItem, 1, isTruncated, true);
					currentRecord = null;
					currentItem = null;
					// With retrieve-all, the stored message is flagged seen on the server.
					if(isImap && settings.retrieveAll)
					{
						StringBuffer cmd = new StringBuffer();
						cmd.append(" STORE ");
						cmd.append(uid);
						cmd.append(" +FLAGS (\\SEEN)");
						session.sendCommand(cmd.toString(), false);
					}
				}
				// Marking received before the periodic save lets the id list include this message
				// even if the fetch stops later.
				boolean alreadySeen = received[(i + skipped) - indexOffset];
				received[(i + skipped) - indexOffset] = true;
				statusMsg.delete(0, statusMsg.length());
				statusParams[0] = String.valueOf(i + 1);
				statusParams[1] = String.valueOf(settings.maxMessages);
				statusParams[2] = String.valueOf(totalCount);
				statusMsg.append(LangStrings.getFormattedString(1, statusParams));
				statusText = statusMsg.toString();
				updateProgress(-1, i + 1, null, statusText);
				if(cancelled)
				{
					break;
				}
				// Every fifth newly handled message (i = 5, 10, ...) the id list is written, so an
				// interrupted fetch still keeps the ids gathered so far.
				if(!alreadySeen && i % 5 == 0 && i > 0 && !maxReached)
				{
					IndexEntry.saveNames(settings.displayName, serverIds, received, localIds);
				}
			}

			if(aborted)
			{
				throw new AppException("");
			}
			if(insufficientSpace)
			{
				throw new AppException(LangStrings.getString(98));
			}
			// Normal end disconnects with true; the error path below disconnects with false.
			if(isImap)
			{
				session.disconnect(true);
			} else
			{
				altSession.disconnect(true);
			}
			System.gc();
			// The summary is the no-new-mail text, or the normal count plus, when present, the
			// reduced count on a second line.
			if(normalCount <= 0 && reducedCount <= 0 && !cancelled)
			{
				if(!insufficientSpace)
				{
					statusText = LangStrings.getString(4);
				}
			} else
			{
				statusMsg.delete(0, statusMsg.length());
				String partialParams[] = {
					Integer.toString(normalCount)
				};
				statusMsg.append(LangStrings.getFormattedString(3, partialParams));
				if(reducedCount > 0)
				{
					statusMsg.append("\r\n");
					partialParams[0] = Integer.toString(reducedCount);
					statusMsg.append(LangStrings.getFormattedString(7, partialParams));
				}
				statusText = statusMsg.toString();
				// If this fetch brought list 1 to 50 or more, the limit error is raised although
				// messages were stored; statusText is already set, so run shows the summary before
				// the error.
				if(fetched > 0 && !cancelled && (reducedCount > 0 || normalCount > 0) && localTotal > 0 && localTotal + (reducedCount + normalCount) >= 50 && reducedCount + normalCount <= newCount)
				{
					String limitParams[] = {
						Document.typeName(1)
					};
					throw new AppException(LangStrings.getFormattedString(76, limitParams));
				}
			}
		}
		catch(Exception e)
		{
			// Setting cancelled makes run's retry step skip the send and report the error.
			cancelled = true;
			try
			{
				if(isImap)
				{
					session.disconnect(false);
				} else
				{
					altSession.disconnect(false);
				}
			}
			catch(Exception exception1) { }
			if(aborted)
			{
				throw new AppException(LangStrings.getString(99));
			} else
			{
				throw e;
			}
		}
		finally
		{
			// Runs on every path: records the stored count, saves the id list unless list 1 was
			// full at start, and releases the uid list and both sessions.
			pendingCount = reducedCount + normalCount;
			// A fetch that ends without cancel passes null local ids to saveNames; a cancelled one
			// passes the ids loaded at start.
			if(!cancelled)
			{
				localIds = null;
			}
			if(!maxReached)
			{
				IndexEntry.saveNames(settings.displayName, serverIds, received, localIds);
			}
			if(isImap)
			{
				session.uids.removeAllElements();
				session.uids = null;
			}
			session = null;
			altSession = null;
			System.gc();
		}
		// A user cancel that ended the loop quietly is still reported as an AppException with the
		// fetch-stop text.
		if(cancelled || aborted)
		{
			throw new AppException(LangStrings.getString(99));
		} else
		{
			return;
		}
	}

	// Mark server messages already stored locally and return how many messages to fetch
	private int matchRecords(String localIds[], String serverIds[], boolean received[], int batchSize, int localTotal)
	{
		int localLen = 0;
		if(localIds != null)
		{
			localLen = localIds.length;
		}
		int serverLen = 0;
		if(serverIds != null)
		{
			serverLen = serverIds.length;
		}
		// Marks every server id that matches a locally stored id by comparing each pair.
		for(int i = 0; i < localLen; i++)
		{
			for(int j = 0; j < serverLen; j++)
			{
				if(!received[j] && localIds[i].equals(serverIds[j]))
				{
					received[j] = true;
				}
			}
		}
		// The batch is then cut to the room left in list 1, counting unseen ids from the newest
		// end. Example: 10 ids, batchSize 6, localTotal 47 give 3 free slots; with indexes 9 and 6
		// received and 8, 7, 5 new, the scan stops at idx 5 and 5 is returned.
		int remaining = 50 - localTotal;
		if(batchSize > remaining)
		{
			int startIndex = serverLen - batchSize;
			int idx = serverLen;
			int count = 0;
			for(; idx > startIndex && count < remaining; idx--)
			{
				if(!received[idx - 1])
				{
					count++;
				}
			}

			return serverLen - idx;
		} else
		{
			return batchSize;
		}
	}

	// Load records from the persistent store
	private void loadStoredRecords()
		throws RecordStoreException, AppException
	{
		// startIndex 0 means lists 1 to 5 with a combined label; any other value handles only that
		// list. Each list goes to Document.saveAll with this form, and cancel is checked between
		// lists.
		int endBucket = 0;
		String valueParams[] = new String[1];
		if(startIndex == 0)
		{
			startIndex = 1;
			endBucket = 5;
			valueParams[0] = LangStrings.getString(12);
		} else
		{
			valueParams[0] = Document.typeName(startIndex);
			endBucket = startIndex;
		}
		for(int i = startIndex; i <= endBucket; i++)
		{
			updateProgress(1, 0, Document.typeName(i), "");
			Document.saveAll(IndexEntry.listEntries(i), i, this);
			System.gc();
			if(cancelled)
			{
				break;
			}
		}

		// A cancel returns quietly to the main list; otherwise a completion alert names what was
		// handled.
		if(cancelled)
		{
			EMCL2.display.setCurrent(EMCL2.mainList);
		} else
		{
			MailUtil.showAlert(LangStrings.getFormattedString(13, valueParams), EMCL2.mainList);
		}
	}

	// Check if network connection is still alive
	private boolean checkConnection()
	{
		// Returns false when opening or flushing on MailUtil.connection throws; close failures
		// afterwards are ignored.
		boolean connected = true;
		DataInputStream dataIn = null;
		DataOutputStream dataOut = null;
		try
		{
			// Opening both streams and flushing the output is enough to test the link; any exception
			// counts as disconnected.
			dataIn = MailUtil.connection.openDataInputStream();
			dataOut = MailUtil.connection.openDataOutputStream();
			dataOut.flush();
		}
		catch(Exception exception)
		{
			connected = false;
		}
		finally
		{
			try
			{
				if(dataIn != null)
				{
					dataIn.close();
				}
				if(dataOut != null)
				{
					dataOut.close();
				}
				dataIn = null;
				dataOut = null;
			}
			catch(Exception exception1)
			{
				dataIn = null;
				dataOut = null;
			}
		}
		return connected;
	}

	// Return the form to show for erroneous operations 
	private Displayable getErrorScreen()
	{
		// A failed run probes the link with checkConnection before trusting the connected flag.
		boolean connected = MailUtil.connection != null && MailUtil.connected;
		if(failed && connected)
		{
			connected = checkConnection();
		}
		Displayable nextScreen = null;
		// While connected the form is emptied and offers ok, which closes the connection, and
		// close, which keeps it; otherwise the connection is closed and the main screen returned.
		if(connected)
		{
			for(int i = size() - 1; i >= 0; i--)
			{
				delete(i);
			}

			removeCommand(toggleCommand);
			okCommand = new Command(LangStrings.getString(119), Command.OK, 0);
			closeCommand = new Command(LangStrings.getString(101), Command.BACK, 1);
			addCommand(okCommand);
			addCommand(closeCommand);
			append(LangStrings.getString(110));
			nextScreen = this;
		} else
		{
			MailUtil.closeConnection();
			nextScreen = getMainScreen();
		}
		return nextScreen;
	}

	// Return the main screen to revert to
	private Displayable getMainScreen()
	{
		// Prefers the current browser's list; during a send the browser is first rebuilt in its
		// own mode.
		if(EMCL2.viewScreen != null)
		{
			if(syncing)
			{
				EMCL2.viewScreen = new ItemBrowser(EMCL2.viewScreen.mode, false);
			}
			return EMCL2.viewScreen.getMainList();
		} else
		{
			return EMCL2.mainList;
		}
	}

	// Show a final alert upon completing an operation
	private void showFinalScreen(boolean successful)
	{
        // Success shows the completion alert over the main screen; otherwise that screen is shown
        // directly.
        Displayable targetScreen = getMainScreen();
		if(successful)
		{
			MailUtil.showAlert(LangStrings.getString(97), targetScreen);
		} else
		{
			EMCL2.display.setCurrent(targetScreen);
		}
	}
}
