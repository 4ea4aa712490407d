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

/**
 * A custom item that allows editing the contents on a subordinate screen.
 */
public final class EditableTextItem extends CustomItem implements ItemCommandListener 
{
    //general
    private byte mode = 0; // 1 = text editing, 2 = confirmation alert
    private Command actionCommand = null;
    private int lineLimit = 1;  
    private String text; //the stored text
    private String originalText; //the stored path value unedited
    private int contentWidth = 0;
    private  int lineHeight = 0;
    
    private int padding = 2;  
    
    private String[] lines = null;
    private int lineCount = 0;
    
    //editing
    private int boxWidth;
    private int boxHeight;
    protected TextBox editBox;
    
    //alert
    private Alert alert;
    
    //options
    private List optionList;
    
    private RecordEditor host;   
    
    private StoredPage listener;
    
    //flags
    private boolean focused;
    private boolean overflow;
    private boolean editing;
    private boolean traversed;
    
    // subEditor
    protected FileBrowser subEditor = null;
    
	// Construction
	/**
	 * Creates the item.
	 *
	 * @param   label       Item's visible label
	 * @param   op_text     text to store
	 * @param   great_grand owning editor
	 */
	public EditableTextItem (String label, String op_text, byte op_mode, RecordEditor great_grand, int op_width, int op_height,
	                         int lines, StoredPage l)
	{
        super (label);
                
		mode = op_mode;
		lineLimit = lines;
		if (l != null)
		    listener = l;
		// Mode 1 edits the text as given. Mode 2 keeps the full value in originalText and shows
		// only the extracted file name. The mode must be 1 or 2, since wrapLines below reads text.
		if (mode == 1)
		{  
		    text = op_text;
		    actionCommand = new Command (Strings.get (195), Command.OK, 0);
        }
        else if (mode == 2)
        {
            actionCommand = new Command (Strings.get (198), Command.OK, 0);
            originalText = op_text;
            text = MailUtils.extractFileName (originalText);
        }
		// The array is sized once to lineLimit, and wrapLines never writes past it.
		this.lines = new String[lineLimit];    	
    	
        // properties
        host = great_grand;
        boxWidth = op_width;
        boxHeight = op_height;
        // The same default font measures lines in wrapLines, so the layout and the painted rows
        // agree.
        lineHeight = Font.getDefaultFont().getHeight();
        contentWidth = EMCL3.mainList.getWidth();
        editing = false;
        overflow = false;
        wrapLines();
        
		// set up associated action
		setDefaultCommand (actionCommand);
        setItemCommandListener (this);
	}

    // Methods
    /**
     * Returns the minimum height of the item's content area.
     * @return  Height that matches preferred height.
     */
    protected final int getMinContentHeight() {
        // Two pixels of padding on each side, plus 6 pixels for the frame and the text inset. For
        // example, 2 lines at height 16 with padding 2 give 32 + 4 + 6 = 42.
        return (lineHeight * lineCount) + (padding << 1) + 2 + 1 + 1 + 2;
    }
    
    
    /**
     * Returns the minimum width of the item's content area.
     * @return  Width of the owning form, or of the main list if there is none.
     */
    protected final int getMinContentWidth() {
        // Besides returning the width, this also refreshes contentWidth. The owning form takes
        // priority over the main list.
        if (host.getForm() != null)
            contentWidth = host.getForm().getWidth();
        else
            contentWidth = EMCL3.mainList.getWidth();
        return contentWidth;
    }

    /**
     * Returns the preferred height of the item's content area.
     * @param   width   Preferred width.
     * @return  Important when allowing for running text, but not in this
     *          context, so we just return the minimum height.
     */
    protected final int getPrefContentHeight(int width) {
        return getMinContentHeight();
    }

    /**
     * Returns the preferred width of the item's content area.
     * @param   height  Tentative height, ignored.
     * @return  Important when allowing for running text, but not in this
     *          context, so we just return minimum width.
     */
    protected final int getPrefContentWidth(int height) {
        return getMinContentWidth();
    }

    /**
     * Opens the editor when a digit, pound or star key is released.
     * @param   keyCode     Code of key released.
     */
    protected final void keyReleased (int keyCode) 
    {
      // Only mode 1 opens the editor from the keypad. Keys are ignored while editing, so no second
      // TextBox is opened.
      if (mode == 1 && (keyCode == Canvas.KEY_NUM1 ||
                                      keyCode == Canvas.KEY_NUM2 ||
                                      keyCode == Canvas.KEY_NUM3 ||
                                      keyCode == Canvas.KEY_NUM4 ||
                                      keyCode == Canvas.KEY_NUM5 ||
                                      keyCode == Canvas.KEY_NUM6 ||
                                      keyCode == Canvas.KEY_NUM7 ||
                                      keyCode == Canvas.KEY_NUM8 ||
                                      keyCode == Canvas.KEY_NUM9 ||
                                      keyCode == Canvas.KEY_POUND ||
                                      keyCode == Canvas.KEY_NUM0 || 
                                      keyCode == Canvas.KEY_STAR)
                             && !editing)
        this.openEditor();
    }

    /**
     * Handles painting.
     * @param   g   Graphics context.
     * @param   w   Current width.
     * @param   h   Current height (prefs).
     */
    protected final void paint (Graphics g, int w, int h) 
    {
        int bgColor = focused ? EMCL3.app.displayController.getDisplay().getColor (Display.COLOR_HIGHLIGHTED_BACKGROUND)
                            : EMCL3.app.displayController.getDisplay().getColor (Display.COLOR_BACKGROUND);
        int fgColor = focused ? EMCL3.app.displayController.getDisplay().getColor (Display.COLOR_HIGHLIGHTED_FOREGROUND)
                            : EMCL3.app.displayController.getDisplay().getColor (Display.COLOR_FOREGROUND);                            
        int offset = padding;
        g.setColor (bgColor);
        // When focused, the fill is inset by 2 more pixels and stays inside the frame.
        if (focused == false)
            g.fillRect (offset, offset, this.getMinContentWidth() - (offset << 1), this.getMinContentHeight() - (offset << 1));
        else
            g.fillRect (offset + 2, offset + 2, this.getPrefContentWidth(0) - (offset << 1) - 2 - 1 - 1, this.getPrefContentHeight(0) - (offset << 1) - 1 - 2 - 1);
        
        if (offset >= 2)
        {
            // Unfocused frames are grey. A focused frame keeps the highlight background colour.
            if (focused == false)
                g.setColor (0xCCCCCC);
            g.fillRect (0, 0, this.getPrefContentWidth (0) - 1, offset);
            g.fillRect (0, offset, offset, this.getPrefContentHeight(0) - 1 - offset);
            g.fillRect (this.getPrefContentWidth(0) - 1 - offset, offset, offset, this.getPrefContentHeight(0) - 1 - offset);
            g.fillRect (offset, this.getPrefContentHeight (0) - 1 - offset, this.getPrefContentWidth(0) - 1 - offset - - 1, offset);
            
            // The bottom and right edges get a lighter line.
            g.setColor (0xDDDDDD);
            g.drawLine (1, this.getPrefContentHeight(0) - 1, this.getPrefContentWidth (0) - 1, this.getPrefContentHeight (0) - 1);
            g.drawLine (this.getPrefContentWidth(0) - 1, 1, this.getPrefContentWidth(0) - 1, this.getPrefContentHeight(0) - 1);
        } 
       
        g.setColor (fgColor);       
        // Text starts 3 pixels inside the padding; with padding 2 it starts at (5, 5).
        int drawY = offset + 2 + 1;
	    int drawX = offset + 2 + 1;
        // Null or empty text shows the Strings.get(22) placeholder instead of lines.
        if (text != null && text.length() > 0)
        {
            for (int i = 0; i < lineCount && lineCount > 0; i++)
            {
                g.drawString (lines[i], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                drawY += lineHeight;
            }
    	}
        else
            g.drawString (Strings.get (22), drawX, drawY, Graphics.LEFT | Graphics.TOP) ;
    }
    
    
    /**
     * Sets item focus and requests repaint.
     * @param   f       Whether focus will be set or cleared.
     * @param   rp      Forces the change even when the item was not traversed to.
     */
    public final void setFocused (boolean f, boolean rp)
    {
        // Focus changes only after the item has been traversed into, unless rp forces it.
        if (traversed || rp)
        {
    	    this.focused = f;
    	    repaint();  
        }
    }
    

    /**
     * Updates the text layout after new lines.
     */
    private void wrapLines() 
    {
	    lineCount = 0;        
        int unused = 0;
	    int start = 0;
        int finish = 0;
        int marginX = Font.getDefaultFont().stringWidth (Strings.get (22));
        // This is the width a line may take before it wraps: the content width less both paddings
        // and 4 more pixels. For example, a width of 240 with padding 2 gives 240 - 4 - 2 - 1 + 1
        // - 2 = 232.
        int wrapWidth = getPrefContentWidth (0) - (padding << 1) - 2 - 1 + 1 - 2;
        int mGrid = text.length();
        char mCurrentChar;
        // we test the font width of the current line each time
	    int xtester = 0;
        // do not continue when either line limit reached or content completely iterated
        while (finish < mGrid && lineCount < lineLimit) 
	    {		  
	        mCurrentChar = text.charAt (finish);	               
            // This measures from the line start through the current character inclusive. Once the
            // width reaches wrapWidth, the line is cut before that character.
            xtester = Font.getDefaultFont().substringWidth (text, start, finish + 1 - start);            
            // This is called once per character, so other threads get a turn while a long text is
            // measured.
            Thread.yield();
           
            if ((xtester >= wrapWidth) || mCurrentChar == '\n')
            {
                // remember last char and test the rest
                lines[lineCount] = text.substring (start, finish);
                // A character that reached the width begins the next line. A newline is skipped,
                // so it never starts a line.
                start = finish;
                if (mCurrentChar == '\n')
                    start++;
                lineCount++;
            }     
            finish++;
		}
		
		// This is set only when every line slot is filled and text remains from the start of the
		// line that found no slot.
		overflow = lines != null  && lineCount == lineLimit && lineCount > 0 && text.length() > start;
		
		// add final line
        if (lineCount < lineLimit)
        {
            // The final line takes all the remaining text. It is written only while a slot is
            // free, so lines never exceeds lineLimit entries.
            int end = text.length();
            if (overflow)
                end = finish;
            lines[lineCount] = text.substring (start, end);
            lineCount++;
        }
        
        // correct overflow line
		if (overflow)
        {
            // The last slot is shortened one character at a time until it fits wrapWidth together
            // with the Strings.get(22) marker. The marker is then appended.
            String fixString = lines[lines.length - 1];
            int iterator = fixString.length();
            while (Font.getDefaultFont().substringWidth (fixString, 0, iterator) + marginX > wrapWidth)
                iterator--;
            lines[lines.length - 1] = fixString.substring (0, iterator) + Strings.get (22);
        }
		
		// filter return characters
        char filter = 0;
		// '\n' has already served as a break point above. Any '\n' or '\r' still left in a line is
		// drawn as a space.
		for (int filters = 0; filters < lineCount; filters++)
        {	
            filter = '\n';
            lines[filters] = lines[filters].replace (filter, ' ');
            filter = '\r';
            lines[filters] = lines[filters].replace (filter, ' ');
        }
    }
    
     
    /**
     * Returns the displayed text.
     * @return value text
     */
    public final String getText() 
    {
        return text;
    }
    
    
    /**
     * Getter for original string.
     * @return value original value
     */
    public final String getOriginalText() 
    {
        return originalText;
    }
    
    
    /**
     * Returns the item mode.
     * @return value mode
     */
    public final byte getMode() 
    {
        return mode;
    }
        
    
    /**
     * Captures traversal and toggles edit mode.
     * @param   direction       Code specifying traverse direction.
     * @param   viewportwidth   Current maximum width.
     * @param   viewportheight  Current maximum height.
     * @param   visrect         Currently occupied space.
     * @return  result of the default traversal.
     */
    protected final boolean traverse (int direction, int viewportwidth, int viewportheight, int[] visrect) 
    {
        if (focused) 
        {
            if (mode == 1)
                focused = (direction != Canvas.UP || direction != CustomItem.NONE);
            else
                focused = (direction != Canvas.DOWN && direction != Canvas.UP || direction != CustomItem.NONE);
        } 
        else 
            focused = true;
        // traversed follows focused so that the setFocused call below, and later ones with rp
        // false, take effect.
        traversed = focused;
        setFocused (focused, false);
        
        return super.traverse (direction, viewportwidth, viewportheight, visrect);
    }
    

    /**
     * If unfocused, defer to super class.
     */
    protected final void traverseOut() 
    {
        super.traverseOut();
        // This runs before traversed is cleared; in the other order the blur would be ignored.
        setFocused (false, false);
        traversed = false;
    }
    
    
    /**
     * When hidden this item will be blurred.
     */
    protected final void hideNotify() 
    {
        super.hideNotify(); 
        setFocused (false, false);       
    }

    /**
     * Releases command references and optionally the TextBox.
     */
    private void releaseResources()
    {        
        if (mode == 1) //editor
        {
            if (editBox != null)
            {
                // The shared app commands are detached from this box. Select, done and apply are
                // then nulled, so the next openEditor has ensureCommand build them anew. Browse
                // and cancel stay set.
                if (EMCL3.app.selectCommand != null)
                    editBox.removeCommand (EMCL3.app.selectCommand);
                if (EMCL3.app.doneCommand != null)
                    editBox.removeCommand (EMCL3.app.doneCommand);
                if (EMCL3.app.applyCommand != null)
                    editBox.removeCommand (EMCL3.app.applyCommand);
                if (EMCL3.app.cancelCommand != null)
                    editBox.removeCommand (EMCL3.app.cancelCommand);
                editBox.setCommandListener (null);
                editBox = null;
                EMCL3.app.applyCommand = null;
                EMCL3.app.doneCommand = null;
                EMCL3.app.selectCommand = null;
            }     
            subEditor = null;
            optionList = null; 
            System.gc();
        }
        else if (mode == 2) // alert
        {
            alert = null;
            System.gc();
        }
    }
    
    
    /**
     * Recalculates the layout after a change in the text.
     */
    private void refreshLayout()
    {
        // The edit box is released before rewrapping. A new preferred size is requested only when
        // the height changed.
        releaseResources(); // because we have discarded edit box
        int preHeight = getMinContentHeight();
        wrapLines();
        int postHeight = getMinContentHeight();
        if (preHeight != postHeight) 
            setPreferredSize (getMinContentWidth(), getMinContentHeight());
        notifyStateChanged();
    }
    

    /**
     * Determines whether a displayable is concerned with this item.
     * @return True if own alert, false if not.
     */
    public final boolean isOwnAlert(Displayable displayable)
    {
        if (displayable == null)
            return false;
        if (mode == 2)
        {
            // Only mode 2 owns an alert.
            if (alert != null && displayable == alert)
                return true;
            else
                return false;
        }
        else
            return false;
    }        
    
    /**
     * Handles commands from the edit box, the option list and the alert.
     * @return true when the edited text was saved and editing is finished.
     */
    public final synchronized boolean handleCommand(Command source, Displayable d) 
    {
        int i = 0;
        if (mode == 1)
        {
            // incoming from root file browser
            if (subEditor != null)
            {   
                // While the file browser is open, it gets each command first. Once it is inactive
                // or reports completion, the edit box returns and the browser is dropped.
                boolean isB = subEditor.isActive();
                if (!isB || subEditor.handleCommand (source, d))
                {
                    EMCL3.app.displayController.showAlertThen (null, editBox);
                    subEditor = null;
                }
            }
            else if (d == editBox)
            {            
                if (source == EMCL3.app.selectCommand)
                {                    
                    optionList = MailUtils.createSelectionList (host.getRecordName());
                    optionList.setCommandListener (EMCL3.app);	
                	EMCL3.app.displayController.showAlertThen (null, optionList);	
                }
                else if (source == EMCL3.app.applyCommand)
            	{
                    editing = false;
            	    // Apply stores the text and asks the host to save. It returns false, because
            	    // editing is not finished.
            	    text = editBox.getString();	        
                    refreshLayout();
                    host.requestSave();   
                    return false;
                }
                else if (source == EMCL3.app.doneCommand)
            	{ 
            	    try 
            	    {
            	        // On success the listener is dropped and true is returned. On failure the
            	        // layout is refreshed, an info alert is shown over the main list, and
            	        // control falls through to set editing again.
            	        editing = false;
                        text = editBox.getString(); 
                        releaseResources();			    
                        host.save();
                        listener = null;
                        return true;
            	    }
            	    catch (Exception e) 
            	    {   	        
                        refreshLayout();
                        Alert alert = MailUtils.createInfoAlert (e.getMessage(), Alert.FOREVER);
                        EMCL3.app.displayController.showAlertThen (alert, EMCL3.mainList);
                    }
            	}
            	else if (source == EMCL3.app.browseCommand)
                {
                    try
                    {
                        // Later commands are routed to this browser through the branch above.
                        subEditor = new FileBrowser ((byte) 2, listener);                        
                    }
                    catch (Exception exp)
                    {
                        Alert alert = MailUtils.createErrorAlert (exp.toString(), Alert.FOREVER);
                        EMCL3.app.displayController.showAlertThen (alert, editBox);
                    }   
                }   
                else if (source == EMCL3.app.cancelCommand)
                {	
                    editing = false;
                    // Cancel also keeps the box contents as the item text, then refocuses this
                    // item.
                    text = editBox.getString();	        
                    refreshLayout();     
                    EMCL3.app.displayController.showItem (this);   
                    setFocused (true, false);                 
                    return false;
                }            	
        	    
            }
            else if (d == optionList)
            {
                if (source == EMCL3.app.cancelCommand)
                    EMCL3.app.displayController.showAlertThen (null, editBox);
                else
                {               
            	    // The name comes from host.selectedIndex, not from reading the list.
            	    host.setName (MailUtils.entryNames[host.selectedIndex]);
                    EMCL3.app.displayController.showAlertThen (null, editBox);	
                }			 
                optionList = null;
                System.gc();
            }     
            // Every mode-1 command that did not return earlier leaves editing set.
            editing = true;   
            return false;                	
        }
        else if (mode == 2)
        {
            // The alert reference is released for both OK and Back.
            releaseResources();
            if (source == EMCL3.app.okCommand)
            {
                this.traverseOut();
                // When the host finds this item, both focus flags are cleared by force and the
                // form's first item becomes current.
                if (host.indexOfItem (host.getForm(), this) > -1)
                {
                    host.editorItem.setFocused (false, true);
                    setFocused (false, true);
                    EMCL3.app.displayController.showItem (host.getForm().get (0));                	
                }
            }
            else if (source == EMCL3.app.backCommand)
            {
                EMCL3.app.displayController.showItem (this);   
                setFocused (true, false);              	
            }
            editing = true;
            return false;   
        }  
        else
        {
            editing = true; 
            return false;
        }                   	    
    }
    
    /**
    * Tells which mode we are in.
    * @return value editing status
    */
    public final boolean isEditing() 
    {
        return editing;
    }
    
    
    /**
     * Opens the sub-editor.
     */
    private void openEditor()
    {
        // editing is set before the box appears, so a key release cannot open a second one.
        editing = true;
        editBox = new TextBox (null, text, boxWidth, boxHeight);
        EMCL3.app.applyCommand = MailUtils.ensureCommand (EMCL3.app.applyCommand, Strings.get (201), Command.OK, 0);
        editBox.addCommand (EMCL3.app.applyCommand);        
        EMCL3.app.doneCommand = MailUtils.ensureCommand (EMCL3.app.doneCommand, Strings.get (91), Command.ITEM, 5);
        editBox.addCommand (EMCL3.app.doneCommand);                            
        EMCL3.app.selectCommand = MailUtils.ensureCommand (EMCL3.app.selectCommand, Strings.get (115), Command.ITEM, 6);
        editBox.addCommand (EMCL3.app.selectCommand);
        EMCL3.app.browseCommand = MailUtils.ensureCommand (EMCL3.app.browseCommand, Strings.get (14), Command.ITEM, 7);
        editBox.addCommand (EMCL3.app.browseCommand);
        // The same Cancel the retrieve dialog creates; made here when no retrieve has run yet.
        EMCL3.app.cancelCommand = MailUtils.ensureCommand (EMCL3.app.cancelCommand, Strings.get (155), Command.BACK, 1);
        editBox.addCommand (EMCL3.app.cancelCommand);
        editBox.setCommandListener (EMCL3.app);
        EMCL3.app.displayController.showAlertThen (null, editBox);
    }        
    
	/**
    * Handles changes to editing state of file path item.
    * @param c Command's instance
    * @param i the targetItem
     */
	public final void commandAction (Command c, Item i)
	{
        if (mode == 1)
        {
            if (c == actionCommand && i == this)
            {
                this.openEditor();
                return;
            }
        }
        else if (mode == 2)
        {
            if (c == actionCommand && i == this)
            {
                // okCommand and backCommand are stored on the app, so handleCommand can compare
                // the alert's commands against them.
                alert = MailUtils.createAlertWithCommands (Strings.format (178, new String [] {MailUtils.extractFileName (originalText)}),
                                            EMCL3.app, 
                                            EMCL3.app.okCommand = MailUtils.ensureCommand (EMCL3.app.okCommand, Strings.get (159), Command.OK, 0),
                                            EMCL3.app.backCommand = MailUtils.ensureCommand (EMCL3.app.backCommand, Strings.get (164), Command.BACK, 0));
                EMCL3.app.displayController.showAlert (alert);
            }
        }
	}
}
