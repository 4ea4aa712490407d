/*
 * Runs the game as a MIDlet: the constructor hands this MIDlet to the menu and game singletons and
 * loads the hall of fame, startApp starts one worker thread, and run() switches between the menu
 * (mode 0) and the race game (mode 1) until an exit or pause flag ends the loop. pauseApp and
 * destroyApp only set flags and then join that thread, so the loop's closing steps (pausing the
 * game, or destroying both mode singletons and calling notifyDestroyed) run on the worker before
 * they return. requestExit sets a flag that the loop checks after each step.
 */
package com.nokia.mid.appl.stra;

import javax.microedition.midlet.MIDlet;

/**
 * Application Framework coordinating different views of the game.
 */
public class GameMIDlet extends MIDlet implements Runnable
{

    /**
     * True once destroyApp has been called, so run() does not call notifyDestroyed itself.
     */
    private boolean m_destroy        = false;
    /**
     * Set by pauseApp and cleared by startApp; it ends the loop without tearing anything down.
     */
    private boolean m_pauseApplication = false;
    /**
     * Set by the loop when it handles an exit request; it ends the loop and triggers destruction
     * of the mode singletons.
     */
    private boolean m_exitApplication = false;
    /**
     * Stays true until the menu first hands control to the game; while true, startApp starts the
     * menu instead of resuming the game.
     */
    private boolean m_firstRun        = true;
    /**
     * -1 before the first startApp, 0 while the menu runs, 1 while the race game runs.
     */
    private int     m_activeMode      = -1;
    private Thread  m_thread;
    /**
     * Set by requestExit or destroyApp and read by the loop after each step; startApp does not
     * clear it.
     */
    private boolean m_requestExit     = false;
    
    /**
     * Null when the HallOfFame constructor threw; the menu receives the same null and then shows
     * an empty score list.
     */
    public HallOfFame m_hallOfFame;
    
    /**
     * Constructor.
     */
    public GameMIDlet() {
        
        // Any Exception during setup ends the MIDlet; failures in the hall of fame are caught
        // separately so that missing scores do not stop the game.
        try
        {
            
            // The game singleton gets the MIDlet before it is asked for the default hall-of-fame
            // name.
            StreetRaceGameMode.getInstance().setMIDlet( this);
            
            try {
                // One list of three entries, default score 5 * 60 * 1000 (300000), with
                // scoreIncreases false, so a lower score ranks higher.
                m_hallOfFame = new HallOfFame( "HallOfFame", StreetRaceGameMode.getInstance().getHallOfFameDefaultName(),
                                               5 * 60 * 1000, 1, 3, false );
            }
            catch( Throwable t ) {
                m_hallOfFame = null;
            }
            
            MenuMode.getInstance().setMIDlet( this);
            MenuMode.getInstance().setHallOfFame( m_hallOfFame);
            
            Sounds.initialize( this);
            
        }
        catch(Exception ignored)
        {
            notifyDestroyed();
        }
    }
    
    /**
     * @see javax.microedition.midlet.MIDlet#startApp()     
     */
    public void startApp()
    {
        try
        {
            m_destroy = false;
            m_pauseApplication = false;
            m_exitApplication = false;
            // On the first start the menu begins; after that, startApp resumes the game only if it
            // was the active mode and leaves the menu as it was.
            if( m_firstRun )
            {
                MenuMode.getInstance().startMode();
                m_activeMode = 0;
            }
            else if(m_activeMode != 0)
            {
                StreetRaceGameMode.getInstance().resumeMode();
            }               
            // pauseApp clears m_thread, so a resume after a pause gets a fresh worker; a second
            // startApp while the worker runs does not add another.
            if(m_thread == null)
            {
                m_thread = new Thread(this);
                m_thread.start();
            }
        }
        catch(Exception ignored)
        {
            notifyDestroyed();
        }
    }
    
    /**
     * Pause the Midlet.
     */
    protected void pauseApp()
    {          
        m_pauseApplication = true;        
        
        // Dropping the reference lets startApp create a new thread. The old loop leaves once it
        // sees m_pauseApplication, and pauseApp waits for it to finish.
        Thread old = m_thread;
        m_thread = null;
        if(old != null)
        {
            // An interrupt ends the wait early, and pauseApp then returns while the old loop may
            // still be finishing.
            try { old.join(); } catch (InterruptedException ignored) { }
        }
    }
    
    /**
     * Destroy the MIDlet.
     * 
     * @param unconditional indicates whether or not the MIDlet must perform 
     *          cleanup and release all resources.         
     */
    protected void destroyApp(boolean unconditional) 
    {        
        // m_destroy tells run() not to call notifyDestroyed, because the platform is already
        // destroying the MIDlet; set first, so the loop never ends without seeing it.
        m_destroy = true;
        m_requestExit = true;
        
        try 
        {
            if(m_thread != null)
            {
                // Waits until the loop has ended the active mode and destroyed the singletons;
                // when paused, m_thread is null and no teardown runs here.
                m_thread.join();
            }
        }
        catch (Exception ignored) { }
    }
    
    /**
     * Called by the menu's exit command; it takes effect only after the current menu or game step
     * returns.
     */
    public void requestExit()
    {
        m_requestExit = true;
    }
    
    /**
     * Handles the operation of the Midlet.
     */
    public void run()
    {
        StreetRaceGameMode game = StreetRaceGameMode.getInstance();
        MenuMode menu = MenuMode.getInstance();
                
        // Both flags are checked once per iteration, so a pause or exit waits for the current step
        // to finish.
        while(m_exitApplication == false && m_pauseApplication == false)
        {            
            if(m_activeMode == 0)
            {
                menu.execute();
                
                // The menu reports NEW_GAME or CONTINUE_GAME after a selection; MenuMode.startMode
                // resets this back to NO.
                if(MenuMode.getInstance().modeFinished() == MenuMode.NEW_GAME)
                {
                    MenuMode.getInstance().setCanContinueGame( true);
                    MenuMode.getInstance().endMode();
                    m_activeMode = 1;
                    StreetRaceGameMode.getInstance().startMode();
                    // From now on, startApp resumes the game instead of restarting the menu.
                    m_firstRun = false;
                }
                else if(MenuMode.getInstance().modeFinished() == MenuMode.CONTINUE_GAME)
                {
                    MenuMode.getInstance().setCanContinueGame( true);
                    MenuMode.getInstance().endMode();
                    m_activeMode = 1;
                    // Continue keeps the existing race state by resuming instead of calling
                    // startMode.
                    StreetRaceGameMode.getInstance().resumeMode();
                    m_firstRun = false;
                }

                // yield thread to improve responsiveness
                Thread.yield();
            }
            else if(m_activeMode == 1)
            {
                // One game step per pass through the loop.
                game.executeOnce();
                
                // A finished race returns to the menu, which shows either its splash screen or the
                // command list.
                if(game.modeFinished())
                {
                    m_activeMode= 0;
                    
                    StreetRaceGameMode.getInstance().endMode();                                        
                    MenuMode.getInstance().startMode();
                }
            }                            
            
            // Ends whichever mode is active so that its resources are released before the
            // singletons are dropped.
            if( m_requestExit ) {
                // exit application
                if(m_activeMode == 0)
                {
                    menu.endMode();
                }
                else
                {
                    game.endMode();
                }   
                
                m_exitApplication = true;
            }
        } 
        
        // Teardown only on exit; a pause keeps both singletons for the next startApp.
        if(m_exitApplication)
        {
            StreetRaceGameMode.destroyMode();
            MenuMode.destroyMode();
            
            if(m_destroy == false)
            {
                notifyDestroyed();
            }         
        }
        
        // Only the game needs an explicit pause; the menu has no running state to stop.
        if(m_pauseApplication)
        {
            if(m_activeMode != 0)
            {
                game.pauseMode();
            }
        }        
    }
}
