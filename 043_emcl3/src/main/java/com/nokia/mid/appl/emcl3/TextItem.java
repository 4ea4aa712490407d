/*
 * Draws a form item's text in a bordered box, wrapped to at most maxLines rows, and acts on it by
 * kind: kind 1 opens a full-screen TextBox to edit the text, and kind 2 asks for confirmation
 * before deleting the entry. The constructor runs layoutLines, which fills the lines array and so
 * sets the height the item asks the form for. The ok, back and failed-save paths run layoutLines
 * again. The traversal, hide and command paths keep the highlighted and focused flags in step for
 * painting. Commands for the screens it opens are stored on the application object, so
 * handleCommand can match them by identity.
 */
package com.nokia.mid.appl.emcl3;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public class TextItem extends CustomItem implements ItemCommandListener {
	/**
	 * Chooses the behaviour everywhere: 1 edits text in a TextBox, and 2 offers deletion through a
	 * confirmation alert.
	 */
	private byte kind = 0;
	
	private Command defaultCommand = null;
	
	private int maxLines = 1;
	
	private String text;
	
	private String source;
	
	private int contentWidth = 0;
	private int lineHeight = 0;
	private int border = 2;
	private int padding = 1;
	private final int contentInset = 2;
	private final int minInset = 1;
	private final int minLines = 1;
	
	/**
	 * Holds one entry per visible row and is sized to maxLines in the constructor; only the first
	 * lineCount entries are filled.
	 */
	private String[] lines = null;
	private int lineCount = 0;

	private int inputType;
	private int maxSize;
	
	protected TextBox textBox;
	private Alert alert;
	private List choiceList;
	
	private RecordEditScreen container;

	private boolean highlighted;
	private boolean wrapped;
	/**
	 * True while a TextBox or alert from this item is in use; it stops keyReleased from opening a
	 * second TextBox, and isEditing reports it.
	 */
	private boolean dialogOpen;
	/**
	 * Mirrors the highlight set in traverse; setHighlighted ignores calls with adjust false unless
	 * this is true.
	 */
	private boolean focused;

	// kind 1 is an editable text field opened in a text box; kind 2 shows
	// a friendly name made from the source and offers to delete the item
	public TextItem(String label, String item, byte kind, 
			RecordEditScreen container, int inputType, int maxSize, 
			int maxLines) {
		super(label);
		
		this.kind = kind;
		this.maxLines = maxLines;
		
		if (this.kind == 1) {
			text = item;
			defaultCommand = new Command(Texts.get(187), Command.OK, 0);
		} else if (this.kind == 2) {
			defaultCommand = new Command(Texts.get(190), Command.OK, 0);
			source = item;
			
			// make a friendly name out of name field
			text = Util.toFriendlyName(source);
		}
		lines = new String[this.maxLines];
		
		// Assigned before layoutLines, because the width it wraps to is read through
		// container.getForm().
		this.container = container;
		this.inputType = inputType;
		this.maxSize = maxSize;
		
		lineHeight = Font.getDefaultFont().getHeight();
		contentWidth = EMCL3.mainScreen.getWidth();
		
		dialogOpen = false;
		wrapped = false;
		
		layoutLines();
				
		setDefaultCommand(defaultCommand);
		setItemCommandListener(this);
	}
	
	/**
	 * Text rows plus the frame; with a 16-pixel font and 2 rows this is 32 + 4 + 2 + 1 + 1 + 2 =
	 * 42.
	 */
	protected int getMinContentHeight() {
		return lineHeight * lineCount + (border << 1) + contentInset + minInset
				+ minLines + contentInset;
	}
	/**
	 * Uses the form's width once the item is on a form, otherwise the main screen's width, and
	 * caches it in contentWidth as a side effect.
	 */
	protected int getMinContentWidth() {
		if(container.getForm() != null) {
			contentWidth = container.getForm().getWidth();
		} else {
			contentWidth = EMCL3.mainScreen.getWidth();
		}
		
		return contentWidth;
	}
	protected int getPrefContentHeight(int width) {
		return getMinContentHeight();
	}
	protected int getPrefContentWidth(int height)	{
		return getMinContentWidth();
	}
	
	/**
	 * Only kind 1 reacts: any digit, star or pound key opens the TextBox as a shortcut, unless one
	 * is already open.
	 */
	protected void keyReleased(int key) {
		if (kind == 1 && 
				(key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM3 ||
				key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM5 || key == Canvas.KEY_NUM6 || 
				key == Canvas.KEY_NUM7 || key == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM9 ||
				key == Canvas.KEY_POUND || key == Canvas.KEY_NUM0 || key == Canvas.KEY_STAR) && 
				!dialogOpen) {
			openTextBox();
		}
	}
	
	protected void paint(Graphics g, int w, int h) {
		int bgColor = (highlighted ? EMCL3.display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND)
						: EMCL3.display.getColor(Display.COLOR_BACKGROUND));
	    int fgColor = (highlighted ? EMCL3.display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND)
	    				: EMCL3.display.getColor(Display.COLOR_FOREGROUND));
		
		g.setColor(bgColor);
		
		// draw the background
		if(!highlighted) {
			// Unfocused items fill everything inside the border, for example a 236-pixel-wide rect
			// at (2,2) for a 240-pixel item. The highlighted box starts at (4,4) and is 8 pixels
			// narrower and shorter than the item.
			g.fillRect(border, border, getMinContentWidth() - (border << 1),
					getMinContentHeight() - (border << 1));
		} else {
			// draw highlighted box
			g.fillRect(border + contentInset, border + contentInset, 
					getPrefContentWidth(0) - (border << 1) - contentInset -
					minInset - minLines, getPrefContentHeight(0) - (border
					<< 1) - minInset - contentInset - minInset);
					
		}
								
		// draw the border around CustomItem
		if(border >= 2) {
			if(!highlighted) {
				// Unhighlighted frames use a fixed grey; highlighted frames keep the highlighted
				// background colour set above.
				g.setColor(13421772);
			} 
			
			// draw top
			g.fillRect(0, 0, getPrefContentWidth(0) - 1, border);
			
			// draw left side
			g.fillRect(0, border, border, getPrefContentHeight(0) - 1 - 
					border);
			
			// draw right side
			g.fillRect(getPrefContentWidth(0) - 1 - border, border, border,
					getPrefContentHeight(0) - 1 - border);
			
			// draw bottom
			g.fillRect(border, getPrefContentHeight(0) - 1 - border, 
					getPrefContentWidth(0) - 1 - border - -1, border);
			
			// draw bright line on right and bottom
			g.setColor(14540253);
			
			// draw bottom
			g.drawLine(1, 
					 getPrefContentHeight(0) - 1, 
					 getPrefContentWidth(0) - 1, 
					 getPrefContentHeight(0) - 1);
						
			// draw right side
			g.drawLine(getPrefContentWidth(0) - 1, 
					1, 
					getPrefContentWidth(0) - 1, 
					getPrefContentHeight(0) - 1);
		}
		
		// draw the textual data
		// setting the color to the values of the theme
		g.setColor(fgColor);
		
		// set the cursor the be distance from all sides of the border
		int startX, startY = 0;
		// With the default values, text starts 5 pixels (2 + 2 + 1) in from the top and left
		// edges.
		startX = startY = border + contentInset + minInset;
		
		// Empty text draws Texts.get(16) instead, the same string that layoutLines appends to a
		// cut-off last row.
		if (text != null && text.length() > 0) {
			for (int i = 0; i < lineCount && lineCount > 0; i++) {
				g.drawString(lines[i], startX, startY, 
						Graphics.TOP | Graphics.LEFT);
				
				startY += lineHeight;
			}
		} else {
			g.drawString(Texts.get(16), startX, startY, 
					Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Passing adjust as true forces the change without focus, which is how handleCommand clears
	 * highlights after a deletion.
	 */
	public void setHighlighted(boolean highlight, boolean adjust) {
		if (focused || adjust) {
			highlighted = highlight;
			repaint();
		}		
	}

	// creates a list of strings, and tells how many 'rows' of data
	// the screen will have to display
	private void layoutLines() {
		lineCount = 0;
		
		int startRow = 0;
		int startCol = 0;
		int endCol = 0;
		int textWidth = 0;
		int ellipseWidth = Font.getDefaultFont().stringWidth(Texts.get(16));
		
		startCol = endCol = 0;
		// Usable row width is width - 4 - 2 - 1 + 1 - 2, so a 240-pixel item wraps text at 232
		// pixels.
		textWidth = getPrefContentWidth(0) - (border << 1) - contentInset - 
				minInset + padding - contentInset;
		
		int textHeight = text.length();
		// Measures the row from startRow through the current character, and stops early once
		// maxLines rows are full.
		for(endCol = 0; endCol < textHeight && lineCount < maxLines; 
				endCol++) {
			char ch = text.charAt(endCol);
			int textLength = Font.getDefaultFont().substringWidth(text, 
					startRow, endCol + 1 - startRow);
			
			Thread.yield();
			
			// A row ends just before the character that reaches the width, or at a newline. For
			// example, with text "ab\ncd" at index 2, lines[0] becomes "ab".
			if (textLength >= textWidth || ch == '\n') {
				lines[lineCount] = text.substring(startRow, endCol);
				
				// On a width break the current character starts the next row; a newline is skipped
				// instead, so in the example startRow becomes 3.
				startRow = endCol;
				
				if (ch == '\n') {
					startRow = endCol + 1;
				}
								
				lineCount++;
				startCol = 0;
			}
		}
		
		// check to see if any text wrapped off the line
		wrapped = lines != null && lineCount == maxLines && lineCount > 0 &&
				text.length() > startRow;
		
		// last column of data, so add the rest of the data to the array
		if (lineCount < maxLines) {
			// wrapped is only true when lineCount equals maxLines, so here val is text.length()
			// and the rest becomes the final row: "cd" in the example.
			int val = (wrapped) ? endCol : text.length(); 
			lines[lineCount] = text.substring(startRow, val);
			lineCount++;
		}
		
		// shorten the last line so the ellipsis fits on the display
		if (wrapped) {
			// When text is left over, the last row loses one character at a time until it plus the
			// ellipsis string fits textWidth; lines.length equals maxLines, which equals lineCount
			// here.
			String last = lines[lines.length - 1];
			
			int checkLength = last.length();
			while ((Font.getDefaultFont().substringWidth(last, 0, 
					checkLength) + ellipseWidth) > textWidth) {
				checkLength--;
			}
			
			lines[lines.length - 1] = last.substring(0, checkLength) +
					Texts.get(16);
		}
		
		// go through all the lines, replacing 
		// newlines and carriage returns with spaces
		for(int l = 0; l < lineCount; l++) {
			// Only '\n' ends a row, so the '\r' of "\r\n" text stays at the end of a row, as in
			// "a\r" from "a\r\nb", and is blanked here.
			lines[l] = lines[l].replace('\n', ' ');
			lines[l] = lines[l].replace('\r', ' ');
		}
	}

	public String getText() {
		return text;
	}
	
	public String getSource() {
		return source;
	}
	
	public byte getKind() {
		return kind;
	}
	
	protected boolean traverse(int dir, int viewportWidth, 
			int viewportHeight, int[] visRect_inout) {
		// Entering an unhighlighted item highlights it; when it is already highlighted, the flag
		// is recomputed from the direction.
		if (highlighted) {
        	if (kind == 1) {
        		highlighted = dir != Canvas.UP || dir != NONE;
        	} else {
        		highlighted = dir != Canvas.DOWN && dir != Canvas.UP
        				|| dir != NONE;
        	}
        } else {
        	highlighted = true;
        }
		
		// focused is set first so the setHighlighted call below, with adjust false, passes its
		// focus check.
		focused = highlighted;
		setHighlighted(highlighted, false);			
		return super.traverse(dir, viewportWidth, viewportHeight, 
				visRect_inout);
	}
	
	protected void traverseOut() {
		super.traverseOut();
		// Unhighlights while focused is still true, because setHighlighted ignores the call once
		// focused is cleared.
		setHighlighted(false, false);
		focused = false;
	}
	
	protected void hideNotify() {
		super.hideNotify();
		setHighlighted(false, false);
	}
	
	/**
	 * Drops this item's screens. For kind 1 it also takes the shared ok, save and choose commands
	 * off the TextBox and clears them on the application, while backCommand is kept because
	 * openTextBox adds it as it is.
	 */
	private void releaseDisplayables() {
		if(kind == 1) {
			if (textBox != null) {
				if (EMCL3.app.chooseCommand != null) {
					textBox.removeCommand(EMCL3.app.chooseCommand);
				}
				if (EMCL3.app.saveCommand != null) {
					textBox.removeCommand(EMCL3.app.saveCommand);
				}
				if (EMCL3.app.okCommand != null) {
					textBox.removeCommand(EMCL3.app.okCommand);
				}
				if (EMCL3.app.backCommand != null) {
					textBox.removeCommand(EMCL3.app.backCommand);
				}
				
				textBox.setCommandListener(null);
				textBox = null;
				EMCL3.app.okCommand = null;
				EMCL3.app.saveCommand = null;
				EMCL3.app.chooseCommand = null;
			}
			choiceList = null;
			System.gc();
		} else if (kind == 2) {
			alert = null;
			System.gc();
		}
	}
	
	/**
	 * Rewraps the text and calls setPreferredSize only when the minimum height changed;
	 * notifyStateChanged reports the edit to the form's item state listener.
	 */
	private void refreshLayout() {
		releaseDisplayables();
		int currentMinHeight = getMinContentHeight();
		layoutLines();
		if (currentMinHeight != getMinContentHeight()) {
			this.setPreferredSize(getMinContentWidth(), getMinContentHeight());
		}
		
		notifyStateChanged();
	}
	
	/**
	 * Tells whether a displayable is this item's delete confirmation; only kind 2 holds one.
	 */
	public boolean isAlertDisplayable(Displayable alertObj) {
		if (alertObj == null) {
			return false;
		}
		
		if (kind == 2) {
			return (alert != null && alertObj == alert);
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true only after a successful save and false on every other path. Kind 1 dispatches
	 * on whether the command came from the TextBox or from the record-name list.
	 */
	public boolean handleCommand(Command comm, Displayable screen) {
		if(kind == 1) {
			if (screen == textBox) {
				if (comm == EMCL3.app.chooseCommand) {
					choiceList = Util.createList(
							container.getRecordTitle());
					choiceList.setCommandListener(EMCL3.app);
					EMCL3.display.setCurrent(choiceList);				
				} else if (comm == EMCL3.app.okCommand) {
					dialogOpen = false;
					// ok keeps the typed text, rewraps it and returns to the container's editor.
					text = textBox.getString();
					refreshLayout();					
					container.openEditor();
					return false;
				} else if (comm == EMCL3.app.saveCommand) {
					try {
						// set values of editing screen and save data
						dialogOpen = false;
						// Save stores the text without rewrapping; if container.save throws, the
						// layout is refreshed and the exception message is shown in an alert ahead
						// of the main screen.
						text = textBox.getString();
						
						releaseDisplayables();
						
						container.save();
						return true;
					} catch (Exception e) {
						refreshLayout();
						Alert a = Util.createAlert(e.getMessage(), -2);
						EMCL3.display.setCurrent(a, EMCL3.mainScreen);
						return false;
					}
				} else if (comm == EMCL3.app.backCommand) {
					dialogOpen = false;
					// back also keeps the typed text, then refocuses and highlights this item.
					text = textBox.getString();
					refreshLayout();
					EMCL3.display.setCurrentItem(this);
					setHighlighted(true, false);
					return false;
				}
			} else if (screen == choiceList) {
				if (comm == EMCL3.app.backCommand) {
					EMCL3.display.setCurrent(textBox);
				} else {
					// Any list command other than back takes the name at container.selectedIndex
					// from Util.recordNames, then returns to the TextBox.
					container.setRecordName(Util.recordNames[
							container.selectedIndex]);
					EMCL3.display.setCurrent(textBox);
				}
				
				choiceList = null;
				System.gc();
			}
			
			// Any path that does not return earlier leaves the item marked as editing, including
			// choose.
			dialogOpen = true;
			return false;
		} else if(kind == 2) {
			if (screen == alert) {
				// The alert is released whichever of its commands was chosen.
				releaseDisplayables();
				if (comm == EMCL3.app.confirmCommand) {
					// traverseOut runs before deleteItem, so the item is already unfocused; a
					// negative index skips clearing highlights and moving to the first form item.
					traverseOut();
					
					int index = container.deleteItem(this);
					if (index > -1) {
						container.prompt.setHighlighted(false, true);
						setHighlighted(false, true);
						
						// move to the first item in the list
						EMCL3.display.setCurrentItem(container.getForm().get(0));
					}						
				} else if (comm == EMCL3.app.cancelCommand) {
					// move back to this Item in the list
					EMCL3.display.setCurrentItem(this);
					// With adjust false this highlights only if the item still counts as focused.
					setHighlighted(true, false);					
				}
			}
			
			dialogOpen = true;
			return false;
		} else {
			dialogOpen = true;
			return false;
		}
	}
	
	public boolean isEditing() {
		return dialogOpen;
	}
	
	private void openTextBox() {
		// Set before the box is shown, so digit keys reaching the item in the meantime cannot open
		// a second one.
		dialogOpen = true;
		
		// display the text box for editing
		textBox = new TextBox(null, text, inputType, maxSize);
		// Each command is stored back on the application object so that handleCommand can compare
		// identities.
		textBox.addCommand(EMCL3.app.okCommand = Util.createCommand(EMCL3.app.okCommand, 
				Texts.get(193), 
				Command.OK, 0));
		textBox.addCommand(EMCL3.app.saveCommand = Util.createCommand(EMCL3.app.saveCommand, 
				Texts.get(83), 
				Command.ITEM, 5));
		textBox.addCommand(EMCL3.app.chooseCommand = Util.createCommand(EMCL3.app.chooseCommand, 
				Texts.get(107), 
				Command.ITEM, 6));
		textBox.addCommand(EMCL3.app.backCommand);
		textBox.setCommandListener(EMCL3.app);
		EMCL3.display.setCurrent(textBox);
	}
	
	/**
	 * Runs when the item's default command is chosen on the form.
	 */
	public void commandAction(Command command, Item item) {
		if (kind == 1) {
			// handle actions here
			if (command == defaultCommand && item == this) {
				openTextBox();
			} 
		} else if (kind == 2) {
			if (command == defaultCommand && item == this) {
				// The message is text 170 with the friendly name filled in; confirm and cancel are
				// created, kept on the application, and passed with it to Util.createConfirmAlert.
				alert = Util.createConfirmAlert(Texts.format(170, new String[] { 
						Util.toFriendlyName(source) }), 
					EMCL3.app, 
					(EMCL3.app.confirmCommand = Util.createCommand(EMCL3.app.confirmCommand, 
							Texts.get(151), 
							Command.OK, 0)), 
					(EMCL3.app.cancelCommand = Util.createCommand(
							EMCL3.app.cancelCommand, Texts.get(156), 
							Command.BACK, 0)));
				
				// display the alert
				EMCL3.display.setCurrent(alert);
			}
		}
	}
}
