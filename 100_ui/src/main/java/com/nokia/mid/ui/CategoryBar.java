/*
 * A bar of selectable elements with a listener, a selected index, a mode, visibility and colour or
 * image styling. It can be built from IconCommand elements or from parallel icon and label arrays.
 * Static queries report image sizes, the element limit and a default bounding box.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public class CategoryBar {
	/**
	 * Element modes, passed to the constructors or to setMode and returned by getMode.
	 */
	public static final int ELEMENT_MODE_STAY_SELECTED = 0;
	public static final int ELEMENT_MODE_RELEASE_SELECTED = 1;
	/**
	 * Image types, the argument to getBestImageWidth and getBestImageHeight.
	 */
	public static final int IMAGE_TYPE_BACKGROUND = 1;
	public static final int IMAGE_TYPE_ICON = 2;
	/**
	 * Both defaults are -1, a value for the colour setters to compare against.
	 */
	public static final int DEFAULT_BACKGROUND = -1;
	public static final int DEFAULT_HIGHLIGHT_COLOUR = -1;

	/**
	 * The IconCommand family: the two-argument form takes no mode. setElementProperties(int,
	 * IconCommand, boolean) matches it for changing one element later.
	 */
	public CategoryBar(IconCommand[] elements, boolean useLongLabel, int mode) {
		throw new RuntimeException("Stub!");
	}

	public CategoryBar(IconCommand[] elements, boolean useLongLabel) {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * The array family: unselected icons, selected icons and labels. setElementProperties(int,
	 * Image, Image, String) changes one element in the same terms.
	 */
	public CategoryBar(Image[] unselectedIcon, Image[] selectedIcon, String[] label, int myMode) {
		throw new RuntimeException("Stub!");
	}
	
	public CategoryBar(Image[] unselectedIcons, Image[] selectedIcons, String[] labels){
		throw new RuntimeException("Stub!");
	}

	public int getSelectedIndex() {
		throw new RuntimeException("Stub!");
	}

	public int getMode() {
		throw new RuntimeException("Stub!");
	}

	public boolean getVisibility() {
		throw new RuntimeException("Stub!");
	}

	public void setBackgroundImage(Image image) {
		throw new RuntimeException("Stub!");
	}

	public void setElementListener(ElementListener listener) {
		throw new RuntimeException("Stub!");
	}

	public void setElementProperties(int index, Image icon, Image icon_sel, String content) {
		throw new RuntimeException("Stub!");
	}

	public void setMode(int mode) {
		throw new RuntimeException("Stub!");
	}

	public void setElementProperties(int index, IconCommand element, boolean useLongLabel) {
		throw new RuntimeException("Stub!");
	}

	public void setSelectedIndex(int index) {
		throw new RuntimeException("Stub!");
	}

	public void setTransitionSupport(boolean transitionsSupported) {
		throw new RuntimeException("Stub!");
	}

	public void setVisibility(boolean visible) {
		throw new RuntimeException("Stub!");
	}

	public void setHighlightColour(int colour) {
		throw new RuntimeException("Stub!");
	}

	public void setBackgroundColour(int colour) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Static, so it can size images before any bar exists. Pass IMAGE_TYPE_BACKGROUND or
	 * IMAGE_TYPE_ICON.
	 */
	public static int getBestImageWidth(int imageType) {
		throw new RuntimeException("Stub!");
	}

	public static int getBestImageHeight(int imageType) {
		throw new RuntimeException("Stub!");
	}

	public static int getMaxElements() {
		throw new RuntimeException("Stub!");
	}

	public static int[] getDefaultBoundingBox() {
		throw new RuntimeException("Stub!");
	}

	public static void suppressSizeChanged(boolean flag) {
		throw new RuntimeException("Stub!");
	}
}
