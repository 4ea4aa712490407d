/*
 * Receives server messages, queues them and shows them one at a time on an inner canvas. Poll
 * responses arrive through onHttpResponse, which decodes the command and passes each message to
 * onMessage by its numeric type. onMessage stores a chat message as a sender-text pair in
 * pendingMessages or a system message as a type-sender-text triple in pendingSysMessages; it can
 * also update a friend's status or hand the message to the ad handler. showNext drains these
 * queues: system messages come first unless quickly is set, otherwise the chat message of a given
 * sender or the head pair is shown. onTick triggers fetches while startPolling has enabled it.
 */
package com.nokia.mid.appl.adreply;

import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MessageDialog implements CommandListener, ConnectionListener {
	protected Command okCommand = null;
	protected Command backCommand = null;

	private Timer timer = null;

	/**
	 * Alternating entries: the sender number string at even indexes, the formatted text right
	 * after it; created lazily by storeMessage.
	 */
	private Vector pendingMessages = null;

	/**
	 * Groups of three strings: type, sender, text; created lazily by storeSysMessage.
	 */
	private Vector pendingSysMessages = null;

	/**
	 * Counts pairs, not elements; it is raised and lowered together with pendingMessages.
	 */
	private int pendingMsgCount = 0;

	private int pendingSysCount = 0;

	private int tickCount = 0;

	/**
	 * Sender of the message last taken from the queue; the canvas header and the reply command
	 * both use it.
	 */
	private long currentMsgId;

	/**
	 * Sender returned by the last getNextNeedRead call, so that successive calls move on to a
	 * larger number.
	 */
	private long lastNeedReadId = 0;

	private Displayable currentDisplay = null;

	public MessageCanvas messageCanvas;

	private boolean isActive = false;

	public MessageDialog() {

		// okCommand carries the back label and leads to the friend list; backCommand carries the
		// reply label and opens the chat input.
		okCommand = new Command(KQQMIDlet.strings.backLabel, Command.BACK, 3);
		backCommand = new Command(KQQMIDlet.strings.replyLabel, Command.SCREEN, 1);
		messageCanvas = new MessageCanvas();
	}


	/**
	 * Draws a header with the sender's icon and title over a body of wrapped lines that can be
	 * scrolled.
	 */
	private class MessageCanvas extends Canvas {
		/**
		 * Each element is a char array for one wrapped line, in which an emoji mark is followed by
		 * one emoji code char.
		 */
		private Vector lines;

		private int scrollTop;

		private int lineCount;

		/**
		 * Computed in paint, so it stays 0 until the first paint after show.
		 */
		private int visibleLines;

		private int lineHeight;

		/**
		 * Three slots for the commands installed by show; commandCount says how many to remove on
		 * the next show.
		 */
		private Command[] commands;

		private int commandCount;

		private int canvasWidth;

		private int canvasHeight;

		private String headerText;

		private short iconId;

		private short iconFlag;

		private String userTitle;

		private Font smallFont;

		private Font largeFont;

		private int headerWidth;

		private int headerHeight;

		public void sizeChanged(int w, int h) {
			// Only stores the size; the header and wrapping use it on the next show.
			canvasWidth = w;
			canvasHeight = h;
		}

		/**
		 * Rebuilds the header, fonts and wrapped lines for msgId, resets scrolling, swaps commands
		 * and makes this canvas current.
		 */
		public void show(long msgId, String title, String msg,
				CommandListener listener, Command cmd1, Command cmd2,
				Command cmd3) {

			iconFlag = KQQMIDlet.friends.getStatus(msgId);
			iconId = KQQMIDlet.friends.getFaceId(msgId);
			userTitle = KQQMIDlet.friends.getName(msgId);

			headerText = new StringBuffer().append(userTitle).append(" - ")
					.append(title).toString();
			headerWidth = largeFont.stringWidth(headerText);

			// drop the sender name when the header does not fit beside the icon
			if (headerWidth + 14 + 4 > canvasWidth) {
				headerText = new StringBuffer().append(" - ").append(title)
						.toString();
				headerWidth = largeFont.stringWidth(headerText);
			}
			headerHeight = largeFont.getHeight();

			// Font height 16 gives a header of 19; height 12 or less gives the minimum of 17.
			if (headerHeight > 14) {
				headerHeight += 3;
			} else {
				headerHeight = 17;
			}

			// Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM) is the system face, plain style and medium size. It replaces
			// the font taken from mainCanvas before the lines are measured.
			smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

			lineHeight = smallFont.getHeight();

			// Wrapped to the full canvas width, with each emoji counted as emojiSize wide.
			lines = StringUtil.wrapText(msg, smallFont, canvasWidth, StringUtil.emojiMark,
					EmojiTable.emojiSize);

			// Keeps rows at least emoji-high so that emoji on adjacent lines do not overlap.
			if (lineHeight < EmojiTable.emojiSize) {
				lineHeight = EmojiTable.emojiSize;
			}

			scrollTop = 0;
			lineCount = lines.size();
			visibleLines = 0;

			// Removes the previous commands first so that repeated show calls do not pile them up.
			for (int i = 0; i < commandCount; i++) {
				removeCommand(commands[i]);
			}
			commandCount = 0;

			if (cmd1 != null) {
				addCommand(cmd1);
				commands[0] = cmd1;
				commandCount++;
			}

			if (cmd2 != null) {
				addCommand(cmd2);
				commands[1] = cmd2;
				commandCount++;
			}

			if (cmd3 != null) {
				addCommand(cmd3);
				commands[2] = cmd3;
				commandCount++;
			}

			this.setCommandListener(listener);

			KQQMIDlet.display.setCurrent(this);

			repaint();
		}

		private MessageCanvas() {
			commandCount = 0;
			smallFont = KQQMIDlet.mainCanvas.smallFont;
			largeFont = KQQMIDlet.mainCanvas.boldFont;
			commands = new Command[3];
			// Taken at construction; sizeChanged keeps them current afterwards.
			canvasWidth = getWidth();
			canvasHeight = getHeight();
		}

		/**
		 * Returns the first y below the header and its one-pixel separator, that is headerHeight +
		 * 1.
		 */
		private int drawHeader(Graphics g) {
			int x = 0;
			int y = 0;

			g.setColor(KQQMIDlet.mainCanvas.themeColors[(KQQMIDlet.mainCanvas.themeIndex)][0]);
			g.fillRect(x, y, canvasWidth, headerHeight);
			y += headerHeight;

			g.setColor(ListCanvas.darkColor);
			g.drawLine(x, y, canvasWidth, y);
			y++;

			KQQMIDlet.mainCanvas.iconSheet.drawHead(g, 2, 2, iconId, iconFlag);
			// Status 30 adds a system icon drawn over the head image.
			if (iconFlag == 30) {
				KQQMIDlet.mainCanvas.iconSheet.drawSysIcon(g, 2, 2, 5);
			}


			g.setFont(largeFont);
			g.setColor(ListCanvas.textColor);

			// The title starts at x 18, to the right of the head icon drawn at x 2.
			g.drawString(headerText, 18, 2, Graphics.LEFT
					| Graphics.TOP);

			return y;
		}

		public void paint(Graphics g) {
			int x = 0;
			int y = 0;

			y = drawHeader(g);

			g.setColor(KQQMIDlet.mainCanvas.themeColors[(KQQMIDlet.mainCanvas.themeIndex)][0]);
			g.fillRect(x, y, canvasWidth, canvasHeight - y);

			visibleLines = (canvasHeight - y) / lineHeight;
			g.setFont(smallFont);
			g.setColor(ListCanvas.textColor);

			char[] charLine = null;
			int j = 0;

			for (int line = scrollTop; line < scrollTop + visibleLines
					&& line < lineCount; line++) {
				charLine = (char[]) lines.elementAt(line);
				for (j = 0, x = 0; j < charLine.length; j++) {
					// an emoji mark is followed by the emoji code
					if (charLine[j] == StringUtil.emojiMark) {
						// A mark at the very end has no code after it, so the rest of the line is
						// skipped.
						if (j + 1 == charLine.length) {
							break;
						}
						KQQMIDlet.mainCanvas.iconSheet.drawEmoji(g, x, y + lineHeight
								* (line - scrollTop), charLine[j + 1]);
						// The emoji advances x by emojiSize, and j skips its code char.
						x += EmojiTable.emojiSize;
						j++;
					} else {
						g.drawChar(charLine[j], x, y + lineHeight
								* (line - scrollTop),  Graphics.TOP | Graphics.LEFT);
						x += smallFont.charWidth(charLine[j]);
					}
				}

			}

		}

		public void keyPressed(int keyCode) {
			switch (getGameAction(keyCode)) {
			case UP:
				if (scrollTop > 0) {
					scrollTop--;
					repaint();
				}
				break;
			case DOWN:
				// Limits scrolling so the last line stays at the bottom; when all lines fit, the
				// bound is 0 or less and DOWN does nothing.
				if (scrollTop < lineCount - visibleLines) {
					scrollTop++;
					repaint();
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * quickly skips pending system messages; a currentid of 0 takes the head chat pair, any other
	 * value that sender's first pair.
	 */
	public void showNext(boolean quickly, long currentid) {

		if (!quickly) {
			if (showSysMessage()) {

				return;
			}
		}
		presentMessage(currentid);
	}

	public synchronized void clear() {
		// The vectors are recreated lazily the next time a message is stored.
		pendingMessages = null;
		pendingSysMessages = null;
		pendingMsgCount = 0;
		pendingSysCount = 0;
	}

	public int getPendingCount() {
		return pendingMsgCount;
	}

	public int getSysCount() {
		return pendingSysCount;
	}

	/**
	 * The first argument carries the sender number and the second the text; for the 5th of March
	 * at 9:07:03 the text is prefixed with "(3-5 9:07:03) name:" and a newline, because
	 * Calendar.MONTH counts from 0 and only minutes and seconds are padded.
	 */
	private void handleComMessage(String msgText, String uinText) {
		try {

			Calendar c = Calendar.getInstance();
			StringBuffer message = new StringBuffer();
			message.append('(').append(c.get(Calendar.MONTH) + 1).append('-')
					.append(c.get(Calendar.DAY_OF_MONTH)).append(' ').append(
							c.get(Calendar.HOUR_OF_DAY)).append(':').append(
							StringUtil.twoDigits(c.get(Calendar.MINUTE))).append(':')
					.append(StringUtil.twoDigits(c.get(Calendar.SECOND))).append(") ")
					.append(
							KQQMIDlet.friends.getName(Long.parseLong(msgText)))
					.append(":\n").append(uinText);


			storeMessage(msgText, message.toString());
			try {
				long uin = Long.parseLong(msgText);
				KQQMIDlet.friends.markHasMessage(uin);
				KQQMIDlet.mainCanvas.reloadItems();
			} catch (Exception e) {
				StringUtil
						.log("error in getmsgdlg-doRecvComMsg:wrong numberformat");
				StringUtil.logError(e);
				return;
			}
		} catch (Exception e) {
			StringUtil.logError(e);
		}
	}

	/**
	 * An unknown sender is added as a friend in group 2; a known one whose rank is not 30 gets
	 * status "10". Then a sound plays, the pair is queued and also added to cacheStore.
	 */
	public synchronized void storeMessage(String titleuin, String msgText) {
		int id[] = KQQMIDlet.friends.findPosition(titleuin);
		if (id == null) {
			KQQMIDlet.friends.addFriend(titleuin, 2);
			KQQMIDlet.mainCanvas.reloadItems();
		} else {
			FriendRecord fr = KQQMIDlet.friends.getFriend(id[0], id[1]);
			if (fr.rank !=30) {
				KQQMIDlet.friendList.updateStatus(titleuin, "10");
			}
			if(fr.numberText.equals(titleuin)){
				KQQMIDlet.userInfo.request(titleuin,null);
			}
		}
		KQQMIDlet.midlet.playSound(1);
		if (pendingMessages == null) {
			pendingMessages = new Vector();
		}
		pendingMessages.addElement(titleuin);
		pendingMessages.addElement(msgText);
		pendingMsgCount++;
		KQQMIDlet.cacheStore.add(titleuin, msgText);
	}

	private synchronized void storeSysMessage(String type, String from,
			String msgText) {
		KQQMIDlet.midlet.playSound(1);
		if (pendingSysMessages == null) {
			pendingSysMessages = new Vector();
		}
		pendingSysMessages.addElement(type);
		pendingSysMessages.addElement(from);
		pendingSysMessages.addElement(msgText);
		pendingSysCount++;
	}

	/**
	 * Returns the even index of the sender's first pair or -1; only even slots are compared, so
	 * message texts never match, and the comparison is by string, so the stored number must be
	 * written exactly as Long.toString writes it.
	 */
	public int indexOfMessage(long msgId) {
		if (pendingMessages == null) {
			return -1;
		}
		if (pendingMessages.size() == 0) {
			return -1;
		}
		int index = -1;
		for (int i = 0; i < pendingMessages.size(); i += 2) {
			if (((String) pendingMessages.elementAt(i)).equals(Long
					.toString(msgId))) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Gives 0 when the queue is empty or its head sender is not numeric.
	 */
	public long getFirstMsgId() {
		if (pendingMessages == null) {
			return 0;
		}

		if (pendingMessages.size() == 0) {
			return 0;
		}
		long uin = 0;
		try {
			uin = Long.parseLong((String) pendingMessages.elementAt(0));
		} catch (NumberFormatException e) {
			uin = 0;
		}
		return uin;
	}

	/**
	 * Walks the senders round-robin: with pending 5, 9 and 12 and 9 last returned, it gives 12; on
	 * the next call nothing is above 12, so it wraps to 5. Ignored senders are skipped, and 0
	 * means none.
	 */
	public long getNextNeedRead() {
		long min = Long.MAX_VALUE;
		try {
			if (pendingMessages == null) {
				return 0;
			}
			if (pendingMessages.size() == 0) {
				return 0;
			}
			for (int i = 0; i < pendingMessages.size(); i += 2) {
				long uin = Long.parseLong((String) pendingMessages.elementAt(i));
				if (!KQQMIDlet.friends.isIgnored(uin)
						&& uin > lastNeedReadId
						&& uin < min) {
					min = uin;
				}
			}

			// nothing after the last one read: start again from the smallest
			if (min == Long.MAX_VALUE) {
				for (int i = 0; i < pendingMessages.size(); i += 2) {
					long uin = Long.parseLong((String) pendingMessages
							.elementAt(i));
					if (!KQQMIDlet.friends.isIgnored(uin) && uin < min) {
						min = uin;
					}
				}
			}
			if (min == Long.MAX_VALUE) {
				min = 0;
			}
			lastNeedReadId = min;

		} catch (Exception e) {
			min = 0;
			StringUtil.log("error in getmsgdlg-getNextNeedRead:wrong");
			StringUtil.logError(e);
		}

		return min;

	}

	private synchronized boolean extractMessage(StringBuffer msgStr, long uin) {
		if (pendingMessages == null) {
			return false;
		}
		int index = 0;

		// With uin 0 the head pair is taken and its sender becomes currentMsgId.
		if (uin == 0) {
			if (pendingMessages.size() == 0) {
				return false;
			}
			try {
				uin = Long.parseLong((String) pendingMessages.elementAt(index));
			} catch (Exception e) {
				StringUtil.log("error in getmsgdlg-onMessage:wrong numberformat");
				StringUtil.logError(e);
				return false;
			}
		} else {
			index = indexOfMessage(uin);
			if (index < 0) {
				return false;
			}
		}
		currentMsgId = uin;
		// Removing the sender shifts its text into the same index, so both removals use index.
		pendingMessages.removeElementAt(index);
		String msgText = (String) pendingMessages.elementAt(index);
		pendingMessages.removeElementAt(index);
		msgStr.append(msgText);

		pendingMsgCount--;
		if (pendingMsgCount < 0) {
			pendingMsgCount = 0;
		}
		return true;
	}

	/**
	 * Pops one triple in type, sender, text order and hands it to viewFactory; it returns false
	 * when nothing is queued or the type is not numeric.
	 */
	private synchronized boolean showSysMessage() {
		try {
			if (pendingSysMessages == null) {
				return false;
			}
			if (pendingSysMessages.size() == 0) {
				return false;
			}

			int type = Integer.parseInt((String) pendingSysMessages
					.elementAt(0));
			pendingSysMessages.removeElementAt(0);
			String from = (String) pendingSysMessages.elementAt(0);
			pendingSysMessages.removeElementAt(0);
			String msgText = (String) pendingSysMessages.elementAt(0);
			pendingSysMessages.removeElementAt(0);
			KQQMIDlet.viewFactory.show(type, from, msgText);
			pendingSysCount--;
			if (pendingSysCount < 0) {
				pendingSysCount = 0;
			}
			return true;
		} catch (Exception e) {
			StringUtil
					.log("error in getmsgdlg-readSysMsg:wrong numberformat");
			StringUtil.logError(e);
			return false;
		}

	}

	private void presentMessage(long uin) {
		StringBuffer msgText = new StringBuffer();
		if (extractMessage(msgText, uin)) {
			// Senders from 1 up to below AckAdMessageHandler.minId are shown by the ad handler
			// instead of the canvas.
			if (currentMsgId > 0 && currentMsgId < AckAdMessageHandler.minId) {
				 KQQMIDlet.adHandler.showAd(currentMsgId);
			} else {
				String temp = new String(msgText);
				showMessageCanvas(KQQMIDlet.strings.messageTitle, temp);
			}
		}

	}

	protected void showMessageCanvas(String title, String msgText) {

		messageCanvas.show(currentMsgId, title, msgText, this, okCommand,
				backCommand, null);

	}

	public void commandAction(Command command, Displayable source) {
		try {
			if (command == okCommand) {

				KQQMIDlet.friendList.show();

			} else if (command == backCommand) {

				KQQMIDlet.chatInput.showInput(currentMsgId, false);

			}
		} catch (Exception e) {
			StringUtil.log("error in getmsgdlg-commandAction");
			StringUtil.logError(e);

		}

	}



	/**
	 * The sender must parse as a long and must not be ignored; the type must parse as an int. If
	 * either check fails, the message is dropped with a log entry.
	 */
	public void onMessage(String type, String from, String msgText) {
		long uin;
		int t;
		try {
			uin = Long.parseLong(from);
			if (KQQMIDlet.friends.isIgnored(uin)) {
				return;
			}
			t = Integer.parseInt(type);
		} catch (Exception e) {
			StringUtil
					.log("error in getmsgdlg-onMessage:wrong numberformat");
			StringUtil.logError(e);
			return;
		}

		switch (t) {
		// Adds the sender or moves them to group 1, marks them status "10", then falls into the
		// system-message cases.
		case 3:
			if (!from.equals("")) {
				FriendRecord fr = KQQMIDlet.friends.findFriend(from);
				if (fr == null) {
					KQQMIDlet.friends.addFriend(from, 1);
				    KQQMIDlet.userInfo.request(from,null);
				} else {
					KQQMIDlet.friends.setGroup(fr, 1);
					if(fr.numberText.equals(from)){
						KQQMIDlet.userInfo.request(from,null);
					}
				}
				KQQMIDlet.friendList.updateStatus(from, "10");
			} else {
				break;
			}
			// falls through: also queued as a system message
		case 1:
		case 2:
		case 4:
		case 6:
			if (!from.equals("")) {
				storeSysMessage(type, from, msgText);
			}
			break;
		case 9:
			if (!from.equals("")) {
				handleComMessage(from, msgText);
			}
			break;
		case 10:
			// Handled as a chat message only when the first position index returned by
			// findPosition is 1.
			if (!from.equals("")) {

				int id[] = KQQMIDlet.friends.findPosition(from);
				if (id != null) {
					if(id[0]==1){
						handleComMessage(from, msgText);
					}					
				}
			}
			break;
		case 99:
			if (!from.equals("")) {

				// Status "10" plays a sound only when the stored status was different, and
				// requests user info when the stored name is still the number.
				if (msgText.equals("10")) {
					String oldName = KQQMIDlet.friends.getName(uin);
					if (KQQMIDlet.friends.getStatus(uin) != 10) {
						

						KQQMIDlet.midlet.playSound(2);
					}
				    if(oldName.equals(from)){
				    	KQQMIDlet.userInfo.request(from,null);
				    }
				}
				KQQMIDlet.friendList.updateStatus(from, msgText);
			}
			break;
		case 513:
			// Senders below minId pass their own id to the ad handler; any other id is passed as
			// 0.
			if (uin > 0 && uin < AckAdMessageHandler.minId) {

				KQQMIDlet.adHandler.onAdMessage(uin,msgText);
			} else {
				KQQMIDlet.adHandler.onAdMessage(0,msgText);

			}
			break;
		default:

			break;
		}


	}

	/**
	 * RES "20" opens the reconnect dialog whatever CMD is; the other commands are handled only
	 * with RES "0", and anything else is logged.
	 */
	public void onHttpResponse(String requestUrl, String responseHtml) {
		try {
			String cmd = StringUtil.getField("CMD", responseHtml).toUpperCase();
			String res = StringUtil.getField("RES", responseHtml);

			if (res.equals("20")) {

				StringUtil.log("==error! kconn-mconn====");
				KQQMIDlet.midlet.showReconnectDialog(true);
				return;
			} else if (cmd.equals("SERVER_MSG")
					&& res.equals("0")) {
				onMessage(StringUtil.getField("MT",
						responseHtml), StringUtil.getField("UN", responseHtml),StringUtil.unescape(StringUtil.getField("MG",
						responseHtml)));
				return;
			} else if (cmd.equals("UPDATE_STAT")
					&& res.equals("0")) {
				String uin = StringUtil
						.getField("UN", responseHtml);
				String status = StringUtil.getField("ST", responseHtml);
				if (status.equals("10")) {
					long uins = Long.parseLong(uin);
					String oldName = KQQMIDlet.friends.getName(uins);
					if (KQQMIDlet.friends.getStatus(uins) != 10) {
						KQQMIDlet.mainCanvas.showToast(new StringBuffer().append(oldName).append("\u2191").toString());
						KQQMIDlet.midlet.playSound(2);
					}
				    if(oldName.equals(uin)){
				    	KQQMIDlet.userInfo.request(uin,null);
				    }
				}
				KQQMIDlet.friendList.updateStatus(uin, status);
				return;
			} else if (cmd.equals("SVRSMS")
					&& res.equals("0")) {
				int msgType = Integer.parseInt(StringUtil.getField("MT", responseHtml));
				String uin = StringUtil.getField("UN", responseHtml);
				StringUtil.getField("NK", responseHtml);
				String msg = StringUtil.getField("MG", responseHtml);
				// Only type 0 is handled, as a chat message; other types are read and ignored.
				if (msgType == 0) {
					handleComMessage(uin, msg);
				}
				return;
			} else if (cmd.equals("GETMSGEX")
					&& res.equals("0")) {
				// MN gives the count, and the MT, UN and MG lists must each split into exactly
				// that many items; any mismatch drops the whole batch before any message is
				// dispatched.
				int count = Integer.parseInt(StringUtil.getField("MN", responseHtml));
				if (count == 0) {
					return;
				}
				String msgType = StringUtil.getField("MT", responseHtml);
				String uinList = StringUtil.getField("UN", responseHtml);
				String msgList = StringUtil.getField("MG", responseHtml);
				String[] msgTypes = new String[count];
				String[] uins = new String[count];
				String[] msgs = new String[count];

				int n = StringUtil.split(msgTypes, msgType);
				if (count != n) {
					StringUtil.log(new StringBuffer().append(
							"getmsgex return  wrong number mt:").append(count)
							.append(n).toString());
					return;
				}
				n = StringUtil.split(uins, uinList);
				if (count != n) {
					StringUtil.log(new StringBuffer().append(
							"getmsgex return  wrong number un:").append(count)
							.append(n).toString());
					return;
				}

				n = StringUtil.split(msgs, msgList);
				if (count != n) {
					StringUtil.log(new StringBuffer().append(
							"getmsgex return  wrong number mg:").append(count)
							.append(n).toString());
					return;
				}

				for (int i = 0; i < count; i++) {

					
					onMessage(msgTypes[i], uins[i], StringUtil.unescape(msgs[i]));
				}
				return;
			} else if (cmd.equals("HELLO")
					&& res.equals("0")) {
				return;
			}
			StringUtil.log(new StringBuffer().append("getmsgdlg,wrong response\ufffd\ufffd")
					.append(responseHtml).toString());
			return;

		} catch (Exception e) {
			StringUtil
					.log("error in getmsgdlg-receiveHttpResponse:wrong numberformat");
			StringUtil.logError(e);
			return;
		}
	}

	/**
	 * Only logs; the request is not retried here.
	 */
	public void onHttpError(String requestUrl, String error) {
		StringUtil.log(new StringBuffer().append("getmsgdlg").append(error)
				.toString());
	}


	private final int stateIdle = 1;

	private final int stateBusy = 2;

	private final int stateDone = 3;


	private boolean polling = false;

	public void startPolling() {
		polling = true;
	}

	public void stopPolling() {
		polling = false;
	}

	public void onTick() {
		if (polling) {

			tickCount++;
			// Example: with pollInterval 5 a fetch happens on every 10th tick while polling; the
			// ad handler ticks even when polling is off.
			if (tickCount % (KQQMIDlet.pollInterval * 2) == 0) {
				KQQMIDlet.messageFetcher.fetch(this);
			}
		}
		KQQMIDlet.adHandler.onTick();
	}

}
