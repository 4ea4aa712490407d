/*
 * Main screen that draws the selected portfolio entry or a no-items message and offers the
 * commands that open PortfolioScreen in a given mode. refresh rebuilds the command set from
 * whether PortfolioEntry's static list is empty, then repaints. Key presses move the shared static
 * selection or open search, and paint reads that same selection. The list must already be loaded
 * before construction, because the constructor calls refresh.
 */
package com.nokia.mid.appl.pmgr;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * PortfolioManager main canvas.
 */
public class PortfolioCanvas extends Canvas implements CommandListener {
    /**
     * Set by any command; while true, keyPressed ignores keys. It is public and static, so any
     * class may read or clear it.
     */
    public static boolean actionTicker = false;
    
    /**
     * Labels come from LocalizedStrings when the canvas is built, so a missing resource shows its
     * error text as the label.
     */
    private Command updatePriceCommand = new Command(LocalizedStrings.getString(39, null), Command.SCREEN, 0);
    private Command detailsCommand = new Command(LocalizedStrings.getString(11, null), Command.SCREEN, 0);
    private Command searchCommand = new Command(LocalizedStrings.getString(29, null), Command.SCREEN, 0);
    private Command editCommand = new Command(LocalizedStrings.getString(12, null), Command.SCREEN, 0);
    private Command addCommand = new Command(LocalizedStrings.getString(4, null), Command.SCREEN, 0);
    private Command eraseCommand = new Command(LocalizedStrings.getString(14, null), Command.SCREEN, 0);
    private Command instructionsCommand = new Command(LocalizedStrings.getString(17, null), Command.SCREEN, 0);
    private Command exitCommand = new Command(LocalizedStrings.getString(16, null), Command.EXIT, 0);

    public PortfolioCanvas() {
        refresh();
    }

    /**
     * Commands are matched by identity against the fields, and each command except exit opens a
     * PortfolioScreen with a mode string.
     */
    public void commandAction(Command c, Displayable d) {
        actionTicker = true;
        if (c == exitCommand) {
            // Exit is not immediate: the alert method schedules an ExitTask that saves and
            // destroys the app shortly afterwards.
            PortfolioMgrMIDlet.instance.showTimeoutAlert();
            
        } else if (c == updatePriceCommand) {
            new PortfolioScreen("update_price");
            
        } else if (c == detailsCommand) {
            new PortfolioScreen("details");
            
        } else if (c == searchCommand) {
            new PortfolioScreen("search");
            
        } else if (c == editCommand) {
            new PortfolioScreen("edit");
            
        } else if (c == addCommand) {
            new PortfolioScreen("add");
            
        } else if (c == eraseCommand) {
            new PortfolioScreen("erase");
            
        } else if (c == instructionsCommand) {
            new PortfolioScreen("instructions");
        }
    }
    
    public void refresh() {
        updateCommands();
        repaint();
    }
    
    /**
     * Every command is removed first so that repeated refresh calls do not stack duplicates;
     * removing a command that is not present does nothing in MIDP.
     */
    private void updateCommands() {
        removeCommand(updatePriceCommand);
        removeCommand(detailsCommand);
        removeCommand(searchCommand);
        removeCommand(editCommand);
        removeCommand(addCommand);
        removeCommand(eraseCommand);
        removeCommand(instructionsCommand);
        removeCommand(exitCommand);
        
        // With no entries, only add, instructions and exit are offered, because the other commands
        // act on a selected entry that does not exist.
        if (PortfolioEntry.isEmpty()) {
            addCommand(addCommand);
            addCommand(instructionsCommand);
            addCommand(exitCommand);
        } else {
            addCommand(updatePriceCommand);
            addCommand(detailsCommand);
            addCommand(searchCommand);
            addCommand(editCommand);
            addCommand(addCommand);
            addCommand(eraseCommand);
            addCommand(instructionsCommand);
            addCommand(exitCommand);
        }
        setCommandListener(this);
    }
    
    public void paint(Graphics g) {
        Font largePlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,  Font.SIZE_LARGE);
        Font medPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font smallPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        int height = getHeight();
        int width = getWidth();
        int midX = width / 2;

        //draws the background
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0x00000000);

        if (PortfolioEntry.isEmpty()) {
            //draws "no items"
            g.setFont(largePlain);
            // The fixed y offsets used here and below assume a screen tall enough for three lines
            // of text.
            g.drawString(LocalizedStrings.getString(13, null), midX, 22, Graphics.TOP | Graphics.HCENTER);
            
        } else {
            // Show selected entry
            PortfolioEntry entry = PortfolioEntry.getSelected();
            
            // sanitizeText cuts at the first line break, so a multi-line name draws as one line
            // ending in an ellipsis.
            String name = PortfolioEntry.sanitizeText(entry.getName());
            String tag_price = PortfolioEntry.sanitizeText(entry.getTag()) + " " + entry.formatCurrentPrice();
            
            // A single argument makes LocalizedStrings substitute the "%U" placeholder with the
            // percentage text.
            String[] strs = new String[1];
            strs[0] = entry.formatReturnPercent();
            String gain = LocalizedStrings.getString(27, strs);
            
            //draws the name
            g.setFont(medPlain);
            g.drawString(name, 0, 8, Graphics.TOP | Graphics.LEFT);

            //draws the tag and the current price
            g.setFont(medPlain);
            g.drawString(tag_price, 0, 32, Graphics.TOP | Graphics.LEFT);

            //draws the gain
            g.setFont(largePlain);
            // The gain is anchored at the right edge by passing the full width with the RIGHT
            // anchor.
            g.drawString(gain, width, 59, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public void keyPressed(int keyCode) {
        if (actionTicker) {
            return;
        }
        // This return also guards moveSelection, which takes the remainder by the list size and
        // would divide by zero on an empty list.
        if (PortfolioEntry.isEmpty()) {
            return;
        }
        // MIDP number-key codes equal the character codes '0'–'9', so keys 2–9 jump to search
        // before game-action mapping is tried.
        if (('2' <= keyCode) && (keyCode <= '9')) {
            new PortfolioScreen("search");
            return;
        }
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case DOWN:
                // Selection wraps: with 3 entries and selection 0, UP gives (0+3-1)%3 = 2.
                PortfolioEntry.moveSelection(+1);
                break;
            case UP:
                PortfolioEntry.moveSelection(-1);
                break;
            default:
                break;
        }
        repaint();
    }
}
