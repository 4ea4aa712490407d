package com.nokia.mid.appl.coin.manager;

import com.nokia.mid.appl.coin.util.Logger;

/**
 * Provides information about application configuration and allows
 * other management classes to initialize themselves according to it.
 */
public class ConfigurationManager {

    private static final ConfigurationManager instance   = new ConfigurationManager();

    private boolean                           loggingEnabled;

    /**
     * Private constructor prevents other classes from instantiating it.
     */
    private ConfigurationManager() {
    }

    /**
     * Method for getting instance of this class. This protects a class from
     * having more than one instance.
     * 
     * @return new or previously created instance of
     *         {@code ConfigurationManager} class
     */
    public static ConfigurationManager getInstance() {
        return instance;
    }

    /**
     * Initializes the manager from the given configuration string.
     * Logging is enabled if the string contains "log".
     * 
     * @param menifestProperties The configuration string, may be {@code null}
     */
    public void init2(String menifestProperties) {
        // A null configuration is treated as empty, which leaves logging disabled.
        String properties = (menifestProperties != null) ? menifestProperties : "";
        // This is a case-sensitive substring match anywhere in the string: "debug,log" enables
        // logging, but "LOG" does not.
        loggingEnabled = properties.indexOf("log") >= 0 ? true : false;
        Logger.getInstance().log(this.getClass().getName(), "init()",
                "ConfigurationManager initialized");
    }

    /**
     * Checks if logging is enabled in application configuration or not.
     * 
     * @return {@code true} if logging is enabled,
     *         {@code false} otherwise
     */
    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }
    
}
