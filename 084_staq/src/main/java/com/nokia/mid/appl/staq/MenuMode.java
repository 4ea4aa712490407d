/*
 * Runs the title screen mode: it clears the screen and draws a title image, and plays the title
 * theme on its first update. It calls openMenuRequest(0) on any key or once its summed update time
 * reaches 3000 ms. Menu commands drive the MIDlet: exit calls requestExit, while new game and
 * continue call restartGame with true or false and set m_playGame. modeFinished reports m_playGame
 * so the run loop can switch to the game. Instructions and high scores share one Form that
 * remembers the displayable to return to; Back restores it and empties the form.
 */
package com.nokia.mid.appl.staq;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public class MenuMode extends ModeBase
{
    private HallOfFame m_hallOfFame;
    /**
     * When true, the next drawFrame clears the screen and draws the title once; startMode and
     * showNotify set it again.
     */
    private boolean m_forceDraw = true;
    private Image m_titleImage;
    private Form m_form;
    private int m_lastScore;
    private int m_lastListIndex;
    private GameModeBase m_gameMode;
    private boolean m_firstRun = true;
    private boolean m_playGame = false;
    /**
     * The displayable that Back on m_form returns to; it is null while the form is not shown.
     */
    private Displayable m_previousDisplayable;
    /* 1 = new game, 2 = continue game */
    private int m_command;

    /**
     * Sum of update time increments in milliseconds. It starts at 0, and nothing shown resets it
     * lower, so after any assignment of 100000 the 3000 ms trigger cannot fire.
     */
    private int m_cumulativeOpenMenuTime = 0;
    private int m_menuLevelSelection1;
    private int m_menuLevelSelection2;


    /** Constructor. */
    public MenuMode() 
    {
    }
    
    public void setGameMode(GameModeBase game_mode)
    {
        m_gameMode = game_mode;
    }

    private void startGame()
    {
        // m_command 1 (new game) passes true and 2 (continue) passes false; m_playGame makes
        // modeFinished true so the run loop moves to the game.
        m_midlet.restartGame(m_command == 1);
        m_playGame = true;
        m_command = 0;
    }

    public void closeMenuNotification()
    {
        /* Push the idle time past the 3 second menu trigger. */
        m_cumulativeOpenMenuTime = 100000;
    }

    public synchronized void commandAction(Command command, Displayable displayable)
    {
        super.commandAction(command, displayable);
        if(command == ModeBase.sm_exit) { 
            
            m_midlet.requestExit();

        } else if(displayable == m_form && command == ModeBase.sm_back) { 

            Display display = Display.getDisplay(m_midlet);
            
            // Returning to this canvas sets the timer past the trigger so the menu is not reopened
            // on its own.
            if (m_previousDisplayable == this) {
                /* Push the idle time past the 3 second menu trigger. */
                m_cumulativeOpenMenuTime = 100000;
            }
            
            display.setCurrent(m_previousDisplayable);
            m_previousDisplayable = null;
            // Empties the shared form so the next instructions or high scores view starts from
            // nothing.
            while(m_form.size() > 0) {
                m_form.delete(0);
            }
        } else if(command == sm_newGame) {
            m_command = 1;
            startGame();
        } else if(command == sm_continueGame) {
            m_command = 2;
            startGame();
        } else if(command == sm_instructions) {
            m_form.setTitle(Local.getText(Local.QTJ_STAQ_INSTRUCTIONS_TITLE));
            // The five key names fill the placeholders %0U to %4U in order, since Local.getText
            // uses numbered placeholders for arrays longer than one.
            m_form.append(Local.getText(Local.QHJ_STAQ_MAIN_HELP,
                    new String[] {
                     getKeyName(getKeyCode(2)),
                     getKeyName(getKeyCode(5)),
                     getKeyName(getKeyCode(1)),
                     getKeyName(getKeyCode(6)),
                     getKeyName(getKeyCode(8))       
                    }));
            Display display = Display.getDisplay(m_midlet);
            // The screen shown before the form is recorded first, so that Back can restore it.
            m_previousDisplayable = display.getCurrent();
            display.setCurrent(m_form);
        } else if(command == sm_highScores) {
            showHighScoresForm(Display.getDisplay(m_midlet).getCurrent());
        }
    }

    private void showHighScoresForm(Displayable previous)
    {
        m_form.setTitle(Local.getText(Local.QTJ_STAQ_HIGH_SCORES_TITLE));
        if (m_hallOfFame != null) {
            // Only list 0 is shown, one StringItem per entry with the name as label and the score
            // as text.
            int i, il = 0;
    
            for (i = 0; i < m_hallOfFame.getListSize(); i++) {
                m_form.append(new StringItem(m_hallOfFame.getName(il, i),
                                       "" + m_hallOfFame.getScore(il, i)));
            }
        }
        m_previousDisplayable = previous;
        Display.getDisplay(m_midlet).setCurrent(m_form);
    }
    

    /**
     * One form serves both instructions and high scores, with this mode listening for its Back
     * command.
     */
    public void setup(Object initData) throws Exception
    {
        super.setup(initData);
        m_form = new Form("");
        m_form.addCommand(sm_back);
        m_form.setCommandListener(this);
    }
    
    public void setHallOfFame(HallOfFame hof)
    {
        m_hallOfFame = hof;
    }
    
    /** Starts the mode. */
    public void startMode()
    {
        try {
            // The image is reloaded on each start because endMode drops it; if loading fails it
            // stays null and drawNewGame draws nothing.
            m_titleImage = Image.createImage("/title.png");
        } catch (Exception e) {
            // silently fail
        }

        // Clears any pending choice so that modeFinished is false again after coming back from a
        // game.
        m_command = 0;
        m_playGame = false;
        m_forceDraw = true;
        super.startMode();
    }

    public void endOfGameNotification()
    {
        /* Push the idle time past the 3 second menu trigger. */
        m_cumulativeOpenMenuTime = 100000;
    }


    /** Updates the mode. */
    public void update(int timeIncrement, int repeats) 
    {
        try {
            
            // With 1200 ms steps the total goes 1200, 2400, 3600, and the request fires on the
            // 3600 update only.
            m_cumulativeOpenMenuTime += timeIncrement;
            // Fires once, on the update where the total reaches 3000.
            if (m_cumulativeOpenMenuTime >= 3000 && m_cumulativeOpenMenuTime - timeIncrement < 3000)
            {
                /* 3 seconds has passed. Open the menu. */
                openMenuRequest(0);
            }

            /* Play title theme. */
            if(m_firstRun) {
                // m_firstRun lives on this instance, so the theme starts on the first update ever,
                // not on every startMode.
                m_firstRun = false;
                Sounds.playTitle();
            }
            
            // The 10 ms sleep runs only when m_command is neither 1 nor 2; any exception,
            // including from the sleep, is swallowed by the catch.
            switch(m_command) {
            case 1:
            case 2:
                break;
            default:
                Thread.sleep(10);
                break;
            }
        
        } catch(Exception e) {
        }        
    }    


    /** Draws the mode. */
    public void drawFrame(Graphics g) 
    {
        if(m_forceDraw) {
            Display display = Display.getDisplay(m_midlet);
            // Forced draws clear to black on colour displays and to white otherwise.
            if(display.isColor()) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if(m_forceDraw) {
            m_forceDraw = false;
            drawNewGame(g);
        }
    }
    
    
    private void drawNewGame(Graphics g) 
    {
        if (m_titleImage == null)
            return;
        
        /* Center the title image within a 128x160 area centered on screen. */
        int scrOffsetX = (getWidth() - 128) / 2;
        // With a 176x208 screen and a 100x60 image, the offsets are 24,24 and 14,50, so the image
        // is drawn at 38,74; screens smaller than 128x160 give negative offsets.
        int scrOffsetY = (getHeight() - 160) / 2;        
        
        int boxOffsetX = (128 - m_titleImage.getWidth()) / 2;
        int boxOffsetY = (160 - m_titleImage.getHeight()) / 2;
        g.drawImage(m_titleImage, scrOffsetX + boxOffsetX, scrOffsetY + boxOffsetY, Graphics.TOP | Graphics.LEFT);
    }

    public void keyPressed(int keyCode, int gameAction)
    {
        // Any key asks for the menu, whatever the key code or game action.
        openMenuRequest(0);
    }


    public void showNotify() 
    {
        super.showNotify();
        // Being shown again forces a full redraw on the next drawFrame.
        m_forceDraw = true;
    }
    
    public void endMode()
    {
        super.endMode();
        // Stops the theme, disables the open-menu trigger and frees the image, which startMode
        // loads again.
        Sounds.stopTitle();
        /* Push the idle time past the 3 second menu trigger. */
        m_cumulativeOpenMenuTime = 100000;
        m_titleImage = null;
    }
    
    /** Checks if the menu mode is finished, so the midlet can move to another
     * mode.
     */
    public boolean modeFinished() 
    {
        // Stays true from a new game or continue command until the next startMode clears it.
        return m_playGame;
    }

    
}
