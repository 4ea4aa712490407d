package com.nokia.mid.appl.vira;

/*
 * Named item with display and focus flags
 */
public abstract class AbstractItem extends Element {

    private String name = null;
    /**
     * Both flags start false, so a new item is hidden and not focusable until set.
     */
    private boolean visible = false;
    private boolean focusable = false;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    /**
     * Returns focusability flag
     */
    public boolean isFocusable() {
        return this.focusable;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns display flag
     */
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Returns name
     */
    public String getName() {
        return this.name;
    }
}
