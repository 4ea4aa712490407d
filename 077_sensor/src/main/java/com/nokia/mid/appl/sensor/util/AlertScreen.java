/*
 * Shows alerts one at a time by queuing each alert with a Boolean flag and handing this canvas to
 * Display.setCurrent as the screen that follows the alert, so each dismissal brings the canvas
 * back and runs showNotify for the next entry. When the queue is empty, showNotify restores a
 * pending item, the reused wait alert, or the recorded previous screen, in that order. The
 * constructor fills the static display and instance, so it must run before any static helper is
 * called. loadImage separately builds a tinted image from a stream of per-pixel alpha bytes.
 */
package com.nokia.mid.appl.sensor.util;

import com.nokia.mid.appl.sensor.Messages;
import com.nokia.mid.appl.sensor.SensorScreens;
import com.nokia.mid.appl.sensor.SensorSettings;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public final class AlertScreen extends Canvas implements CommandListener {
	private static Display display;

	private Displayable previousScreen;

	private Alert currentAlert;

	private Item pendingItem;

	private Alert waitAlert;

	private boolean waitShowing;

	private static Displayable lastScreen;

	private boolean alertShowing = false;

	private Vector alertQueue;

	private static AlertScreen instance;

	public AlertScreen(Display display) {
		super();
		setTitle("\n");
		setDisplay(display);
		alertQueue = new Vector();
		waitShowing = false;
		instance = this;
		// The display's highlight and foreground colors are stored as packed RGB ints; loadImage
		// later uses the low 24 bits of charWidth as its tint.
		SensorSettings.lineSpacing = getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
		SensorSettings.charWidth = getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
		SensorSettings.smallGap = getColor(Display.COLOR_HIGHLIGHTED_BORDER);
		SensorSettings.largeGap = getColor(Display.COLOR_FOREGROUND);
	}

	/**
	 * Draws nothing, because the canvas is only shown briefly as the return target between alerts.
	 */
	protected final void paint(Graphics g) {

	}

	public final void commandAction(Command c, Displayable d) {
		Thread.yield();
	}

	private static void setDisplay(Display display) {
		AlertScreen.display = display;
	}

	private synchronized void showScreen(Displayable d) {
		updateAlertState(null, d, null);
	}

	public final synchronized void showAlert(Alert alert, AlertType type) {
		alertShowing = true;
		if (type != null) {
			alert.setType(type);
		}
		updateAlertState(alert, null, null);
	}

	public final synchronized Alert showMessage(int messageID) {
		return showFormattedMessage(messageID, null);
	}

	/**
	 * Reuses a single wait alert with a 60000 ms timeout; passing it as the third argument of
	 * updateAlertState marks it as the wait alert instead of queuing it.
	 */
	public final synchronized Alert showFormattedMessage(int messageID,
			String[] parameters) {
		String messageText = Messages.formatMessage(messageID, parameters);
		alertShowing = false;
		if (waitAlert == null) {
			waitAlert = SensorUtils.createAlert(messageText, 60000);
		} else {
			waitAlert.setString(messageText);
			waitAlert.setTimeout(60000);
		}
		waitAlert = SensorUtils.configureAlert(waitAlert, this);
		updateAlertState(null, null, waitAlert);
		return waitAlert;
	}

	public final synchronized void showMessageOn(int messageID,
			Displayable displayable) {
		showText(Messages.getMessage(messageID), displayable);
	}

	public final synchronized void showText(String messageText,
			Displayable displayable) {
		Alert alert = new Alert("\n");
		alert.setString(messageText);
		alert.setTimeout(2000);
		alertShowing = false;
		updateAlertState(alert, displayable, null);
	}

	public final synchronized void showTextAlert(String messageText) {
		showText(messageText, null);
	}

	/**
	 * Which branch runs depends on which arguments are non-null. A given screen becomes the return
	 * target, except that an alert arriving while another alert is current is queued with flag
	 * true and this canvas becomes the target. A wait alert sets waitShowing. With neither
	 * argument, the current non-alert screen is recorded.
	 */
	private synchronized void updateAlertState(Alert alert,
			Displayable displayable, Alert waitAlertTmp) {
		if (displayable != null && waitAlertTmp == null) {
			previousScreen = displayable;
			if (displayable instanceof Alert) {
				Displayable current = display.getCurrent();
				if (current != null && current instanceof Alert) {
					alertQueue.addElement(displayable);
					alertQueue.addElement(new Boolean(true));
					alertShowing = true;
					previousScreen = this;
				}
			}
			waitShowing = false;
		} else if (displayable == null && waitAlertTmp != null) {
			waitAlert = waitAlertTmp;
			waitShowing = true;
		} else if (displayable == null && waitAlertTmp == null) {
			Displayable current = display.getCurrent();
			if (current != null && !(current instanceof Alert)) {
				previousScreen = current;
			}
		}
		if (alert != null) {
			alertQueue.addElement(alert);
			alertQueue.addElement(new Boolean(alertShowing));
		}
		// A non-wait request ends a showing wait alert by setting its timeout to 1 ms, which
		// returns the display to this canvas and so triggers showNotify. Example: showText("x",
		// form) with nothing showing queues [alert, false] and calls showNotify directly; after
		// 2000 ms the canvas returns and form is restored.
		if (waitAlertTmp == null && waitShowing) {
			waitShowing = false;
			waitAlert.setCommandListener(null);
			waitAlert.setTimeout(1);
			currentAlert = null;
		} else if (currentAlert == null) {
			showNotify();
		} else {
			System.gc();
		}
	}

	public final synchronized void showWarning(String messageText,
			Displayable displayable) {
		Alert alert = new Alert("\n");
		alert.setString(messageText);
		alert.setTimeout(2000);
		alert.setType(AlertType.WARNING);
		alert.setIndicator(null);
		alertShowing = false;
		updateAlertState(alert, displayable, null);
	}

	public final synchronized void showInfo(String messageText,
			Displayable displayable) {
		Alert alert = new Alert("\n");
		alert.setString(messageText);
		alert.setTimeout(2000);
		alert.setType(AlertType.INFO);
		alert.setIndicator(null);
		alertShowing = false;
		updateAlertState(alert, displayable, null);
	}

	public final synchronized void showConfirmation(String messageText,
			Displayable displayable) {
		Alert alert = new Alert("\n");
		alert.setString(messageText);
		alert.setTimeout(2000);
		alert.setType(AlertType.CONFIRMATION);
		alert.setIndicator(null);
		alertShowing = false;
		updateAlertState(alert, displayable, null);
	}

	/**
	 * Queue entries always come in pairs, an Alert followed by its Boolean, so two removals at
	 * index 0 take one whole entry.
	 */
	protected final synchronized void showNotify() {
		if (alertQueue.size() > 0) {
			currentAlert = (Alert) alertQueue.elementAt(0);
			alertQueue.removeElementAt(0);
			boolean confirmAlert = ((Boolean) alertQueue.elementAt(0))
					.booleanValue();
			alertQueue.removeElementAt(0);
			display.setCurrent(currentAlert, this);
			// A true flag leaves the alert on screen but untracked, so the next request calls
			// showNotify at once instead of waiting for the dismissal.
			if (confirmAlert) {
				currentAlert = null;
				alertShowing = false;
			}
		} else if (pendingItem != null) {
			display.setCurrentItem(pendingItem);
			pendingItem = null;
			currentAlert = null;
		} else {
			if (waitShowing) {
				display.setCurrent(waitAlert, this);
				currentAlert = null;
			} else {
				currentAlert = null;
				Displayable current = display.getCurrent();
				// The previous screen is set again only when it differs from the current one.
				if (current == null || current != previousScreen) {
					display.setCurrent(previousScreen);
				}
			}
		}
		System.gc();
	}

	/**
	 * The text changes only when an Alert is the current displayable; any other screen is left as
	 * it is.
	 */
	public static void setAlertText(String text) {
		Displayable current = getCurrent();
		if (current instanceof Alert) {
			Alert alert = (Alert) current;
			alert.setString(text);
		}
	}

	public static void setLastScreen(Displayable screen) {
		AlertScreen.lastScreen = screen;
	}

	public static Displayable getLastScreen() {
		return lastScreen;
	}

	public static Displayable getCurrent() {
		return display.getCurrent();
	}

	private static int getColor(int colorSpecifier) {
		return display.getColor(colorSpecifier);
	}

	public static void setCurrentItem(Item item) {
		display.setCurrentItem(item);
	}

    /**
     * Depends on the static instance that the constructor sets.
     */
    public static void showDisplayable(Displayable displayable) {
        instance.showScreen(displayable);
    }
    public static void loadImage(Class contextClass, String name, int chunkHeight) {
        Image smallImage;
        // The stream is expected to hold an int width, an ignored int, and then width alpha bytes.
        DataInputStream in = new DataInputStream(contextClass.getResourceAsStream(name));
        try {
            int imageWidth = in.readInt();
            // The second header value is skipped
            in.readInt();
            int pixelCount = imageWidth * chunkHeight;
            int[] imagePixels = new int[pixelCount];
            int[] rowPixels = new int[imageWidth];
            // Each byte is the alpha of one pixel in the row
            for (int i = 0; i < imageWidth; i++) {
                // Example: byte 0x80 with a tint of 0x123456 gives pixel 0x80123456.
                rowPixels[i] = (in.readByte() & 0xFF) << 24 | (SensorSettings.charWidth & 0xFFFFFF);
            }
            // Copy the row pixels into the image pixel array
            for (int i = 0, offset = 0; i < pixelCount; i += imageWidth, offset += imageWidth) {
                System.arraycopy(rowPixels, 0, imagePixels, offset, imageWidth);
            }
            // Create the image using the filled pixel array
            smallImage = Image.createRGBImage(imagePixels, imageWidth, chunkHeight, true);
            // The result overwrites slot 28 of the shared image array; if reading fails, the slot
            // is left unchanged.
            SensorScreens.images[28] = smallImage;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Close the input stream
            try {
                in.close();
            } catch (IOException e) {
                // Ignore close exception
            }
        }
    }
}
