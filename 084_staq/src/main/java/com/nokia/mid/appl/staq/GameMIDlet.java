package com.nokia.mid.appl.staq;

import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the menu and game modes. A thread started in startApp drives the active mode, and only that
 * thread carries out mode changes that other code requests through m_requestActiveMode.
 */
public class GameMIDlet extends MIDlet implements Runnable
{
    /* Display handler */
    private Display m_display;
    private StaqqerGameMode m_gameMode;
    private MenuMode m_menuMode;

    /* Flag as when application starts and flag which mode is active (0 = menu, 1 = game) */
    private boolean m_firstRun = true;
    /**
     * -1 until startApp runs, then 0 for the menu or 1 for the game.
     */
    private int m_activeMode = -1;

    /* Keep running as long as this flag is false */
    private boolean m_requestExit = false;
    private boolean m_exitApplication = false;

    /* Used by changeToGame() to decide whether the game is restarted */
    private boolean m_restartGame;

    private Thread m_thread;
    private HallOfFame m_hallOfFame;

    /* Requested mode change, -1 for none */
    private int m_requestActiveMode = -1;
    private boolean m_destroy = false;
    
    /** Constructor. */
    public GameMIDlet()
    {
        try {
            StaqqerGameConfig tmpGameConfig = new StaqqerGameConfig();
            
            m_gameMode = new StaqqerGameMode();
            m_gameMode.setMIDlet(this);
            m_gameMode.setup(tmpGameConfig);
            
            /* Get the localized date format as string */
            String date = Local.getText(Local.QTJ_STAQ_DATE_FORM, new String[] { m_gameMode.getFormattedScore(0) });

            /* Replace the "DD", "MM" and "YYYY" with "-"s */
            int dashIndex;    

            /* day */
            if ( (dashIndex = date.indexOf("DD")) != -1)
                date = date.substring(0, dashIndex) + "-" + date.substring(dashIndex + 2);
            
            /* month */
            if ( (dashIndex = date.indexOf("MM")) != -1)
                date = date.substring(0, dashIndex) + "-" + date.substring(dashIndex + 2);
    
            /* year */
            if ( (dashIndex = date.indexOf("YYYY")) != -1)
                date = date.substring(0, dashIndex) + "-" + date.substring(dashIndex + 4);
    
            /* Create record store for high score list in records. */
            try {
                // One list of six entries with default score 0, higher scores ranking first. If
                // this fails the field stays null, and every later user checks for null.
                m_hallOfFame = new HallOfFame("HallOfFame", date, 0, 1, 6, true);
            } catch (Throwable t) {
                m_hallOfFame = null;
            }
            m_display = Display.getDisplay(this);
            m_menuMode = new MenuMode();
            m_menuMode.setHallOfFame(m_hallOfFame);
            m_menuMode.setMIDlet(this);
            m_menuMode.setup(null);
            m_menuMode.setCommandListener(m_menuMode);
            m_gameMode.setCommandListener(m_menuMode);
            
            /* Initialize sounds. */
            Sounds.initialize(this);
            
            /* Game and menu relations. */
            m_menuMode.setGameMode(m_gameMode);
            
            /* Let the menu know whether a game can be continued. */
            ModeBase.setCanContinueGame(m_gameMode.canContinueGame());
        } catch(Exception e) {
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    /** Start the app. */
    public void startApp()
    {
        try {
            /* Start and select the menu mode when MIDlet first becomes visible. */
            if(m_firstRun) {
                m_menuMode.startMode();
                m_display.setCurrent(m_menuMode);
                // Clears any request made before the run thread exists, so the first loop starts
                // in the menu.
                m_requestActiveMode = -1;
                m_activeMode = 0;
            } else {
                if(m_activeMode == 0) {
                    m_menuMode.resumeMode();
                } else {
                    m_gameMode.resumeMode();
                }
            }

            /* Start the run() that handles the mode change. */
            if(m_thread == null || !m_thread.isAlive()) {
                m_thread = new Thread(this);
                m_thread.start();
            }
        } catch(Exception e) {
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    public void pauseApp()
    {
        if(m_activeMode == 0) {
            m_menuMode.pauseMode();
        } else {
            m_gameMode.pauseMode();
        }
    }

    public void destroyApp(boolean ignored)
    {
        // The run loop sees this flag, ends the active mode and destroys both modes. join waits
        // for that to finish.
        // Tells run() not to call notifyDestroyed, since the platform is already destroying the
        // MIDlet; set first, so the loop never ends without seeing it.
        m_destroy = true;
        m_requestExit = true;
        try {
            if(m_thread != null) {
                m_thread.join();
            }
        } catch(Exception e) {
        }
    }

    /** Starts/restarts the game. */
    public void restartGame(boolean restart_game)
    {
        m_restartGame = restart_game;
        // This is only a request; changeToGame runs later on the run thread.
        synchronized(this) {
            m_requestActiveMode = 1;
        }
    }
    
    
    private void changeToMenu()
    {
        // Already in the menu, so there is nothing to end or pause.
        if(m_activeMode == 0)
            return;
        
        m_activeMode = 0;
        
        /* Check if can continue. */
        if (m_gameMode.modeFinished() && m_gameMode.canContinueGame() == false) {
            
            /* The game is over. End the game mode, there's nothing to continue. */
            m_gameMode.endMode();
            ModeBase.setCanContinueGame(false);
            
        } else if(m_gameMode.isPaused() == false) { 
            
            /* Pause a running game. */
            m_gameMode.pauseMode();
            ModeBase.setCanContinueGame(m_gameMode.canContinueGame());
            
        } else {
            
            ModeBase.setCanContinueGame(m_gameMode.canContinueGame());
        }
        
        m_menuMode.startMode();
        // Pushes the idle timer past its trigger, so the explicit open request below opens the
        // menu instead of the 3 second timer.
        m_menuMode.endOfGameNotification();
        m_menuMode.openMenuRequest(0);
    }

    /** Returns the current date as a string. It replaces the "DD", "MM" and "YYYY" in the given form with the day, month and year. */
    public String getDate(final String dateForm)
    {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH) + 1; /* this method returns month values as 0 based numbers */
        int year = cal.get(Calendar.YEAR);
    
        // Day and month are padded to two digits (day 7 gives "07"). The year is not padded.
        String dateDay = ((day < 10) ? "0"  : "") + Integer.toString(day);
        String dateMonth = ((month < 10) ? "0"  : "") + Integer.toString(month);
        String dateYear = Integer.toString(year);
        // Only the first occurrence of each placeholder is replaced.
        String date = new String(dateForm);

        int dashIndex;

        /* day */
        if ((dashIndex = date.indexOf("DD")) != -1)
            date = date.substring(0, dashIndex) + dateDay + date.substring(dashIndex + 2);

        /* month */
        if ((dashIndex = date.indexOf("MM")) != -1)
            date = date.substring(0, dashIndex) + dateMonth + date.substring(dashIndex + 2);

        /* year */
        if ((dashIndex = date.indexOf("YYYY")) != -1)
            date = date.substring(0, dashIndex) + dateYear + date.substring(dashIndex + 4);

        return date;
    }
    
    
    /** Handles the mode change if it has been requested. */
    private void checkForModeChange()
    {
        int request;
        // Taken and cleared together, so each request is acted on once and a newer one is kept.
        synchronized(this) {
            request = m_requestActiveMode;
            m_requestActiveMode = -1;
        }
        switch(request) {
        case 0:
            changeToMenu();
            break;
        case 1:
            changeToGame();
            break;
        default:
            break;
        }
    }
    
    
    public void requestExit()
    {
        m_requestExit = true;
    }


    private void changeToGame()
    {
        ModeBase.setCanContinueGame(true);
        m_menuMode.endMode();
        m_activeMode = 1;
        if(m_restartGame) {

            /* Check if user forgets to finish the game. */
            if (m_gameMode.modeFinished() == false && m_firstRun == false) {
                m_gameMode.endMode();
            }

            /* Restart game from main menu. */
            m_gameMode.repaint();
            if(m_hallOfFame != null) {
                // The best score is the top entry of list 0.
                m_gameMode.setBestScore(m_hallOfFame.getScore(0, 0));
            } else {
                m_gameMode.setBestScore(0);
            }
            m_gameMode.startMode();
            m_display.setCurrent(m_gameMode);
        } else {
            // Continuing a game that has already finished starts a new one.
            if(m_gameMode.modeFinished()) {
                m_gameMode.startMode();
            } else {
                m_gameMode.resumeMode();
            }
            m_display.setCurrent(m_gameMode);
        }
        m_firstRun = false;
    }

    /** Runs the game. */
    public void run()
    {
        // Holds the last value pushed to ModeBase, so setCanContinueGame is called only when the
        // value changes.
        boolean canContinue = m_gameMode.canContinueGame();

        /* Loop until exit is requested. */
        while (true) {
            
            if(m_exitApplication == true) {
                break;
            }

            boolean currentModeFinished = false;

            /* Let the mode to do update, calculations, etc. */
            if (m_activeMode == 0) {
                m_menuMode.executeOnce();
                
                /* Check if the current mode is finished. */
                currentModeFinished = m_menuMode.modeFinished();
                // The menu finishes when play is chosen. Switch to the game unless a request is
                // already pending.
                if(currentModeFinished && m_requestActiveMode == -1) {
                    m_requestActiveMode = 1;
                }
            } else if(m_activeMode == 1) {
                m_gameMode.executeOnce();
                
                /* Check if the current mode is finished. */
                currentModeFinished = m_gameMode.modeFinished();
                // A finished game returns to the menu.
                if(currentModeFinished && m_requestActiveMode == -1) {
                    m_requestActiveMode = 0;
                }
            }

            if(currentModeFinished == false && m_requestActiveMode == -1) {
                if(canContinue != m_gameMode.canContinueGame()) {
                    canContinue = m_gameMode.canContinueGame();
                    ModeBase.setCanContinueGame(canContinue);
                }
            } else {
                // Mode changes happen only here, on the run thread.
                checkForModeChange();
            }

            /* If the user has requested exit, clean up. */
            if(m_requestExit) {
                if(m_activeMode == 0) {
                    m_menuMode.endMode();
                } else {
                    m_gameMode.endMode();
                }
                m_exitApplication = true;
            }
        }
        m_gameMode.destroyMode();
        m_menuMode.destroyMode();
        
        // notifyDestroyed is called only when the exit came from requestExit and not from
        // destroyApp.
        if (!m_destroy)
        {
            notifyDestroyed();
        }
    }

    public HallOfFame getHallOfFame()
    {
        return m_hallOfFame;
    }

}
