/*
 * Stands for the local human in a game. It computes no moves itself: it turns the cursor on in the
 * model when a move is requested, and it turns key presses into events queued on the EventManager.
 * getKeyFunction first reduces each key to left, right or select, and select yields an event only
 * in model states 5 and 6. The doubling queries always answer false.
 */
package com.nokia.mid.appl.bkg2;

import javax.microedition.lcdui.Canvas;

///////////////////////////////////////////////////////////////////////////////
// Class:		HumanPlayer
//	Package:		com.nokia.mid.appl.bkg2
//	Superclass:		Player
//
// 	A Player implementation representing the local human player.
///////////////////////////////////////////////////////////////////////////////

class HumanPlayer
	extends
		Player
{
   private static final int FUNCTION__UNKNOWN = 0;
   private static final int FUNCTION__LEFT = 1;
   private static final int FUNCTION__RIGHT = 2;
   private static final int FUNCTION__SELECT = 3;

   private EventManager eventManager;

	public
	HumanPlayer(
		Model		Model,
		EventManager	EventManager,
		byte		PlayerID )
	{
		// Call the superclass constructor.
		super( Model, PlayerID );

		eventManager = EventManager;
	}

	/**
	 * Synchronized because notify needs this object's monitor; it wakes one thread waiting on it.
	 */
	public synchronized void
    	cancelGetMoves()
    	{
    		notify();    	
    	}


	public void
    manualMove(
    byte[] theMove )
   	{
	}


	public void
    setParameters(
    Object[] theParameters )
    	{
    	}

	public void
	requestMove()
		throws
			FatalErrorException
	{
		model.enableCursor();
	}

   public byte 
   getType()
   {
   	return( 2 );
   }



	public boolean
	isAcceptingDouble(
		byte[][]	Board,
		int		CurrentDoublingCube )
	{
		return( false );
	}

	public boolean
	isOfferingDouble(
		byte[][]	Board,
		int		CurrentDoublingCube )
	{
		return( false );
	}

	public void
	opponentAcceptedDouble(
		boolean	DoublePossible )
	{
	}

	public void
	keyPressed(
		int	KeyCode,
		int	GameAction )
	{
		int                                             eventID;
		// -1 means no event; it stays so for unmapped keys and for select outside states 5 and 6.
		eventID = -1;

		try
		{
			// Determine the current state.
			int currentState;
			currentState = model.getCurrentState();

			// Depending on the type of key pressed.
			switch( getKeyFunction( GameAction  ) )
			{
				// Left key.
				case FUNCTION__LEFT:

				eventID = 48;

				break;

				// Right key.
				case FUNCTION__RIGHT:

				eventID = 49;

				break;

				// Select key.
				case FUNCTION__SELECT:

				// Depending on the current state.
				switch( currentState )
				{
					// For example, FIRE in state 5 queues event 59, in state 6 it queues event 60,
					// and in any other state it queues nothing.
					case 5:

					eventID = 59;

					break;

					case 6:

					eventID = 60;

					break;

					default:

					break;
				}

				break;
			}

			if( eventID > -1 )
			{
				eventManager.addEvent( eventID, false );
			}
		}
		catch( FatalErrorException e )
		{
			// A FatalErrorException is sent as the event data itself, while any other exception is
			// paired with the method name before being queued under the same event id 84.
			eventManager.addEvent( 84, e, false );
		}
		catch( Exception e )
		{
			Object[] eventData = { e, "HumanPlayer.keyPressed()" };
			eventManager.addEvent( 84, eventData, false );
		}
   }

	// Private methods.
	// Maps a game action code to a key function.
	private int
	getKeyFunction(
		int	GameAction )
	{
		int	keyFunction;

		// UP acts like LEFT and DOWN like RIGHT, so pressing DOWN gives FUNCTION__RIGHT and then
		// event 49.
		switch( GameAction )
		{
			case Canvas.UP:
			case Canvas.LEFT:

			keyFunction = FUNCTION__LEFT;

			break;

			case Canvas.RIGHT:
			case Canvas.DOWN:

			keyFunction = FUNCTION__RIGHT;

			break;

			case Canvas.FIRE:

			keyFunction = FUNCTION__SELECT;

			break;

			default:

			keyFunction = FUNCTION__UNKNOWN;

			break;
		}
		
		return( keyFunction );
	}
}
