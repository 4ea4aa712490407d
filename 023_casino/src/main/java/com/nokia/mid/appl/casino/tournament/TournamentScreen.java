/*
 * Runs one five-seat poker tournament screen, with all of its state held in static fields that the
 * constructor resets. The constructor seats the human player at seat 0 and fills seats 1–4, then
 * enters STATE_INFO. update() is called once per frame and switches on screenState. INFO shows
 * each seat's panel and any queued notices. INIT creates a Tournament and picks the dealer. GAME
 * walks the seats through updateSeat, handleMenu and applyAction until checkShowdown reports the
 * hand is over. PAYOUT pays winners through collectPot, and QUIT saves and shows the end text.
 * keyPressed feeds avatar choice, action-menu selection, fold-out and the payout continue that
 * drops broke players and moves up a level.
 */
package com.nokia.mid.appl.casino.tournament;

import com.nokia.mid.appl.casino.Messages;
import com.nokia.mid.appl.casino.common.Card;
import com.nokia.mid.appl.casino.common.CasinoMIDlet;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.GraphicsAssets;
import com.nokia.mid.appl.casino.common.NumberedTile;
import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.appl.casino.common.SoundPlayer;
import com.nokia.mid.appl.casino.common.UiStrings;
import com.nokia.mid.appl.casino.holdem.HoldemPlayer;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Has no instance state. Every field is static, so a new instance reinitialises the shared
 * tournament, and update and keyPressed work on that shared state.
 */
public final class TournamentScreen {
    /**
     * Stays -1 until the constructor calls setState. While it is -1, update matches no branch and
     * draws nothing.
     */
    static short screenState                            = -1;
    public static int round                             = 0;
    /**
     * Holds elimination notices added in keyPressed's payout branch. showQueuedMessages removes
     * one per call, and a non-empty queue during GAME sends the screen back to INFO.
     */
    private static Vector queue                         = null;
    /**
     * Holds each winner once, in the order they were paid. After payout the list is rotated so the
     * shown winner panel cycles. It is cleared on each entry to PAYOUT.
     */
    private static Vector finished                      = null;
    
    public static HoldemPlayer[] players 	        = null;
    /**
     * Horizontal pixel position of the message text. scrollText resets it only when the text
     * changes.
     */
    public static int messageX			        = -100;
    static TournamentCanvas canvas                      = null;
    /**
     * Seat whose panel INFO is showing, from 0 to 5. A value of 5 means every seat has been shown
     * and queued notices come next.
     */
    private static int dealIndex                        = 0;
    
    /**
     * drawSeats starts the card row at handX+1 and steps cardSpacing+1 pixels per card.
     */
    public static int handX                             = 0;
    public static int cardRowY                          = 0;
    public static int cardSpacing                       = 0;
    
    /**
     * The five cards drawn in the card row. Entering PAYOUT writes to all five, so none may be
     * null at that point.
     */
    public static Card[] seats                          = null;
    public static Tournament table                      = null;
    
    /**
     * Dealer seat. It is -1 before the first deal, so nextSeat(-1) starts its search at seat 0.
     * finishSeat also compares against it to decide when the round is settled.
     */
    public static int activeSeat                        = 0;
    /**
     * Seat whose turn GAME is currently running.
     */
    public static int currentSeat                       = 0;
    
    /**
     * While false, the INIT step builds a new Tournament and moves the dealer. Each payout
     * continue sets it back to false.
     */
    public static boolean started                       = false;
    /**
     * Text drawn in the top band by scrollText. When it is null, only the band image is drawn.
     */
    public static String message                        = null;
    private static String lastMessage                   = null;
    
    /**
     * Ticks passed to waitFor after an action is applied. It is reset to 30 for each new seat, and
     * any key pressed during GAME drops it to 1 to speed play.
     */
    static int waitLimit                                = 30;
    /**
     * Calls remaining before scrollText reports that the message is done.
     */
    private static int scrollFrames                     = 0;
    /**
     * Counts action-16 announcements and is reset at each INIT.
     */
    public static int payCount                          = 0;
    
    /**
     * Index, 0 to 3, into the GameUtil bet and payout arrays. Reaching 4 ends the tournament.
     */
    public static short level                           = 0;
    
    /**
     * Action tiles built by handleMenu. menuActive keeps the menu running across frames until a
     * tile is chosen and animated away.
     */
    private static NumberedTile[] menuItems             = null;
    private static boolean menuActive                   = false;
    private static short pauseTicks                     = 0;
    /**
     * Seats the player at seat 0 with the avatar and chips read from SettingsStore keys 0xFE and
     * 0xFD. Seats 1–4 get opponents from resetSeats at the current level, and the pot starts at 0.
     */
    public TournamentScreen(TournamentCanvas canvas, HoldemPlayer player) {
        
        started 			= false;
        
	HoldemPlayer.defaultMinBet = 50;
        HoldemPlayer.defaultMaxBet = 100;
        
        TournamentScreen.queue = new Vector();
        
	// Build the finished list fresh per tournament.
	finished = new Vector();
	round                           = 1;
	menuActive                      = false;
        
        payCount                        = 0;
	
	message 			= null;
	activeSeat 			= -1;

        
	TournamentScreen.canvas = canvas;
	// Five seats.
	TournamentScreen.players = new HoldemPlayer[5];
	for ( int i=0; i<players.length; ++i ) {
	    TournamentScreen.players[i] = null;
	}
	
	// First player is the player.
	players[0] = player;
	players[0].minBet = 50;
        players[0].maxBet = 100;
	NumberedTile.baseX = 95;
	NumberedTile.baseY = 120;
	
	// xpos is minus the width of image 29, so homeX ends up 54 pixels to the right of a position
	// one image-width off the left edge.
	int xpos = -GraphicsAssets.getImageWidth(29);
	
	// Load the rest of the player images.
	HoldemPlayer.loadAssets();
	
	players[0].homeX = xpos + 54;
	players[0].homeY = GameUtil.height-GraphicsAssets.getImageHeight(29)-60;
	handX = 50;
	cardRowY = GameUtil.height - GraphicsAssets.getImageHeight(5);
	
	cardSpacing = GraphicsAssets.getImageWidth(5)/2;

        players[0].avatarIndex = (short)SettingsStore.getValue((short) 0xFE);         //Get avatar from storage
        // Avatar indices run from 7 to 26 (see nextIndex), so play is zero-based. For example,
        // avatar 7 logs "0".
        int play = players[0].avatarIndex - 7;
        
        HoldemPlayer.log.addElement(play+"");
	// Put the other players at other seats.
	resetSeats();
	
        //PLAYER 0 CHIPS
        players[0].chips             = SettingsStore.getValue(  (short) 0xFD); 
        // startingChips is captured right after the stored chips are loaded, so it records what
        // the player brought into the tournament.
        players[0].startingChips     = players[0].chips;
        Tournament.pot               = 0;
        // Entering STATE_INFO starts the panel walk and the table announcement before any hand is
        // dealt.
        setState( STATE_INFO );
    }
    
    /**
     * Returns 0 when seat 0 is empty. The players array itself must already exist.
     */
    public static int getPlayerChips() {
        if ( players[0] != null ) {
            return players[0].chips;
        } else {
            return 0;
        }
    }
    public static final short STATE_CHOOSE         = 0x00;
    public static final short STATE_INFO           = 0x01;
    public static final short STATE_WAIT           = 0x02;
    public static final short STATE_INIT           = 0x03;
    public static final short STATE_GAME           = 0x04;
    
    public static final short STATE_PAYOUT         = 0x06;
    public static final short STATE_QUIT           = 0x08;
    
    
    /**
     * Runs the side effects for the new state first and stores screenState last, so the next
     * update() call takes the new branch.
     */
    public static void setState( short state ) {
        if ( state == STATE_INFO ) {
            // Hides every card again so the next table starts face down.
            if( seats != null ) {
                for ( int i = 0; i < seats.length; i++ ) {
                    if ( seats[i] != null )
                        seats[i].revealed   = false;
                }
            }
            
            dealIndex = 0;
            // The announcement runs for 12 scrollText calls. The table number is level+1, so level
            // 0 formats "1" into text 112 and level 3 gives the final-table text instead.
            TournamentScreen.setScrollFrames( 12 );
            int eon = TournamentScreen.level + 1;
            if ( eon == 4 ) {    // final table
                message = UiStrings.finalTableText;
            } else {
                message = Messages.format(112, new String[]{eon+""});
            }
            
            for ( int i = 0; i < 5; i++ ) {
                if ( players[i] != null ) {
                    players[i].posX = 0;
                    players[i].posY = 0;
                }
            }
        } else if ( state == STATE_PAYOUT ) {
            // Each winner's share goes into Tournament.tableTurn. For example, a pot of 301 with 2
            // winners gives 150 each, and the remaining 1 chip is not paid because pot is cleared
            // right after.
            table.resetRound();
            finished.removeAllElements();
            // Divide the pot among the winners.
            
            if ( table.winners.size() > 1 )
                Tournament.tableTurn  = Tournament.pot / table.winners.size();
            else
                Tournament.tableTurn  = Tournament.pot;
            Tournament.pot 	= 0;
            
            // Passes every occupied seat to table.recordWinner and resets each seat's frame and
            // tile index counts to 1.
            for ( int i = 0; i < 5; i++ ) {
                if ( players[i] != null ) {
                    table.recordWinner( i );
                    players[i].frame = 1;
                    players[i].actionTile.maxIndex = 1;
                    players[i].chipTile.maxIndex   = 1;
                }
            }
            
            for ( int i = 0; i < 5; i++ ) {
                seats[i].hardened = 1;
            }
            table.resetRound();
        } else if ( state == STATE_QUIT ) {
            // The game is saved before control goes back to the MIDlet controller.
            TournamentCanvas.saveGame();
            TournamentCanvas.midlet.initController();
        }
	screenState = state;
    }

    /**
     * Draws the top band (image 6) and the message. Text wider than 225 pixels scrolls 8 pixels
     * per call. It returns true once scrollFrames is used up, or at once when the text is null.
     */
    private static boolean scrollText( String text ) {
	if ( text == null ) {
	    GraphicsAssets.drawImage( 0, 0, 6, Graphics.TOP | Graphics.LEFT );
	    return true;
	}
	
        int textWidth = 0;
        try {
            // If the font call throws, the width stays 0 and the text is treated as fitting, so it
            // is drawn still at x 0.
            textWidth = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ).stringWidth( text );
        } catch ( Exception e ) {    
        }
	// The start position is reset only for new text, so repeated calls with the same string carry
	// on the scroll.
	if ( !text.equals( lastMessage ) ) {
	    lastMessage = text;
	    // When text 167 is "1" the text starts off the left edge at about 5 pixels per character
	    // and moves right. Otherwise it starts at 96 and moves left.
	    messageX = Messages.getText(167).equals("1")? -(text.length() * 5): 96;
	}
	
	if ( textWidth > 225 ) {
	    if (Messages.getText(167).equals("1")) {
	        messageX += 8;
	    } else {
	        messageX -= 8;
	    }
	    // Moving left, the text wraps back to 96 once it is fully past the left edge. With a width
	    // of 300 and a start of 96, that takes 51 calls to reach -310 or less.
	    if ( messageX <= -textWidth-10 ) {
		messageX = 96;
	    } else if ( messageX >= GameUtil.width ) {
		messageX = -(text.length() * 5);
	    }
	} else {
	    messageX = 0;
	}
	
	GraphicsAssets.graphics.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
	GraphicsAssets.graphics.setColor( 255, 255, 255 );
	GraphicsAssets.drawImage( 0, 0, 6, Graphics.TOP | Graphics.LEFT );
	GraphicsAssets.graphics.drawString(text, messageX+3, 8+GameUtil.offset, Graphics.TOP | Graphics.LEFT );
	
	// This is a post-decrement. With scrollFrames at 12, calls return false 12 times and true on
	// the 13th. After that it stays at 0, so later calls return true at once.
	if ( scrollFrames-- <= 0 ) {
	    scrollFrames = 0;
	    return true;
	}
	
	return false;
    }
    public static void setScrollFrames( int frames ) {
	scrollFrames = frames;
    }
    
    /**
     * Searches seats in a circle from currentSeat+1, skipping empty seats. Any seat whose turn is
     * already over is finished and skipped. For example, from seat 3 with seat 4 empty it wraps to
     * seat 0. The search recurses, so at least one occupied seat must have turnOver false.
     */
    public static int nextSeat( int currentSeat ) {
	int next = currentSeat + 1;
	if ( next >= 5 )
	    next = 0;
	if ( players[next] == null ) {
	    return nextSeat( next );
	}
	
	// markLastToAct is called for every occupied seat visited, including those skipped because
	// their turn is over.
	table.markLastToAct( next );
	if ( players[next].turnOver ) {
            finishSeat( next );
	    return nextSeat( next );
	}
	
	return next;
    }
   
    /**
     * Draws the background, then the pot and the opponent strip unless the screen is in payout.
     * Seats 1–4 get an overlay label: text 93 when empty, 55 when folded, 2 when sitting out, and
     * none when active. It returns scrollText's result, which callers treat as the message being
     * done.
     */
    private static boolean renderFrame() {
	GraphicsAssets.drawBackground();
	if ( screenState != STATE_PAYOUT ){
	    GraphicsAssets.drawImage( 0, 27, 28, 0 );
	    GraphicsAssets.drawNumbers(Tournament.pot+"", 4, 43, true );
	    for ( int i=1; i<5; ++i ) {
                int seatState = 0;
	    	HoldemPlayer player = players[i];
	    	if ( player == null ) {
	    	    GraphicsAssets.graphics.setColor( 0, 0, 0 );
	    	    GraphicsAssets.graphics.fillRect(22+i*31, 32, 31, 18 );
	    	    GraphicsAssets.graphics.setColor( 255, 255, 255 );
	    	    GraphicsAssets.graphics.setFont( GameUtil.smallFont );
	    	    seatState = 93;
	    	} else {
	    	    GraphicsAssets.drawFrame( 20+i*31, 27, player.avatarIndex, player.frame, 0 );
	    	    if ( player.folded ) {
	    	       	GraphicsAssets.graphics.setColor( 0, 0, 0 );
	    	    	GraphicsAssets.graphics.fillRect(21+i*31, 32, 31, 18 );
	    	    	GraphicsAssets.graphics.setColor( 255, 255, 255 );
	    	    	GraphicsAssets.graphics.setFont( GameUtil.smallFont );
	    	    	seatState = 55;
	    	    } else if ( player.sittingOut ) {
	    	    	GraphicsAssets.graphics.setColor( 80, 80, 80 );
	    	    	GraphicsAssets.graphics.fillRect(21+i*31, 32, 31, 18 );
	    	    	GraphicsAssets.graphics.setColor( 255, 255, 255 );
	    	    	GraphicsAssets.graphics.setFont( GameUtil.smallFont );
	    	    	seatState = 2;
	    	    } else {
	    	        // Active opponents only get their avatar frame, so the label draw below is
	    	        // skipped for them.
	    	        continue;
	    	    }
	    	}
	    	GraphicsAssets.drawString( Messages.getText(seatState), 23+i*31, 34, 0 );
	    }
	
	    // The chip panel for seat 0 is drawn only while it is that player's turn.
	    if ( players[0].isTurn() ) {
	    	drawPlayerInfo();
	    }
	}
	GraphicsAssets.resetClip();
	// Draw the table cards.
	drawSeats();
	return scrollText(message);
    }
    private static void drawPlayerInfo() {
        GraphicsAssets.drawPlayerPanel( players[0] );
	// The panel image, avatar frame and chip count are all placed relative to a point 60 pixels
	// above the bottom of the screen.
	int yPos = GameUtil.height-60;
	GraphicsAssets.drawImage( 0, yPos, 37, 0 );
    
	GraphicsAssets.drawFrame( 6, yPos+21, players[0].avatarIndex, players[0].frame, 0 );
	GraphicsAssets.drawNumbers( players[0].chips+"", 5, yPos+4, true );
    }
    /**
     * Turns the seat's action code into table calls, a message and a sound, then finishes the
     * seat. The codes are 32 big bet, 64 small bet, 1 call, 2 check, 4 fold, 128 all in, 512 call
     * all in, 8 raise and 16 pay.
     */
    private static void applyAction( int seat ) {
	HoldemPlayer player = players[seat];
        boolean self = seat == 0;
	// updateSeat calls this on every frame until waitFor succeeds. finishSeat sets turnOver on the
	// first call, so later calls return here without betting twice.
	if ( player.turnOver )
	    return;
	
	if ( player.action == 32 ) {
            // A seat that cannot cover more than the bet is switched to all-in (128) and re-run.
            // For example, with lowBets 100 and 100 chips, the player goes all in.
            if ( player.chips > GameUtil.lowBets[level] ) {
	        table.raise( seat, GameUtil.lowBets[level] );
	    } else {
                player.action = 128;
	          applyAction( seat );
	          return;
	    }
            
	    message = self ? Messages.format(147, new String[]{player.amount+"",UiStrings.bigBetText})
                    : Messages.format(98, new String[]{player.name, player.amount+"",UiStrings.bigBetText});
	    SoundPlayer.getInstance().playSound( 3 );
	    
	} else if ( player.action == 64 ) {
            if ( player.chips > GameUtil.lowBetsAlt[level] ) {
	        table.raise( seat, GameUtil.lowBetsAlt[level] );
	    } else {
                player.action = 128;
	    	applyAction( seat );
	    	return;
	    }
	    
	    message = self? Messages.format(147, new String[]{player.amount+"",UiStrings.smallBetText})
                    : Messages.format(98, new String[]{player.name, player.amount+"",UiStrings.smallBetText});
	    SoundPlayer.getInstance().playSound( 1 );
            
	} else if ( player.action == 1 ) {
	    // A call with nothing owed (amount 0) is rewritten as a check. The separate if-chain below
	    // then reports it. At stage 0 the wording shows the amount, using text 146 or 97.
	    table.settlePlayer(seat);
	    if ( player.amount != 0 ) {
	    	message = (table.stage == 0) ? (self ? Messages.format(146,new String[]{player.amount+""}): Messages.format(97, new String[]{player.name, player.amount+""})) : (self ? Messages.getText(149)
                            : Messages.format(99, new String[]{player.name}));
	    	SoundPlayer.getInstance().playSound( 1 );
	    } else {
                player.action = 2;
	    }
	    
	}  
	// This chain is separate from the one above, so an action rewritten to 2 there still gets the
	// check message here.
	if ( player.action == 2 ) {
	    message = self? Messages.getText(151): Messages.format(101, new String[]{player.name});
	    SoundPlayer.getInstance().playSound( 3 );
	} else if ( player.action == 4 ) {
	    message = self? Messages.getText(153): Messages.format(103, new String[]{player.name});
	    SoundPlayer.getInstance().playSound( 3 );
	}  else if ( player.action == 128 ) { //ALL IN
	    
	    table.placeBet( seat, player.chips );
	    message = self ? Messages.getText(154): Messages.format(104, new String[]{player.name});
	
	        SoundPlayer.getInstance().playSound( 0 );
	} else if ( player.action == 512 ) { // CALL ALL IN
	    // Matches the chips of the seat table.nextPlayer returns. When that seat is -1, it falls
	    // back to this seat's own chips.
	    int next = table.nextPlayer();
	    
	    if ( next == -1 )
		next = seat;
	    table.matchBet(seat, players[next].chips );
	    message = self ? Messages.getText(154): Messages.format(104, new String[]{player.name});
	
	    SoundPlayer.getInstance().playSound( 0 );
	} else if ( player.action == 8 ) {
            table.raise( seat, Tournament.betStep );
	    // A zero difference between the amount and betStep picks the bet wording (146/97).
	    // Otherwise the raise wording (150/100) is used.
	    int diff = player.amount - Tournament.betStep;
	    message = self ? ((diff == 0)? Messages.format(146,new String[]{Tournament.betStep+""}): Messages.format(150,
                    new String[]{Tournament.betStep+""} )) : ((diff == 0)? Messages.format(97,
                    new String[]{player.name, Tournament.betStep+""}): Messages.format(100, new String[]{player.name, Tournament.betStep+""}));
	    SoundPlayer.getInstance().playSound( 4 );
	}
	else if ( player.action == 16 ) { //Button Pay 
            
            message = self? Messages.format(155, new String[]{UiStrings.menuItems[player.role]}): Messages.format(105,
                    new String[]{player.name, UiStrings.menuItems[player.role]});
	    SoundPlayer.getInstance().playSound( 3 );
            payCount++;
	}
	// Every path that does not return early ends here, including unknown action codes.
	finishSeat(seat);
    }

    /**
     * Draws nothing until the Tournament is initialised. After that it draws all five cards, left
     * to right.
     */
    private static void drawSeats() {
	if ( !Tournament.initialized )
	    return;

	int xPos = handX + 1;
	for ( int i = 0; i < 5; i++ ) {
	    GraphicsAssets.drawCard( xPos, cardRowY, seats[i] );
            xPos += cardSpacing + 1;
        }
    }

    /**
     * Runs after the folded player presses select. Each active opponent folds with a one-in-three
     * chance, up to playerCount-1 folds, and playerCount includes seats that are sitting out. The
     * hand then goes straight to payout.
     */
    private static void runDealer() {
	players[0].folded  = true;
	Random random = new Random();
	int playerCount = 0;
	for ( int i = 1; i < 5; i++ ) {
	    if ( players[i] != null ) {
		playerCount++;
            }
	}
	
	int folds = 0;
	for ( int i = 1; i < 5; i++ ) {
	    if ( players[i] != null && players[i].sittingOut == false ) {
		int decision = random.nextInt(3);
		if ( decision == 1 && folds < playerCount-1) {
		    players[i].folded = true;
		    folds++;
		} else {
		    // A stayer pays midBets once for each stage from the current one through 3, never more
		    // than the chips it holds. At stage 1 that is three payments.
		    for ( int j = table.stage; j <=3; j++ ) {
			    int pay = Math.min( GameUtil.midBets[level], players[i].chips );
			    players[i].chips -= pay;
			    Tournament.pot += pay;
		    }
		}
	    }
        }
	setState(STATE_PAYOUT);
    }
    /**
     * Returns true when the current seat's action may be applied, and false while the action menu
     * is being built or animated. At stage 0, with seat 0 as dealer and no action pending, it lets
     * play go on with no menu.
     */
    private static boolean handleMenu() {
    	if ( table.stage == 0 && activeSeat == 0 && table.actionPending == false )
    	    return true;
    	if ( players[currentSeat].action == 256 || menuActive ) {
    	    // The menu opens for action code 256, or while already active, only before stage 4.
    	    // Otherwise the method returns true.
    	    if ( table.stage < 4 ) {
                menuActive = true;
                
                int actions = 0;
                // Tiles are built once per menu. NumberedTile.active stays true until
                // resetSelection, so later frames only animate them.
                if ( !NumberedTile.active ) {
                    int options =  table.getAllowedActions(0);
                    int i = 1;
                    // Counts the powers of two up to options that are set in options, to size the
                    // tile array. The flags are the same codes that player.action uses.
                    while ( i <= options ) {
                        if ( (i&options) == i ) {
                            actions++;
                        }
                        i = i<<1;
                    }
                    // For example, options 14 (2|4|8) sets bits 2, 4 and 8, and the loop stops at
                    // 16, so three tiles are made.
                    menuItems = new NumberedTile[ actions ];
                    NumberedTile.maxIndex = menuItems.length;
                    int tileIndex = 0;
                    // Amount still owed. For example, a table total of 150 with 100 already in
                    // gives a call of 50, and the raise tile then shows 50 plus betStep.
                    int call = table.tableTotal - players[0].contribution;
                
                    // Order: check (2), call (1), raise (8), all in (128), call all in (512), fold (4)
                    if ( (options & 2) == 2 ) {
                        // Check is always the first tile, so the literal id 0 equals tileIndex
                        // here.
                        menuItems[tileIndex]= new NumberedTile( (short) 0, UiStrings.checkLabel );
                        menuItems[tileIndex++].extra = 2;
                    }
                
                    if ( (options & 1) == 1 ) {
                        String text = UiStrings.callLabel;
                        if ( table.stage == 0 )
                            text = UiStrings.betLabel;
                        menuItems[tileIndex] = new NumberedTile( (short) tileIndex, text, call );
                        menuItems[tileIndex++].extra = 1;
                    }
                    
                    if ( (options & 8) == 8 ) {
                        String text = UiStrings.raiseLabel;
                        if ( call == 0 )
                            text = UiStrings.betLabel;
                        menuItems[tileIndex] = new NumberedTile( (short) tileIndex, text, call + Tournament.betStep);
                        menuItems[tileIndex++].extra = 8;
                    }
                    
                    if ( (options & 0x80) == 128) {
                        menuItems[tileIndex] = new NumberedTile( (short) tileIndex, UiStrings.allInLabel );
                        menuItems[tileIndex++].extra = 128;
                    }
                    
                    if ( (options & 0x200) == 512) {
                        menuItems[tileIndex] = new NumberedTile( (short) tileIndex, UiStrings.callAllInLabel );
                        menuItems[tileIndex++].extra = 512;
                    }
                    
                    // Fold is the last tile, so tileIndex is not advanced after it.
                    if ( (options & 4) == 4 ) {
                        menuItems[tileIndex] = new NumberedTile( (short) tileIndex, UiStrings.foldLabel );
                        menuItems[tileIndex].extra = 4;
                    }
                    NumberedTile.active = true;
                }
                
                if ( players[0].elapsed( 2 ) ) {
                    // This turn is over when all tiles are animated to their spots.
                    int tilePos = 0;
                    for ( int i=0; i<menuItems.length; ++i ) {
                        // With nothing chosen, tiles are laid out in a column, each 22 pixels
                        // below the last and starting 23 below baseY. With baseY 120, tile 0 sits
                        // at 143 and tile 1 at 165. Once a tile is chosen, all of them move to the
                        // base point and stop being drawn as each one arrives.
                        if ( NumberedTile.pendingIndex < 0 ) {
                            menuItems[i].animateTo( (NumberedTile.baseX),
                                        (NumberedTile.baseY)+((i+1)*23)-i );
                            menuItems[i].draw();
                        } else {
                            if ( menuItems[i].animateTo( (NumberedTile.baseX),
                                    (NumberedTile.baseY) ) == false )
                                menuItems[i].draw();
                            else
                                tilePos++;
                        }
                    }
                    // Check if the menu is finished animating.
                    if ( tilePos == menuItems.length ) {
                        // The chosen tile's stored code becomes the seat's action, and applyAction
                        // then uses it.
                        players[currentSeat].action = menuItems[ NumberedTile.pendingIndex ].extra;
                        menuActive              = false;
                        message                 = null;
                        players[currentSeat].finishMove();
                        NumberedTile.resetSelection();
                        return true;
                    }
                }
    		return false;
    	    }
    	}
    	return true;
    }
    /**
     * Marks the seat's turn as over. The betting round is marked settled only when the dealer seat
     * finishes while an action is pending.
     */
    private static void finishSeat( int seat ) {
	players[seat].turnOver = true;
	if ( seat != activeSeat || !table.actionPending )
	    return;
	table.roundSettled = true;
    }
    /**
     * Returns true once the current seat's turn is complete. Folded seats, and sitting-out seats
     * before stage 4, finish at once. Others wait elapsed(2), then for handleMenu, then apply the
     * action and wait waitLimit ticks.
     */
    private static boolean updateSeat() {
	if ( players[currentSeat].folded || (players[currentSeat].sittingOut && table.stage < 4) ) {
	    finishSeat(currentSeat);
	    return true;
	}
	if ( players[currentSeat].elapsed(2) ) {
	    if ( handleMenu() == true ) {
		applyAction( currentSeat );
		if ( players[currentSeat].waitFor( waitLimit ) ) {
		    message = null;
		    players[currentSeat].finishMove();
		    return true;
		}
	    }
	}
	GraphicsAssets.drawPlayerPanel( players[currentSeat] );
	return false;
    }
    /**
     * Runs one INFO step. It first walks dealIndex through seats 0–4, showing each panel. The
     * notice text shows when that player's name is in the queue. Next it shows one queued notice
     * per call for 20 scroll frames. When the queue is empty it moves to INIT.
     */
    private static void showQueuedMessages() {
	GraphicsAssets.graphics.setColor( 255, 255, 255 );

	if ( dealIndex < 5 ) {
	    if ( players[dealIndex] == null ) {
		dealIndex++;
		return;
	    }
	    message = queue.contains( players[dealIndex].name )? UiStrings.seatNoticeText: null;
	    GraphicsAssets.drawPlayerPanel( players[dealIndex] );
	    // An empty seat costs one call. An occupied one stays until elapsed(1) and waitFor(0) both
	    // pass.
	    if ( players[dealIndex].elapsed( 1 ) ) {
		if ( players[dealIndex].waitFor( 0 ) ) {
		    players[dealIndex].finishMove();
		    dealIndex++;
		}
	    }
	} else {
	    if ( queue.size() > 0 ) {
		setScrollFrames(20);
		message = (String) queue.elementAt(0);
		queue.removeElementAt(0);
	    } else {
		// Replacing the queue and resetting dealIndex leaves INFO clean for the next time it is
		// entered.
		queue = new Vector();
		dealIndex = 0;
		setState(STATE_INIT);
	    }
	}
    }
    /**
     * Called at the start of each GAME frame. New notices switch back to INFO, which also resets
     * dealIndex, so the panels are walked again before the notices show.
     */
    private static boolean hasQueuedMessages() {
	if ( queue.size() > 0 ) {
	    setState(STATE_INFO);
	    return true;
	}
	return false;
    }
    /**
     * Per-frame entry point. In INFO, renderFrame also calls scrollText, so scrollFrames drops by
     * two per frame and the next step waits until the scroll finishes.
     */
    public static void update() {
    	if ( screenState == STATE_INFO ) {
            renderFrame();
            if ( ! scrollText(message) ) {
                return;
            }
            showQueuedMessages();
        } else if ( screenState == STATE_INIT ) {
    	    // The first INIT after each payout builds a new Tournament and moves the dealer to the
    	    // next occupied seat, which is seat 0 on the first hand since activeSeat starts at -1.
    	    if ( started == false ) {
                table = new Tournament();
                activeSeat =  TournamentScreen.nextSeat( activeSeat );
                message = UiStrings.labelPrefix + players[activeSeat].name;
                currentSeat = activeSeat;
                players[activeSeat].dealer = true;
                started = true;
    	    }
    	    payCount = 0;
    	    setState( STATE_GAME );
        } else if ( screenState == STATE_GAME ) {
    	    if ( hasQueuedMessages() ) {
    	        return;
    	    }
    	    // Seats advance only once the current message has finished scrolling.
    	    if ( renderFrame() ) {
            	if ( updateSeat() ) {
                    // When the hand is not over, play moves to the next seat. That seat's turnOver
                    // is cleared, the table records the move, and the seat's action is set from
                    // table.applyAction with a fresh wait of 30.
                    boolean done = table.checkShowdown();
                    if ( done ) {
            		setState(STATE_PAYOUT);
                    } else {
                        currentSeat = TournamentScreen.nextSeat( currentSeat );
                        players[TournamentScreen.currentSeat].turnOver = false;
                        table.markLastToAct( currentSeat );
                        table.advanceRound( currentSeat );
                        int advanceAction = table.applyAction( currentSeat );
                        players[TournamentScreen.currentSeat].action = advanceAction;
                	waitLimit = 30;
                    }
            	}
    	    }
    	    // While the player is folded, a hint using text 117 is drawn at the bottom, clipped to
    	    // its own width. For the zh-CN, zh-HK and zh-TW locales it is drawn 3 pixels higher.
    	    if ( players[0].folded ) {
    	    	GraphicsAssets.graphics.setColor( 255, 255, 255 );
                Font f = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD , Font.SIZE_SMALL );
    	        GraphicsAssets.graphics.setFont( f );
    	        GraphicsAssets.graphics.setClip( 7, canvas.getHeight()-f.getHeight()-2, f.stringWidth( Messages.getText(117) ), f.getHeight() );
                String loc = System.getProperty( "microedition.locale" );
                if ( loc.equals( "zh-CN" ) || loc.equals( "zh-HK" ) || loc.equals( "zh-TW" ) ) {
                    GraphicsAssets.drawString( Messages.getText(117), 7, canvas.getHeight()-f.getHeight()-3, 0 );
                } else {
                    GraphicsAssets.drawString( Messages.getText(117), 7, canvas.getHeight()-f.getHeight(), 0 );
                }
    	    }
        } else if ( screenState == STATE_PAYOUT ) {
	    renderFrame();
	    // Once every winner is paid, the first finished player's panel is shown. After
	    // elapsed(2000) and waitFor(50), the list rotates when there are several winners, so the
	    // panels take turns.
	    if ( table.winners.size() <= 0 ) {
                HoldemPlayer winner = (HoldemPlayer) finished.elementAt( 0 );
		if ( winner.elapsed( 2000 ) ) {
		    if ( TournamentScreen.finished.size() > 1 ) {
                        if ( winner.waitFor( 50 ) ) {
                            winner.finishMove();
                            finished.removeElementAt( 0 );
                            finished.addElement( winner );
                        }
                    }
                }
		GraphicsAssets.drawPlayerPanel( winner );
		if ( table.anyBetMade ) {
                    // Names equal to text 144 get the first-person wording. anyBetMade chooses
                    // between the won-the-pot texts and the texts naming the winner's role.
                    if ( winner.name.equals( Messages.getText(144) ) ) {
                        message = Messages.getText(143);
                    } else {
                        message = Messages.format(142,
                            new String[] {winner.name});
                    }
		} else {
                    if ( winner.name.equals( Messages.getText(144) ) ) {
                        message = Messages.format(160, new String[] {UiStrings.menuItems[winner.role]});
                    } else {
                        message = Messages.format(126, new String[] {winner.name, UiStrings.menuItems[winner.role]});
                    }
		}
		
		GraphicsAssets.resetClip();
                Font f = GameUtil.boldFont;
                
		GraphicsAssets.graphics.setFont(f);
		// This prompt waits for the continue key, which keyPressed handles only once winners is
		// empty.
		GraphicsAssets.drawString( UiStrings.continueText, 5, GameUtil.height-f.getHeight(), 0 );
                GraphicsAssets.graphics.setFont(GameUtil.smallFont);
	    } else {
   	    	HoldemPlayer winner = (HoldemPlayer) table.winners.elementAt(0);
                // Pays the head of the winners list. When collectPot finishes, the head is removed
                // and the next winner's turnOver is cleared so its own payment can start.
                if ( !finished.contains( winner ) ) finished.addElement( winner );
    		if ( collectPot( winner, Tournament.tableTurn) ) {
 		    table.winners.removeElementAt( 0 );
            	    TournamentScreen.setScrollFrames( 10 );
            	    if ( table.winners.size() > 0 ) {
            		((HoldemPlayer) table.winners.elementAt( 0 )).turnOver = false;
            		message = null;
            	    }
    		}
	    }
       	} else if ( screenState == STATE_QUIT ) {
            GraphicsAssets.drawBackground();
            // Shows the win text only when all four levels are done and the player still has
            // chips.
            message = ( (level == 4 ) && ( players[0].chips > 0) ) ? UiStrings.winText : UiStrings.gameOverText;
            scrollText( message );  // Draw Message
        }
    }
    // Pay the winner's share and show the winner message.
    private static boolean collectPot( HoldemPlayer player, int amount ) {
	
    	boolean isYou = player.name.equals( Messages.getText(144) );
        // This local hides the static finished list inside this method.
        boolean finished = false;
	if ( player.elapsed(2)) {
            if ( player.paid == false ) {
                if ( isYou ) 
                    SoundPlayer.getInstance().playSound( 2 );
                else
                    SoundPlayer.getInstance().playSound( 0 );
                player.chips += amount;
                player.paid = true;
                player.turnOver = true;
                pauseTicks = 8;
	    } else {
                --pauseTicks;
                finished = pauseTicks <= 0;
            }
	}
	    
	GraphicsAssets.drawPlayerPanel( player );
	if ( table.anyBetMade ) {
	    if ( isYou ) {
		message = Messages.getText(143);
	    } else {
		message = Messages.format(142, 
                        new String[] {player.name});
	    }
	} else {
	    if ( isYou ) {
                message = Messages.format(160, new String[] {UiStrings.menuItems[player.role]});
	    } else {
                message = Messages.format(126, new String[] {player.name, UiStrings.menuItems[player.role]});
	    }
	}
	if ( finished ) {
	    pauseTicks = 8;
	    return true;
	}
	return false;
    }
    //reset players to know how many chips to begin start of new round with
    public static void resetSeats() {
        int offscreenX = -GraphicsAssets.getImageWidth(29);
        for ( int i=1; i<5; ++i ) {
            players[i] = new HoldemPlayer();
            
            int x = offscreenX;
            short raise = HoldemPlayer.defaultMaxBet;
            if ( i == 2 ) {
		raise = 0;
            } else if ( i == 3 ) {
		x = GameUtil.width;
		raise = 0;
            } else if ( i == 4 ) {
		x = GameUtil.width;
            }
            
            if ( players[i].join( x, raise ) == false ) {
		players[i] = null;
		continue;
            }
            players[i].posX = 0;
            players[i].posY = 0;
            
            players[i].chips = GameUtil.payouts[ level ];
            players[i].startingChips = players[i].chips;
        }
    }
    
    
    /**
     * Avatar indices cycle through 7 to 26, 20 values in all, so 26 steps forward to 7 and
     * previousIndex steps 7 back to 26.
     */
    private static short nextIndex( short currentIndex ) {
        ++currentIndex;
        if ( currentIndex > 26 )
            currentIndex = 7;
        return currentIndex;
    }
    private static short previousIndex(  short currentIndex ) {
        --currentIndex;
        if ( currentIndex < 7 )
            currentIndex = 26;
        return currentIndex;
    }
    // Key handling.
    protected static void keyPressed(int keyCode) {
        if( keyCode == -7 )                // Right Soft Key
            CasinoMIDlet.resetController();
            
        if ( screenState == STATE_CHOOSE ) {
    	    if ( keyCode == -3 ) {// previous avatar
        		SoundPlayer.getInstance().playSound(3);
        		players[0].avatarIndex = previousIndex( players[0].avatarIndex );
        		return;
    	    } else if ( keyCode == -4 ){// next avatar
        		SoundPlayer.getInstance().playSound( 1 );
        		players[0].avatarIndex = nextIndex( players[0].avatarIndex );
        		return;
    	    } else if ( keyCode == -6 ){// confirm avatar
		// Confirming the avatar logs its zero-based number and reseats the opponents before play
		// starts.
		setState(STATE_INFO);
                int play = players[0].avatarIndex - 7;
                
                HoldemPlayer.log.addElement(play+"");
                resetSeats();
       		SoundPlayer.getInstance().playSound(0);
    	    }
    	    
        } else if ( screenState == STATE_WAIT ) {
            return;
        } else if ( screenState == STATE_GAME ) {
            // Menu keys count only while the menu is open and no tile is chosen yet. Keys 1–5 pick
            // a tile by number. -2 and -1 move the highlight with wrap-around, so with 3 tiles, -2
            // from 3 goes to 1. -5 picks the highlighted tile.
            if ( menuActive && NumberedTile.pendingIndex < 0) {
		if ( keyCode == Canvas.KEY_NUM1 ) {
		    NumberedTile.queueIndex( 1 );
		} else if ( keyCode == Canvas.KEY_NUM2 ) {
		    NumberedTile.queueIndex( 2 );
		} else if ( keyCode == Canvas.KEY_NUM3 ) {
		    NumberedTile.queueIndex( 3 );
		} else if ( keyCode == Canvas.KEY_NUM4 ) {
		    NumberedTile.queueIndex( 4 );
		} else if ( keyCode == Canvas.KEY_NUM5 ) {
		    NumberedTile.queueIndex( 5 );
		} else if ( keyCode == -2 ) {
		    NumberedTile.setCurrentId( (NumberedTile.getCurrentId() < menuItems.length) ? NumberedTile.getCurrentId()+1 : 1 );
		} else if ( keyCode == -1 ) {
		    NumberedTile.setCurrentId( (NumberedTile.getCurrentId() <= 1) ? menuItems.length : NumberedTile.getCurrentId()-1 );
		} else if ( keyCode == -5 ) {
		    NumberedTile.queueIndex( NumberedTile.getCurrentId() );
		    NumberedTile.setCurrentId( 1 );
            	}
            }
            // Any key during GAME shortens the post-action wait to one tick.
            waitLimit = 1;
            if ( players[0].folded ) {
		if ( keyCode == -6 || keyCode == -5 ) {
		    runDealer();
		    return;
		}
            }
        } else if ( screenState == STATE_PAYOUT ) {
            // Continue works only after every winner is paid. Seats with chips at or below
            // midBets[level] are dropped. Seat 0 dropping ends the game, and other dropped players
            // get a notice queued for the next INFO.
            if ( ( keyCode == -6 || keyCode == -5 ) && table.winners.size() <= 0 ) {
            	// Remove any players who cannot afford to ante again.
            	int droppedPlayers = 0;
            	table.anyBetMade = false;
            	for ( int i = 0; i < 5; i++ ) {
		    if ( players[i] == null ) {
            		droppedPlayers++;
            		continue;
		    }
		    if ( players[i].chips <= GameUtil.midBets[level] ) {
		        if ( i == 0 ) {
                            setState( STATE_QUIT );    // lost all their chips, end game
                            return;
                        }
		        queue.addElement( Messages.format(106,
                            new String[] {players[i].name}) );
		        players[i] = null;
		        droppedPlayers++;
		    }
		    if ( players[i] != null ) {
		        players[i].finishMove();
		        players[i].posX = players[i].homeX;
		        players[i].posY = players[i].homeY;
		    }
            	}
                
            	// All four opponent seats are empty, because seat 0 either quit above or is
            	// counted as present. The level goes up, and after the fourth level the pot is
            	// added to the player's winnings and the game ends.
            	if (droppedPlayers == 4)  {
		    ++level;
		    if ( level >= 4 ) {
                        players[0].addWinnings( Tournament.pot );
            		setState( STATE_QUIT );    // completed all 4 levels end game
            		return;
                    }
		    // Move on to the next table.
		    advanceLevel();
                }
                // Clearing started makes the next INIT build a new table and move the dealer.
                started = false;
                setState( STATE_INIT );
            }
        }
    }

    /**
     * Moves round on by 4 and refills the opponent seats with the chip count for the new level.
     */
    private static void advanceLevel() {
        round += 4;
	resetSeats();
    }
    /**
     * Applies the same chip rule as the payout continue to seats 1–4, but queues no notices. When
     * all four seats are empty, the pot goes to the player's winnings and the game quits.
     */
    public static void checkEliminations() {
	int droppedPlayers = 0;
	if ( table != null )
	    table.anyBetMade = false;
	for ( int i = 1; i < 5; ++i ) {
	    if ( players[i] == null ) {
		droppedPlayers++;
	    } else if ( players[i].chips <= GameUtil.midBets[level] ) {
		players[i] = null;
		droppedPlayers++;
	    }
	}
	if (droppedPlayers == 4)  {
	    players[0].addWinnings(Tournament.pot);
	    setState(STATE_QUIT);
	}		
    }
}
