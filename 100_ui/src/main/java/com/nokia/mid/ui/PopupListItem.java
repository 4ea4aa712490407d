/*
 * One entry of a PopupList: its text, an optional icon and a marking flag with its marked state.
 * The constructors combine these, and each one declares NullPointerException for the text.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public class PopupListItem {

    public PopupListItem(String itemText) throws NullPointerException {
    	throw new RuntimeException("Stub!");
    }

    public PopupListItem(String itemText, boolean hasMarking) throws NullPointerException {
    	throw new RuntimeException("Stub!");
    }

    public PopupListItem(String itemText, Image itemIcon) throws NullPointerException {
    	throw new RuntimeException("Stub!");
    }

    /**
     * The fullest constructor: text, icon, whether the item can be marked, and whether it starts
     * marked.
     */
    public PopupListItem(String itemText, Image itemIcon, boolean hasMarking, boolean isMarked) throws NullPointerException {
    	throw new RuntimeException("Stub!");
    }

    public void setText(String itemText) throws NullPointerException {
    	throw new RuntimeException("Stub!");
    }

    public String getText() {
    	throw new RuntimeException("Stub!");
    }

    public void setIcon(Image itemIcon) {
    	throw new RuntimeException("Stub!");
    }

    public Image getIcon() {
    	throw new RuntimeException("Stub!");
    }

    /**
     * Marked state; setHasMarking and hasMarking control whether the item carries a mark at all.
     */
    public void setMarked(boolean state) {
    	throw new RuntimeException("Stub!");
    }

    public boolean isMarked() {
    	throw new RuntimeException("Stub!");
    }

    public void setHasMarking(boolean state) {
    	throw new RuntimeException("Stub!");
    }

    public boolean hasMarking() {
    	throw new RuntimeException("Stub!");
    }
}
