/*
 * Runs one game in which tile blocks advance leftward one column at a time and the player fires
 * shaped shots rightward from a launcher at the left edge; shots stick where they hit, and any
 * closed rectangular outline of tiles is removed for points. update pools frame time into ticks of
 * at least 30 ms, then runs either play through updateBuffer or the game-over and end-animation
 * phases. updateBuffer scrolls the ring-shaped m_tileTable, adds blocks with addBlock, and moves
 * shots, resolving hits through testCollision and testBlockForm. Everything is drawn into the
 * off-screen m_buffer, which drawFrame centers on screen. keyPressed only queues an action, which
 * keyPressed2 applies at the next update. destroyMode saves the game to the record store, setup
 * reads it back field for field in the same order, and resumeMode rebuilds the images for a loaded
 * game.
 */
package com.nokia.mid.appl.staq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Relies on inherited members for m_midlet, getWidth/getHeight and the key and game-action
 * constants, and calls the base startMode, resumeMode and endMode at the end of its own overrides.
 */
public class StaqqerGameMode extends GameModeBase {

	/**
	 * Set in setup from the object passed in; supplies all sizes, timings, positions and the
	 * prebuilt digit and shot images. Two size pairs are used: getWidth/getHeight in pixels and
	 * getHorizontalTileCount/getVerticalTileCount in tiles.
	 */
	private StaqqerGameConfig m_config;
	
	/**
	 * Horizontal strip of tiles that drawTransparentTile shows one at a time by index; this class
	 * uses index 2 for placed and shot tiles, 3 for the markers in drawShadowBlock and 4 for the
	 * blink of tiles being removed.
	 */
	private Image m_tiles;
	private Image[] m_numbers;
	/**
	 * Indexed by shot type 0 to 3, for the preview row.
	 */
	private Image[] m_shots;
	/**
	 * Off-screen image of the config's pixel size; all game and end drawing goes into it through
	 * m_graphics, and drawFrame only copies it to the screen.
	 */
	private Image m_buffer;
	private Image m_gamebg;
	private Image m_endbg;
	/**
	 * End-animation image pairs; endAnimSetup loads only the pair for m_animType, and endMode and
	 * destroyMode drop them.
	 */
	private Image m_cry1, m_cry2;
	private Image m_thumbup1, m_thumbup2;
	private Image m_jump1, m_jump2;
	private Image m_travolta1, m_travolta2;
	private Graphics m_graphics;
	private Random m_rand;
	/**
	 * Scratch pattern for addBlock, 4 rows of 4 cells, row-major, with column 3 as the block's
	 * right edge.
	 */
	private byte[] m_4x4;
	/**
	 * Pending action code 0 to 4 from keyPressed, or -1 when nothing is pending.
	 */
	private int m_key;
	/**
	 * Set only after setupData succeeds, so startMode keeps retrying a failed load.
	 */
	private boolean m_dataSetupDone;
	/**
	 * Cleared on each start or resume so the first game-over tick runs endAnimSetup once.
	 */
	private boolean m_endAnimSetupDone;
	private int m_frameCnt;
	/**
	 * Frame time pooled until it reaches the 30 ms tick threshold in update.
	 */
	private int m_cumulativeFrameTime;
	/**
	 * Set once the end animation has run its full time; read through modeFinished.
	 */
	private boolean m_finished;
	/**
	 * True only from a successful load in setup until startMode or resumeMode clears it; while
	 * set, shots do not move and endAnimSetup skips scoring and sound.
	 */
	private boolean m_resumeFromRMS;
	/**
	 * Whether a game in progress exists to save or resume; destroyMode writes the full state only
	 * when it is true.
	 */
	private boolean m_continue;

	// the cumulative time for updating the buffer
	private int m_cumulativeTime;
	// the second cumulative time used in animation
	private int m_cumulativeTime2;
	// third cumulative time used in animation
	private int m_cumulativeTime3;
	// fourth cumulative time for the points addition
	private int m_cumulativeTime4;
	// fifth cumulative time for the shots' position updating
	private long m_cumulativeTime5;
	// index of current shot
	private byte m_currentShot;
	// Y-position of current shot
	private byte m_currentShotY;
	// rotation of current shot
	private byte m_rotation;
	// array of 5 bytes storing the type of next 5 shots
	private byte[] m_shotRow;
	// the displayed tiles
	private byte[] m_tileTable;
	// index of the first column being displayed
	private byte m_firstColumn;
	// the two flying shots
	private Shot[] m_shotTable;
	// the time between column updates
	private int m_updateTime;
	// total score for current game
	private int m_score;
	// flag inidicating whether we're in animation or not
	private boolean m_animate;
	// the frame index where animation is drawn (0-1)
	private byte m_frame;
	// number of removals before accelerate
	private byte m_removals;
	// do we show block's points
	private boolean m_showBlockPoints;
	// do we show negative points
	private boolean m_showNegPoints;
	// block's points
	private int m_blockPoints;
	// negative points
	private int m_negPoints;
	// best score for this level
	private int m_bestScore;
	// do we show GameOver msg
	private boolean m_showGameOver;
	// do we show end animation
	private boolean m_endAnimation;
	// animation type 0 - 3
	private byte m_animType;
	// animation frame 1 - 2
	private byte m_animFrame;
	// cry flag
	private boolean m_cry;
	
	/**
	 * Stores the config, allocates the tile table and both shots, then tries to load a saved game.
	 * m_tileTable holds (tile columns - 3) columns by tile rows, row-major, as a ring: logical
	 * column j is at physical index (m_firstColumn + j) % (columns - 3), and a cell is 0 empty, 2
	 * tile or 4 being removed.
	 */
	public void setup( Object system ) throws Exception {

		super.setup( system );
		
		m_config = (StaqqerGameConfig) system;
		
		final int WIDTH = m_config.getHorizontalTileCount();
		final int HEIGHT = m_config.getVerticalTileCount();

		m_finished = false;
		m_dataSetupDone = false;
		
		// initialize game variables from config.
		m_tileTable = new byte[ ( WIDTH - 3 ) * HEIGHT ];
		m_shotRow = new byte[ 5 ];

		m_shotTable = new Shot[ 2 ];
						
		// Both shots exist for the whole mode; a shot counts as idle while its X is at least the
		// pixel width.
		m_shotTable[ 0 ] = new Shot();
		m_shotTable[ 1 ] = new Shot();
		
		// try loading the game state from RMS
		m_resumeFromRMS = false;
		RecordStore store = null;
		try {
			// Opened without create, so when no saved state exists the call throws and the catch
			// clears m_continue.
			store = RecordStore.openRecordStore( "StaqqerState", false );
			if ( store.getNumRecords() != 0 ) {
				byte[] rec = store.getRecord( 1 );
				DataInputStream dis = 
					new DataInputStream( new ByteArrayInputStream( rec ) );
				// The leading flag says whether a game in progress was saved; otherwise the record
				// holds only this flag.
				m_continue = dis.readBoolean(); 
				if ( m_continue ) {
					m_resumeFromRMS = true;
					// Fields are read in exactly the order destroyMode writes them; adding or
					// reordering a field means changing both methods, or records written in the
					// earlier layout are misread.
					m_cumulativeTime = dis.readInt();
					m_cumulativeTime2 = dis.readInt();
					m_cumulativeTime3 = dis.readInt();
					m_cumulativeTime4 = dis.readInt();
					m_cumulativeTime5 = dis.readLong();
					m_currentShot = dis.readByte();
					m_currentShotY = dis.readByte();
					m_rotation = dis.readByte();
					m_firstColumn = dis.readByte();
					m_updateTime = dis.readInt();
					m_score = dis.readInt();
					m_frame = dis.readByte();
					m_removals = dis.readByte();
					m_blockPoints = dis.readInt();
					m_negPoints = dis.readInt();
					m_bestScore = dis.readInt();
					
					m_animate = dis.readBoolean();
					m_showBlockPoints = dis.readBoolean(); 
					m_showNegPoints = dis.readBoolean();
					
					for( int i = 0; i < 5; i++ ) {
						m_shotRow[ i ] = dis.readByte();
					}

					// The table size comes from the current config, so a saved record only matches
					// if the tile counts are the same as when it was written.
					for( int i = 0; i < ( WIDTH - 3 ) * HEIGHT; i++ ) {
						m_tileTable[ i ] = dis.readByte();
					}
					
					for( int i = 0; i < 2; i++ ) {
						m_shotTable[ i ].setRotation( dis.readByte() );
						m_shotTable[ i ].setShot( dis.readByte() );
						m_shotTable[ i ].setX( dis.readInt() );
						m_shotTable[ i ].setY( dis.readInt() );
					}
					
					m_showGameOver = dis.readBoolean();
					m_endAnimation = dis.readBoolean();
					m_animType = dis.readByte();
					m_animFrame = dis.readByte();
					m_cry = dis.readBoolean();
				}
				dis.close();
			} else {
				m_continue = false;
			}
			store.closeRecordStore();
		} catch ( Exception e ) {
			// A failed open or read clears m_continue; fields already read keep their loaded
			// values.
			m_continue = false;
			try {
				// store is still null if the open itself failed; the exception from this close is
				// swallowed either way.
				store.closeRecordStore();
			} catch ( Exception e2 ) {
			}
		}
	}
	
	/**
	 * Starts a fresh game: loads images and the random source on first use, resets every play
	 * field so nothing from a loaded save survives, then hands over to the base class.
	 */
	public void startMode() {
		
		final int WIDTH = m_config.getHorizontalTileCount();
		final int HEIGHT = m_config.getVerticalTileCount();
		
		// Must come first, because the shot row below draws from m_rand, which setupData creates.
		if ( !m_dataSetupDone ) {
			setupData();
		}

		// set initial values for animation
		m_resumeFromRMS = false;
		m_finished = false;
		m_continue = true;
		m_endAnimSetupDone = false;
		m_animFrame = 1;
		m_cry = true;

		m_key = -1;
		m_endAnimation = false;
		m_showGameOver = false;
		
		m_frameCnt = 0;
		m_cumulativeFrameTime = 0;
		
		// Puts the launcher near the middle: with 14 rows, for example, Y = 14 / 2 - 1 = 6.
		m_currentShotY = (byte) ( ( HEIGHT / 2 ) - 1 );
		m_currentShot = 0;
		m_firstColumn = 0;
		m_rotation = 0;
		m_score = 0;
		m_animate = false;
		m_frame = 0;
		m_showBlockPoints = false;
		m_showNegPoints = false;
		m_removals = 0;
		m_updateTime = m_config.getDefaultUpdateTime();
		// Starts 1000 ms short of the update period, so the first scroll and block come after one
		// second of play whatever the configured period is.
		m_cumulativeTime = m_updateTime - 1000;
		
		// -1 means the shot clock is not running; updateBuffer starts it when it first finds a
		// shot in flight.
		m_cumulativeTime5 = -1;
		// Parks both shots as idle; any X of at least the pixel width counts as idle.
		m_shotTable[ 0 ].setX( 10000 );
		m_shotTable[ 1 ].setX( 10000 );
		// Fills the ring of five upcoming shot types, each 0 to 3.
		for( int i = 0; i < 5; i++ ) {
			m_shotRow[ i ] = (byte) ( abs( m_rand.nextInt() ) % 4 );
		}
		
		for( int i = 0; i < ( WIDTH - 3 ) * HEIGHT; i++ ) {
			m_tileTable[ i ] = 0;
		}
		super.startMode();
	}
	
	
	/**
	 * Loads the game images, creates the buffer at the config's pixel size and seeds m_rand from
	 * the clock. On failure the stack trace is printed and m_dataSetupDone stays false, so the
	 * next startMode tries again; resumeMode calls this unconditionally for a loaded game.
	 */
	private void setupData() {
		
		try {
			final int WIDTH = m_config.getWidth();
			final int HEIGHT = m_config.getHeight();
					
			m_tiles = Image.createImage( "/tiles.png" );
							
			// The digit and shot images come prebuilt from the config rather than from resources.
			m_numbers = m_config.getNumbers();
			m_shots = m_config.getShots();
			
			m_gamebg = Image.createImage( "/gamebg.png" );
			
			m_buffer = Image.createImage( WIDTH, HEIGHT );	
			m_graphics = m_buffer.getGraphics();

			m_4x4 = new byte[ 16 ];
			
			m_rand = new Random( System.currentTimeMillis() );
			m_dataSetupDone = true;
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Applies one pending key, then advances the game in ticks of at least 30 ms; each tick goes
	 * to exactly one phase: the game-over message, the end animation, or play.
	 */
	public void update( int timeDelta, int keymask ) {
		
		// Keys do nothing while the game-over message or the end animation runs, and m_key stays
		// set during that time.
		if ( m_key >= 0 && !m_showGameOver && !m_endAnimation ) {
			keyPressed2( m_key );
			m_key = -1;
		}
		
		int timerDelta = 0;
		
		m_cumulativeFrameTime += timeDelta;

		// update the game at most once per 30 ms
		if ( m_cumulativeFrameTime < 30 ) {
			return;
		}
		// Small deltas are pooled: frames of 12, 12 and 12 ms return early twice and then pass 36
		// ms as one tick.
		timerDelta = m_cumulativeFrameTime;
		m_cumulativeFrameTime = 0;
		
		m_frameCnt++;
		
		// m_cumulativeTime, reset by endAnimSetup for a game that just ended, now measures how
		// long the message has been shown.
		if ( m_showGameOver ) {
			if ( !m_endAnimSetupDone ) {
				// Runs on the first game-over tick, so the score is recorded and the images are
				// loaded once.
				endAnimSetup();
			}
			
			m_cumulativeTime += timerDelta;
			if ( m_cumulativeTime > m_config.getGameOverTime() ) {
				m_cumulativeTime = 0;
				// After the message time the end animation takes over; drawEndAnim(0) draws its
				// first frame without advancing the blink timer, and clearing m_continue means a
				// save from here on stores no game to resume.
				m_showGameOver = false;
				m_endAnimation = true;
				drawEndAnim( 0 );
				m_continue = false;
			}
		} else if ( m_endAnimation ) {
			m_cumulativeTime += timerDelta;
			// How long the end animation runs depends on its type; once that time has passed,
			// modeFinished reports true.
			if ( m_cumulativeTime >= m_config.getEndAnimTime( m_animType ) ) {
				m_finished = true;
			} else {
				drawEndAnim( timerDelta );
			}
		} else {
			updateBuffer( timerDelta );
		}
	}
	
	/**
	 * Prepares the end animation. For a game that just ended it records the score, picks the
	 * animation type and plays a sound; for a game loaded in the game-over or end state it skips
	 * all of that, since m_animType came from the save, and only reloads images.
	 * m_endAnimSetupDone is set even if an image fails to load.
	 */
	private void endAnimSetup() {

		if ( !m_resumeFromRMS ) {
			// Uses highscore category 0; without a hall of fame no score is inserted, and the
			// store call below then throws into its empty catch.
			if ( m_midlet.getHallOfFame() != null 
				&& m_midlet.getHallOfFame().isHighscore( 0, getLastScore() ) ) {
				String text = Local.getText( 4 );
				String date = m_midlet.getDate( text );
				m_midlet.getHallOfFame().insertScore( 0, date, getLastScore() );
			}

			// store the updated Highscores to RMS
			try {
				m_midlet.getHallOfFame().store();
			} catch ( Exception e ) {
				// NOP
			}
			
			// Reset so that update times the game-over message from zero.
			m_cumulativeTime = 0;
			m_cumulativeTime2 = 0;
			m_cumulativeTime3 = 0;
			m_animType = 0;
			
			// Grades the score against the best score given to setBestScore: with best 1000 and
			// getTravolta 500, a score of 1600 gives type 3, 1200 type 2, 600 type 1 and 400 type
			// 0.
			if ( m_score > m_bestScore + m_config.getTravolta() ){
				m_animType = 3;
			} else if( m_score > m_bestScore ) {
				m_animType = 2;
			} else if( m_score > m_bestScore / 2 ) {
				m_animType = 1;
			}
			switch ( m_animType ) {
				case 0:
					Sounds.playEnd3();
					break;
				case 1:
					Sounds.playEnd2();
					break;
				case 2:
					Sounds.playEnd2();
					break;
				case 3:
					Sounds.playEnd1();
					break;
			}
		}
		
		try {
			// Each type loads only its own pair, which drawEndAnim then draws alternately.
			m_endbg = 
				Image.createImage( "/endbg.png" );
			switch ( m_animType ) {
				case 0: {
					
					m_cry1 = Image.createImage( "/cry1.png" );
					m_cry2 = Image.createImage( "/cry2.png" );
					
					break;
				}
				case 1: {
					m_thumbup1 
						= Image.createImage( "/thumbup1.png" );
					m_thumbup2 
						= Image.createImage( "/thumbup2.png" );
					
					break;
				}
				case 2: {
					m_jump1 = Image.createImage( "/jump1.png" );
					m_jump2 = Image.createImage( "/jump2.png" );
					break;
				}
				case 3: {
					m_travolta1 = Image.createImage( "/travolta1.png" );
					m_travolta2 = Image.createImage( "/travolta2.png" );
					break;
				}				
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
		
		m_endAnimSetupDone = true;
	}
	
	/**
	 * Redraws the whole end screen into the buffer on each call: background, final score and one
	 * of the two images for the current type, then advances the blink timer. A frame lasts until
	 * more than 600 ms have pooled in m_cumulativeTime2; for example, twenty 31 ms ticks make 620
	 * ms and flip it.
	 */
	private void drawEndAnim( int timerDelta ) {
		drawBackground( m_graphics );
		drawNumber( m_graphics, m_config.getEndScoreX(), 
			m_config.getEndScoreY(), m_score );
		switch ( m_animType ) {
			case 0:
				if ( m_animFrame == 1 ) {
					m_graphics.drawImage( m_cry1, 26, 28, Graphics.TOP | Graphics.LEFT);
				} else {
					m_graphics.drawImage( m_cry2, 26, 28, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 1:
				if ( m_animFrame == 1 ) {			
					m_graphics.drawImage( m_thumbup1, 26, 28, Graphics.TOP | Graphics.LEFT);
				} else {
					m_graphics.drawImage( m_thumbup2, 26, 28, Graphics.TOP | Graphics.LEFT);				
				}
				break;
			// The jump pair is drawn in the opposite order, and its second image sits 10 pixels
			// higher.
			case 2: 
				if ( m_animFrame == 1 ) {
					m_graphics.drawImage( m_jump2, 26, 28, Graphics.TOP | Graphics.LEFT);
				} else { 
					m_graphics.drawImage( m_jump1, 26, 18, Graphics.TOP | Graphics.LEFT);	
				}
				break;
			case 3:
				if ( m_animFrame == 1 ) {
					m_graphics.drawImage( m_travolta1, 26, 28, Graphics.TOP | Graphics.LEFT);
				} else {
					m_graphics.drawImage( m_travolta2, 26, 28, Graphics.TOP | Graphics.LEFT);
				}
				break;
		}
		
		m_cumulativeTime2 += timerDelta;
		if ( m_cumulativeTime2 > 600 ) {
			m_cumulativeTime2 = 0;
			if ( m_animFrame == 1 ) {
				m_animFrame = 2;
			} else {
				m_animFrame = 1;
			}
		}
	}
	
	/**
	 * Runs one play tick: advances the timers, scrolls the board and adds a block when the period
	 * is reached, and ends a finished removal animation. It then redraws the buffer and moves the
	 * flying shots, resolving collisions along the way. Everything is redrawn each tick in this
	 * order: background, points or preview and score, current shot, blinking tiles, shots with
	 * their target markers, then board tiles.
	 */
	private void updateBuffer( int timerDelta ) {
		
		final int WIDTH = m_config.getWidth(); 
		final int HEIGHT = m_config.getHeight();
		final int TILE_WIDTH = m_config.getTileWidth();
		final int TILE_HEIGHT = m_config.getTileHeight();
		final int COLUMNS = m_config.getHorizontalTileCount();
		final int ROWS = m_config.getVerticalTileCount();
				
		// The scroll timer stops while a removal animation runs, so the board does not move until
		// the removed tiles are cleared.
		if ( !m_animate ) {
			m_cumulativeTime += timerDelta;
		}
		if ( m_animate ) {
			m_cumulativeTime2 += timerDelta;
			m_cumulativeTime3 += timerDelta;
		}
		if ( m_showBlockPoints || m_showNegPoints ) {
			m_cumulativeTime4 += timerDelta;
		}
			
		boolean newRow = false;
						
		// newRow tells the shot loop below that the board has just shifted under the shots.
		if ( !m_animate && m_cumulativeTime >= m_updateTime ) {
			m_cumulativeTime = 0;
			newRow = true;

			// check if we have reached the third column			
			for( int i = 0; i < ROWS; i++ ) {
				// Logical column 0 of each row is at physical index m_firstColumn; any tile there
				// ends the game instead of a scroll.
				if ( m_tileTable 
					[ i * ( COLUMNS - 3 ) + m_firstColumn ] == 2 ) {
					m_showGameOver = true;
					return;
				}
			}
			
			// Advancing the start index shifts every tile one column left on screen. The old
			// column 0 becomes the last logical column and is empty, because a tile there would
			// have ended the game above, and removal marks only exist while scrolling is paused.
			m_firstColumn = 
				(byte) ( ++m_firstColumn % ( COLUMNS - 3 ) );
			
			// The new block goes into the last four logical columns, at the right edge.
			addBlock( m_graphics );
		}

		if ( m_animate ) {
			// testBlockForm resets m_cumulativeTime2 at each closed rectangle, so the animation
			// lasts getAnimationTime after the most recent one.
			if ( m_cumulativeTime2 >= m_config.getAnimationTime() ) {
				m_animate = false;
				
				// Clears every tile marked 4 back to empty.
				for( int i = 0; i < ROWS; i++ ) {
					for( int j = 0; j < COLUMNS - 3; j++ ) {
						int col = 
							( m_firstColumn + j ) % ( COLUMNS - 3 );
						if ( m_tileTable
							[ i * ( COLUMNS - 3 ) + col ] == 4 ) {
							m_tileTable[ i * ( COLUMNS - 3 ) + col ] = 0;
						}
					}
				}

				// After every getRemovals removals the scroll period shrinks by getQuickenTime,
				// but only while the result stays at least 30 ms; with a step of 50 it goes 800,
				// 750 and so on, and stops once below 80.
				m_removals++;
				if ( m_removals >= m_config.getRemovals() ) {
					m_removals = 0;
					if ( m_updateTime >= m_config.getQuickenTime() + 30 ) {
					  m_updateTime -= m_config.getQuickenTime();
					}
				}
			}
		}	
		// The clip is reset because drawTransparentTile leaves it set to a single tile.
		m_graphics.setClip( 0, 0, WIDTH, HEIGHT );
		m_graphics.drawImage( m_gamebg, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		// check if we need to draw block's points
		if ( m_showBlockPoints ) {
			// Both point displays share m_cumulativeTime4, which restarts whenever either one is
			// triggered.
			if ( m_cumulativeTime4 < m_config.getShowPointsTime() ) {
				drawNumber( m_graphics, m_config.getPointsX(), 
					m_config.getPointsY(), m_blockPoints );
			} else {
				m_showBlockPoints = false;
			}
		}

		// check if we need to draw the negative points
		if ( m_showNegPoints ) {
			if ( m_cumulativeTime4 < m_config.getShowPointsTime() ) {
				drawNumber( m_graphics, m_config.getNegPointsX(),
					m_config.getNegPointsY(), m_negPoints );
			} else {
				m_showNegPoints = false;
			}
		}
		
		// The preview row and the score are hidden while any points are shown.
		if ( !m_showBlockPoints && !m_showNegPoints ) {
			// draw the 4 waiting shots
			drawNextShots( m_graphics );
			
			// draw total score
			drawNumber( m_graphics, m_config.getScoreX(),
				m_config.getScoreY(), m_score );
		}
		
		// draw the current shot
		drawShot( m_graphics, 0, 
			m_currentShotY * TILE_HEIGHT, 
			m_shotRow[ m_currentShot ], m_rotation );
		
		// Tiles marked 4 blink: they get the overlay tile on frame 0 only, and the tile loop at
		// the end draws only cells with value 2, so marked tiles are invisible on frame 1.
		if ( m_animate ) {
			// check if we need to toggle the animation frame
			if ( m_cumulativeTime3 >= m_config.getAnimationTime2() ) {
				m_cumulativeTime3 = 0;
				m_frame = (byte) ( ++m_frame % 2 );
			}
			
			// draw selected tiles for animation if the frame == 0
			if ( m_frame == 0 ) {
				// Logical column j is drawn at screen column j + 3, since the three left columns
				// belong to the launcher.
				for( int i = 0; i < ROWS; i++ ) {
					for( int j = 0; j < COLUMNS - 3; j++ ) {
						int col = 
							( m_firstColumn + j ) % ( COLUMNS - 3 );
						if ( m_tileTable
							[ i * ( COLUMNS - 3 ) + col ] == 4 ) {
							drawTransparentTile( m_graphics, 
								( j + 3 ) * TILE_WIDTH, i * TILE_HEIGHT, 4 );
						}
					}
				}
			}
		}
		
		// draw the flying shots if any
		boolean allEnd = false;
		// incr is the pixel advance for this tick, taken from the wall clock using the first
		// active shot; both shots move by this same amount.
		int incr = 0;
		for( int i = 0; i < 2; i++ ) {
			if ( m_shotTable[ i ].getX() >= WIDTH ) {
				continue;
			}
			// Starting the clock uses up this tick, so a newly seen shot only moves from the next
			// tick on.
			if ( m_cumulativeTime5 < 0 ) {
				m_cumulativeTime5 = System.currentTimeMillis();
				break;
			}
			final int shotSpeed = m_config.getShotSpeed();
			// Only the time that produced whole pixels is used up: at speed 120 and 45 ms elapsed,
			// incr = 45 * 120 / 1000 = 5 and the clock advances 5 * 1000 / 120 = 41 ms, keeping 4
			// ms for later.
			incr = (int) ( ( System.currentTimeMillis() - m_cumulativeTime5 ) * shotSpeed / 1000L );
			if ( incr > 0 ) {
				m_cumulativeTime5 += ( incr * 1000L / shotSpeed );
			}
			break;
		}
		// A loaded game redrawn from resumeMode must not move its shots.
		if ( m_resumeFromRMS ) {
			incr = 0;
		}
		boolean flyingShot = false;
		for( int i = 0; i < 2; i++ ) {
			Shot shot = m_shotTable[ i ];
			if ( shot.getX() < WIDTH ) {
				boolean hasCollided = false;
				// The board moved left this tick, so a tile may already overlap the shot before it
				// moves.
				if ( newRow ) {
					hasCollided = testCollision( shot );
				}
				if ( !hasCollided ) {
					int curIncr = incr;

					// Moves in steps of at most 4 pixels with a collision test after each, so an
					// advance of 10 is checked at +4, +8 and +10.
					while( curIncr > 0 ) {
						if ( curIncr > 4 ) {
							shot.setX( shot.getX() + 4 );
							curIncr -= 4;
						} else {
							shot.setX( shot.getX() + curIncr );
							curIncr = 0;
						} 

						if ( shot.getX() < WIDTH ) {
							hasCollided = testCollision( shot );
						} else {
							hasCollided = true;
							// Leaving the right edge without hitting anything costs 400, 200, 100
							// or 50 points for types 0 to 3; a score not above the penalty becomes
							// 0.
							int points = 0;
							
							switch ( shot.getShot() ) {
								case 0:
									points = 400;
									break;
								case 1:
									points = 200;
									break;
								case 2:
									points = 100;
									break;
								case 3:
									points = 50;
									break;
							}
						
							if ( m_score > points ) {
								m_score -= points;
							} else {
								m_score = 0;
							}
							// Stored as a negative value so that drawNumber draws it with its
							// sign.
							m_negPoints = -points;
							m_cumulativeTime4 = 0;
							m_showNegPoints = true;

							DeviceControl.startVibrator( 100, 150 );
						}

						if ( hasCollided ) {
							break;
						}
					}

					// Target markers are drawn once for each shot that was not stopped by the row
					// check above, and once below when no such shot exists.
					drawShadowBlock( m_graphics );
					flyingShot = true;
					// A stopped shot has been parked at X = WIDTH and is not drawn.
					if ( !hasCollided ) {
						drawShot( m_graphics, shot.getX(), 
							shot.getY(), shot.getShot(), shot.getRotation() );
					}
				}
			} 
		}
		if ( !flyingShot ) {
			drawShadowBlock( m_graphics );
		}
		
		// draw the tiles if any
		for ( int i = 0, y = 0; i < ROWS; i++, y += TILE_HEIGHT ) {
			for ( int j = 0, x = 3 * TILE_WIDTH; j < COLUMNS - 3; 
				j++, x += TILE_WIDTH ) {
				int col = ( m_firstColumn + j ) % ( COLUMNS - 3 );
				if ( m_tileTable[ i * ( COLUMNS - 3 ) + col ] == 2 ){
					drawTransparentTile( m_graphics, x, y, 2 );
				}
			}
		}
		
		// allEnd becomes true when at least one shot is still on the board; when none is, the shot
		// clock stops and the next shot starts timing from scratch.
		for( int i = 0; i < 2; i++ ) {
			if ( m_shotTable[ i ].getX() < WIDTH ) {
				allEnd = true;
				break;
			}
		}
		
		if ( !allEnd ) {
			m_cumulativeTime5 = -1;
		}
	}
	
	/**
	 * Centers the buffer on the canvas; for example, a 176-pixel-wide canvas and a 128-pixel-wide
	 * buffer give an offset of 24. Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the bottom
	 * center of the game-over text sits at the screen center.
	 */
	public void drawFrame( Graphics g ) {
		
		int w = ( getWidth() - m_config.getWidth() ) / 2;
		int h = ( getHeight() - m_config.getHeight() ) / 2;
		g.drawImage( m_buffer, w, h, Graphics.TOP | Graphics.LEFT);
		
		if ( m_showGameOver ) {
			this.drawText( g, Local.getText( 6 ),
				getWidth() / 2, getHeight() / 2, 33 );
		}
	}
	
	/**
	 * True after startMode or after loading a game in progress; false once the game-over message
	 * has finished, or when no game was saved.
	 */
	public boolean canContinueGame() {
		return m_continue;
	}

	/**
	 * Drops only the end-animation images; the board, buffer and other images stay for the next
	 * game.
	 */
	public void endMode() {
		
		m_endbg = null;			
		m_cry1 = null;
		m_cry2 = null;
		m_thumbup1 = null;
		m_thumbup2 = null;
		m_jump1 = null;
		m_jump2 = null;
		m_travolta1 = null;
		m_travolta2 = null;
		super.endMode();
	}
	

	public boolean modeFinished() {
		return m_finished;
	}

	/**
	 * Writes a single record holding the game state in the layout setup reads, then drops all
	 * references. With m_continue false only a false flag is stored, so the next setup resumes
	 * nothing. If the store cannot be opened even after being deleted and recreated, the method
	 * returns early and keeps every reference.
	 */
	public void destroyMode() {

		final int WIDTH = m_config.getHorizontalTileCount();
		final int HEIGHT = m_config.getVerticalTileCount();
		
		// store the current game state
		RecordStore store;
		try {
			// Created if missing; a failed open is retried once after deleting the store.
			store = RecordStore.openRecordStore( "StaqqerState", true );
		} catch ( Exception e1 ) {
			try {
				RecordStore.deleteRecordStore( "StaqqerState" );
				store = RecordStore.openRecordStore( "StaqqerState", true );
			} catch( Exception e2 ) {
				return;
			}
		}
		
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( os ); 

			if ( m_continue ) {
				dos.writeBoolean( true );
				dos.writeInt( m_cumulativeTime );
				dos.writeInt( m_cumulativeTime2 );
				dos.writeInt( m_cumulativeTime3 );
				dos.writeInt( m_cumulativeTime4 );
				dos.writeLong( m_cumulativeTime5 );
				dos.writeByte( m_currentShot );
				dos.writeByte( m_currentShotY );
				dos.writeByte( m_rotation );
				dos.writeByte( m_firstColumn );
				dos.writeInt( m_updateTime );
				dos.writeInt( m_score );
				dos.writeByte( m_frame );
				dos.writeByte( m_removals );
				dos.writeInt( m_blockPoints );
				dos.writeInt( m_negPoints );
				dos.writeInt( m_bestScore );
				dos.writeBoolean( m_animate );
				dos.writeBoolean( m_showBlockPoints );
				dos.writeBoolean( m_showNegPoints );
				
				for( int i = 0; i < 5; i++ ) {
					dos.writeByte( m_shotRow[ i ] );
				}
				
				for( int i = 0; i < ( WIDTH - 3 ) * HEIGHT; i++ ) {
					dos.writeByte( m_tileTable[ i ] );
				}
				
				for( int i = 0; i < 2; i++ ) {
					dos.writeByte( m_shotTable[ i ].getRotation() );
					dos.writeByte( m_shotTable[ i ].getShot() );
					dos.writeInt( m_shotTable[ i ].getX() );
					dos.writeInt( m_shotTable[ i ].getY() );
				}
				dos.writeBoolean( m_showGameOver );
				dos.writeBoolean( m_endAnimation );
				dos.writeByte( m_animType );
				dos.writeByte( m_animFrame );
				dos.writeBoolean( m_cry );
			} else {
				dos.writeBoolean( false );
			}
			byte[] data = os.toByteArray();
			// The state lives in record 1: it is overwritten when any record exists, otherwise
			// added, which in a new store gets ID 1.
			if ( store.getNumRecords() != 0 ) {
				store.setRecord( 1, data, 0, data.length );
			} else {
				store.addRecord( data, 0, data.length );
			}
			os.close();
			dos.close();
			store.closeRecordStore();
		} catch ( Exception e2 ) {
			try {
				store.closeRecordStore();
			} catch ( Exception e3 ) {
			}
		}
		
		m_config = null;
		
		m_tiles = null;
		m_numbers = null;
		m_shots = null;
		m_gamebg = null;
		m_buffer = null;
		m_graphics = null;
		m_rand = null;
		m_shotRow = null;
		m_tileTable = null;
		m_4x4 = null;
		m_shotTable = null;

		m_endbg = null;
		m_cry1 = null;
		m_cry2 = null;
		m_thumbup1 = null;
		m_thumbup2 = null;
		m_jump1 = null;
		m_jump2 = null;
		m_travolta1 = null;
		m_travolta2 = null;
	}
	
	/**
	 * The images and the buffer are not saved, so a game loaded from RMS reloads them here. The
	 * buffer is redrawn for game over, and the end images are loaded for game over and the end
	 * animation, before the mode starts.
	 */
	public void resumeMode() {
		if ( m_resumeFromRMS ) {

			setupData();
	
			m_key = -1;
			m_frameCnt = 0;
			m_cumulativeFrameTime = 0;
			
			m_endAnimSetupDone = false;
			
			if ( m_showGameOver ) {
				// Redraws the board into the new buffer while m_resumeFromRMS is still set, so the
				// shots stay put and the game-over text has the board under it.
				updateBuffer( 0 );
				endAnimSetup();
			} else {
				if ( m_endAnimation ) {
					endAnimSetup();
				}
			}
			
			m_resumeFromRMS = false;
			// The base startMode runs here instead of this class's override, so the loaded fields
			// are not reset.
			super.startMode();
		}
		// A flying shot's clock starts again, so the time away does not move it.
		m_cumulativeTime5 = -1;
		super.resumeMode();
	}
	
	/**
	 * Sets the value endAnimSetup grades the final score against; a loaded game takes it from the
	 * save until this is called again.
	 */
	public void setBestScore( int bestScore ) {
		m_bestScore = bestScore;
	}
	
	public int getLastScore() {
		return m_score;
	}
	
	/**
	 * Only records the action as a code 0 to 4 for keyPressed2, which applies it on the next
	 * update; a second key before then replaces the first, and other keys leave m_key unchanged.
	 */
	public void keyPressed( int keyCode, int gameAction ) {
		// 5 / fire shoots, 2 / up and 8 / down move, 4 / left and 6 / right rotate
		if ( keyCode == KEY_NUM5 || gameAction == FIRE ) {
			m_key = 0;
			return;
		}
		if ( keyCode == KEY_NUM2 || gameAction == UP ) {
			m_key = 1;
			return;
		}
		if ( keyCode == KEY_NUM8 || gameAction == DOWN ) {
			m_key = 2;
			return;
		}
		if ( keyCode == KEY_NUM4 || gameAction == LEFT ) {
			m_key = 3;
			return;
		}
		if ( keyCode == KEY_NUM6 || gameAction == RIGHT ) {
			m_key = 4;
			return;
		}
	}
	
	/**
	 * Applies one action to the launcher: 0 fires the current shot if its cells are clear in the
	 * first two board columns and a shot slot is free, 1 and 2 move it up and down, and 3 and 4
	 * rotate it.
	 */
	private void keyPressed2( int keyCode ) {
		final int TILE_HEIGHT = m_config.getTileHeight();
		
		switch ( keyCode ) {
			case 0: {
				final int WIDTH = m_config.getWidth();
				final int TILE_WIDTH = m_config.getTileWidth();
				final int COLUMNS = m_config.getHorizontalTileCount();
				boolean valid = true;
				
				// In each case we need to check the collision with 
				// the wall by checking two columns to the right.
				byte curCol = m_firstColumn;
				// curCol and nextCol are the physical indices of logical columns 0 and 1, where a
				// fired shot first appears. The top-left cell must be empty, except for type 1 at
				// rotation 3, which has no top-left cell.
				int nextCol = ( curCol + 1 ) % ( COLUMNS - 3 );
				// At least the left column should be tested
				if ( ( m_shotRow[ m_currentShot ] == 1
								&& m_rotation == 3 ) ||
							m_tileTable[ ( m_currentShotY 
								* ( COLUMNS - 3 ) ) + curCol ] == 0 ) {
					valid = true;
				} else {
					valid = false;
				}
				
				// The top-right cell is checked unless the shape has none there: type 3, upright
				// type 2, or type 1 at rotation 0.
				if ( valid && m_shotRow[ m_currentShot ] != 3 &&
					( m_shotRow[ m_currentShot ] != 2 ||
							( m_rotation != 0 && m_rotation != 2 ) ) && 
							( m_shotRow[ m_currentShot ] != 1 ||
								m_rotation != 0 ) ) {
						
					if ( m_tileTable[ ( m_currentShotY * ( COLUMNS - 3 ) )
					     + nextCol] != 0 ) {
						valid = false;
					}                                     
				}
				
				// The bottom-left cell is skipped for type 3, lying type 2 and type 1 at rotation
				// 2, which have none there.
				if ( valid && m_shotRow[ m_currentShot ] != 3 &&
					( m_shotRow[ m_currentShot ] != 2 
						|| ( m_rotation != 1 && m_rotation != 3 ) ) 
							&& ( m_shotRow[ m_currentShot ] != 1 
								|| m_rotation != 2 ) ) {
					if ( m_tileTable[ ( ( m_currentShotY + 1 ) 
							* ( COLUMNS - 3 ) ) + curCol ] != 0 ) {
						valid = false;
					}
					
				} 
				
				// The bottom-right cell is skipped for type 3, every type 2 and type 1 at rotation
				// 1.
				if ( valid && m_shotRow[ m_currentShot ] != 3 && 
					m_shotRow[ m_currentShot ] != 2 &&
					( m_shotRow[ m_currentShot ] != 1 || m_rotation != 1 ) ){ 
						if ( m_tileTable[ ( ( m_currentShotY + 1 ) 
							* ( COLUMNS - 3 ) ) + nextCol ] != 0 ) {
							valid = false;
						}
					}
				
				int adjust = 0;
				// A blocked type 1 may still fire as another L that fits: rotation 2 fires as
				// rotation 1 when the top two cells and the bottom-left cell are clear (adjust 1),
				// and rotation 3 fires as rotation 0 when the top-left and both bottom cells are
				// clear (adjust 2).
				if ( !valid && m_shotRow[ m_currentShot ] == 1 ) {
					// we accept a shot rotated to ll to
					// avoid the wall
					if ( m_rotation == 2 ) {
						if ( m_tileTable[ ( m_currentShotY * ( COLUMNS - 3 ) ) 
							+ curCol ] == 0 && m_tileTable
							[ ( m_currentShotY * ( COLUMNS - 3 ) ) + nextCol ] == 0
							&& m_tileTable[ ( ( m_currentShotY + 1 ) * 
								( COLUMNS - 3 ) ) + curCol ] == 0 ) {
							valid = true;
							adjust = 1;
						}
					} else if ( m_rotation == 3 ) {
						// we accept a shot rotated to tl to
						// avoid the wall
						if ( m_tileTable[ ( m_currentShotY * ( COLUMNS - 3 ) ) 
							+ curCol ] == 0 && m_tileTable
							[ ( ( m_currentShotY + 1 ) * ( COLUMNS - 3 ) ) + 
							  curCol ] == 0
							&& m_tileTable[ ( ( m_currentShotY + 1 ) * 
								( COLUMNS - 3 ) ) + nextCol ] == 0 ) {
							valid = true;
							adjust = 2;
						}
					}
				}
				
				if ( valid ) {
					// search if a shot is available
					Shot shot = null;
					// A slot is free when its shot is idle and the other shot is past six tile
					// widths; since a shot starts at three tile widths, two shots start more than
					// three tile widths apart.
					if ( m_shotTable[ 0 ].getX() >= WIDTH 
						&& m_shotTable[ 1 ].getX() > 6 * TILE_WIDTH ) {
						shot = m_shotTable[ 0 ];
					} else if ( m_shotTable[ 1 ].getX() >= WIDTH 
						&& m_shotTable[ 0 ].getX() > 6 * TILE_WIDTH ) {
						shot = m_shotTable[ 1 ];
					}
					if ( shot != null ) {
						shot.setX( 3 * TILE_WIDTH );
						shot.setY( m_currentShotY * TILE_HEIGHT );
						shot.setShot( m_shotRow[ m_currentShot ] );
						switch ( adjust ) {
							case 0: {
								shot.setRotation( m_rotation );
								break;
							}
							case 1: {
								shot.setRotation( (byte) 1 );
								break;
							}
							case 2: {
								shot.setRotation( (byte) 0 );
								break;
							}
						}
						
						// The fired slot gets a fresh random type and the ring moves on, so the
						// preview shows the next four.
						m_shotRow[ m_currentShot ] = 
							(byte) ( abs( m_rand.nextInt() ) % 4 );
						m_currentShot = 
							(byte) ( ++m_currentShot % 5 );
						m_rotation = 0;
						
						// Types 0, 1 and 2 are two tiles tall at rotation 0, so a new one at Y 13
						// moves up to the limit of 12 that the down key keeps for such shapes.
						if ( m_currentShotY == 13 &&
							( ( m_shotRow[ m_currentShot ] == 0 ) ||
									m_shotRow[ m_currentShot ] == 1 ||
									m_shotRow[ m_currentShot ] == 2 ) ) { 
							m_currentShotY--;
						}
					}
				}
				break;
			}
			case 1: {					
				// check if we are on the first row
				if ( m_currentShotY > 0 ) {
					m_currentShotY--;
				}
				break;
			}
			// One-tile-high shapes (type 3 and lying type 2) may go down to Y 13; all others stop
			// at 12.
			case 2: {
				// check if we are on the last row and horizontal shot
				if ( m_shotRow[ m_currentShot ] == 3 
					|| ( ( m_shotRow[ m_currentShot ] == 2 ) 
						&& ( m_rotation == 1 
							|| m_rotation == 3 ) ) ) { 

					if ( m_currentShotY < 13 ) {
						m_currentShotY++;
					}
				} else {
					// for the rest of shots it is 12
					if ( m_currentShotY < 12 ) {
						m_currentShotY++;
					}
				}
				break;
			}
			// Rotating type 2 can make it upright, so at Y 13 it first moves up a row;
			// counterclockwise cycles 0, 3, 2, 1 with no collision check.
			case 3: {
				// check if we are on the last row and rotate to ll
				if ( m_currentShotY == 13 &&
					m_shotRow[ m_currentShot ] == 2 ) {
					m_currentShotY--;
				}

				// rotate shot to counterclockwise no check
				if ( m_rotation == 0 ) {
					m_rotation = 3;
				} else {
					m_rotation--;
				}						
				break;
			}
			// Clockwise cycles 0, 1, 2, 3, with the same move up for type 2 at Y 13.
			case 4: {
				// check if we are on the last row and rotate to tl
				if ( m_currentShotY == 13 &&
					m_shotRow[ m_currentShot ] == 2 ) {
					m_currentShotY--;
				}

				// rotate shot to clockwise no check
				m_rotation = 
					(byte) ( ++m_rotation % 4 );							
				break;
			}
		}
	}
	
	/**
	 * For Integer.MIN_VALUE the negation overflows, so the value comes back unchanged and still
	 * negative.
	 */
	private int abs(int value) {
		if (value >= 0) {
			return value;
		} else {
			return -value;
		}
	}
	
	/**
	 * Generates a 4x4 block of crossing lines and copies it to the table
	 * at the last four columns according to the current m_firstColumn value
	 */
	private void addBlock( Graphics g ) {
		
		int val1, val2;
		
		final int WIDTH = m_config.getWidth();
		final int TILE_WIDTH = m_config.getTileWidth();
		final int TILE_HEIGHT = m_config.getTileHeight();
		final int ROWS = m_config.getVerticalTileCount();
		final int COLUMNS = m_config.getHorizontalTileCount();
						
		// width is the length of a full row in tiles, 2 to 4, counting the right-hand vertical
		// column.
		final int width = abs( m_rand.nextInt() ) % 3 + 2;
		final int shape;
		// One draw in five gives the two-row shape; otherwise 3 or 4 rows with equal chance. shape
		// is also the row count used when placing the block.
		if ( ( abs( m_rand.nextInt() ) % 5 ) == 0 ) {
			shape = 2;
		} else {
			shape = abs( m_rand.nextInt() ) % 2 + 3;
		}

		for( int i = 0; i < 16; i++ ) {
			m_4x4[ i ] = 0;
		}

		// a row below the first one reached the full width, so the
		// following rows must be narrower
		boolean reduce = false;
		// one of the rows reached the full width
		boolean rect = false;
		// one of the rows has no horizontal segment
		boolean horiz = false;

		// the vertical segment in the last column
		m_4x4[ 3 ] = 2;
		m_4x4[ 7 ] = 2;
		// A row of length n fills columns 4 - n to 3, so length 1 is only the vertical tile; for
		// example, width 3 fills columns 1 to 3.
		switch( shape ) {
			case 2: {
				// The two-row shape puts one full-width row on top or at the bottom at random,
				// forming an L with the vertical pair.
				final int startRow = abs( m_rand.nextInt() ) % 2;
				for( int i = 2; i >= ( 4 - width ); i-- ) {
					m_4x4[ startRow * 4 + i ] = 2;
				}
				break;
			}
			case 3: {
				// three rows, each with a random horizontal segment on the
				// left of the vertical one
				m_4x4[ 11 ] = 2;

				// The first row's length is drawn from 1 to width; horiz marks a row of length 1
				// and rect a full-width row.
				val1 = abs( m_rand.nextInt() ) % width + 1;

				if ( val1 == 1 ) {
					horiz = true;
				} else {
					if ( val1 == width ) {
						rect = true;
					}
					for( int i = 2; i >= ( 4 - val1 ); i-- ) {
						m_4x4[ 0 + i ] = 2;
					}
				}
				
				if ( horiz ) {
					val2 = abs( m_rand.nextInt() ) % width + 1;

					if ( val2 == width ) {
						rect = true;
						reduce = true;
					}

					for( int i = 2; i >= ( 4 - val2 ); i-- ) {
						m_4x4[ 4 + i ] = 2;
					}
				} else if ( rect ) {
					// Once a full row exists, the next row is kept shorter, from 1 to width - 1.
					val2 = abs( m_rand.nextInt() ) % ( width - 1 ) + 1;
					
					if ( val2 == 1 ) {
						horiz = true;
					} else {
						for( int i = 2; i >= ( 4 - val2 ); i-- ) {
							m_4x4[ 4 + i ] = 2;
						}
					}
				} else if ( ( abs( m_rand.nextInt() ) % 2 ) == 0 ) {
					rect = true;
					reduce = true;

					for( int i = 2; i >= ( 4 - width ); i-- ) {
						m_4x4[ 4 + i ] = 2;
					}
				} else {
					horiz = true;
				}
				
				// Without a full row so far, the last row is made full, so every block has at
				// least one full-width row whichever branches ran.
				if ( !rect ) {
					for( int i = 2; i >= ( 4 - width ); i-- ) {
						m_4x4[ 8 + i ] = 2;
					}
					break;
				}
				
				// create the third segment
				if ( horiz ) {
					// After a bare row, the last row gets a random length, shorter than full when
					// the full row is below the first row.
					final int width2;
					if ( reduce ) {
						width2 = abs( m_rand.nextInt() ) 
							% ( width - 1 ) + 1;
					} else {
						width2 = abs( m_rand.nextInt() ) 
							% width + 1;
					}
					for( int i = 2; i >= ( 4 - width2 ); i-- ) {
						m_4x4[ 0 + 8 + i ] = 2;
					}
				}
				break;
			}
			case 4: {
				// four rows, each with a random horizontal segment on the
				// left of the vertical one
				m_4x4[ 11 ] = 2;
				m_4x4[ 15 ] = 2;
				
				// Same scheme over four rows, where the third row may also become the full-width
				// row.
				val1 = abs( m_rand.nextInt() ) % width + 1;

				if ( val1 == 1 ) {
					horiz = true;
				} else {
					if ( val1 == width ) {
						rect = true;
					}
					for( int i = 2; i >= ( 4 - val1 ); i-- ) {
						m_4x4[ 0 + i ] = 2;
					}
				}
								
				if ( rect ) {
					val2 = abs( m_rand.nextInt() ) % ( width - 1 ) + 1;
				} else {
					val2 = abs( m_rand.nextInt() ) % width + 1;

					if ( val2 == width ) {
						rect = true;
						reduce = true;
					}
				}
				
				if ( val2 == 1 ) {
					horiz = true;
				} else {
					for( int i = 2; i >= ( 4 - val2 ); i-- ) {
						m_4x4[ 4 + i ] = 2;
					}
				}

				if ( !horiz && !rect ) {
					if ( ( abs( m_rand.nextInt() ) % 2 ) == 0 ) {
						rect = true;
						reduce = true;
						for( int i = 2; i >= ( 4 - width ); i-- ) {
							m_4x4[ 8 + i ] = 2;
						}
					} else {
						horiz = true;
					}
				} else {
					int val3;
					if ( reduce ) {
						val3 = abs( m_rand.nextInt() ) % ( width - 1 ) + 1;
					} else {
						val3 = abs( m_rand.nextInt() ) % width + 1;
						
						if ( val3 == width ) {
							rect = true;
							reduce = true;
						}
					}

					if ( val3 == 1 ) {
						horiz = true;
					} else {
						for( int i = 2; i >= ( 4 - val3 ); i-- ) {
							m_4x4[ 8 + i ] = 2;
						}
					}
				}
				
				// As with three rows, if no row is full yet, the last row is made full.
				if ( !rect ) {
					for( int i = 2; i >= ( 4 - width ); i-- ) {
						m_4x4[ 12 + i ] = 2;
					}
					break;
				}
				
				if ( horiz ) {
					final int width2;
					if ( reduce ) {
						width2 = abs( m_rand.nextInt() ) 
							% ( width - 1 ) + 1;
					} else {
						width2 = abs( m_rand.nextInt() ) 
							% width + 1;
					}

					for( int i = 2; i >= ( 4 - width2 ); i-- ) {
						m_4x4[ 12 + i ] = 2;
					}
				}
				break;
			}
		}
		
		// Up to ten random positions are tried; if none passes every check, no block is added at
		// this scroll. startRow1 runs from 0 to ROWS - shape, for example 0 to 10 for 14 rows and
		// a four-row block.
		for( int k = 0; k < 10; k++ ) {
			final int startRow1 = 
				abs( m_rand.nextInt() ) % ( ROWS - ( shape - 1 ) );
			
			// check if we can place the new block here
			boolean okCol = true;
			for ( int i = 0; i < shape; i++ ) {
				for ( int j = 0; j < 4; j++ ) {

					// Each pattern cell, and the cells directly above and below it, must be empty
					// in logical column COLUMNS - 8 + j, one column left of the columns filled
					// below.
					int col = ( m_firstColumn 
						+ ( COLUMNS - 3 - 4 - 1 + j ) ) % ( COLUMNS - 3 );
					if ( m_4x4[ i * 4 + j ] == 2 ) {
						if ( m_tileTable[ ( startRow1 + i ) * 
							( COLUMNS - 3 ) + col ] != 0 
							|| ( ( startRow1 + i ) > 0 && m_tileTable[ ( startRow1 
							+ i - 1 ) * ( COLUMNS - 3 ) + col ] != 0 ) 
							|| ( ( startRow1 + i ) < ROWS - 1 && 
									m_tileTable[ ( startRow1 + i + 1 ) * 
									( COLUMNS - 3 ) + col ] != 0 ) ) {
							okCol = false;
							break;
						}
					}
				}
				if ( !okCol ) {
					break;
				}
			}

			// check if it is inbetween of two others
			if ( okCol ) {
				// For each block row this finds the rightmost tile in logical columns 0 to COLUMNS
				// - 5; either no row has one, or every row has it in the same column, which start
				// records.
				int start = -1;
				for ( int i = 0; i < shape; i++ ) {
					boolean found = false;
					for ( int j = COLUMNS - 3 - 1 - 1; j >= 0; j-- ) {
						final int col = 
							( m_firstColumn + j ) % ( COLUMNS - 3 );
						if ( m_tileTable[ ( startRow1 + i ) * 
							( COLUMNS - 3 ) + col ] == 2 ) {
							found = true;
							if ( i == 0 ) {
								start = j;
							} else {
								if ( start != j ) {
									okCol = false;
									break;
								}
							}
							break;
						}
					}
					if ( start >= 0 && !found ){
						okCol = false;
						break;
					}
				}

				// we don't allow the block to be adjacent to another
				if ( okCol && start < 0 ) {
					for( int i = 0; i < 2; i++ ) {
						if ( i == 0 ) {
							if ( startRow1 > 0 ) {
								final int row1 = startRow1 - 1;
								for ( int j = COLUMNS - 3 - 1 - 1; j >= 0; j-- ) {
									final int col = ( m_firstColumn + j ) % ( COLUMNS - 3 );
									if ( m_tileTable[ row1 * ( COLUMNS - 3 ) + col ] == 2 ) {
										okCol = false;
										break;
									}
								}
							} 
						} else {
							if ( okCol && ( startRow1 + shape - 1 ) < ROWS - 1 ) {
								final int row1 = startRow1 + shape - 1 + 1;
								for ( int j = COLUMNS - 3 - 1 - 1; j >= 0; j-- ) {
									final int col = ( m_firstColumn + j ) % ( COLUMNS - 3 );
									if ( m_tileTable[ row1 * ( COLUMNS - 3 ) + col ] == 2 ) {
										okCol = false;
										break;
									}
								}
							}

						}
						if ( !okCol ) {
							break;
						}
					}
				}

				// if it is a L-block make sure it will be alone on its row
				if ( okCol && shape == 2 && start >= 0 ) {
					for( int i = 0; i < 2; i++ ) {
						if ( i == 0 ) {
							if ( startRow1 > 0 ) {
								final int row1 = startRow1 - 1;
								for ( int j = COLUMNS - 3 - 1 - 1; j >= 0; j-- ) {
									final int col = ( m_firstColumn + j ) % ( COLUMNS - 3 );
									if ( m_tileTable[ row1 * ( COLUMNS - 3 ) + col ] == 2 ) {
										if ( j != start ) {
											okCol = false;
											break;
										}
									}
								}
							}
						} else { 
							if ( okCol && ( startRow1 + shape - 1 ) < ROWS - 1 ) {
								final int row1 = startRow1 + shape - 1 + 1;
								for ( int j = COLUMNS - 3 - 1 - 1; j >= 0; j-- ) {
									final int col = ( m_firstColumn + j ) % ( COLUMNS - 3 );
									if ( m_tileTable[ row1 * ( COLUMNS - 3 ) + col ] == 2 ) {
										if ( j != start ) {
											okCol = false;
											break;
										}
									}
								}
							}
						}
						if ( !okCol ) {
							break;
						}
					}
				}
			} 

			if ( okCol ) {
				// check that no flying shot is near the new block
				for( int i = 0; i < 2; i++ ) {
					Shot shot = m_shotTable[ i ];
					// Rejects the position when an active shot is at or beyond (COLUMNS - width -
					// 2) tile widths and between two rows above the block and its bottom edge; for
					// example, 16 columns and width 3 give 11 tile widths.
					if ( shot.getX() < WIDTH 
						&& shot.getX() >= 
							( ( COLUMNS - width ) * TILE_WIDTH - 2 * TILE_WIDTH )
						&& shot.getY() >= ( startRow1 * TILE_HEIGHT - 2 * TILE_HEIGHT )
						&& shot.getY() <= ( startRow1 + shape ) * TILE_HEIGHT ) {
						okCol = false;
						break;
					}
				}
			}
				
			if ( okCol ) {
				// place the block
				for ( int i = 0; i < shape; i++ ) {
					for ( int j = 0; j < 4; j++ ) {
						if ( m_4x4[ i * 4 + j ] == 2 ) {
							// Writes the pattern into the last four logical columns, COLUMNS - 7
							// to COLUMNS - 4.
							int col = ( m_firstColumn 
								+ ( COLUMNS - 3 - 4 + j ) ) % ( COLUMNS - 3 );
							m_tileTable[ ( startRow1 + i ) 
								* ( COLUMNS - 3 ) + col ] = 2;
						}
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Tests whether the tiles starting at the given column and row form
	 * the outline of a closed rectangle and, if so, marks them for removal
	 * and adds the points.
	 */
	private void testBlockForm( int columnStart, int row ) {
		
		final int COLUMNS = m_config.getHorizontalTileCount();
		final int ROWS = m_config.getVerticalTileCount();
				
		// test for block in vertical direction
		boolean ok = true;
		
		// columnStart is a screen column, so its logical column is columnStart - 3; startX keeps
		// it for the bounding box at the end.
		int columnEnd = columnStart;
		final int startX = columnStart;
		int col = ( m_firstColumn + columnStart - 3 ) % ( COLUMNS - 3 );

		int startY = row;
		int col2 = 
			( col == 0 ) ? ( COLUMNS - 3 - 1 ) : ( col - 1 );
		// Walks up the left edge to the top-left corner; a tile to the left of any cell passed
		// fails the shape. Logical column 0 is exempt, because its physical left neighbour wraps
		// round to the last logical column.
		while ( startY != 0 
			&& m_tileTable[ ( startY - 1 ) * ( COLUMNS - 3 ) + col ] == 2 ) {
			startY--;
			if ( col != m_firstColumn 
				&& m_tileTable[ startY * ( COLUMNS - 3 ) + col2 ] 
				                == 2 ) {
				ok = false;
				break;
			}
		}
		
		if ( ok ) {
			int row2 = startY;
			// col3 is the physical index of the last logical column, which the top edge may not
			// wrap past.
			int col3 = 
				( m_firstColumn == 0 ) ? ( COLUMNS - 3 - 1 ) 
					: ( m_firstColumn - 1 );
					
			// Walks right along the top edge; a tile above any cell passed fails the shape.
			while( true ) {				
				final int col4 = ( col + 1 ) % ( COLUMNS - 3 );
				
				if ( col != col3 && m_tileTable[ startY * ( COLUMNS - 3 ) 
				   + col4 ] == 2 ) {
					col = col4;
					columnEnd++;
					
					if ( startY != 0 
						&& m_tileTable[ ( startY - 1 ) * ( COLUMNS - 3 ) 
                                      + col ] == 2 ) {
						ok = false;
						break;
					}
				} else {
					break;
				}
			}
			
			if ( ok ) {
				int endY = startY;
				col3 = 
					( m_firstColumn == 0 ) ? ( COLUMNS - 3 - 1 ) 
					: ( m_firstColumn - 1 );
				// Walks down the right edge; a tile to the right of any cell passed fails the
				// shape, unless the edge is in the last column.
				while ( true ) {
					if ( startY == ROWS - 1 ) {
						break;						
					} else if ( m_tileTable[ ( startY + 1 ) 
					              * ( COLUMNS - 3 ) + col ] == 2 ) {
						startY++;
						if ( col == col3 ) {
							continue;
						}
						int col4 = ( col + 1 ) % ( COLUMNS - 3 );
						if ( m_tileTable[ startY * ( COLUMNS - 3 ) 
						    + col4 ] == 2 ) {
							ok = false;
							break;
						}
					} else {
						break;
					}
				}
				if ( ok ) {
					endY = startY;
					col3 = col;
					// Walks left along the bottom edge, no further than logical column 0; a tile
					// below any cell passed fails the shape.
					while ( true ) {
						col2 = 
							( col3 == 0 ) ? ( COLUMNS - 3 - 1 ) 
							: ( col3 - 1 );	
						if ( col3 == m_firstColumn ) {
							break;
						} else if ( m_tileTable[ startY * ( COLUMNS - 3 ) 
                                      + col2 ] == 2 ) {
							col3 = col2;
							if ( startY != ROWS - 1 ) {
								if ( m_tileTable[ ( startY + 1 ) * ( COLUMNS - 3 ) 
                                                + col2 ] == 2 ) {
									ok = false;
									break;
								}
							}
						} else {
							break;
						}
					}
					
					if ( ok ) {
						col = col3;
						
						// the bottom edge must end at the starting column,
						// then its left edge must lead back up to the 
						// starting row
						if ( col != ( m_firstColumn + startX - 3 ) 
							% ( COLUMNS - 3 ) ) {
							ok = false;
						} else {
							col2 = 
								( col == 0 ) ? ( COLUMNS - 3 - 1 ) : ( col - 1 );
							// Climbs the left edge back to the start row; reaching row 0 first, a
							// gap, or a tile on the left fails the shape.
							while ( true ) {
								if ( startY == row ) {
									break;
								} else if ( startY == 0 ) {
									ok = false;
									break;
								} else {
									if ( m_tileTable[ ( startY - 1 ) * ( COLUMNS - 3 ) 
                                                    + col ] == 2 ) {
										startY--;
										if ( col != m_firstColumn 
											&& m_tileTable[ startY * ( COLUMNS - 3 ) 
                                                    + col2 ] == 2 ) {
											ok = false;
											break;
										}
									} else {
										ok = false;
										break;
									}
								} 
							}
						}
						
						if ( ok ) {
							// finally we have a closed rectangle of blocks
							m_cumulativeTime2 = 0;
							// Each closure restarts m_cumulativeTime2, which lengthens an
							// animation already running; the blink phase restarts only when no
							// animation was running.
							if ( !m_animate ) {
								m_animate = true;
								m_frame = 0;
								m_cumulativeTime3 = 0;
							}

							// remove the blocks and add the points
							int points = 10;
							// Every tile in the bounding box, edge or interior, is marked 4 and
							// scores 10, 11, 12 and so on: a 3 by 3 outline of 8 tiles scores 10 +
							// 11 + ... + 17 = 108.
							int cumPoints = 0;
							
							for( int i = row2; i <= endY; i++ ) { 
								for( int j = startX; j <= columnEnd; j++ ) {
									int col4 = ( m_firstColumn 
										+ j - 3 ) % ( COLUMNS - 3 ); 
									if ( m_tileTable[ i 
										* ( COLUMNS - 3 ) + col4 ] == 2 ) {
										m_tileTable[ i * 
											( COLUMNS - 3 ) + col4 ] = 4;
										cumPoints += points;
										points++;
										
										// j is a screen column here, so j times the tile width
										// already includes the launcher columns.
										drawTransparentTile( m_graphics, 
											j * m_config.getTileWidth(), 
											i * m_config.getTileHeight(), 2 );
									}
								}
							}
							
							m_score += cumPoints;
							m_blockPoints = cumPoints; 
							m_showBlockPoints = true;
							m_cumulativeTime4 = 0;
							
							Sounds.playRemoveArea();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Tests the shot against the board at its current position: the top row, then the bottom row
	 * for two-high shapes. A hit on a tile writes that row's cells into the table just left of the
	 * tile and checks for a closed rectangle; a hit on a tile being removed stops that row without
	 * either. Returns true when the whole shot has stopped and is parked at X = WIDTH; when only
	 * one row hit, the shot shrinks to its other row, keeps flying, and false is returned.
	 */
	private boolean testCollision( Shot shot ) {
		
		final int WIDTH = m_config.getWidth();
		final int TILE_WIDTH = m_config.getTileWidth();
		final int TILE_HEIGHT = m_config.getTileHeight();
		final int COLUMNS = m_config.getHorizontalTileCount();
		
		boolean found = false;
		boolean found2 = false;
		boolean testForm = true;
		
		final byte type = shot.getShot();
		final byte rotation = shot.getRotation();
		
		// tempCol is the screen column holding the rightmost pixel of a two-wide top row: with
		// tile width 8, x = 24 gives 31 / 8 + 1 = 4 (columns 3 and 4), and x = 25 gives 5.
		// tempCol2 is that row's width in tiles.
		int tempCol = ( shot.getX() + TILE_WIDTH - 1 ) / TILE_WIDTH + 1;
		final int tempRow = shot.getY() / TILE_HEIGHT;
		
		int tempCol2 = 2;

		if ( type == 3 || 
			( type == 2 && ( rotation == 0 || rotation == 2 ) )
			|| ( type == 1 && rotation == 0 ) ) {
			tempCol--;
			tempCol2 = 1;
		}
		
		// check the top left corner, there is a case that this is not sufficient
		if ( tempCol < COLUMNS ) {
			final int temp = 
				( m_firstColumn + tempCol - 3 ) % ( COLUMNS - 3 );
			if ( m_tileTable[ tempRow * ( COLUMNS - 3 )
				+ temp] == 2 ) {
				found = true;
				// Cells are written only when they land at screen column 3 or beyond; temp2 is the
				// physical column tempCol2 to the left of the hit tile, wrapped round the ring.
				if ( tempCol > 2 + tempCol2 ) {
					int temp2;
					if ( tempCol2 == 1 ) {
						temp2 = ( temp == 0 ) ? ( COLUMNS - 3 - 1 ) 
							: ( temp - 1 );
					} else {
						temp2 = ( temp == 1 ) ? ( COLUMNS - 3 - 1 ) 
							: ( ( temp == 0 ) ? COLUMNS - 3 - 2
							: ( temp - 2 ) );
					}
					// the horizontal shot does not add to the matrix
					if ( type != 1 || rotation != 3 ) {
						m_tileTable[ tempRow * ( COLUMNS - 3 )
							+ temp2 ] = 2; 
					}
					
					temp2 = ( temp2 + 1 ) % ( COLUMNS - 3 );
					if ( tempCol2 == 2 ) {
						m_tileTable[ tempRow * ( COLUMNS - 3 )
							+ temp2 ] = 2;
					}
				}
			// we will not count a block already being removed as collided
			} else if ( m_tileTable[ tempRow * ( COLUMNS - 3 )
                 + temp ] == 4 ) {
				found = true;
				testForm = false;
			}
		}
		
		// check the lower wing of 2x2 shot
		int lowCol2 = 2;

		// Same procedure for the bottom row, skipped for one-high shapes; upright type 2 and type
		// 1 at rotation 1 have a one-tile bottom row.
		int lowCol = ( shot.getX() + TILE_WIDTH - 1 ) / TILE_WIDTH + 1;
		final int lowRow = tempRow + 1;
		
		if ( !( type == 3 || 
				( type == 2 && ( rotation == 1 || rotation == 3 ) ) ) ) {

			if ( ( type == 2 && ( rotation == 0 || rotation == 2 ) )
					|| ( type == 1 && rotation == 1 ) ) {
				lowCol--;
				lowCol2 = 1;
			}
			
			// check the top left corner, there is a case that this is not 
			// sufficient
			if ( lowCol < COLUMNS ) {
				final int temp = 
					( m_firstColumn + lowCol - 3 ) % ( COLUMNS - 3 );
				if ( m_tileTable[ lowRow * ( COLUMNS - 3 )
					+ temp] == 2 ) {
					found2 = true;
					if ( lowCol > 2 + lowCol2 ) {
						int temp2;
						if ( lowCol2 == 1 ) {
							temp2 = ( temp == 0 ) ? ( COLUMNS - 3 - 1 ) 
								: ( temp - 1 );
						} else {
							temp2 = ( temp == 1 ) ? ( COLUMNS - 3 - 1 ) 
								: ( ( temp == 0 ) ? COLUMNS - 3 - 2 
								: ( temp - 2 ) );
						}
						// Type 1 at rotation 2 has only the bottom-right cell, so its left cell is
						// not written.
						if ( type != 1 || rotation != 2 ) {
							m_tileTable[ lowRow * ( COLUMNS - 3 )
								+ temp2 ] = 2;
						}
						temp2 = ( temp2 + 1 ) % ( COLUMNS - 3 );
						if ( lowCol2 == 2 ) {
							m_tileTable[ lowRow * ( COLUMNS - 3 )
								+ temp2 ] = 2;
						}
					}
				// we will not count a block already being removed as collided
				} else if ( m_tileTable[ lowRow * ( COLUMNS - 3 )
	                 + temp ] == 4 ) {
					found2 = true;
					testForm = false;
				}
			}
		} 

		
		if ( found && found2 ) {
			// both parts collided, the shot stops here
			if ( testForm ) {
				// Only the top row is tested for a rectangle before the shot is parked.
				testBlockForm( tempCol - tempCol2, tempRow );
			}
			shot.setX( WIDTH );
			return true;
		} else if ( found ) {
			if ( testForm ) {
				// For type 1 at rotation 3 the stuck top cell is the right-hand one, so the
				// rectangle test starts one column further right.
				if ( type == 1 && rotation == 3 ) {
					testBlockForm( tempCol - tempCol2 + 1, tempRow );
				} else {
					testBlockForm( tempCol - tempCol2, tempRow );
				}
			}

			// One-high shapes have nothing left and stop. Otherwise the shot goes on as its bottom
			// row, one row down: a single tile for upright type 2 and type 1 at rotation 1, a
			// single tile one column right for type 1 at rotation 2, and a lying type 2 for the
			// rest.
			if ( type == 3 ||
				( type == 2 && ( rotation == 1 || rotation == 3 ) ) ) {
				shot.setX( WIDTH );
				return true;
			} else {
				if ( type == 2 || ( type == 1 && rotation == 1 ) ) {
					shot.setShot( (byte) 3 );
					shot.setY( shot.getY() + TILE_HEIGHT );
				} else if ( type == 1 && rotation == 2 ) {
					shot.setShot( (byte) 3 );
					shot.setX( shot.getX() + TILE_WIDTH );
					shot.setY( shot.getY() + TILE_HEIGHT );
				} else {
					shot.setShot( (byte) 2 );
					shot.setRotation( (byte) 1 );
					shot.setY( shot.getY() + TILE_HEIGHT );
				}
			}
		} 
		if ( found2 ) {
			if ( testForm ) {
				if ( type == 1 && rotation == 2 ) {
					testBlockForm( lowCol - lowCol2 + 1, lowRow );
				} else {
					testBlockForm( lowCol - lowCol2, lowRow );
				}			
			}
			
			// Bottom-only hit: the shot goes on as its top row at the same height, as a single
			// tile (one column right for type 1 at rotation 3) or as a lying pair.
			if ( ( type == 2 && ( rotation == 0 || rotation == 2 ) ) 
				|| ( type == 1 && rotation == 0 ) ) {
				shot.setShot( (byte) 3 );
			} else if ( type == 1 && rotation == 3 ) {
				shot.setShot( (byte) 3 );
				shot.setX( shot.getX() + TILE_WIDTH );
			} else {
				shot.setShot( (byte) 2 );
				shot.setRotation( (byte) 1 );
			}
		}
		
		return false;
	}
	
	/**
	 * Draws the four types that follow m_currentShot in the ring of five, left to right: with
	 * m_currentShot at 3 they are slots 4, 0, 1 and 2.
	 */
	private void drawNextShots( Graphics g ) {
		int x = m_config.getShotsX();
		
		for( int i = 0, j = m_currentShot; i < 4; i++ ) {
			j = ++j % 5;
			g.drawImage( m_shots[ m_shotRow[ j ] ], x, 
				m_config.getShotsY(), Graphics.TOP | Graphics.LEFT);
			x += m_config.getShotsXShift();
		}
	}
	
	
	/**
	 * Draws num right-aligned so that its last digit ends at x, moving one digit width left for
	 * each digit; 0 still draws one digit, and a negative value gets m_numbers[11] before its
	 * digits. For 305, the digits 5, 0 and 3 go at x - w, x - 2w and x - 3w.
	 */
	private void drawNumber( Graphics g, int x, int y, int num ) {
		
		int width = m_config.getNumberWidth();
		boolean neg = false;
		if ( num < 0 ) {
			neg = true;
			num = -num;
		}
		do {
			x = x - width;
			g.drawImage( m_numbers[ num % 10 ], x, y, Graphics.TOP | Graphics.LEFT);
			num /= 10;			
		} while ( num > 0 );
		
		if ( neg ) {
			g.drawImage( m_numbers[ 11 ], x - width, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	// checks if the current "empty" shot will collide with flying
	// shots. It is used to draw our target better in those cases
	private void drawShadowBlock( Graphics g ) {

		final int TILE_WIDTH = m_config.getTileWidth();
		final int TILE_HEIGHT = m_config.getTileHeight();
		final int COLUMNS = m_config.getHorizontalTileCount();
		final int WIDTH = m_config.getWidth();
		
		// firstBlock and secondBlock say whether markers may be drawn for the launcher's top row
		// (Y) and bottom row (Y + 1); a flying shot with cells in a row suppresses that row's
		// marker. Only exact pixel matches of the shot's Y count.
		boolean firstBlock = true;
		boolean secondBlock = true;
		
		for( int i = 0; i < 2; i++ ) {
			final Shot shot = m_shotTable[ i ];
			final byte type, rotation;
			
			if ( shot.getX() < WIDTH ) {
				type = shot.getShot();
				rotation = shot.getRotation();
			} else {
				continue;
			}
			
			// check if the shot is in the first row
			if ( shot.getY() == ( ( m_currentShotY - 1 ) * TILE_HEIGHT ) ) {
				if ( type != 3 && 
					( type != 2 || ( rotation != 1 && rotation != 3 ) ) ) {
					firstBlock = false;
				}
			} else {
				if ( shot.getY() == ( m_currentShotY * TILE_HEIGHT ) ) {
					firstBlock = false;
					if ( type != 3 && 
						( type != 2 || ( rotation != 1 && rotation != 3 ) ) ) {
						secondBlock = false;
					}
				} else if ( shot.getY() == ( ( m_currentShotY + 1 ) 
					* TILE_HEIGHT ) ) {
					secondBlock = false;
				}
			}
		}
		

		// col stays at the last screen column for an empty row. Otherwise it becomes the screen
		// column just left of the row's first tile, or -1 when the first occupied cell is being
		// removed.
		int col = COLUMNS - 1, i;
		
		if ( firstBlock ) {
			
			for( i = 0; i < COLUMNS - 3; i++ ) {
				final int col2 = ( m_firstColumn + i ) % ( COLUMNS - 3 );
				if ( m_tileTable[ m_currentShotY * ( COLUMNS - 3 ) + 
                                      col2 ] != 0 ) {
					col = -1;
					if ( m_tileTable[ m_currentShotY * ( COLUMNS - 3 ) + 
                                      col2 ] == 2 ) {
						col = i + 3 - 1;
					}
					break;
				}
			}
	
			// A marker is drawn only on the board, at screen column 3 or beyond, plus a second one
			// to its left when the current shape's top row is two tiles wide.
			if ( col >= 3 ) {
				drawTransparentTile( g, col * TILE_WIDTH, m_currentShotY * 
                                     TILE_HEIGHT, 3 );
			}
			if ( ( m_shotRow[ m_currentShot ] == 2 && 
                   ( m_rotation == 1 || m_rotation == 3 ) ) ||
			    ( m_shotRow[ m_currentShot ] == 1 && 
                  ( m_rotation == 1 || m_rotation == 2 ) ) || 
			    m_shotRow[ m_currentShot ] == 0 ) {
				if ( col >= 4 ) {
					drawTransparentTile( g, ( col - 1 ) * TILE_WIDTH, m_currentShotY 
                                         * TILE_HEIGHT, 3 );
				}				
			}
		}
		
		col = COLUMNS - 1;
		
		// The bottom-row marker applies only to two-high shapes, with a second tile added when
		// their bottom row is two wide.
		if ( secondBlock && m_shotRow[ m_currentShot ] != 3 && ( 
				m_shotRow[ m_currentShot ] != 2 || 
					( m_rotation != 1 && m_rotation != 3 ) ) ){
			for( i = 0; i < COLUMNS - 3; i++ ) {
				final int col2 = ( m_firstColumn + i ) % ( COLUMNS - 3 );
				if ( m_tileTable[ ( m_currentShotY + 1 ) * ( COLUMNS - 3 ) + 
                                       col2 ] != 0 ) {
					col = -1;
					if ( m_tileTable[ ( m_currentShotY + 1 ) * ( COLUMNS - 3 ) + 
                                       col2 ] == 2 ) {
						col = i + 3 - 1;
					}
					break;
				}
			}
	
			if ( col >= 3 ) {
				drawTransparentTile( g, col * TILE_WIDTH, m_currentShotY * 
                                     TILE_HEIGHT + TILE_HEIGHT, 3 );
			}
			if ( ( m_shotRow[ m_currentShot ] == 1 &&
                   ( m_rotation == 0 || m_rotation == 3 ) ) 
			    || m_shotRow[ m_currentShot ] == 0 ) {
				if ( col >= 4 ) {
					drawTransparentTile( g, ( col - 1 ) * TILE_WIDTH, m_currentShotY 
                                         * TILE_HEIGHT + TILE_HEIGHT, 3 );
				}
			}
		} 		
		
	}
	
	/**
	 * Shows tile number tile by clipping to one tile at the board offset and drawing the strip
	 * shifted left by that many tile widths: with width 8, tile 2 draws the strip 16 pixels left,
	 * so its pixels 16 to 23 show. The clip is left set, so the next full-size drawing must reset
	 * it.
	 */
	private void drawTransparentTile( Graphics g, int x, int y, int tile ) {
		final int w = 0;
		final int h = 0;
		final int TILE_WIDTH = m_config.getTileWidth();
		final int TILE_HEIGHT = m_config.getTileHeight();
		int clipX = x + m_config.getTopLeftX();
		int clipY = y + m_config.getTopLeftY();
		g.setClip( clipX, clipY, TILE_WIDTH + w, TILE_HEIGHT + h );
		g.drawImage( m_tiles, clipX - TILE_WIDTH * tile, clipY, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Draws a shot of type 0 to 3 at a pixel position using tile 2. Type 0 is a 2 by 2 square;
	 * type 1 is an L of three tiles whose missing corner is top-right, bottom-right, bottom-left
	 * and top-left for rotations 0 to 3; type 2 is a pair, upright for rotations 0 and 2 and lying
	 * for 1 and 3; type 3 is a single tile. The cell checks in keyPressed2, testCollision and
	 * drawShadowBlock assume these shapes.
	 */
	private void drawShot( Graphics g, int x, int y, int type, int rotation ) {
		
		final int TILE_WIDTH = m_config.getTileWidth();
		final int TILE_HEIGHT = m_config.getTileHeight();
		
		switch ( type ) {
			case 0: {
				drawTransparentTile( g, x, y, 2 );		
				drawTransparentTile( g, x + TILE_WIDTH, y, 2 );
				drawTransparentTile( g, x, y + TILE_HEIGHT, 2 );
				drawTransparentTile( g, x + TILE_WIDTH, y + TILE_HEIGHT, 2 );
				break;
			}
			case 1: {
				switch ( rotation ) {
					case 0: {
						drawTransparentTile( g, x, y, 2 );		
						drawTransparentTile( g, x, y + TILE_HEIGHT, 2 );
						drawTransparentTile( g, x + TILE_WIDTH, y + TILE_HEIGHT, 2 );
						break;
					}
					case 1: {
						drawTransparentTile( g, x, y, 2 );		
						drawTransparentTile( g, x + TILE_WIDTH, y, 2 );
						drawTransparentTile( g, x, y + TILE_HEIGHT, 2 );
						break;
					}
					case 2: {
						drawTransparentTile( g, x, y, 2 );		
						drawTransparentTile( g, x + TILE_WIDTH, y, 2 );
						drawTransparentTile( g, x + TILE_WIDTH, y + TILE_HEIGHT, 2 );
						break;
					}
					case 3: {
						drawTransparentTile( g, x + TILE_WIDTH, y, 2 );		
						drawTransparentTile( g, x, y + TILE_HEIGHT, 2 );
						drawTransparentTile( g, x + TILE_WIDTH, y + TILE_HEIGHT, 2 );
						break;
					}
				}
				break;
			}
			case 2:	{
				
				if ( rotation == 0 || rotation == 2 ) {
					drawTransparentTile( g, x, y, 2 );		
					drawTransparentTile( g, x, y + TILE_HEIGHT, 2 );
				} else {
					drawTransparentTile( g, x, y, 2 );		
					drawTransparentTile( g, x + TILE_WIDTH, y, 2 );
				}
				break;
			}
			case 3: {
				drawTransparentTile( g, x, y, 2 );
				break;
			}
		}
	}
	
	/**
	 * Resets the clip to the whole buffer and draws the end background, which covers the previous
	 * end-animation frame.
	 */
	private void drawBackground( Graphics g ) {
		final int WIDTH = m_config.getWidth();
		final int HEIGHT = m_config.getHeight();
		
		g.setClip( 0, 0, WIDTH, HEIGHT );

		g.drawImage( m_endbg, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Uses the large bold proportional system font, drawing a black copy offset by 2 pixels under
	 * the near-white text.
	 */
	private void drawText( Graphics g, String text, int x, int y, int anchor ) {		
		Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
			Font.SIZE_LARGE );
		g.setFont( font );
		// draw the shadow 2 pixels right and below the text
		g.setColor( 0, 0, 0 );
		g.drawString( text, x + 2, y + 2, anchor );
		// draw the text in white
		g.setColor( 250, 250, 250 );
		g.drawString( text, x, y, anchor );
	}
}
