/*
 * KeyAction that switches the owner Form2's controller between active and inactive, reporting a
 * key code chosen from the current state. In auto mode it also resets the screen manager, and
 * resumes it when activating.
 */
package com.nokia.mid.appl.vira;

final class ToggleKey extends KeyAction {
    private final Form2 owner;
    private boolean autoMode;

    public ToggleKey(Form2 kstate, boolean auto) {
        // This is only the initial code; keyCode() works it out again on every call.
        super(kstate.controller.isActive() ? 62 : 47);
        owner = kstate;
        autoMode = auto;
    }

    public final int keyCode() {
        if (autoMode) {
            return owner.controller.isActive() ? 61 : 45;
        } else {
            return owner.controller.isActive() ? 62 : 47;
        }
    }

    public final void execute() {
        if (owner.controller.isActive()) {
            owner.controller.setActive(false);
            if (autoMode) {
                owner.screenManager.reset();
            }
        } else {
            if (autoMode && owner.screenManager != null) {
                owner.screenManager.reset();
                owner.screenManager.resume();
            }
            owner.controller.setActive(true);
        }
    }
}
