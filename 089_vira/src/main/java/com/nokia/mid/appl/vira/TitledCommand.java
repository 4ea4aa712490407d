/*
 * Poller whose status text follows the current key code of its KeyAction, refreshed on each
 * getStatusText call.
 */
package com.nokia.mid.appl.vira;

final class TitledCommand extends Poller {
    TitledCommand(MainScreen c, int id, Callback target, int title) {
        super(id, target, title);
    }

    public final String getStatusText() {
        messageId = ((KeyAction)tickAction).keyCode();
        return super.getStatusText();
    }
}
