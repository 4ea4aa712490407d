package com.nokia.mid.appl.emcl3;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

/*
 * Takes care about showing alert messages and returning
 * to the right screen after them.
 */
public final class DisplayController extends Canvas implements CommandListener
{
	private Display display;
	private Displayable previous;
	private Alert currentAlert;
	private Item pendingItem;
	/**
	 * Holds pairs: an Alert followed by its Boolean flag.
	 */
	private Vector pending;
	private boolean persistentAlert = false;
	private Alert timeoutAlert;
	private boolean showingTimeout;
	private boolean busy;


	public DisplayController(Display d)
	{
		super.setTitle("\n");
		setDisplay(d);
		pending = new Vector();
		setBusy(true);
		showingTimeout = false;
	}


	// No commands are expected
	public final void commandAction(Command cmd, Displayable d)
	{
		Thread.yield();
	}


	public final Display getDisplay()
	{
		return display;
	}

	public final void setDisplay(Display d)
	{
		display = d;
	}


	public final boolean isBusy()
	{
		return this.busy;
	}


	public final void setBusy(boolean q)
	{
		this.busy = q;
	}


	/**
	 * Show alert, so display must return to this same item.
	 */
	public final synchronized void showItem(Item item)
	{
		this.persistentAlert = false;
		if(this.pendingItem == null)
		{
			this.pendingItem = item;
			this.currentAlert = null;
			if(this.showingTimeout == true)
			{
				// A 1 ms timeout closes the wait alert almost at once, bringing this canvas back.
				this.timeoutAlert.setTimeout(1);
			}

			this.busy = true;
			this.showingTimeout = false;
			this.showNotify();
		}
	}


	/**
	 * Show alert, so display must return to whatever
	 * previous item user had there before this alert.
	 */
	public final synchronized void showAlert(Alert alert)
	{
		this.persistentAlert = false;
		this.showInternal(alert, null, null);
	}


	public final synchronized void showErrorAlert(Alert alert)
	{
		this.persistentAlert = true;
		this.showInternal(alert, null, null);
	}


	public final synchronized void showMessage(String text)
	{
		this.persistentAlert = false;
		if(this.timeoutAlert == null)
		{
			// The wait alert stays up for 100 s unless it is shortened.
			this.timeoutAlert = MailUtils.createProgressAlert(text, 100000);
		}
		else
		{
			this.timeoutAlert.setString(text);
			this.timeoutAlert.setTimeout(100000);
		}
		this.timeoutAlert =  MailUtils.prepareAlert(this.timeoutAlert, this);
		this.showInternal(null, null, this.timeoutAlert);
	}



	/**
	 * Show alert, so display must get to back with next
	 */
	public final synchronized void showAlertThen(Alert alert, Displayable next)
	{
		this.persistentAlert = false;
		this.showInternal(alert, next, null);
	}


	private synchronized void showInternal(Alert alert, Displayable next, Alert timeout)
	{
		if(next != null && timeout == null)
		{
			this.previous = next;
			if(next instanceof Alert)
			{
				// The target alert is queued as a flagged pair after the given alert. This
				// canvas becomes the return screen.
				if(alert != null)
				{
					this.pending.addElement(alert);
					this.pending.addElement(new Boolean(this.persistentAlert));
					alert = null;
				}
				this.pending.addElement(next);
				this.pending.addElement(new Boolean(true));
				this.previous = this;
			}
			this.showingTimeout = false;
		}
		else if(next == null && timeout != null)
		{
			this.timeoutAlert = timeout;
			this.showingTimeout = true;
		}
		else if(next == null && timeout == null)
		{
			this.previous = this.display.getCurrent();
			// Never returns to an alert or to nothing. This canvas is used instead.
			if (this.previous == null || this.previous instanceof Alert)
			{
				this.previous = this;
			}
		}

		if(alert != null)
		{
			this.pending.addElement(alert);
			this.pending.addElement(new Boolean(this.persistentAlert));
		}

		// Any other request cuts the wait alert short. Queued alerts are shown when this canvas
		// reappears.
		if(timeout == null && this.showingTimeout == true)
		{
			this.showingTimeout = false;
			this.timeoutAlert.setCommandListener(null);
			this.timeoutAlert.setTimeout(1);
			this.currentAlert = null;
			return;
		}
		else if(this.currentAlert == null)
		{
			// Not showing alert at all, so display
			// right away
			this.showNotify();
			return;
		}

		System.gc();
	}


	protected final void paint(Graphics g)
	{
		// No functionality needed
	}


	protected final synchronized void showNotify()
	{
		if(this.pending.size() > 0)
		{
			this.busy = true;
			Object dummyObject = this.pending.elementAt(0);
			if(dummyObject instanceof Alert)
				this.currentAlert = (Alert)dummyObject;
			this.pending.removeElementAt(0);

			// Each queued alert is followed by its persistence flag
			dummyObject = this.pending.elementAt(0);
			boolean dummyBoolean = false;
			if(dummyObject instanceof Boolean)
				dummyBoolean = ((Boolean)dummyObject).booleanValue();
			this.pending.removeElementAt(0);

			this.display.setCurrent(this.currentAlert, this);

			// A flagged alert is not kept as the current alert
			if(dummyBoolean == true)
			{
				this.currentAlert = null;
				this.persistentAlert = false;
			}
		}
		else if(this.pendingItem != null)
		{
			this.busy = true;
			this.display.setCurrentItem(this.pendingItem);
			this.pendingItem = null;
			this.currentAlert = null;
		}
		else if(this.showingTimeout == true)
		{
			this.display.setCurrent(this.timeoutAlert, this);
			// Busy is false only while the wait alert is up.
			this.busy = false;
			this.currentAlert = null;
		}
		else
		{
			this.busy = true;
			this.currentAlert = null;
			Displayable shouldBeThere = this.display.getCurrent();
			// Only switches when needed, so a screen already in front is not reset.
			if(shouldBeThere == null || shouldBeThere != this.previous)
			{
				this.display.setCurrent(this.previous);
			}
		}
		System.gc();
	}
} // End of DisplayController class
