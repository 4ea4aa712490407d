/*
 * A MIDlet that reads its display texts from StringTable into static constants once, when the
 * class initializes. Other classes in the package read these constants; ScoreForm, for instance,
 * uses TITLE and DATE_PATTERN. On start it builds a BowlingCanvas with itself as owner and makes
 * that canvas the current screen. On destroy it hands shutdown to the canvas.
 */
package com.nokia.mid.appl.bowl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; shows the game canvas.
 */
public class Bowling extends MIDlet  {
    protected static final String SCORE_HEADER;
    protected static final String ROLL_HEADER;
    protected static final String FRAME_HEADER;
    protected static final String PIN_HEADER;
    protected static final String EXIT_LABEL;
    protected static final String HELP_LABEL;
    protected static final String TITLE;
    protected static final String STRIKE_LABEL;
    protected static final String MENU_LABEL;
    protected static final String DATE_PATTERN;
    protected static final String FOOTER_LABEL;
    /** Menu, command and alert texts that BowlingCanvas shows. */
    protected static final String textStart;
    protected static final String textBack;
    protected static final String textExit;
    protected static final String textMenuTitle;
    protected static final String textExitMessage;
    protected static final String textNewGame;
    protected static final String textContinue;
    protected static final String textInstructions;
    protected static final String textHighScores;

    static {
        // some entries are looked up here without being kept
        StringTable.get(1);
        // Each kept constant holds the table entry for its id, looked up once; an id can back more
        // than one constant.
        SCORE_HEADER = StringTable.get(0);
        ROLL_HEADER = StringTable.get(7);
        FRAME_HEADER = StringTable.get(5);
        PIN_HEADER = StringTable.get(11);
        EXIT_LABEL = StringTable.get(8);
        StringTable.get(16);
        HELP_LABEL = StringTable.get(3);
        StringTable.get(17);
        StringTable.get(12);
        StringTable.get(14);
        StringTable.get(13);
        StringTable.get(15);
        TITLE = StringTable.get(9);
        STRIKE_LABEL = StringTable.get(18);
        MENU_LABEL = StringTable.get(4);
        DATE_PATTERN = StringTable.get(6);
        FOOTER_LABEL = StringTable.get(19);
        // The ids of the nine constants above that nothing reads.
        textHighScores = StringTable.get(0);
        textNewGame = StringTable.get(5);
        textContinue = StringTable.get(7);
        textExit = StringTable.get(8);
        textInstructions = StringTable.get(3);
        textStart = StringTable.get(11);
        textBack = StringTable.get(18);
        textMenuTitle = StringTable.get(4);
        textExitMessage = StringTable.get(19);
    }
    
    /**
     * Stays null until startApp runs, which is why destroyApp checks it.
     */
    private BowlingCanvas game;

    /**
     * Create the canvas and show it.
     */
    
    public void startApp() {
        // Each call builds a new canvas, so resuming after pauseApp replaces the previous one
        // along with its state.
        game = new BowlingCanvas(this);
        Display.getDisplay(this).setCurrent(game);                
    }

    public void pauseApp() {
    }

    /**
     * Lets the canvas shut down while closing.
     */
    public void destroyApp(boolean unconditional) {
        // Skips the hand-off when the MIDlet is destroyed before startApp has created a canvas.
        if (game != null) {
            game.showResultAlert(false);
        }
    }
}
