/*
 * Looks up configuration values by key, with defaults for numbers, and identifies its source.
 */
package com.nokia.mid.appl.vira;

public interface ConfigSource {
    String getString(String key);

    int getInt(String key, int def);

    long getLong(String key, long def);

    String getSourceName();

    String getSourceId();
}
