package com.nokia.mid.appl.backgammon;

/**
 * Screen implementation that provides capability to inject a single event in it.
 *
 */
class EventScreen extends BaseScreen implements ScreenListener
{
	/**
	 * Injected event queue.
	 */
	private EventQueue eventQueue;
	
	/**
	 * Owned event instance that will be injected on show.
	 */
	private Event event;
	
	/**
	 * Creates new EventScreen instance.
	 * @param title
	 */
	public EventScreen(String title, EventQueue queue, Event event)
	{
		super(title);
		GameScreen view = new GameScreen(this);
		setDisplayable(view);
		this.eventQueue = queue;
		this.event = event;
	}

	/**
	 * Inject event into the queue.
	 */
    public void onShow()
    {
        // Posted non-strict, so every show adds the same event instance again, even if one is
        // still queued.
        eventQueue.postEvent(event, false);
    }

    public void onHide()
    {
        
    }

    public void onKeyPressed(int keyCode)
    {
    }

    public void onKeyReleased(int keyCode)
    {
        
    }
    
    
}
