/*
 * A PopupListItem that holds an ordered list of other items, so lists can nest inside lists. Items
 * are appended, inserted, removed and read by index. A listener receives list events, and the
 * list's type, tail style, vertical position and visibility are configured.
 */
package com.nokia.mid.ui;

public class PopupList extends PopupListItem {

    /**
     * List types, passed with the parent label in the two-argument constructor.
     */
    public static final int CONTEXTUAL_MENU = 0;
    public static final int LIST_DIALOG = 1;
    /**
     * Tail styles, the values accepted by setTailStyle.
     */
    public static final int TAIL_LEFT = 0;
    public static final int TAIL_RIGHT = 1;
    public static final int TAIL_NONE = 2;
    public static final int TAIL_PARENT = 3;

    /**
     * The label goes to the PopupListItem constructor first, as Java requires. The no-argument
     * form passes an empty label.
     */
    public PopupList() {
    	super("");
    	throw new RuntimeException("Stub!");
    }

    public PopupList(String text) {
    	super(text);
    	throw new RuntimeException("Stub!");
    }

    /**
     * Declares PopupListException in addition to the item constructor's own checks.
     */
    public PopupList(String parentLabel, int listType) throws PopupListException {
    	super(parentLabel);
    	throw new RuntimeException("Stub!");
    }

    public void setListener(PopupListListener listener) {
    	throw new RuntimeException("Stub!");
    }

    public void appendItem(PopupListItem itemToAppend) throws NullPointerException, PopupListException {
    	throw new RuntimeException("Stub!");
    }

    /**
     * Declares IndexOutOfBoundsException for an index outside the list, and NullPointerException
     * for a null item.
     */
    public void insertItem(PopupListItem itemToInsert, int index) throws NullPointerException, PopupListException, IndexOutOfBoundsException {
    	throw new RuntimeException("Stub!");
    }

    public void removeItem(PopupListItem itemToRemove) {
    	throw new RuntimeException("Stub!");
    }

    public void removeItemAt(int index) throws IndexOutOfBoundsException {
    	throw new RuntimeException("Stub!");
    }

    public int size() {
    	throw new RuntimeException("Stub!");
    }

    public PopupListItem getItem(int index) throws IndexOutOfBoundsException {
    	throw new RuntimeException("Stub!");
    }

    public void setItemText(String itemLabel) {
    	throw new RuntimeException("Stub!");
    }

    public void setText(String parentLabel) {
    	throw new RuntimeException("Stub!");
    }

    /**
     * Declares IllegalStateException as well as PopupListException.
     */
    public void setVisible(boolean visible) throws PopupListException, IllegalStateException {
    	throw new RuntimeException("Stub!");
    }

    public void setTailStyle(int style) throws PopupListException {
    	throw new RuntimeException("Stub!");
    }

    public void setListYPos(int position) throws PopupListException {
    	throw new RuntimeException("Stub!");
    }
}
