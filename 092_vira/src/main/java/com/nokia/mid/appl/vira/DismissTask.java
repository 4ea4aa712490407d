/*
 * Command used with the power saver screen. When run, it puts the owner's state display on its
 * suspended message, then either restores the owner or, if it was created for exit, asks the
 * navigator for a confirmation carrying a DismissTask that will restore the owner.
 */
package com.nokia.mid.appl.vira;

final class DismissTask extends ActionCommand {

    private boolean exiting;
    private final BaseScreen owner;

    public DismissTask(BaseScreen parent, boolean willExit) {
        super(StringTable.getString(70), 1, 0);
        this.owner = parent;
        this.exiting = willExit;
    }

    public final void reset() {
        this.owner.suspend();
        if (this.exiting) {
            if (this.owner.navigator != null) {
                this.owner.navigator.showConfirmWithCommand(new DismissTask(this.owner, false));
            }
        } else {
            this.owner.restore();
        }
    }
}
