/*
 * Wraps an MSUIComponent in an LCDUI CustomItem so it can sit in a form. Focus is tracked through
 * the platform's traverse and traverseOut callbacks. A local Vector mirrors the item's commands
 * and can also hold commands that are never shown. Public wrappers such as handleTraverse,
 * renderItem, changeSize and handleKeyPressed let other code drive the protected callbacks
 * directly, and scrollBarAdded and removeScrollBar shrink and regrow the item by a scroll bar's
 * width.
 */
package com.nokia.mid.appl.search.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

public class BaseCustomItem extends CustomItem{
	/**
	 * Set true by any traverse call and false by traverseOut; read through isFocused.
	 */
	private boolean focused;
	int alignment = 0;
	protected MSUIComponent component;
	private String focusedBackgroundImage = null;
	private String unfocusedBackgroundImage = null;
	private Command defaultCommand = null;
	/**
	 * Together with scrollbarWidth, records whether scrollBarAdded has run, so repeated add or
	 * repeated remove calls are ignored.
	 */
	protected boolean scrolled = false;
	protected int scrollbarWidth = 0;
	/**
	 * Created on the first addCommand; with addCommand(cmd, false) it also holds commands never
	 * registered with the platform.
	 */
	private Vector commands = null;
	boolean focusable = true;


	public BaseCustomItem(String label, MSUIComponent component) {
		super(label);
		this.component = component;
	}

	public MSUIComponent getMSUIComponent() {
		return component;
	}
	
	/**
	 * Zero minimum sizes; the preferred-size methods return these and ignore the tentative size.
	 */
	protected int getMinContentWidth() {
		return 0;
	}

	protected int getMinContentHeight() {
		return 0;
	}

	protected int getPrefContentWidth(int width) {
		return getMinContentWidth();
	}
	
	protected int getPrefContentHeight(int height) {
		return getMinContentHeight();
	}

	protected void paint(Graphics g, int w, int h) {
	}

	/**
	 * Marks the item focused before delegating, so isFocused is true even when super reports no
	 * internal traversal.
	 */
	protected boolean traverse(int dir, int viewportWidth,
			int viewportHeight, int[] visRect_inout) {
		focused = true;
		return super.traverse(dir, viewportWidth, viewportHeight,
				visRect_inout);
	}

	protected void traverseOut() {
		super.traverseOut();
		focused = false;
	}
	
	/**
	 * super.removeCommand runs even when cmd was never in the local list.
	 */
	public void removeCommand(Command cmd) {
        int index;
			if (commands != null && (index = commands.indexOf(cmd)) != -1) {
				commands.removeElement(cmd);
			}
        super.removeCommand(cmd);
    }
	
	public Vector getCommands() {
		return commands;
	}
	/**
	 * Null is ignored, and a command already in the list (by equals) is not registered with the
	 * platform a second time.
	 */
	public void addCommand(Command cmd) {
        if (cmd == null) {
            return;
        }
        if (commands == null) {
        	commands = new Vector();
        }
		if (commands.indexOf(cmd) == -1) {
			commands.addElement(cmd);
	        super.addCommand(cmd);
		}
	}
    /**
     * With addCommandToUI false the command is only remembered locally, so getCommands returns it
     * but the platform does not show it.
     */
    public void addCommand(Command cmd, boolean addCommandToUI) {
        if (cmd == null) {
            return;
        }
        if (commands == null) {
        	commands = new Vector();
        }
        if(addCommandToUI) {
        	addCommand(cmd);
        	return;
        }
		if (commands.indexOf(cmd) == -1) {
			commands.addElement(cmd);
		}
	}
    public int indexOfCommand(Command cmd) {
        if (commands == null) {
            return -1;
        }
        return commands.indexOf(cmd);
    }
	/**
	 * The old default command is re-added as an ordinary command before it is replaced, so it
	 * stays in the list.
	 */
	public void setDefaultCommand(Command defaultCommand) {
        if (this.defaultCommand != null) {
            addCommand(this.defaultCommand);
        }
		this.defaultCommand = defaultCommand;
		super.setDefaultCommand(defaultCommand);		
	}
	public Command getDefaultCommand() {
		return defaultCommand;
	}
	
	/**
	 * Drives traverse with a zero viewport and an empty rectangle array; callers get the focus
	 * change and super's return value.
	 */
	public boolean handleTraverse (int dir) {
		int arr[] = new int[0];
		return traverse(dir,0,0,arr);
	}
	
	public void handleTraverseOut() {
		traverseOut();
	}
	
	public void renderItem(Graphics g, int w, int h) {
		paint(g,w,h);
	}
	
	public void changeSize(int w, int h) {
		this.sizeChanged(w, h);
	}
	
	/**
	 * Width comes from the platform's preferred width, while getHeight uses the minimum content
	 * height.
	 */
	public int getWidth() {
		return this.getPreferredWidth();
	}
	
	public int getHeight() {
		int h;
		h = getMinContentHeight();
		return h;
	}

	/**
	 * Example: a preferred width of 240 and a bar width of 8 give changeSize(232, h); a second
	 * call is ignored until removeScrollBar runs.
	 */
	public void scrollBarAdded(int width)
	{
		if(scrolled)
			return;
		
		int newWidth = this.getWidth() - width;
		int newHeight = this.getHeight();
		changeSize(newWidth, newHeight);
		scrollbarWidth = width;
		scrolled = true;
	}
	
	/**
	 * Regrows by the width passed in, not by the stored scrollbarWidth, and does nothing if no bar
	 * was added.
	 */
	public void removeScrollBar(int width)
	{
		if(!scrolled)
			return;
		
		int newWidth = this.getWidth() + width;
		int newHeight = this.getHeight();
		changeSize(newWidth, newHeight);
		scrollbarWidth = 0;
		scrolled = false;
	}
	
	public boolean isFocused()
	{
		return this.focused;
	}
	public void handleKeyPressed(int keyCode) {
		keyPressed(keyCode);
	}
	
	public void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}
	public boolean isFocusableItem() {
		return focusable;
	}
	
	public int getAlignment() {
		return alignment;
	}
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}
	
	public int getScrollbarWidth() {
		return scrollbarWidth;
	}
	
	public String getFocusedBackgroundImage() {
		return focusedBackgroundImage;
	}
	
	public void setFocusedBackgroundImage(String value) {
		focusedBackgroundImage = value;
	}
	public void setUnFocusedBackgroundImage(String value) {
		unfocusedBackgroundImage = value;
	}
	public String getUnfocusedBackgroundImage() {
		return unfocusedBackgroundImage;
	}
}
