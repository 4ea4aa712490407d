/*
 * Labelled menu entry with an index and an optional integer value, plus a SlotView built from
 * them.
 */
package com.nokia.mid.appl.chess;

public class MenuSlot {
	private String label;
	private int index;
	private int value;
	private boolean withValue;
	public SlotView view;

	public MenuSlot(String label, int index) {
		this.label = label;
		this.index = index;
		this.withValue = false;
		this.buildView();
	}

	public MenuSlot(String label, int index, int value) {
		this.label = label;
		this.index = index;
		this.value = value;
		this.withValue = true;
		this.buildView();
	}

	public int getIndex() {
		return this.index;
	}

	public boolean hasValue() {
		return this.withValue;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Reads only value and index, not label. setValue does not call this, so the view keeps the
	 * old value until buildView runs again; with the two-argument constructor value is 0 here.
	 */
	public void buildView() {
		this.view = new SlotView(this.value, this.getIndex());
	}
}
