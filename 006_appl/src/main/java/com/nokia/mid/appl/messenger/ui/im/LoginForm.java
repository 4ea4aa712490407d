/*
 * Draws and drives a login screen. For its first frames it shows a splash logo, then a form with a
 * number field, a password field and four option check boxes. While a login is running it shows a
 * progress bar with rotating tips instead. Key presses reach onLayout, which moves the selection,
 * opens a TextBox editor whose result commandAction stores, toggles options or starts a login
 * through onCommand. paint reads the shared state (splashFrames, loggingIn, messagePending,
 * selectedIndex) and writes the soft-key labels used for the title bar. reload and onCommand
 * convert between the option array and the AppCore status flag bits.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.kqq4.qq.config.Settings;
import com.nokia.mid.appl.messenger.qq.im.AppCore;
import com.nokia.mid.appl.kqq4.ui.library.Colors;
import com.nokia.mid.appl.kqq4.ui.library.Component;
import com.nokia.mid.appl.kqq4.ui.library.GameCanvas;
import com.nokia.mid.appl.kqq4.ui.library.GraphicsUtil;
import com.nokia.mid.appl.kqq4.ui.library.ActionListener;
import com.nokia.mid.appl.kqq4.ui.library.MenuItem;
import com.nokia.mid.appl.kqq4.ui.library.PopupMenu;
import com.nokia.mid.appl.kqq4.ui.library.ResourceLoader;
import com.nokia.mid.appl.kqq4.ui.library.TextRenderer;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends Component implements CommandListener, ActionListener {
	private final String connectingText = StringTable.get(142);
	private final String hintText = StringTable.get(166);
	private final String idleText = StringTable.get(164);
	private final String qqLabel = StringTable.get(117);
	private final String passwordLabel = StringTable.get(118);
	private final String titleText = StringTable.get(196);
	private static final String timeoutMessage = StringTable.get(122);

	// number of frames the splash logo stays on screen
	private int splashFrames = 30;
	ChatScreen owner;
	String qqNumber;
	String password;
	final int fontHeight;
	static final String[] optionLabels = {
			StringTable.get(180), StringTable.get(163), StringTable.get(170), StringTable.get(176)
	};
	/**
	 * Options 0 to 2 map to status bits 4, 2 and 8; option 3 is true when bit 1 is clear (see
	 * reload and onCommand).
	 */
	boolean[] optionStates = {true, false, false, false};
	// 0 = number field, 1 = password field, 2.. = options
	int selectedIndex;
	TextBox editBox;
	private static final String headingText = StringTable.get(130);
	Command okCommand;
	Command cancelCommand;
	/**
	 * When true, paint shows the progress view and onLayout only listens for the right soft key,
	 * which aborts.
	 */
	boolean loggingIn;
	/**
	 * Indicator position along the progress bar, advanced by 3 each progress paint and wrapped at
	 * twice the bar length.
	 */
	int progressOffset;
	String statusText;

	static final String[] tipMessages = {
			StringTable.get(131), StringTable.get(132), StringTable.get(133), StringTable.get(134), StringTable.get(135)
	};
	private int tipIndex;
	PopupMenu menu;

	/**
	 * Set by showMessage so paint draws the bubble; the next key press only clears it.
	 */
	private boolean messagePending;

	/**
	 * Both soft-key labels are rewritten on every form or progress paint and then passed to
	 * drawTitleBar.
	 */
	private String leftSoftText;
	private String rightSoftText;

	public LoginForm(ChatScreen chatscreen) {
		super(chatscreen.canvas);
		this.fontHeight = TextRenderer.defaultFont.getHeight();
		this.selectedIndex = 0;
		this.okCommand = new Command(StringTable.get(295), Command.OK, 1);
		this.cancelCommand = new Command(StringTable.get(292), Command.BACK, 2);
		this.loggingIn = false;
		this.progressOffset = 0;
		this.statusText = "";
		this.tipIndex = 0;
		this.messagePending = false;
		this.leftSoftText = "";
		this.rightSoftText = "";

		setVisible(true);
		owner = chatscreen;

		menu = new PopupMenu(chatscreen.canvas);
		// Items with action 4 and 5 call back into onCommand here; the other three go to the
		// owning ChatScreen.
		menu.addItem(new MenuItem(StringTable.get(164), 4, this, 0));
		menu.addItem(new MenuItem(StringTable.get(141), 5, this, 0));
		menu.addItem(new MenuItem(StringTable.get(162), 6, owner, 0));
		menu.addItem(new MenuItem(StringTable.get(138), 2, owner, 0));
		menu.addItem(new MenuItem(StringTable.get(157), 3, owner, 0));
	}

	public final void paint(Graphics g) {
		if (splashFrames > 0) {
			drawSplash(g);
			return;
		}

		g.setColor(Colors.background);
		g.fillRect(0, 0, screen.getWidth(), screen.getHeight());

		// The form is drawn over a full background fill, so nothing from the previous frame
		// remains.
		owner.drawDivider(0, 0, g);

		ChatScreen.drawIcon(9, 2, 4, 20, g);
		g.setColor(Colors.text);
		// The title is vertically centred in the 24-pixel header, e.g. a 16-pixel font gives y =
		// 4.
		TextRenderer.drawString(titleText, 20, (24 - fontHeight) / 2, 20, g);

		if (loggingIn) {
			drawProgress(g);
			leftSoftText = "";
			rightSoftText = connectingText;
		} else {
			drawLoginForm(g);
		}

		if (messagePending) {
			owner.drawBubble(g);
		}

		owner.drawTitleBar(false, leftSoftText, rightSoftText, g);
	}

	private void drawSplash(Graphics g) {
		g.setColor(0x0492DC);
		// Each call consumes one splash frame; when the count reaches zero the logo image is
		// released, so it is loaded only for the splash.
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		g.drawImage(ResourceLoader.getImage("/logo.png"), bounds.width / 2, bounds.height / 2, Graphics.HCENTER | Graphics.VCENTER);
		splashFrames--;
		if (splashFrames == 0) {
			ResourceLoader.releaseImage("/logo.png");
		}
	}

	private void drawProgress(Graphics g) {
		// Example: a 176-pixel-wide canvas gives barLength 87, so the indicator runs from x 10 to
		// 97 and back.
		int barLength = owner.canvas.getBounds().width - 20 - 66 - 3;
		g.setColor(Colors.text);
		TextRenderer.drawString(headingText, owner.canvas.getBounds().width / 2, 47, 65, g);
		TextRenderer.drawString(statusText, 8, 92, 68, g);
		g.setColor(Colors.frame);
		g.drawRect(8, 96, barLength + 69 + 3, 16);

		// indicator moves forward and then back along the bar
		int indicatorX;
		if (progressOffset < barLength) {
			indicatorX = 8 + 2 + progressOffset;
		} else {
			// Return leg: with barLength 87 and offset 90 this gives 10 + 174 - 90 = 94, three
			// pixels left of the turning point.
			indicatorX = 8 + 2 + 2 * barLength - progressOffset;
		}
		g.drawImage(ResourceLoader.getImage("/processor.png"), indicatorX, 98, Graphics.TOP | Graphics.LEFT);

		progressOffset += 3;
		if (progressOffset >= 2 * barLength) {
			progressOffset = 0;
		}

		GraphicsUtil.drawWrappedText(g, tipMessages[tipIndex], TextRenderer.contentFont, Colors.text, 8, 128, owner.canvas.getBounds().width - 16, screen.getHeight() - 128, 4);
		// Picks a random tip only on ticks divisible by 50, so one tip stays up for many frames.
		if (owner.canvas.getTick() % 50 == 0) {
			tipIndex = owner.random.nextInt(tipMessages.length);
		}
	}

	public final void showMessage(String message) {
		ChatScreen chatscreen = owner;
		owner.canvas.getBounds();
		chatscreen.setBubbleText(message);
		messagePending = true;
	}

	private void drawLoginForm(Graphics g) {
		g.setColor(Colors.border);
		Font font = TextRenderer.contentFont;
		int fontHeight = font.getHeight();
		g.setFont(font);

		// The widest option label sets optionsX, so the whole check box column is centred as one
		// block.
		int maxOptionWidth = 0;
		for (int i = 0; i < optionStates.length; i++) {
			int stringWidth = font.stringWidth(optionLabels[i]);
			if (stringWidth > maxOptionWidth) {
				maxOptionWidth = stringWidth;
			}
		}

		g.drawRoundRect(5, 34, screen.getWidth() - 10, screen.getHeight() - 20 - 24 - 24, 5, 5);

		int fieldX = 10 + font.stringWidth(qqLabel) + 10;
		int fieldHeight = fontHeight + 4;
		int fieldWidth = screen.getWidth() - fieldX - 10;
		// Example: width 176 and widest label 100 give (176 - 100 - 24) / 2 = 26.
		int optionsX = (screen.getWidth() - maxOptionWidth - 24) / 2;

		// A number of "0" counts as unset and shows empty; a non-blank password always shows six
		// asterisks, whatever its length.
		String qqDisplay = qqNumber != null && !qqNumber.equals("0") ? qqNumber : "";
		String passwordDisplay = password != null && password.trim().length() > 0 ? "******" : "";

		g.setColor(Colors.fieldFill);
		// Each field sits in a 30-pixel row starting at y 49 or 79; a 16-pixel font gives
		// fieldHeight 20 and a top of 49 + 5 = 54.
		g.fillRoundRect(fieldX, 49 + (30 - fieldHeight) / 2, fieldWidth, fieldHeight, 5, 5);
		g.fillRoundRect(fieldX, 79 + (30 - fieldHeight) / 2, fieldWidth, fieldHeight, 5, 5);

		g.setColor(Colors.border);
		g.drawRoundRect(fieldX, 49 + (30 - fieldHeight) / 2, fieldWidth - 1, fieldHeight - 1, 5, 5);
		g.drawRoundRect(fieldX, 79 + (30 - fieldHeight) / 2, fieldWidth - 1, fieldHeight - 1, 5, 5);

		// focused field gets a highlighted border and a blinking caret
		g.setColor(Colors.focus);
		if (selectedIndex == 0) {
			g.drawRoundRect(fieldX, 49 + (30 - fieldHeight) / 2, fieldWidth - 1, fieldHeight - 1, 5, 5);
			g.setColor(Colors.text);
			// The caret is drawn on ticks not divisible by 3, so it is visible two frames in
			// three.
			if (owner.canvas.getTick() % 3 != 0) {
				g.drawLine(fieldX + 2 + font.stringWidth(qqDisplay) + 1, 49 + (30 - fieldHeight) / 2 + 2, fieldX + 2 + font.stringWidth(qqDisplay) + 1, 49 + (30 - fieldHeight) / 2 + fieldHeight - 4);
			}
		}

		if (selectedIndex == 1) {
			g.drawRoundRect(fieldX, 79 + (30 - fieldHeight) / 2, fieldWidth - 1, fieldHeight - 1, 5, 5);
			g.setColor(Colors.text);
			if (owner.canvas.getTick() % 3 != 0) {
				g.drawLine(fieldX + 2 + font.stringWidth(passwordDisplay) + 1, 79 + (30 - fieldHeight) / 2 + 2, fieldX + 2 + font.stringWidth(passwordDisplay) + 1, 79 + (30 - fieldHeight) / 2 + fieldHeight - 4);
			}
		}

		g.setColor(Colors.text);
		TextRenderer.drawString(qqDisplay, fieldX + 2, 49 + (30 - fontHeight) / 2, 20, g);
		TextRenderer.drawString(passwordDisplay, fieldX + 2, 79 + (30 - fontHeight) / 2, 20, g);
		TextRenderer.drawString(qqLabel, 10, 49 + (30 - fontHeight) / 2, 20, g);
		TextRenderer.drawString(passwordLabel, 10, 79 + (30 - fontHeight) / 2, 20, g);

		int checkboxX = optionsX + 4;
		int optionTextY = (22 - font.getHeight()) / 2;

		for (int i = 0; i < optionStates.length; i++) {
			int optionY = 114 + i * 22;
			// selectedIndex values 2 to 5 select option rows 0 to 3; each row is 22 pixels tall,
			// starting at y 114.
			if (selectedIndex - 2 == i) {
				g.setColor(Colors.highlight);
				g.fillRoundRect(optionsX, optionY, font.stringWidth(optionLabels[i]) + 4 + 22, 22, 5, 5);
				g.setColor(Colors.focus);
				g.drawRoundRect(optionsX, optionY, font.stringWidth(optionLabels[i]) + 4 + 22 - 1, 22 - 1, 5, 5);
			}

			ChatScreen.drawCheckbox(optionStates[i], checkboxX, 124 + i * 22 - 6, g);
			g.setColor(Colors.text);
			TextRenderer.drawString(optionLabels[i], optionsX + 20, optionY + optionTextY, 20, g);
		}

		g.setFont(TextRenderer.defaultFont);
		// While the popup menu is open, it is drawn just above the 24-pixel soft-key bar and the
		// right label changes.
		if (menu.isVisible()) {
			menu.paintAt(0, screen.getHeight() - 24 - menu.getHeight(), g);
			leftSoftText = hintText;
			rightSoftText = connectingText;
		} else {
			leftSoftText = hintText;
			rightSoftText = idleText;
		}
	}

	/**
	 * Refills the form from AppCore's stored number, session key and status flags, then makes this
	 * screen current. Example: flags 12 (8|4) give options true, false, true, true.
	 */
	public final void reload() {
		loggingIn = false;
		qqNumber = Long.toString(AppCore.getUin());
		password = AppCore.getSessionKey();

		int statusFlags = AppCore.getStatusFlags();
		optionStates[0] = (statusFlags & 4) != 0;
		optionStates[1] = (statusFlags & 2) != 0;
		optionStates[2] = (statusFlags & 8) != 0;
		optionStates[3] = (statusFlags & 1) == 0;

		screen.showScreen(this, true);
	}

	/**
	 * Checks run in a fixed order: skip splash, dismiss message, then menu, soft keys, navigation,
	 * fire, select and clear. Each case returns, so one key does one thing.
	 */
	public final void onLayout(int keyCode) {
		int gameAction = owner.canvas.getGameAction(keyCode);

		if (splashFrames > 0) {
			splashFrames = 0;
			ResourceLoader.releaseImage("/logo.png");
			return;
		}
		splashFrames = 0;

		if (messagePending) {
			messagePending = false;
			return;
		}

		if (!loggingIn) {
			if (menu.isVisible()) {
				menu.handleKey(keyCode);
				return;
			}

			if (keyCode == Colors.softKeyRight()) {
				onCommand(4);
				return;
			}

			if (keyCode == Colors.softKeyLeft()) {
				menu.setVisible(true);
				return;
			}

			// Two fields plus four options; up from 0 wraps to (0 - 1 + 6) % 6 = 5, the last
			// option.
			int totalOptions = 4 + 2;
			if (gameAction == Canvas.UP) {
				selectedIndex = (selectedIndex - 1 + totalOptions) % totalOptions;
				return;
			}

			if (gameAction == Canvas.DOWN) {
				selectedIndex = (selectedIndex + 1) % totalOptions;
				return;
			}

			if (gameAction == Canvas.FIRE) {
				switch (selectedIndex) {
					case 0:
					case 1:
						openEditor();
						return;
					case 2:
					case 3:
					case 4:
					case 5:
						optionStates[selectedIndex - 2] = !optionStates[selectedIndex - 2];
						return;
					case 6:
						optionStates[selectedIndex - 2] = !optionStates[selectedIndex - 2];
						if (optionStates[selectedIndex - 2]) {
							AppCore.setPageState(5, (short) 1);
						} else {
							AppCore.setPageState(5, (short) 0);
						}
						return;
				}
				return;
			}

			if (GameCanvas.isSelectKey(keyCode)) {
				switch (selectedIndex) {
					case 0:
					case 1:
						openEditor();
						return;
				}
				return;
			}

			// Clearing the number resets it to "0", which the form shows as empty.
			if (keyCode == Colors.clearKey()) {
				switch (selectedIndex) {
					case 0:
						qqNumber = "0";
						return;
					case 1:
						password = "";
						return;
				}
				return;
			}
		} else if (keyCode == Colors.softKeyRight()) {
			loggingIn = false;
			AppCore.abortLogin();
		}
	}

	/**
	 * The number editor allows up to 10 numeric characters and starts empty when the number is
	 * "0"; the password editor allows 16.
	 */
	private void openEditor() {
		if (selectedIndex == 0) {
			editBox = new TextBox(StringTable.get(117), qqNumber.equals("0") ? "" : qqNumber, 10, TextField.NUMERIC);
			editBox.addCommand(okCommand);
		} else if (selectedIndex == 1) {
			editBox = new TextBox(StringTable.get(118), password, 16, TextField.PASSWORD);
			editBox.addCommand(okCommand);
		} else {
			return;
		}

		editBox.addCommand(cancelCommand);
		editBox.setCommandListener(this);
		owner.canvas.showScreen(editBox, true);
	}

	/**
	 * Depends on selectedIndex still naming the field that openEditor opened when the OK command
	 * arrives.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command.equals(okCommand)) {
			TextBox textbox = (TextBox) displayable;
			String text = textbox.getString();
			if (text == null) {
				text = "";
			}

			// Only text that parses as a long is stored. Empty text fails too; the alert is then
			// shown and the edit screen is not closed.
			if (selectedIndex == 0) {
				try {
					Long.parseLong(text);
				} catch (NumberFormatException ex) {
					Alert alert = new Alert("", StringTable.get(291), null, AlertType.INFO);
					owner.canvas.showAlert(alert);
					return;
				}
				qqNumber = text;
			} else if (selectedIndex == 1) {
				password = text;
			}

			owner.canvas.goBack();
		} else if (command.equals(cancelCommand)) {
			owner.canvas.goBack();
		}
	}

	public final void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	/**
	 * Sets the number to "0" rather than null, which keeps it parseable in onCommand and hidden on
	 * the form.
	 */
	public final void reset() {
		qqNumber = "0";
		password = "";
		optionStates[0] = false;
	}

	public final void onCommand(int action) {
		switch (action) {
			// Example: options true, false, true, true pack to 4 | 8 = 12, the reverse of reload.
			case 4: {
				// pack the option check boxes into the login status flags
				int statusFlags = 0;
				if (optionStates[0]) {
					statusFlags = 4;
				}
				if (optionStates[1]) {
					statusFlags |= 2;
				}
				if (optionStates[2]) {
					statusFlags |= 8;
				}
				if (!optionStates[3]) {
					statusFlags |= 1;
				}

				// The chat panel is attached as client target and status view before the login
				// starts, so the login's progress has somewhere to go.
				owner.imClient.start(owner.chatPanel, owner.chatPanel);
				AppCore.setStatusView(owner.chatPanel);

				// qqNumber must hold a parseable long here; reload, reset and the editor check
				// keep it so.
				int loginResult = AppCore.startLogin(Long.parseLong(qqNumber), password, (short) statusFlags);
				// -3 only sets the timeout text and still enters the logging-in state; -1 and -2
				// show an error and stay on the form.
				if (loginResult == -3) {
					setStatusText(timeoutMessage);
				} else if (loginResult == -2 || loginResult == -1) {
					Alert alert = new Alert("", StringTable.get(277), null, AlertType.ERROR);
					owner.canvas.showAlert(alert);
					return;
				}

				loggingIn = true;
				progressOffset = 0;
				break;
			}
			case 5:
				owner.openUrl(Settings.getUrl(), false);
				break;
		}
	}
}
