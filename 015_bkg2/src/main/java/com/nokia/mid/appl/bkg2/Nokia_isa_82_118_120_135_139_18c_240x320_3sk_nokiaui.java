package com.nokia.mid.appl.bkg2;

import java.io.IOException;

/**
 * This class is responsible for obtaining the service classes
 * for the platform
 */
public class Nokia_isa_82_118_120_135_139_18c_240x320_3sk_nokiaui extends BackgammonMIDlet {
	
	/**
	 * Instantiates this service provider
	 * 
	 * @throws Throwable Throwable exception
	 */
    public Nokia_isa_82_118_120_135_139_18c_240x320_3sk_nokiaui() throws Throwable {}

    /**
     * Creates the persistance driver for this platform
     * 
     * @return The persistance driver instance
     * @throws IOException In case if the persistance driver could not be created
     */
    public PersistanceDriver getPersistanceDriver() throws IOException {
        return new RMSPersistanceDriver();
    }

    /**
     * Creates the sound manager for this platform
     * 
     * @return The port-specific sound manager
     */
    public SoundManager getSoundManager() {
        return null;
    }

    /**
     * Creates the graphics manager for this platform
     * 
     * @return The port-specific graphics manager
     */
    public GraphicsManager getGraphicsManager() {
        return null;
    }

    /**
     * Creates the message manger for this platform
     * 
     * @return The port-specific message manager
     * 
     * @throws IOException If opening the message connections failed
     */
    public MessageManager getMessageManager() throws IOException {
        return new MessageManager(getEventManager());
    }

    /**
     * Creates the resource manager for this platform
     * 
     * @return The port-specific resource manager
     */
    public ResourceManager getResourceManager() {
        return null;
    }
}
