package com.nokia.mid.appl.coin.manager;

import com.nokia.mid.appl.coin.util.Logger;

/**
 * Configuration manager.
 * <p>
 * This class takes care of all configuration choices.
 * <p>
 * This class implements a singleton pattern.
 * 
 */
public class ConfigurationManager {
    /** Singleton instance. */
    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

	/** Logging flag. */
    private boolean logging;

    /**
    * Class constructor.
    * Non-instantiable class.
    */
    private ConfigurationManager() {
	}

    /**
    * Returns singleton instance.
    *
    * @return Singleton instance.
    */
    public static ConfigurationManager getInstance() {
        return INSTANCE;
	}

	/**
	* Initializes configuration.
     * <p>
     * If input parameter "cfg" is null, string will be set as "".
	*
     * @param cfg
     * 			String containing all parameters:<br>
     * 			"log"   - enable log.
	*/
    public void init(String cfg) {
        if (cfg == null) {
			cfg = "";
		}

        // This is a substring test: "debug,log" and "logs" both enable logging, while null and ""
        // leave it off.
        if (cfg.indexOf("log") >= 0) {
			logging = true;
        } else {
			logging = false;
		}

        Logger.getInstance().log(this.getClass().getName(), "init()", "ConfigurationManager initialized");
	}

	/**
	* Returns information about logging.
    *
    * @return True if logging is enabled, false otherwise.
	*/
    public boolean isLogging() {
        // Returns false until init has been called.
        return logging;
	}

}
