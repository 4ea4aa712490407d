/*
 * Runs one round of video poker as a state machine that advances one step per painted frame. The
 * canvas calls update() and then advanceFrame() on every paint. update() dispatches on gameState
 * to a step routine, and onKey moves between states when keys are pressed. The usual order is
 * intro, hold/bet, dealing, hand value, then back to hold, or to TakeDouble and the menu once
 * credits reach zero. All state is static and shared by every instance. stepCounter counts frames
 * inside the current state and is set back to 0 on each state change.
 */
package com.nokia.mid.appl.casino.videopoker;

/**
 *	Controls the game
 */
final class GameController {	
	/**
	 * Every field is static, so a second GameController shares them; the constructor reassigns
	 * each one, which restarts the round from the intro.
	 */
	private static VideoPokerCanvas canvas;	
	private static CardDisplay table;	
	private static StatusBar display;
	static Wager bankroll;	
	private static PokerHand hand;	
    public static boolean menuOpen = false;
	public static int gameState = GameController.kGameActionDrawInstructions;
	/**
	 * frame counts advanceFrame calls since construction and only paces the intro; stepCounter
	 * counts update calls within the current state.
	 */
	private static int frame = 0,stepCounter = 0;    	
	/**
	 * True once beginHold has dealt for the current hold phase; clearing it makes the next update
	 * deal a fresh hand.
	 */
	private static boolean drawn = false;    
	public final static int kGameActionDrawInstructions = 1,
							kGameActionHoldCards = 2,
							kGameActionPlaying = 3,
							kGameActionTakeDouble = 4,
							kGameActionHandValue = 5;
	
	public GameController(VideoPokerCanvas canvas) {					
		menuOpen = false;					
		frame = 0;
		stepCounter = 0;
		gameState = kGameActionDrawInstructions;
		drawn = false;							
		GameController.canvas = canvas;		
    	table = new CardDisplay();    	
    	display = new StatusBar();    	    	
    	bankroll = new Wager();    	
    	hand = new PokerHand();   	
	}
	
	/**
	 * Runs before advanceFrame on each paint and calls at most one step routine; for a gameState
	 * outside 1 to 5 only the animations tick.
	 */
	public final void update() {
		// Update card animations etc.
		CardDisplay.tickAnimations();
    	    	
		if(gameState==kGameActionDrawInstructions) {
    		// Play the intro
    		updateIntro();	    		
		}
    	
    	else if(gameState==kGameActionHoldCards) {
    		// Draw new hand
    		beginHold();
    	}
    	else if(gameState==kGameActionPlaying) {
    		dealCards();
    	}
    	
    	else if(gameState==kGameActionHandValue) {
    		showHandValue();
    	}
    	
    	else if(gameState==kGameActionTakeDouble) {
    		updatePayout();
    	}
    }
	
	// Alternate the status message
	private static void updatePayout() {
    	stepCounter++;
    	    	
    	// The counter cycles 1 to 16, so each of the two messages stays up for 8 frames.
    	if(stepCounter==8) {
    		StatusBar.messageCode = 58;
    	}
    	else if(stepCounter==16) {
    		StatusBar.messageCode = 5;
    		stepCounter = 0;
    	}
	}
	
	public static int getCash(){
		
		return bankroll.credits;
	}
	
    // Show hand value
    private static void showHandValue() {
    	stepCounter++;
    	
    	// A rank of 0 jumps the counter to 16, so the 8 branch below is skipped and the 16 branch
    	// runs in this same call.
    	if(stepCounter==8) {
    		// Skip the hand value when the hand has no rank
    		if(hand.getHandRank()==0) {
    			stepCounter = 16;
    		}
    	}
    	
    	if(stepCounter==8) {
    		
    		System.out.println("HAND VALUE: " + hand.getHandRank());
    		
    		// Show hand value
    		StatusBar.messageCode = hand.getHandRank();
    	}
    	
    	else if(stepCounter==16) {
    		StatusBar.messageCode = -3241;
    	}
    	
    	else if(stepCounter==24) {    		
    		// The 24-frame cycle repeats until a key press in onKey leaves this state.
    		StatusBar.messageCode = 5;
    		
    		stepCounter = 0;
    	}
    }
	
	// Handle dealing the cards
	private static void dealCards() {
    	// Counter 0 starts the deal animations once and moves on; later calls step through the
    	// dealing phases.
    	if(stepCounter==0) {
    		stepCounter++;
    		
    		// Animate cards coming in
    		for(int i=1;i<6;i++) {
        		CardDisplay.startAnimation(i,30, i);
        	}
        	
        	CardDisplay.startAnimation(0,20,0);
        	
        	CardDisplay.startAnimation(6,10,0);
        	
        	StatusBar.messageCode = 70;
    	}
    	else if(stepCounter<6) {
    		// Play flip sound
    		if(stepCounter==1) {
    			com.nokia.mid.appl.casino.common.SoundPlayer.getInstance().playSound(3);
    		}
    		
    		// Counter values 1 to 5 each add one dealt card, so cardsDealt has grown by 5 when the
    		// counter reaches 6. At 6 no branch matches, and the deal waits for onKey to push the
    		// counter to 7.
    		stepCounter++;
    		
    		// Count the dealt cards
    		PokerHand.cardsDealt++;
    	}
    	else if(stepCounter<12 && stepCounter>6) {
    		// Counters 7 to 11 check hold slots 1 to 5 (1-based, as toggleHold receives them) and
    		// replace hand cards 0 to 4, one card per frame.
    		if(CardDisplay.isHeld(stepCounter-6)==false) {
    			hand.replaceCard(stepCounter-7);
    		}
    		stepCounter++;
    	}
    	else if(stepCounter==12) {
    		// Stop animating any held cards
    		CardDisplay.releaseHolds();
    		CardDisplay.stopBlink(6);
    		// Once all five slots are done, the holds are released, the hand is settled, and
    		// showHandValue starts its cycle from counter 0.
    		gameState = kGameActionHandValue;
    		CardDisplay.startAnimation(0,20,0);
    		stepCounter=0;
    		
    		// Show hand value
    		StatusBar.messageCode = 0;
    		StatusBar.score = bankroll.settleHand(hand.getHandRank());  	
    	}
	}
	
    private static void beginHold() {
    	// Called on every frame of the hold state, but the drawn flag makes it deal only once per
    	// phase.
    	if(!drawn) {
			// Shuffle the deck
    		hand.dealNewHand();
			
			CardDisplay.stopAllAnimations();
			CardDisplay.clearHolds();
			drawn = true;
			
			// Show 'Hold?' message
        	StatusBar.messageCode = 95;
			
			// Prepare held card animation
			CardDisplay.startAnimation(7,30,4);
			CardDisplay.startAnimation(8,30,0);
			
			CardDisplay.startAnimation(0,10,0);
		}
    }
    
    private static void updateIntro() {
    	
    	 // paint runs update before advanceFrame, so frame is 1 on the second intro call;
    	 // stepCounter 0 limits the sound to that single frame.
    	 if(stepCounter == 0 && frame==1 ) {		
    		 // Play the intro sound
    		 com.nokia.mid.appl.casino.common.SoundPlayer.getInstance().playSound(0);
         
    	 }
    	    	
    	// Intro timeline by frame: deal at 4 or later, gather at 16 or later, hold state after 29.
    	// Each step bumps stepCounter, so each fires only once.
    	if(stepCounter==0 && frame>=4) {
        	stepCounter++;
        	
        	// Deal them from left to right
        	for(int i=0;i<9;i++) {
        		CardDisplay.startAnimation(i,50,2+i);
        	}
        }
        if(stepCounter==1 && frame>=16) {
        	// Make them gather again
        	stepCounter++;
        	
        	for(int i=0;i<9;i++) {
        		CardDisplay.startAnimation(i,40,i);
        	}
        }
        if(stepCounter==2 && frame>29) {
        	gameState = kGameActionHoldCards;
        	stepCounter=0;
        }
    }
    
	/**
	 * The background goes down first and covers the previous frame, then cards, status, counters
	 * and the held-card animation are drawn over it.
	 */
	public static void advanceFrame() {
    	frame++;
        
        GraphicsUtil.drawImage(0, 0, GraphicsUtil.INDEX_BACKGROUND);
        
        CardDisplay.drawCards();
                
        // Draw message(s)
        StatusBar.drawStatus();
        
        // Draw the bankroll
        bankroll.drawCounters();
        
        // Animate held cards
        hand.animateCards();                
    }
	
	
	// Handle key input for the game
	public final void onKey(int key) {
		
		System.out.println("gamestate:" + gameState);
		
		if(gameState==kGameActionHoldCards) {
			switch(key) {
				case GraphicsUtil.KEY_NUM7:
				case GraphicsUtil.KEY_NUM8:
	    			{
				    	com.nokia.mid.appl.casino.common.SoundPlayer.getInstance().playSound(1);
						
						CardDisplay.startBlink(0);
						CardDisplay.startAnimation(6,10,0);
				
						if(key==GraphicsUtil.KEY_NUM7) {
							// Raise the bet
							bankroll.raiseBet();
						}
						else if(key==GraphicsUtil.KEY_NUM8) {
							// Clamp the bet
							bankroll.clampBet();
							
					    	CardDisplay.stopAllAnimations();
				       		
				       		StatusBar.messageCode = 0;
				       		gameState=kGameActionPlaying;
				       		stepCounter=0;
						}
				
						
				    	// After either key, a bet of 0 clears drawn so the next update deals a new
				    	// hand.
				    	if(bankroll.bet==0) {
				    		drawn=false;
				    	}
					}		
	    		break;
				case GraphicsUtil.KEY_NUM9:
					// Key 9 starts dealing with the current bet, but only when that bet is
					// nonzero.
					if(bankroll.bet!=0) {
						CardDisplay.stopAllAnimations();
			       		
			       		StatusBar.messageCode = 0;
			       		gameState=kGameActionPlaying;
			       		stepCounter=0;
					}
				break;
			}
		}
		else if(gameState==kGameActionPlaying) {
			if(key>=GraphicsUtil.KEY_NUM1 && key<=GraphicsUtil.KEY_NUM5) {
				// Subtracting '0' turns keys '1' to '5' into hold slots 1 to 5.
				CardDisplay.toggleHold(key-GraphicsUtil.KEY_NUM0);
			}
			
			// Just move away already with 9
			if(key==GraphicsUtil.KEY_NUM9 && PokerHand.cardsDealt==5 && stepCounter==6) {
				// Only at counter 6, after all five cards have been counted, does 9 release the
				// wait in dealCards and start the replacements.
				stepCounter++;
			}
		}
		else if(gameState==kGameActionHandValue) {
			// Any key leaves the hand-value display. With no credits the round ends in TakeDouble;
			// otherwise play goes back to hold with drawn cleared.
			if(bankroll.credits == 0){
			    PokerHand.cardsDealt = 0;			    
			    stepCounter = 0; 
			    			   
			    gameState = kGameActionTakeDouble;
				
				// Deal the cards
				for(int i=0;i<9;i++) {
					CardDisplay.startAnimation(i, 20, i % 3);
				}
			} 
								
			else 					
			{
				gameState = kGameActionHoldCards;
				drawn = false;						
				
			}
		}
		
		else if(gameState == kGameActionTakeDouble) {
			// Remove settings			
			com.nokia.mid.appl.casino.common.DataStore.remove((short) 31);
			com.nokia.mid.appl.casino.common.DataStore.remove((short) 32);
			com.nokia.mid.appl.casino.common.DataStore.remove((short) 33);
			com.nokia.mid.appl.casino.common.DataStore.remove((short) 34);
			com.nokia.mid.appl.casino.common.DataStore.remove((short) 10);
						
			// The loop bound removes keys 11 through 20 inclusive.
			for( int i = 11; i < 21; i++ ) {
				com.nokia.mid.appl.casino.common.DataStore.remove((short)i);
			}						
					
						
			// The credits are written after the removals, and one save call persists everything
			// before the return to the menu.
			com.nokia.mid.appl.casino.common.DataStore.setValue((short) 253, getCash() );
			com.nokia.mid.appl.casino.common.DataStore.save();
			
			// Return to menu
			VideoPokerCanvas.returnToMenu();
		}
		
		
		
		// This check runs after the state branch for every state, so the soft key also counts as a
		// key press there, for example leaving the hand-value display.
		if(key==GraphicsUtil.RIGHT_SOFT_KEY) {
			PokerHand.cardsDealt = 0;
			
			// Show menu
			if(menuOpen==false) {
				// setState with kStateMenu2 also calls CasinoMIDlet.resetController.
				VideoPokerCanvas.setState(VideoPokerCanvas.kStateMenu2);	
			}
			else if(gameState == kGameActionPlaying){
				// Rebuilds the dealt count from the deal progress. For example, counter 4 means
				// counters 1 to 3 each dealt a card, giving max(3, 0) = 3; a counter of 6 or more
				// gives 5.
				PokerHand.cardsDealt = stepCounter < 6 ? Math.max(stepCounter - 1, 0) : 5;
			}
			else if(gameState == kGameActionHoldCards){
				PokerHand.cardsDealt = 0;
			}
			
			
			menuOpen=!menuOpen;
		}
		
	}
}
