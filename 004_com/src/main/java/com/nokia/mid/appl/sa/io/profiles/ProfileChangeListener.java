/*
 * Callback run with no arguments when a profile change event arrives.
 */
package com.nokia.mid.appl.sa.io.profiles;

public interface ProfileChangeListener {

    void handleProfileChange();
}
