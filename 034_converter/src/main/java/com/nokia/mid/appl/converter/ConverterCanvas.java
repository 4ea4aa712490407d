/*
 * A numeric entry screen that turns a typed fixed-point amount into a converted amount, using the
 * rate and offset of the active entry, in one of two directions. Key presses and soft commands go
 * through handleKey, a small state machine on inputState that edits inputText. paint recomputes
 * resultText from inputText each time it draws, so editing only has to repaint. The constructor
 * registers one shared instance, schedules a BlinkTask every 500 ms and loads activeEntry. The
 * static accessors at the end expose the cursor flag and the long-press timer to code outside the
 * instance.
 */
package com.nokia.mid.appl.converter;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public class ConverterCanvas extends Canvas implements CommandListener,
		RateTables {
	public static final Command cmdReset = new Command(Lifecycle.getText(22),
			Command.SCREEN, 9);
	public static final Command cmdSwitch = new Command(Lifecycle.getText(104),
			Command.SCREEN, 10);
	public static final Command cmdInfo = new Command(Lifecycle.getText(66),
			Command.SCREEN, 13);
	public static final Command cmdBack = new Command(Lifecycle.getText(27),
			Command.SCREEN, 12);
	public static final Command cmdMenu = new Command(Lifecycle.getText(101),
			Command.SCREEN, 10);
	public static final Command cmdStar = new Command(Lifecycle.getText(16),
			Command.SCREEN, 14);
	public static final Command cmdExit = new Command(Lifecycle.getText(41),
			Command.EXIT, 1);
	/**
	 * Has the same type and priority as cmdExit: handleKey swaps it in for cmdExit once input
	 * starts, and reset swaps cmdExit back.
	 */
	public static final Command cmdDelete = new Command(Lifecycle.getText(21),
			Command.EXIT, 1);
	public static final Command cmdOptions = new Command(Lifecycle.getText(90),
			Command.OK, 10);
	public static final Command cmdReturn = new Command(Lifecycle.getText(7),
			Command.BACK, 1);
	public static final Command cmdHelp = new Command(Lifecycle.getText(98),
			Command.OK, 20);
	public static final String decimalSeparator = Lifecycle.getText(33);
	/**
	 * Records every command handled by commandAction; isLastCommand compares by identity.
	 */
	private static Command lastCommand = null;
	private static ConverterCanvas instance = null;

	public Entry activeEntry;

	private Timer longPressTimer;

	/**
	 * Set on delete and on reset; commandAction ignores cmdExit for 500 ms after it, so a quick
	 * repeat press on the same soft key does not exit right after it restores cmdExit.
	 */
	private long lastKeyTime;

	private String inputText;

	private String resultText;

	private String upperLabel;

	private String lowerLabel;

	private boolean cursorVisible;
	private String title;
	/**
	 * 0 means empty input; 1 means a zero whole part with no separator (reached only by deleting
	 * back from state 3); 2 means whole digits; 3 means the separator has been typed.
	 */
	private byte inputState;
	/**
	 * 1 converts with convertToSource and 6 with convertToTarget; toggleMode flips between them.
	 */
	public int mode;
	private int inputY;
	private int lowerY;
	private int resultY;
	public int textAnchor;
	public int titleAnchor;
	public Font titleFont;
	public Font valueFont;
	public Font inputFont;
	private int upperY;
	private byte titleGap;
	private byte titleLineY;

	public ConverterCanvas() {
		this.cursorVisible = false;
		this.inputText = "";
		this.resultText = "";
		this.upperLabel = null;
		this.lowerLabel = null;
		this.title = Lifecycle.getText(122);
		this.mode = 1;
		this.lastKeyTime = 0L;
		this.longPressTimer = null;
		this.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.valueFont = Lifecycle.fontForLocale(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		this.inputFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// Rows stack downward: upper label, input, lower label, result, each starting one pixel
		// below the font height of the row above.
		this.upperY = Lifecycle.indexForLocale(this.titleFont.getHeight() + 2);
		this.inputY = this.upperY + this.valueFont.getHeight() + 1;
		this.lowerY = this.inputY + this.inputFont.getHeight() + 1;
		this.resultY = this.lowerY + this.valueFont.getHeight() + 1;
		this.textAnchor = Graphics.TOP | Graphics.LEFT;
		this.titleAnchor = Graphics.TOP | Graphics.HCENTER;
		this.titleGap = 2;
		this.titleLineY = 3;
		this.inputState = 0;
		this.activeEntry = null;
		this.addCommand(cmdReset);
		this.addCommand(cmdSwitch);
		this.addCommand(cmdMenu);
		this.addCommand(cmdBack);
		this.addCommand(cmdInfo);
		this.addCommand(cmdStar);
		this.addCommand(cmdExit);
		this.setCommandListener(this);
		instance = this;
		new Timer().schedule(new BlinkTask(this), 0, 500);
		// Loaded last, but showNotify, paint and both conversions dereference activeEntry, so it
		// must be non-null before the canvas is shown.
		this.activeEntry = EntryStore.getInstance().reload();
	}

	public static ConverterCanvas getInstance() {
		if (instance == null) {
			instance = new ConverterCanvas();
		}
		return instance;
	}

	/**
	 * Label order follows mode and matches what toggleMode sets.
	 */
	public void showNotify() {
		if (this.mode == 1) {
			this.upperLabel = Lifecycle.loadText(26, new String[] { activeEntry
					.getNoteText() });
			this.lowerLabel = Lifecycle.loadText(26, new String[] { activeEntry
					.getCategoryText() });
		} else {
			this.upperLabel = Lifecycle.loadText(26, new String[] { activeEntry
					.getCategoryText() });
			this.lowerLabel = Lifecycle.loadText(26, new String[] { activeEntry
					.getNoteText() });
		}
		repaint();
	}

	/**
	 * The checks are separate ifs, but the commands are distinct objects, so at most one matches;
	 * System.gc runs after every command.
	 */
	public void commandAction(Command command, Displayable displayable) {
		lastCommand = command;
		if (command == cmdMenu) {
			Lifecycle.showScreen(null, new CategoryList());
		}
		if (command == cmdInfo) {
			Form about = new Form(Lifecycle.loadText(66, null));
			about.addCommand(cmdReturn);
			about.append(Lifecycle.loadText(0, null));
			about.setCommandListener(this);
			Lifecycle.showScreen(null, about);
		}
		if (command == cmdExit
				&& System.currentTimeMillis() - lastKeyTime > 500L) {
			Lifecycle.getInstance().destroyApp(false);
		}
		if (command == cmdDelete) {
			handleKey(-1);
			lastKeyTime = System.currentTimeMillis();
		}
		if (command == cmdReset) {
			reset();
		}
		if (command == cmdSwitch) {
			toggleMode();
		}
		if (command == cmdStar) {
			handleKey(KEY_STAR);
		}
		if (command == cmdBack) {
			Lifecycle.showScreen(null, new CategoryList());
		}
		if (command == cmdReturn) {
			Lifecycle.showScreen(null, this);
		}
		System.gc();
	}

	public static boolean isLastCommand(Command command) {
		if (command == lastCommand) {
			return true;
		}
		return false;
	}

	public void keyReleased(int keyCode) {
		if (keyCode == KEY_NUM0 && longPressTimer != null) {
			longPressTimer.cancel();
			longPressTimer = null;
			handleKey(keyCode);
		}
	}

	/**
	 * Key 0 does not type at once: the first press arms a 1500 ms ClearTimerTask, and keyReleased
	 * types the 0 only if that timer is still pending. UP and DOWN game actions switch mode,
	 * except when they come from keys 2 and 8, so those digits still type.
	 */
	public void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);
		if (keyCode == KEY_NUM0) {
			if (longPressTimer == null) {
				longPressTimer = new Timer();
				longPressTimer.schedule(new ClearTimerTask(this), 1500L);
			}
		} else if ((gameAction == UP && keyCode != KEY_NUM2)
				|| (gameAction == DOWN && keyCode != KEY_NUM8)) {
			toggleMode();
		} else {
			handleKey(keyCode);
		}
	}

	public void paint(Graphics g) {
		// When inputText is empty, the previous resultText is kept; reset and toggleMode clear it.
		// A converted string longer than 15 characters is replaced by text 89.
		if (mode == 1) {
			if (convertToSource(inputText).length() > 15) {
				resultText = Lifecycle.getText(89);
			} else if (inputText.length() > 0) {
				resultText = convertToSource(inputText);
			}
		} else if (convertToTarget(inputText).length() > 15) {
			resultText = Lifecycle.getText(89);
		} else if (inputText.length() > 0) {
			resultText = convertToTarget(inputText);
		}
		g.setColor(16777215);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		if (!Lifecycle.locale.startsWith(Lifecycle.chineseLocalePrefix)) {
			g.setFont(titleFont);
			// The rules run from each edge to just short of the centred title. Example: width 128
			// and title width 60 give titleX = 34 - 2 = 32, so the left line spans 0..31 and the
			// right line spans 127..96.
			int titleX = (getWidth() - titleFont.stringWidth(title)) / 2 - titleGap;
			g.drawLine(0, titleLineY, titleX - 1, titleLineY);
			g.drawLine(getWidth() - 1, titleLineY, getWidth() - titleX,
					titleLineY);
			g.drawString(title, getWidth() / 2, 0, titleAnchor);
		}
		g.setFont(valueFont);
		// For these locales the labels are right-aligned by subtracting their width from the
		// screen width.
		if (Lifecycle.locale.startsWith(Lifecycle.hebrewLocale)
				|| Lifecycle.locale.startsWith(Lifecycle.arabicLocalePrefix)) {
			g.drawString(upperLabel, getWidth() - valueFont.stringWidth(upperLabel),
					upperY, textAnchor);
			g.drawString(lowerLabel, getWidth() - valueFont.stringWidth(lowerLabel),
					lowerY, textAnchor);
		} else {
			g.drawString(upperLabel, 0, upperY, textAnchor);
			g.drawString(lowerLabel, 0, lowerY, textAnchor);
		}
		g.setFont(inputFont);
		g.drawString(inputText, 0, inputY, textAnchor);
		if (cursorVisible) {
			// The caret sits on the last pixel of the input; empty input gives -1, which is
			// clamped to 0, as is a width past the screen.
			int caretX = inputFont.stringWidth(inputText) - 1;
			if (caretX > getWidth() || caretX < 0)
				caretX = 0;
			g.drawLine(caretX, inputY, caretX, inputY
					+ inputFont.getBaselinePosition());
		}
		g.drawString(resultText, 0, resultY, textAnchor);
	}

	/**
	 * -1 is this class's delete code, sent by cmdDelete. KEY_STAR toggles sign, and KEY_POUND
	 * adds the separator.
	 */
	private void handleKey(int keyCode) {
		// In every state a digit past the length limit replaces the last character instead of
		// growing the text.
		switch (inputState) {
		case 0:
			if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
				inputText = String.valueOf(keyCode - KEY_NUM0);
				removeCommand(cmdExit);
				addCommand(cmdDelete);
				inputState = 2;
			}
			// Example: with separator ".", pressing 0 on empty input gives "0." and goes straight
			// to fractional entry.
			if (keyCode == KEY_NUM0) {
				removeCommand(cmdExit);
				addCommand(cmdDelete);
				inputText = new String("0" + decimalSeparator);
				inputState = 3;
			}
			break;
		case 1:
			// A digit 1-9 replaces the lone "0"; another 0 is ignored.
			if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
				inputText = String.valueOf(keyCode - KEY_NUM0);
				inputState = 2;
			}
			if (keyCode == KEY_POUND) {
				inputText = new StringBuffer().append(inputText).append(
						decimalSeparator).toString();
				inputState = 3;
			}
			if (keyCode == -1) {
				reset();
			}
			break;
		case 2:
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				// At 13 characters the last digit is overwritten, so the length never exceeds 13.
				if (inputText.length() > 12)
					inputText = inputText.substring(0, inputText.length() - 1);
				inputText = new StringBuffer().append(inputText).append(
						String.valueOf(keyCode - KEY_NUM0)).toString();
			}
			if (keyCode == KEY_POUND && inputText.length() < 12) {
				inputText = new StringBuffer().append(inputText).append(
						decimalSeparator).toString();
				inputState = 3;
			}
			if (keyCode == KEY_STAR) {
				toggleSign();
			}
			// Deleting down to nothing, or down to a bare "-", clears everything.
			if (keyCode == -1) {
				inputText = inputText.substring(0, inputText.length() - 1);
				if (inputText.length() == 0
						|| (inputText.startsWith("-") && inputText.length() == 1)) {
					reset();
				}
			}
			break;
		case 3:
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				// The substring includes the separator, so a length above 4 means four decimals
				// are already present. Example: "1.2345" plus 6 becomes "1.2346".
				if (inputText.substring(inputText.indexOf(decimalSeparator))
						.length() > 4
						|| inputText.length() > 12)
					inputText = inputText.substring(0, inputText.length() - 1);
				inputText = new StringBuffer().append(inputText).append(
						String.valueOf(keyCode - KEY_NUM0)).toString();
			}
			if (keyCode == KEY_STAR) {
				toggleSign();
			}
			if (keyCode == -1) {
				inputText = inputText.substring(0, inputText.length() - 1);
				// Once the separator is deleted, the state falls back to 1 if the remaining whole
				// part is zero and to 2 otherwise.
				if (inputText.indexOf(decimalSeparator) < 0) {
					if (parseAmount(inputText) == 0L) {
						inputState = 1;
					} else {
						inputState = 2;
					}
				}
			}
			break;
		}
		repaint();
	}

	/**
	 * Clearing the input after flipping keeps the shown result from being computed in the old
	 * direction.
	 */
	private void toggleMode() {
		if (mode == 1) {
			mode = 6;
			upperLabel = Lifecycle.loadText(26, new String[] { activeEntry
					.getCategoryText() });
			lowerLabel = Lifecycle.loadText(26, new String[] { activeEntry
					.getNoteText() });
		} else {
			mode = 1;
			upperLabel = Lifecycle.loadText(26, new String[] { activeEntry
					.getNoteText() });
			lowerLabel = Lifecycle.loadText(26, new String[] { activeEntry
					.getCategoryText() });
		}
		reset();
		repaint();
	}

	private void toggleSign() {
		if (inputText.startsWith("-")) {
			inputText = inputText.substring(1);
		} else {
			inputText = new StringBuffer().append("-").append(inputText)
					.toString();
		}
		repaint();
	}

	/**
	 * Restores cmdExit in place of cmdDelete and stamps lastKeyTime for the exit guard in
	 * commandAction.
	 */
	public void reset() {
		removeCommand(cmdDelete);
		addCommand(cmdExit);
		inputText = "";
		resultText = "";
		inputState = 0;
		repaint();
		lastKeyTime = System.currentTimeMillis();
	}

	public String convertToTarget(String value) {
		// Example: with a rate of 20000 (2.0000), 3.0000 is divided by the rate and converts
		// back to 1.5000. A zero or negative rate yields 0.
		long amount = parseAmount(value) - this.activeEntry.secondaryAmount;
		long rate = this.activeEntry.amount;
		if (rate <= 0L) {
			return formatAmount(0L);
		}
		// Splitting into quotient and remainder avoids multiplying the whole amount by 10000
		// before dividing.
		return formatAmount(amount / rate * 10000L + amount % rate * 10000L
				/ rate);
	}

	/**
	 * Example: "3" with amount 20000 and secondaryAmount 5000 parses to 30000, scales to 60000,
	 * adds 5000 and gives 65000, shown as 6.5000.
	 */
	public String convertToSource(String value) {
		return formatAmount(multiplyScaled(parseAmount(value),
				this.activeEntry.amount)
				+ this.activeEntry.secondaryAmount);
	}

	// Amounts are fixed-point values with four decimal places.
	public long multiplyScaled(long value, long scale) {
		// Whole units and the fraction are scaled apart, so a long amount does not wrap.
		return value / 10000L * scale + value % 10000L * scale / 10000L;
	}

	public static long parseAmount(String value) {
		String whole = value.trim();
		String fractional = "0000";
		// The fraction is cut to four digits or right-padded to four, then joined to the whole
		// part. Example: "12.5" gives 125000. With no separator "0000" is appended, so "3" gives
		// 30000 and "" gives 0. A leading "-" therefore signs the fraction as well.
		if (whole.indexOf(decimalSeparator) > 0) {
			fractional = whole.substring(whole.indexOf(decimalSeparator) + 1);
			if (fractional.length() > 4)
				fractional = fractional.substring(0, 4);
			whole = whole.substring(0, whole.indexOf(decimalSeparator));
			while (fractional.length() < 4) {
				fractional = new StringBuffer().append(fractional).append("0")
						.toString();
			}
		}
		long result;
		try {
			result = Long.parseLong(new StringBuffer().append(whole).append(
					fractional).toString());
		} catch (NumberFormatException e) {
			return 0L;
		}
		return result;
	}

	public static String formatAmount(long value) {
		long whole = value / 10000L;
		// Division truncates toward zero, so -5000 gives whole 0; the sign is added from value at
		// the end, not from whole. The fraction is left-padded to four digits and keeps trailing
		// zeros, so -15000 becomes "-1.5000".
		long fractional = Math.abs(value - (whole * 10000L));
		String result = String.valueOf(Math.abs(whole));
		if (fractional != 0L) {
			String fractionalStr = String.valueOf(fractional);
			while (fractionalStr.length() < 4) {
				fractionalStr = "0".concat(fractionalStr);
			}
			result = new StringBuffer().append(result).append(decimalSeparator)
					.append(fractionalStr).toString();
		}
		if (value < 0L) {
			result = new StringBuffer().append("-").append(result).toString();
		}
		// Results over 13 characters are replaced by text 89.
		if (result.length() > 13) {
			return Lifecycle.getText(89);
		}
		return result;
	}

	/**
	 * These static accessors reach the private cursor flag and long-press timer. Each setter
	 * returns the value it just stored.
	 */
	static boolean getCursorVisible(ConverterCanvas canvas) {
		return canvas.cursorVisible;
	}

	static boolean setCursorVisible(ConverterCanvas canvas, boolean visible) {
		canvas.cursorVisible = visible;
		return canvas.cursorVisible;
	}

	static Timer getLongPressTimer(ConverterCanvas canvas) {
		return canvas.longPressTimer;
	}

	static Timer setLongPressTimer(ConverterCanvas canvas, Timer timer) {
		canvas.longPressTimer = timer;
		return canvas.longPressTimer;
	}
}
