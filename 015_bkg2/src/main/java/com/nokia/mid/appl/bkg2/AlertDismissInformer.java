package com.nokia.mid.appl.bkg2;

/**
 * This class implements a FlexibleGameCanvasListener which is used as a
 * UIComponent. When it is shown it sends a dismiss event to the
 * event manager.
 */
class AlertDismissInformer extends UIComponent implements FlexibleGameCanvasListener 
{
	private EventManager eventManager;
	/**
	 * showNotify queues this event every time the component is shown, so showing it twice sends
	 * the event twice.
	 */
	private Event dismissEventId;
	
	/**
	 * Creates an informer. The object will send the Event specified at the 
	 * creation of the instance to the event manager specified
	 * by the same invocation.
	 * @param title String title for UIComponent
	 * @param eventManager EventManager object
	 * @param dismissEventId dismiss event object to be sent
	 */
	public AlertDismissInformer(final String title, final EventManager eventManager,
		final Event dismissEventId)
	{
		super(title);
		// This object is the canvas's listener, and its key handlers below do nothing, so key
		// presses and releases have no effect.
		setDisplayable(new FlexibleGameCanvas(this));
		this.eventManager = eventManager;
		this.dismissEventId = dismissEventId;
	}
	
	/**
	 * @see UIComponent#showNotify()
	 */
	public void showNotify()
	{
		//inform the event queue about the dismission
		eventManager.addEvent(dismissEventId, false);
	}
	
	/**
	 * @see UIComponent#hideNotify()
	 */	
	public void hideNotify()
	{		
	}
	
	/**
	 * @see FlexibleGameCanvasListener#keyPressed(int)
	 */	
	public void keyPressed(int keyCode)
	{
	}

	/**
	 * @see FlexibleGameCanvasListener#keyReleased(int)
	 */	
	public void keyReleased(int keyCode)
	{
	}	
}
