/*
 * Keeps groups of ListItem nodes and shows them as one flat list. Each group is a row, and a group
 * of type 0 that is expanded is followed by its children. countItems and getItemAt walk this same
 * order, so their indexes agree. findItem also searches the children of collapsed type-0 groups.
 */
package com.nokia.mid.appl.kqq4.ui.library;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 分组列表节点
 * 
 */
public abstract class GroupList extends ListItem2 {

	protected Vector groups;

	public GroupList(Image image, String text) {
		super(image, text);
		groups = new Vector();
	}

	public final int countItems() {
		// 遍历所有组
		int result = 0;
		Enumeration e = groups.elements();
		while (e.hasMoreElements()) {
			ListItem group = (ListItem) e.nextElement();
			result++;
			// 在此group下遍历所有的元素,增加计数
			if (group.type == 0 && group.expanded) {
				result += group.children.size();
			}
		}
		return result;
	}

	public final ListItem findItem(Object id) {
		if (id == null) {
			return null;
		}
		int size = groups.size();
		for (int i = 0; i < size; i++) {
			ListItem group = (ListItem) groups.elementAt(i);
			if (id.equals(group.id)) {
				return group;
			}
			if (group.type == 0) {
				int gsize = group.children.size();
				for (int j = 0; j < gsize; j++) {
					ListItem item = (ListItem) group.children.elementAt(j);
					if (id.equals(item.id)) {
						return item;
					}
				}
			}
		}
		return null;
	}

	/** 获得指定索引的联系人,返回可能是group */ 
	public final ListItem getItemAt(int index) {
		// For example, group A expanded with two children and group B collapsed give rows A, a1,
		// a2, B. Index 3 returns B, and index 4 or more returns null.
		int size = groups.size();
		int count = 0;
		for (int i = 0; i < size; i++) {
			// 在该组中找到?
			ListItem group = (ListItem) groups.elementAt(i);
			if (count == index) {
				return group;
			}
			// 遍历改组下面的所有节点
			count++;
			if (group.type == 0 && group.expanded) {
				int gsize = group.children.size();
				for (int j = 0; j < gsize; j++) {
					// 在该节点中找到?
					ListItem item = (ListItem) group.children.elementAt(j);
					if (count == index) {
						return item;
					}
					count++;
				}
			}
		}
		return null;
	}

	public final synchronized void clearGroups() {
		groups.removeAllElements();
	}
}
