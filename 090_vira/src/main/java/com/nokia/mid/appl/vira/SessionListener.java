package com.nokia.mid.appl.vira;

/**
 * Operations a session uses to drive a screen: lifecycle callbacks, item management and display
 * state.
 */
public interface SessionListener {
	
	public void onBegin();

	public void onEnd();

	public void onPause();

	public void onResume();

	public void onClose();
	
	public void selectItem(AbstractCommand browserItem);

	/**
	 * Sets the items for this screen.
	 * @param list
	 */
	public void setItems(IndexedItem[] list);
	
	/**
	 * Refresh the screen
	 */
	public void refresh();
	
	public void reset();
	
	public void clear();
	
	/**
	 * Updates this screen.
	 */
	public void update();
	
	
	public void addItem(AbstractCommand item);
	
	/**
	 * Show the details for the current selection.
	 */
	public void showDetails();
	
	public void addItems(AbstractCommand[] items);
	
	/**
	 * Adds a text line with its own colour and a callback for when it is chosen.
	 */
	public void addEntry(String content,BrowserCallback action,int textColor);
	
	public void finish();
		
	public void layout();
	
	public void hide();

	/**
	 * Handle the events of this screen.
	 */
	public void handleEvent(ScreenListener l);
	
	public void removeItem(AbstractCommand browserItem);
	
	public void setEnabled(boolean enabled);
	
	public void setVisible(boolean visible);
	

	public void setBusy(boolean busy);

	/**
	 * Renders the page
	 */
	public void render();
	
	public void setSelectable(boolean selectable);
	
}
