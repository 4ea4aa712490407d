/*
 * Keeps an ordered Vector of ListItem2 entries and one selected index, which is -1 when nothing is
 * selected. Inserts and removals shift the index so the same entry stays selected, and removing
 * the selected entry clears the selection. selectNext and selectPrevious wrap around but do
 * nothing without a current selection.
 */
package com.nokia.mid.appl.kqq4.ui.library;

import java.util.Vector;

/**
 * 条目列表控件
 */
public abstract class ItemList extends Component {

	private Vector items = new Vector(5);
	/** 当前的选中的节点 */
	private int selectedIndex = -1;

	public ItemList(GameCanvas parent) {
		super(parent);
	}

	/** 将一个节点添加到指定索引 */
	public final synchronized void insertItem(ListItem2 value, int index) {
		// An entry already in the list is ignored. index must be from 0 to getItemCount(), because
		// Vector.insertElementAt throws otherwise.
		if (items.contains(value)) {
			return;
		}
		// 添加
		items.insertElementAt(value, index);
		// 挂接
		value.attachTo(this);

		if (selectedIndex < 0) {
			return;
		}
		// For example, with 2 selected, inserting at 1 moves the old entry to 3, so the selection
		// follows it there.
		if (index <= selectedIndex) {
			selectIndex(selectedIndex + 1);
		}
	}

	/** 删除一个节点 */
	public final synchronized boolean removeItemAt(int index) {
		// When removeItem cannot find its item, it passes -1, which returns false here.
		if (index < 0 || index > getItemCount() - 1) {
			return false;
		}
		items.removeElementAt(index);

		if (index < selectedIndex) {
			selectIndex(selectedIndex - 1);
		} else if (index == selectedIndex) {
			selectedIndex = -1;
		}

		return true;
	}

	/** 删除一个节点 */
	public final synchronized boolean removeItem(ListItem2 value) {
		return removeItemAt(items.indexOf(value));
	}

	/**
	 * 选中一个指定的条目
	 * 
	 * @param newIndex
	 *            要选择的条目索引
	 * @returns 如果选中条目返回true,否则返回false
	 */
	public boolean selectIndex(int newIndex) {
		ListItem2 oldItem = null;
		synchronized (this) {
			// An out-of-range index leaves the current selection as it was.
			if (newIndex < 0 || newIndex > getItemCount() - 1) {
				return false;
			}

			selectedIndex = newIndex;
			oldItem = getSelectedItem();
		}
		return true;
	}

	/** 选中一个条目 */
	public final boolean selectItem(ListItem2 item) {
		return selectIndex(items.indexOf(item));
	}

	public final int getSelectedIndex() {
		if (selectedIndex < 0 || selectedIndex > getItemCount() - 1) {
			return -1;
		}
		return selectedIndex;
	}

	/** 获得当前选择了的项目 */
	public final synchronized ListItem2 getSelectedItem() {
		if (selectedIndex < 0 || selectedIndex > getItemCount() - 1) {
			return null;
		}
		return (ListItem2) items.elementAt(selectedIndex);
	}

	/** 获得项目数量 */
	public final synchronized int getItemCount() {
		return items.size();
	}

	public final boolean selectNext() {
		int size = getItemCount();
		if (selectedIndex < 0 || selectedIndex > size - 1 || size == 0) {
			return false;
		}
		// For example, size 3 with index 2 wraps to 0, and selectPrevious turns 0 into (0 + 3 - 1)
		// % 3 = 2.
		return selectIndex((selectedIndex + 1) % size);
	}

	public final boolean selectPrevious() {
		int size = getItemCount();
		if (selectedIndex < 0 || selectedIndex > size - 1 || size == 0) {
			return false;
		}
		return selectIndex((selectedIndex + size - 1) % size);
	}

	/**
	 * 获得指定索引的项目
	 * 
	 * @return 如果index越界,返回null
	 */
	public final synchronized ListItem2 getItem(int index) {
		if (index < 0 || index > getItemCount() - 1) {
			return null;
		}
		return (ListItem2) items.elementAt(index);
	}

	/** 获得选择事件类型 */
	public abstract int getEventType();

	public abstract int getMode();
}
