/*
 * Single-method callback handed the DelayedAction whose timeout has fired.
 */
package com.nokia.mid.appl.backgammon;

interface ChangeListener {

    void onTimeout(DelayedAction changedAction);

}
