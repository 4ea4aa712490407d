/*
 * Singleton that prints messages to standard output as "[thread] class.method: msg", but only
 * while ConfigurationManager reports logging enabled. log is synchronized, so calls from different
 * threads run one at a time.
 */
package com.nokia.mid.appl.coin.util;

import com.nokia.mid.appl.coin.manager.ConfigurationManager;

public class Logger {

    private static final Logger instance = new Logger();

    private Logger() {
    }

    public static Logger getInstance() {
        return instance;
    }

    public synchronized void log(String className, String methodName, String msg) {
        if (ConfigurationManager.getInstance().isLoggingEnabled()) {
            String currentThread = Thread.currentThread().getName();
            String fullyQualifiedMethodName = className + "." + methodName;
            System.out.println("[" + currentThread + "] " + fullyQualifiedMethodName + ": " + msg);
        }
    }
}
