package com.nokia.mid.appl.backgammon;

import java.io.IOException;

/**
 * Device specific MIDlet entry class.
 */
public class Nokia_isa_82_118_120_135_139_18c_128x160_3sk_nokiaui extends BackgammonMIDlet
{
    /**
     * Default constructor.
     */
    public Nokia_isa_82_118_120_135_139_18c_128x160_3sk_nokiaui()throws Throwable
    {        
        super();
    }

    /**
     * Creates the settings store of this platform.
     * @return A reference to record store game store manager.
     */
    public PersistenceDriver createSettings()
        throws IOException
    {
        PersistenceDriver gameStore;

        // Each call returns a new RecordGameStore; nothing is cached.
        gameStore = new RecordGameStore();

        return gameStore;
    }

    /**
     * Creates the message manager of this platform.
     */
    public MessageManager createSession() throws IOException
    {
        MessageManager messageManager;
        // Each call wraps the MIDlet's event queue in a new MessageManager.
        messageManager = new MessageManager(getEventQueue());
        return messageManager;
    }    
    
}
