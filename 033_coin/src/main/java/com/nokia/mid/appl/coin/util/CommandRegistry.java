/*
 * Shared Command instances used by the screens. Handlers compare commands with ==, so a screen
 * must both add and test the same instance taken from here. The private constructor keeps the
 * class a holder of constants only.
 */
package com.nokia.mid.appl.coin.util;

import com.nokia.mid.appl.coin.Resources;

import javax.microedition.lcdui.Command;

public final class CommandRegistry {

    public static final Command saveCommand = new Command(Resources.getString(46), Command.OK, 0);
    public static final Command selectCommand = new Command(Resources.getString(48), Command.OK, 0);
    public static final Command cancelCommand = new Command(Resources.getString(43), Command.CANCEL, 0);
    public static final Command backCommand = new Command(Resources.getString(42), Command.BACK, 0);
    public static final Command detailsCommand = new Command(Resources.getString(9), Command.OK, 0);

    private CommandRegistry() {
    }
}
