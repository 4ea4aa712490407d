/*
 * Periodic action whose label follows the listener's current index.
 */
package com.nokia.mid.appl.vira;

class ChoiceLabel extends PeriodicAction {
    private final PageBuilder owner;

    ChoiceLabel(PageBuilder owner, int interval, Callback2 listener, int repeats) {
        super(interval, listener, repeats);
        this.owner = owner;
    }

    public String getLabel() {
        // The listener must be an IndexedItem; its index replaces repeats before delegating.
        this.repeats = ((IndexedItem) this.listenerRef).getIndex();
        return super.getLabel();
    }

}
