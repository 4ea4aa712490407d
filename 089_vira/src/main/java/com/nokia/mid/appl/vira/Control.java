package com.nokia.mid.appl.vira;

/**
 * Contains a reference to an entity that can be
 * either an item from the device's visual style collection,
 * a keypad key, a softkey etc.
 */
public final class Control {

    /**
     * Name label
     */
    private String name = null;

    /**
     * Tracked target of this control
     */
    private Toggle target = null;

    /**
     * Index of this control, -1 if undefined
     */
    private int index = -1;

    /**
     * Constructs a new control object
     * @param n label
     * @param idx index of this control
     */
    public Control(String n, int idx) {
        // target stays null until setTarget() is called. setEnabled() and setSelected() require it
        // to be set first.
        super();
        name = n;
        index = idx;
    }

    /**
     * Sets the enabled/disabled state of this control
     * @param enabled if true
     */
    public final void setEnabled(boolean enabled) {

        target.setEnabled(enabled);
    }

    /**
     * Sets the on/off state of this control
     * @param selected state
     */
    public final void setSelected(boolean selected) {

        target.setSelected(selected);
    }

    /**
     * An object that provides access to a
     * parameter of the physical (or emulated)
     * control device.
     * @return Toggle reference
     */
    public final Toggle getTarget() {

        // This may be null if setTarget() has not been called.
        return target;
    }

    /**
     * Sets a parameter tracking object for this control
     * @param c
     */
    public final void setTarget(Toggle c) {
        target = c;
    }

    /**
     * Returns the index of this control
     * @return ord
     */
    public final int getIndex() {
        // The index is -1 when undefined.
        return index;
    }

    /**
     * Returns the label of this control
     * @return value or null if none.
     */
    public final String getName() {
        return name;
    }
}
