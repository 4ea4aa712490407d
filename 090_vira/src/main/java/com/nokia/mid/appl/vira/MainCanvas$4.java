/*
 * Periodic action that, on each label request, refreshes labelId from the tick action's index.
 */
package com.nokia.mid.appl.vira;

    class MainCanvas$4 extends PeriodicAction {
	private final MainCanvas owner;

	MainCanvas$4(MainCanvas owner, int font, Callback2 action, int top) {
            super(font, action, top);
            this.owner = owner;
        }

	public String getLabel() {
            // Set before delegating; tickAction must be an IndexedItem or this cast throws
            // ClassCastException.
            this.labelId = ((IndexedItem) this.tickAction).getIndex();
            return super.getLabel();
        }
    }
