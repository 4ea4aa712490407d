/*
 * A key binding whose text is the string-table entry values[index]; setIndex keeps the old index
 * when given one outside the array.
 */
package com.nokia.mid.appl.vira;

public final class IndexedChoice extends KeyBinding {

	private int[] values;
	private int index;
	
	public IndexedChoice(int key, Resettable action, Resettable select, int[] values, int index, boolean hidden) {
		super(key, action, select, values[index], hidden);		
		this.values = values;
		this.index = index;
	}

	public final String getText() {
		return StringTable.get(values[index]);
	}

	public final void setIndex(int index) {
		if(index >= 0 && index < this.values.length)
			this.index = index;
	}
}
