/*
 * Runs one race of a pseudo-3D road game on a 128-pixel canvas, for one player or for two players
 * over the midlet's link. onFrame moves a state machine (ready, countdown, timing, coasting,
 * finished, submit, quit) forward at most once per 10 ms tick. Each tick it interpolates road
 * curvature from trackProfile, steers the car and moves the roadside cars, and drawGame then draws
 * the road from projection tables built once in buildTables. Sprites are rebuilt from packed
 * resources into in-memory PNG images. initCommands must run before start, because it allocates
 * the arrays that resetRace and loadState fill. Checkpoint splits are compared with stored best
 * times or with the opponent's times, which arrive through setCheckpoint, and a race in progress
 * is saved to and restored from a record store.
 */
package com.nokia.mid.appl.bluetoothrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BeachRacerGameMode extends TimedCanvas
{
	//
	// Constants
	//

	// Game states
	private final int STATE_READY				= 0;
	private final int STATE_COUNTDOWN			= 1;
	/**
	 * STATE_TIMING runs the clock and the engine. STATE_DRIVING is set at the finish line and only
	 * lets the car coast to a stop, because onFrame adds elapsed time to raceTime only in the
	 * timing case.
	 */
	private final int STATE_TIMING				= 2;
	private final int STATE_DRIVING				= 3;
	private final int STATE_FINISHED			= 4;
	private final int STATE_SUBMIT				= 5;
	private final int STATE_QUIT				= 6;

	// Constants
	private final int COUNTDOWN_ONE_TIME		= 600;
	/**
	 * Together with COUNTDOWN_ONE_TIME these are stateTimer thresholds in milliseconds: past 600
	 * one start light shows, past 1200 two, and past 1800 the third lights and the race clock
	 * starts.
	 */
	private final int COUNTDOWN_TWO_TIME		= 1200;
	private final int COUNTDOWN_THREE_TIME		= 1800;
	/**
	 * Milliseconds the finish view stays up before the score is recorded, and how long the results
	 * screen shows before the race quits.
	 */
	private final int FINISHED_TIME				= 2000;
	private final int SUBMIT_TIME				= 6000;

	/**
	 * On and off times passed to Feedback.vibrate when the player hits a roadside car.
	 */
	private final int FEEDBACK_ON_TIME			= 100;
	private final int FEEDBACK_OFF_TIME			= 100;

	private final int HUD_LINES					= 3;
	/**
	 * Milliseconds that a checkpoint's HUD lines stay on screen, counted down through hudTimer.
	 */
	private final int HUD_DISPLAY_TIME			= 2000;
	/**
	 * Nine matches the profile points at 2000, 4000 up to 18000 where onFrame fires a checkpoint;
	 * 20000 is the finish.
	 */
	private final int BEST_CHECK_POINTS			= 9;
	/**
	 * Screen point that every projected x and y is offset from, so a point at lateral 0 draws at
	 * column 64.
	 */
	private final int ROAD_X_CENTER				= 64;
	private final int ROAD_Y_CENTER				= 54;

	private final int MAX_CARS					= 7;
	private final int MAX_SCROLL_STEP			= 7;
	/**
	 * A car is drawn and moved only while 0 < dist < 200, in distance>>2 units. This also keeps
	 * 3*dist inside farTrack's 600 entries.
	 */
	private final int SHOW_ONLY_CARS			= 200;
	/**
	 * Lateral start offset for each player in a two-player race; the server starts at +200 and the
	 * client at -200.
	 */
	private final int CHLLENGER_OFFSET			= 200;
	/**
	 * Lateral bands, measured from the player to a close car, that updateOpponents uses to decide
	 * between a head-on slowdown, a side push of COLLISION_CORRECTION, or nothing.
	 */
	private final int COLLISION_THRESHOLD		= 250;
	private final int CLOSE_THRESHOLD			= 100;
	private final int COLLISION_SPEED			= 8;
	private final int COLLISION_CORRECTION		= 50;
	private final int COLLISION_SIDE_THRESHOLD	= 120;

	//
	// Member Variables
	//

	int[]			bestCheckpoints;
	/**
	 * Split times in milliseconds per checkpoint, with -1 for one not yet reached. Own splits are
	 * kept here, opponentCheckpoints are filled by setCheckpoint, and bestCheckpoints by
	 * recordScore or loadState.
	 */
	int[]			checkpointTimes;
	int[]			opponentCheckpoints;
	private int		lastTick;
	private int		stateTimer;
	private boolean	updated;
	private boolean	throttleEnabled;
	private boolean	brakeHeld;
	private boolean	leftHeld;
	private boolean	rightHeld;
	/**
	 * Holds -1 until start sets STATE_READY or loadState restores a saved value; onFrame's switch
	 * throws on any value outside the seven states.
	 */
	private int		state;
	/**
	 * Kept equal to -lateralOffset, so the world is drawn shifted opposite to the car while the
	 * player sprite stays at column 64.
	 */
	private int		cameraOffset;
	/**
	 * Even index of the current trackProfile pair. segmentProgress grows by speed>>1 per tick, and
	 * four progress units make one profile unit.
	 */
	private int		segmentIndex;
	private int		segmentProgress;
	/**
	 * Player's sideways position; beyond ±512 the car is off the road, and it is clamped to ±1280.
	 */
	private int		lateralOffset;
	/**
	 * steerInput ramps in steps of one between -6 and 6; steerFrame turns it into a player sprite
	 * index from 0 to 6.
	 */
	private int		steerInput;
	private int		steerFrame;
	/**
	 * Grows by speed>>1 per tick; distance>>2 is the unit for road rows (10 per row) and for car
	 * distances.
	 */
	private int		distance;
	private int		speed;
	private int		skidding;
	private int		opponentOffset;
	private int		opponentSpeed;
	private int		centerFrame;
	private int		opponentDistance;
	private int		opponentState;
	/**
	 * The opponent's finish time from setCheckpoint, or -1 until it arrives.
	 */
	int				finishTime;
	/**
	 * Current bend of the road, interpolated from trackProfile; positive and negative values bend
	 * opposite ways.
	 */
	private int		curvature;
	private int		backgroundOffset;
	private int		startLights;
	/**
	 * Road row for which drawRoad last filled a roadRows slot, so each new row is filled once.
	 */
	private int		lastRowIndex;
	private int		tickCount;
	private int		lastFlashTick;
	private int		raceTime;
	private int		scrollStep;
	private int		scrollStepTimer;
	private int		skidFrame;
	private int		accelTimer;
	private int		idleCounter;
	/**
	 * Offset into obstacleSpawns of the next (id, type, offset) triple; it moves on by 3 for each
	 * triple used.
	 */
	private int		obstacleIndex;
	int				checkpointIndex;
	/**
	 * Pairs of (distance, curvature). Every segment is 500 units long and the last pair at 20000
	 * marks the finish.
	 */
	private int[]	trackProfile;
	/**
	 * Ring of 32 (kind, lateral offset) pairs, indexed by (row & 0x1f)*2. Kind 0 draws nothing,
	 * and 1, 3, 5, 6 and 7 select a roadside sprite or the start gate.
	 */
	private int[]	roadRows;
	/**
	 * Distance, lateral speed and lateral offset of the MAX_CARS roadside cars, allocated in
	 * initCommands and set by resetRace.
	 */
	private int[]	objectDistances;
	private int[]	objectSpeed;
	private int[]	objectOffsets;

	/**
	 * Indices used below: 0..6 are player steer frames, 7..11 are car sizes, 12 onward are road
	 * edge strips, 26..27 are skids, 28 is the gate, 29 is a light, and 30, 40, 45, 50 and 55 are
	 * bases of object and post sets offset by row type.
	 */
	private Image[]	trackSprites;			// track.sum
	/**
	 * drawTime uses entries 14..23 as digits 0..9, and drawSpeedBar uses entry 27.
	 */
	private Image[]	statusSprites;			// statusbar.sum
	private Image	backgroundImage;		// background.png
	private Image	endImage;				// end.png
	private Font	hudFont;

	/**
	 * swayOffset bounces between about -1000 and 1000 in steps of 15, and swayDirection flips at
	 * each bound.
	 */
	private int		swayOffset;
	private int		swayPhase;
	private int		swayDirection;

	private final int	timeLimit;
	/**
	 * Three text lines drawn over the race or results view; null hides them.
	 */
	String[] hudLines;
	/**
	 * Milliseconds left for the checkpoint lines, or -1 when no countdown is running.
	 */
	int hudTimer;
	boolean finishHud;

	private int		chunkTypeHeader;
	private int		chunkTypePalette;
	private int		chunkTypeTransparency;
	private int		chunkTypePixels;
	private int		chunkTypeEnd;

	// Image stream variables
	private	int[]	crcTable;
	/**
	 * Scratch buffer and write position shared by loadImages and writeChunk while one sprite image
	 * is assembled.
	 */
	private byte[]	pngBuffer;
	private int		writeOffset;
	/**
	 * IHDR payload reused for every sprite; loadImages overwrites only the width and height words.
	 */
	private byte[]	headerData;

	/**
	 * Projection tables from buildTables: nearTrack has 4 ints per row from the horizon toward the
	 * player, and farTrack has 3 ints per entry from the player outward.
	 */
	private int[]	nearTrack;
	private int[]	farTrack;
	/**
	 * Rectangle of each road band filled by drawRoad, stored by drawn row index.
	 */
	private	int[]	rowX;		
	private	int[]	rowY;		
	private	int[]	rowWidth;
	private	int[]	rowHeight;
	/**
	 * 8400 ints of (id, type, offset) triples that drawRoad uses up as new rows come into view.
	 */
	private	int[]	obstacleSpawns;
	/**
	 * Steering strength per speed>>1 step, read by updateDriving.
	 */
	private	int[]	steerGain;
	/**
	 * Set each driving tick when lateralOffset is beyond ±512; it lowers the speed cap and
	 * triggers vibration.
	 */
	private	boolean	offRoad;

	//
	// Game Mode Implementation
	//

	public BeachRacerGameMode()
	{				
		// Arrays sized by MAX_CARS or BEST_CHECK_POINTS stay null here and are allocated in
		// initCommands.
		lastTick			= 0;	
		stateTimer			= 0;				
		segmentIndex		= 0;			
		segmentProgress		= 0;		
		lateralOffset		= 0;
		steerInput			= 0;				
		steerFrame			= 0;						
		distance			= 0;					
		speed				= 0;					
		skidding			= 0;						
		opponentOffset		= 0;			
		opponentSpeed		= 0;				
		centerFrame			= 0;				
		opponentDistance	= 0;						
		opponentState		= 0;			
		finishTime			= -1;			
		curvature			= 0;				
		backgroundOffset	= 0;					
		startLights			= 0;					
		lastRowIndex		= 0;				
		tickCount			= 0;				
		lastFlashTick		= -1;					
		raceTime			= 0;
		scrollStep			= 0;
		scrollStepTimer		= 0;
		skidFrame			= 0;
		accelTimer			= 0;
		idleCounter			= 0;	
		obstacleIndex		= 0;
		idleCounter			= 0;
		throttleEnabled		= true;
		updated				= false;
		state				= -1;
		cameraOffset		= 0;
		checkpointIndex		= -1;
		bestCheckpoints		= null;
		checkpointTimes		= null;
		opponentCheckpoints	= null;
		objectDistances		= null;
		objectSpeed			= null;
		objectOffsets		= null;
		roadRows			= new int[64];
		swayDirection		= 1;

		brakeHeld			= false;
		leftHeld			= false;
		rightHeld			= false;
		hudLines			= null;
		hudTimer			= -1;
		finishHud			= false;

		this.timeLimit = 1000;

		// Track Config. 0 = Distance, 1 = Curvature
		trackProfile = new int[]{

			0,			0,
			500,		30,
			1000,	   -20,
			1500,	   -70,
			2000,	   -50,
			2500,		0,
			3000,		70,
			3500,		110,
			4000,		70,
			4500,	   -50,
			5000,		0,
			5500,		100,
			6000,		80,
			6500,		50,
			7000,		0,
			7500,	   -60,
			8000,	   -100,
			8500,	   -30,
			9000,		0,
			9500,		0,
			10000,		0,
			10500,		110,
			11000,		100,
			11500,		70,
			12000,		0,
			12500,		50,
			13000,		0,
			13500,	   -90,
			14000,	   -110,
			14500,	   -80,
			15000,		50,
			15500,		140,
			16000,		150,
			16500,		160,
			17000,		70,
			17500,		0,
			18000,	   -50,
			18500,		120,
			19000,		160,
			19500,		100,
			20000,		0
		};

		chunkTypeHeader			= 0x49484452;	// IHDR
		chunkTypePalette		= 0x504c5445;	// PLTE
		chunkTypeTransparency	= 0x74524e53;	// tRNS
		chunkTypePixels			= 0x49444154;	// IDAT
		chunkTypeEnd			= 0x49454e44;	// IEND

		// Colour type 3 means palette-indexed pixels, which is why loadImages writes PLTE and tRNS
		// chunks after this header.
		headerData = new byte[]
		{
			0, 0, 0,  0,		// Width
			0, 0, 0,  0,		// Height
			8,					// Bit depth
			3,					// Color type
			0,					// Compression method
			0,					// Filter method
			0					// Interlace method
		};
	}

	/**
	 * Order matters: the arrays must exist before loadState writes restored values into them, so
	 * loadState runs last.
	 */
	public void initCommands() throws Exception
	{
		super.initCommands();
		objectDistances		= new int[MAX_CARS];
		objectSpeed			= new int[MAX_CARS];
		objectOffsets		= new int[MAX_CARS];
		checkpointTimes		= new int[BEST_CHECK_POINTS];
		opponentCheckpoints	= new int[BEST_CHECK_POINTS];
		bestCheckpoints		= new int[BEST_CHECK_POINTS];

		// -1 marks a checkpoint not reached; buildResult and the checkpoint code test for it.
		for( int i = 0; i < BEST_CHECK_POINTS; i++ )
		{
			checkpointTimes[i]		= -1;
			opponentCheckpoints[i]	= -1;
			bestCheckpoints[i]		= -1;
		}

		hudFont	= Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		buildTables();
		loadState();
	}

	/**
	 * Precomputes the road and car projection tables, the obstacle stream and the steering gain
	 * table; initCommands calls it once.
	 */
	private void buildTables()
	{
		int	dist, pos, dx, dy, in;

		// Construct a table of track offsets used to simulate the bend
		// in the road. Include the pre-culled fill sequences and 
		// animation types used to draw the road, poles and markers
		int kh = 200, sh = 14000;
		nearTrack = new int[kh*4];
		in=0;
		for( int i = 0; i < kh; i++ )
        {
			// Project from the horizon to the player
			pos		= (kh - 1 - i)*sh/kh;
			// Example for i = 0: pos = 199*14000/200 = 13930, giving depth 14930 and bend
			// 13930²/10000 = 19404; dx = 11 is clipped to 6 and dy = 6 to 4, so fill is 0 and type
			// is 0. For i = 199, pos is 0, giving depth 1000, bend 0, fill 6 and type 4.
			dist	= pos + 1000;
			dx		= pos/1200;
			dy		= pos/2000;

			// Clip fill indices and animation types
			if( dx < 0 )
				dx = 0;
			if( dx > 6 )
				dx = 6;
			if( dy < 0 )
				dy = 0;
			if( dy > 4 )
				dy = 4;

			nearTrack[in++] = dist;
			// The bend grows with the square of depth, so distant rows shift sideways more;
			// drawRoad and drawCars multiply it by curvature and shift right by 8.
			nearTrack[in++] = pos*pos/10000;
			nearTrack[in++] = 6 - dx;
			nearTrack[in++] = 4 - dy;
        }

		// Runs the opposite way to nearTrack: entry 0 is the nearest (depth 1000), and each index
		// step adds 70 to depth.
		farTrack = new int[kh*3];
		in=0;
		for( int i = 0; i < kh; i++ )
        {
			pos		= i*sh/kh;
			dist	= pos + 1000;
			dy		= pos/2000;

			// Clip fill indices
			if( dy < 0 )
				dy = 0;
			if( dy > 4 )
				dy = 4;

			farTrack[in++] = dist;
			farTrack[in++] = pos*pos/10000;
			farTrack[in++] = 4 - dy;
        }

		// Build tables to store row fill coordinates and sizes		
		int size = 20;
		rowX		= new int[size];
		rowY		= new int[size];
		rowWidth	= new int[size];
		rowHeight	= new int[size];
		for( int i = 0; i < size; i++ )
        {
			rowX[i]		= 0;
			rowY[i]		= 0;
			rowWidth[i]	= 0;
			rowHeight[i] = 0;
        }

		// Generate a seeded stream of obstacle spawns. Each spawn is an
		// (id, type, offset) triple; four triples share an id and their
		// offsets lie at least 800 away from the road centre.
		int len = 8400;

		// The fixed seed makes Random return the same sequence, so every run builds the same
		// obstacle table.
		Random rand = new Random(len);
		obstacleSpawns = new int[len];
		int id = 0;
		// Each pass fills 12 ints, four triples that share one id, so 8400 ints give 700 ids.
		for( int	i = 0; i < len; i += 12 )
		{
			obstacleSpawns[i]	= id;
			obstacleSpawns[i+3]	= id;
			obstacleSpawns[i+6]	= id;
			obstacleSpawns[i+9]	= id;

			// Select the obstacle types
			int type = rand.nextInt()%3;
			if( type == -2 )
			{
				obstacleSpawns[i + 1] = 0x07;
				obstacleSpawns[i + 4] = 0x07;
				obstacleSpawns[i + 7] = 0x07;
				obstacleSpawns[i + 10] = 0x07;
			}
			else if( type == -1 )
			{
				obstacleSpawns[i + 1] = 0x07;
				obstacleSpawns[i + 4] = 0x07;
				obstacleSpawns[i + 7] = 0x07;
				obstacleSpawns[i + 10] = 0x03;
			}
			else if( type == 1 )
			{
				obstacleSpawns[i + 1] = 0x07;
				obstacleSpawns[i + 4] = 0x07;
				obstacleSpawns[i + 7] = 0x03;
				obstacleSpawns[i + 10] = 0x03;
			}
			else if( type == 2 )
			{
			    obstacleSpawns[i + 1] = 0x07;
				obstacleSpawns[i + 4] = 0x03;
				obstacleSpawns[i + 7] = 0x03;
				obstacleSpawns[i + 10] = 0x01;
			}
			else
			{
				obstacleSpawns[i + 1] = 0x01;
				obstacleSpawns[i + 4] = 0x07;
				obstacleSpawns[i + 7] = 0x07;
				obstacleSpawns[i + 10] = 0x01;
			}

			int r = rand.nextInt()%1000;
			// Pushes each offset outward by 800: r = -250 gives -1050 and r = 0 gives 800, so
			// every offset lies 800 to 1799 from the centre, beyond the ±600 road edges drawRoad
			// projects.
			obstacleSpawns[i + 2] = (r < 0) ? r - 800 : r + 800;
			r = rand.nextInt()%1000;
			obstacleSpawns[i + 5] = (r < 0) ? r - 800 : r + 800;
			r = rand.nextInt()%1000;
			obstacleSpawns[i + 8] = (r < 0) ? r - 800 : r + 800;
			r = rand.nextInt()%1000;
			obstacleSpawns[i + 11] = (r < 0) ? r - 800 : r + 800;
			id += 1;
		}

		// Used by steering code
		final int STEER_GAIN[] =
		{
			0, 4, 8, 12, 16, 20, 24, 28, 32, 32, 34, 36, 38, 38, 40, 40, 42, 42, 44, 44, 46, 46, 44, 44, 42, 40, 40, 40, 38, 36, 34, 32, 30, 28, 26, 24
		};
		// 36 entries cover speed>>1 from 0 to 35, that is speed up to 71.
		steerGain = STEER_GAIN;
	}

	/**
	 * Images load only while their field is null; loadImages returns null on failure, so a failed
	 * set is tried again on the next reset or resume.
	 */
	public void resetRace()
	{
        try
		{
			// Make sure all images are loaded
			if( statusSprites == null ) statusSprites = loadImages( "/statusbar.sum" );
			if( trackSprites == null ) trackSprites = loadImages( "/track.sum" );
			if( backgroundImage == null ) backgroundImage = (Image.createImage("/background.png" ));
			if( endImage == null ) endImage = (Image.createImage("/end.png" ));
		}
		catch( Exception e )
		{
			System.out.println( "EXCEPTION: " + e.getMessage() );
			e.printStackTrace();
		}
		// Construct starting pose
		int i;
		lastTick			= 0;
		stateTimer			= 0;
		segmentIndex		= 0;
		segmentProgress		= 0;
		curvature			= 0;
		backgroundOffset	= 0;
		startLights			= 0;
		lastRowIndex		= 0;
		scrollStep			= 0;
		scrollStepTimer		= 0;
		skidFrame			= 0;
		accelTimer			= 0;
		idleCounter			= 0;
		obstacleIndex		= 0;
		idleCounter			= 0;
		raceTime			= 0;
		offRoad				= false;

		steerInput		= 0;
		steerFrame		= 3;
		distance		= 0;
		speed			= 0;
		skidding		= 0;
		opponentSpeed	= 0;
		centerFrame		= 3;
		opponentDistance = 0;
		opponentState	= 0;

		// If we are playing a two-player game
		if( midlet.isMultiplayer() )
		{
			// We are the server
			if( midlet.isServer() )
			{
				// Both sides use mirrored offsets, so the opponentOffset each side expects matches
				// the other side's own lateralOffset.
				lateralOffset = CHLLENGER_OFFSET;
				opponentOffset = -CHLLENGER_OFFSET;
			}
			// We are the client
			else
			{
				lateralOffset = -CHLLENGER_OFFSET;
				opponentOffset = CHLLENGER_OFFSET;
			}
			// Splits reset for both players; finishTime goes back to -1 so updateFinished waits
			// for the new opponent finish.
			checkpointIndex = 0;
			for( i = 0; i < BEST_CHECK_POINTS; i++ )
			{
				checkpointTimes[i] = -1;
				opponentCheckpoints[i] = -1;
			}

			finishTime = -1;
		}
		else
		{
			lateralOffset = 0;
			checkpointIndex = 0;
			if( checkpointTimes == null )
				checkpointTimes = new int[BEST_CHECK_POINTS];
			for( i = 0; i < BEST_CHECK_POINTS; i++ )
				checkpointTimes[i] = -1;
		}

		// Keeps the camera centred on the car from the first frame.
		cameraOffset = -lateralOffset;

		// Place the opponent cars on the track.
		objectDistances[0] = 1350;
		objectDistances[1] = 1250;
		objectDistances[2] = 920;
		objectDistances[3] = 630;
		objectDistances[4] = 376;
		objectDistances[5] = 206;
		objectDistances[6] = 0;
		objectOffsets[0] = -600;
		objectOffsets[1] = 400;
		objectOffsets[2] = 500;
		objectOffsets[3] = 300;
		objectOffsets[4] = -200;
		objectOffsets[5] = 200;
		objectOffsets[6] = -650;
		objectSpeed[0] = -10;
		objectSpeed[1] = 14;
		objectSpeed[2] = -16;
		objectSpeed[3] = 12;
		objectSpeed[4] = -10;
		objectSpeed[5] = 15;
		objectSpeed[6] = -13;

		// Clear the road row table
		for( i = 0; i < roadRows.length; i++ )
			roadRows[i] = 0;

		// Place the starting line
		final int INDEX = 28;
		// Slot 28 is the pair for row 14. Kind 5 makes drawRoad draw the start gate there at
		// lateral offset 420.
		roadRows[INDEX] = 5;
		roadRows[INDEX + 1] = 420;

		// Shift starting line if we are playing two-player game
		if( midlet.isMultiplayer() )
		{
			// Shifts the gate by the same CHLLENGER_OFFSET as the car, so the gate sits in the
			// same place relative to each player.
			if( midlet.isServer() )
				roadRows[INDEX + 1] += CHLLENGER_OFFSET;
			else
				roadRows[INDEX + 1] -= CHLLENGER_OFFSET;
		}

		hudLines	= null;
		hudTimer	= -1;
	}

	/**
	 * Splits milliseconds into minutes, seconds and hundredths and pads each to two digits; for
	 * example 125430 gives 2 minutes, 5 seconds and 43 hundredths, shown as 02:05.43.
	 */
	public String formatTime( int millis )
	{
		final String	TIME_FORMAT		= new String( "mm:ss.ff" );

		String			time			= new String( TIME_FORMAT );
		int				minutes			= millis / 60000;
		millis							-= minutes * 60000;
		int				seconds			= millis / 1000;
		millis							-= seconds * 1000;
		int				hundreds		= millis / 10;

		// Format the time
		String sMins = String.valueOf( minutes );
		if( minutes < 10 )
			sMins = "0" + sMins;
		String sSecs = String.valueOf( seconds );
		if( seconds < 10 )
			sSecs = "0" + sSecs;
		String sMillis = String.valueOf( hundreds );
		if( hundreds < 10 )
			sMillis = "0" + sMillis;

		// Each placeholder is found and replaced in turn; the catch only covers a missing
		// placeholder.
		try
		{
			// Set minutes
			final int minIndx = time.indexOf( "mm" );
			time = time.substring( 0, minIndx ) + sMins + time.substring( minIndx + 2 );

			// Set seconds
			final int secIndx = time.indexOf( "ss" );
			time = time.substring( 0, secIndx ) + sSecs + time.substring( secIndx + 2 );

			// Set decimals
			final int decIndx = time.indexOf( "ff" );
			time = time.substring( 0, decIndx ) + sMillis + time.substring( decIndx + 2 );
		}
		catch( IndexOutOfBoundsException e )
		{
			System.out.println( "EXCEPTION: " + e.getMessage() );
		}
		return time;
	}

	//
	// Canvas Implementation
	//

	public void onKeyDown( int key, int action )
	{
		// Soft keys pause a two-player game
		if( midlet.isMultiplayer() &&
			(key == KEY_SOFTKEY1 || key == KEY_SOFTKEY2 ) )
		{
			// Shut down Midi
			MidiPlayer.stopSound();
			// Turning sound off also clears the continue flag that saveState writes, so a race
			// left this way is not restored.
			RaceCanvas.setSoundEnabled(false);

			showMenu(0);
		}

		// Only one flag is set per event. The flags stay set until onKeyUp and are read each tick
		// by updateDriving and updateSpeed.
		if( key == Canvas.KEY_NUM8 || action == DOWN )
			brakeHeld = true;
		else if( key == Canvas.KEY_NUM4 || action == LEFT )
			leftHeld = true;
		else if( key == Canvas.KEY_NUM6 || action == RIGHT )
			rightHeld = true;
	}

	/**
	 * Clears the flag the matching onKeyDown set, using the same key-to-action mapping.
	 */
	public void onKeyUp( int key, int action )
	{
		if( key == Canvas.KEY_NUM8 || action == DOWN )
			brakeHeld = false;
		else if( key == Canvas.KEY_NUM4 || action == LEFT )
			leftHeld = false;
		else if( key == Canvas.KEY_NUM6 || action == RIGHT )
			rightHeld = false;
	}

	/**
	 * Held keys are tracked by the flags, so repeat events need no handling.
	 */
	public void onKeyRepeat( int key, int action )
	{}

	/**
	 * resetRace runs first so the race begins from the start pose; setting STATE_READY last lets
	 * the countdown begin on the next tick.
	 */
	public void start()
	{
		resetRace();
		RaceCanvas.setSoundEnabled(true);
		super.start();
		state = STATE_READY;
	}

	/**
	 * In a two-player race a pause ends the session: the state goes to STATE_QUIT, and the server
	 * closes or the client signals that it is leaving.
	 */
	public void pause()
	{
		System.out.println( "BRGameMode::pauseMode() start" );
		super.pause();

		if( midlet.isMultiplayer() )
		{
			// Shut down Midi
			MidiPlayer.stopSound();
			state = STATE_QUIT;
			RaceCanvas.setSoundEnabled(false);

			// If we are the server
			if( midlet.isServer() )
			{
				System.out.println( "Server side paused during gameplay" );
				midlet.closeServer2();
			}
			else
			{
				System.out.println( "Client side paused during gameplay" );
				midlet.sendLeaving2();
			}
		}

		System.out.println( "BRGameMode::pauseMode() end" );
	}

	/**
	 * Key flags are cleared so a key released while paused does not stay held, and lastTick is
	 * reset so the next onFrame passes the 10 ms gate.
	 */
	public void resume()
	{
		System.out.println( "BR::resumeMode() start" );
        try
		{
			// Make sure all images are loaded
			if( statusSprites == null ) statusSprites = loadImages( "/statusbar.sum" );
			if( trackSprites == null ) trackSprites = loadImages( "/track.sum" );
			if( backgroundImage == null ) backgroundImage = (Image.createImage("/background.png" ));
			if( endImage == null ) endImage = (Image.createImage("/end.png" ));
		}
		catch( Exception e )
		{
			System.out.println( "EXCEPTION: " + e.getMessage() );
			e.printStackTrace();
		}

		// Clear Key states
		lastTick = 0;
		brakeHeld = false;
		leftHeld = false;
		rightHeld = false;

		// Resume the mode
		super.resume();
		System.out.println( "BR::resumeMode() end" );
	}

	public void stop()
	{
		super.stop();
	}

	/**
	 * In two-player the session is ended first and sound turned off, so the saveState call that
	 * follows stores only the best checkpoint times.
	 */
	public void onGameStart()
	{
        System.out.println( "BRGameMode::destroyMode() start" );
		super.onGameStart();

		// If we are playing two-player game, pause it
		if( midlet.isMultiplayer() )
		{
			// Shut down Midi
			MidiPlayer.stopSound();
			state = STATE_QUIT;
			RaceCanvas.setSoundEnabled(false);

			// If we are the server
			if( midlet.isServer() )
			{
				System.out.println( "Server side paused during gameplay" );
				midlet.closeServer2();
			}
			else
			{
				System.out.println( "Client side paused during gameplay" );
				midlet.sendLeaving2();
			}
		}

		// Save off all game state
		saveState();
		System.out.println( "BRGameMode::destroyMode() end" );
	}

	public boolean isFinished()
	{
		return (state==STATE_QUIT);
	}

	//
	// TimedCanvas Implementation
	//

	public void onFrame( int elapsed, int elapsed2 )
	{
		// updated tells drawGame whether this call ran a tick, while stateTimer keeps adding
		// elapsed time even on skipped calls.
		updated = false;
		stateTimer += elapsed;
		// Ticks at most once per 10 units of elapsed2, and does nothing until the inherited
		// elapsed2 counter reaches 4000.
		if( elapsed2 - lastTick < 10 || super.elapsed2 < 4000 )
			return;

		lastTick = elapsed2;
		tickCount++;
		updated = true;

		// The server reads the opponent's last values before sending its own, and the client sends
		// first. The midlet's getRemoteScore, getLatency, getCheckpoint and getLocalScore become
		// the opponent's offset, speed, distance and state.
		if( midlet.isMultiplayer() )
		{
			if( midlet.isServer() )
			{
				opponentOffset = midlet.getRemoteScore();
				opponentSpeed = midlet.getLatency();
				opponentDistance = midlet.getCheckpoint();
				opponentState = midlet.getLocalScore();
				midlet.sendState( lateralOffset, steerInput, distance, speed );
			}
			else
			{
				midlet.sendState( lateralOffset, steerInput, distance, speed );
				opponentOffset = midlet.getRemoteScore();
				opponentSpeed = midlet.getLatency();
				opponentDistance = midlet.getCheckpoint();
				opponentState = midlet.getLocalScore();
			}
		}

		// STATE_TIMING falls through into updateDriving after adding to raceTime, so both driving
		// states steer while only timing runs the clock.
		switch( state )
		{
			case STATE_READY:		updateReady();break;
			case STATE_COUNTDOWN:	updateCountdown();break;
			case STATE_TIMING:		raceTime += elapsed;
			case STATE_DRIVING:		updateDriving();break;
			case STATE_FINISHED:	updateFinished();break;
			case STATE_SUBMIT:		updateSubmit();break;
			case STATE_QUIT:		return;
			default: throw new RuntimeException( "BeachRacerGameMode:update(): illegal game state" );
		}

		// Runs in every state that reaches it, so the coasting car still moves along the track
		// profile.
		segmentProgress += speed >> 1;

		// Track, background and checkpoint updates stop once the results screen shows.
		if( state< STATE_SUBMIT )
		{
			// Scroll the background
			swayPhase	+= 32;
			// The bound test undoes the step that overshot and reverses direction, keeping
			// swayOffset within about ±1000.
			swayOffset	+= (15 * swayDirection);
			if( swayOffset < -1000 || swayOffset > 1000 )
			{
				swayDirection = -swayDirection;
				swayOffset += (15 * swayDirection);
			}
			// Example: curvature 100 at speed 70 adds 100*35/25 = 140 per tick; paintFrame divides
			// by 120 to scroll about one pixel per tick.
			backgroundOffset += (curvature * (speed >> 1))/25;

			final int VL = (distance >> 2) / 10;
			// Reads the current pair and the next one; the finish test further on resets
			// segmentIndex before the last pair is reached.
			final int X0 = trackProfile[segmentIndex];
			final int Y0 = trackProfile[segmentIndex + 1];
			final int X1 = trackProfile[segmentIndex + 2];
			final int Y1 = trackProfile[segmentIndex + 3];
			int dx = X1 - X0;
			int dy = Y1 - Y0;
			int x = segmentProgress >> 2;
			// Linear interpolation. For the segment from (500, 30) to (1000, -20), x = 250 gives
			// 30 + (-50*250)/500 = 5. It is computed before the overflow test, so the crossing
			// tick can run slightly past Y1.
			curvature = Y0 + (dy*x)/dx;
			if( x >= dx )
			{
				// On to next segment
				segmentIndex += 2;
				segmentProgress -= (dx << 2);

				// Finish at the last segment, checkpoint every 2000 units
				if( segmentIndex == trackProfile.length-2 )
				{
					// At the finish, STATE_DRIVING makes the car coast. Resetting segmentIndex to
					// 0 lets the curve restart from the first segment while it slows.
					state = STATE_DRIVING;
					RaceCanvas.setSoundEnabled(false);
					buildResult();
					segmentIndex = 0;
				}
				else if( (trackProfile[segmentIndex] % 2000) == 0 )
				{
					// A profile point divisible by 2000 is a checkpoint; dx now holds the
					// reference split, with -1 meaning none to compare.
					MidiPlayer.playCheckpoint();
					dx = -1;
					checkpointTimes[checkpointIndex] = raceTime;
					if( midlet.isMultiplayer() )
					{
						// The player who reaches a checkpoint first finds the opponent's slot
						// still -1 and sends their own time; the later player compares against it.
						dx = opponentCheckpoints[checkpointIndex];

						if( dx == -1 )
							midlet.sendUpdate(checkpointIndex, raceTime);
					}
					else
						dx = bestCheckpoints[checkpointIndex];

					checkpointIndex++;

					String timeText = formatTime( raceTime );
					String gapText = new String( "" );

					// dy becomes the absolute gap. A reference of 30000 against raceTime 28500
					// gives a gap line of "- 00:01.50"; a later time gives "+ ".
					dy = 0;
					if( dx != -1 )
					{
						if( dx > raceTime )
						{
							gapText = new String( "- " );
							dy = dx - raceTime;
						}
						else
						{
							gapText = new String( "+ " );
							dy = raceTime - dx;
						}
						gapText = gapText.concat( formatTime( dy ) );
					}

					hudLines	= new String[HUD_LINES];
					hudLines[0]	= String.valueOf( checkpointIndex );
					hudLines[1]	= timeText;
					hudLines[2]	= gapText;
					finishHud	= false;
					hudTimer	= HUD_DISPLAY_TIME;
				}
			}

			// Handle the checkpoint display timer
			if( hudTimer >= 0 )
			{
				// Once the countdown passes zero the lines clear and the timer parks at -1.
				hudTimer -= elapsed;
				if( hudTimer <= 0 )
				{
					hudLines = null;
					hudTimer = -1;
				}
			}
		}

		// Handle all opponent updates before frame is drawn
		updateOpponents();
	}

	/**
	 * Keeps the gate unlit for the first 2000 ms, then starts the countdown with stateTimer reset.
	 */
	private void updateReady()
	{
		startLights = 0;
		if( stateTimer > 2000 )
		{
			MidiPlayer.playLights();
			MidiPlayer.playIdle();
			state =STATE_COUNTDOWN;
			stateTimer = 0;
		}
	}

    /**
     * Lights go to 1 and then 2 as stateTimer passes the constants; after the third the clock
     * restarts at 0 and timing begins.
     */
    private void updateCountdown()
    {
		if( stateTimer > COUNTDOWN_THREE_TIME )
		{
			startLights = 3;
			state = STATE_TIMING;
			stateTimer = 0;
			raceTime = 0;
		}
		else if( stateTimer > COUNTDOWN_TWO_TIME )
			startLights = 2;
		else if( stateTimer > COUNTDOWN_ONE_TIME )
			startLights = 1;
    }

    /**
     * Runs once per tick in both driving states: speed first, then steering, lateral drift,
     * off-road and edge checks.
     */
    private void updateDriving()
    {
        // Update the speed vector
        if( state == STATE_TIMING )
            updateSpeed();
        else
            updateCoasting();

        // Update the steering vector
        if( leftHeld )
        {
            // A held direction moves steerInput one step per tick up to ±6; with no key held it
            // returns toward 0 one step per tick.
            if( steerInput > -6 )
                --steerInput;
        }
        else if( rightHeld )
        {
            if( steerInput < 6 )
                ++steerInput;
        }
        else if( steerInput > 0 )
            --steerInput;
        else if( steerInput < 0 )
            ++steerInput;
        // Integer division truncates toward zero, so inputs -1..1 give frame 3, -6 gives 0 and 6
        // gives 6.
        steerFrame = steerInput / 2 + 3;

        // RATE is the drift from the bend and DX the steering push. At curvature 100 and speed 70,
        // RATE = 100*35/70 = 50, and steerInput 6 gives DX = 24*6/4 = 36, so lateralOffset changes
        // by -14. Because RATE > 40 and DX < RATE, skidding is set.
        final int RATE = (curvature * (speed >> 1))/70;
        final int DX = (steerGain[speed >> 1] * steerInput) / 4;
        lateralOffset += DX - RATE;
        distance += (speed >> 1);
 
        // Check for skidding
        if( ((RATE < -40) && (DX > RATE)) || ((RATE > 40) && (DX < RATE)) )
            skidding = 1;
        else
            skidding = 0;
        
        // Check for off-road
		offRoad = false;
        // Beyond half-width 512 the car counts as off-road. Vibration starts only while moving,
        // and only once per even value of tickCount/8, that is once every 16 ticks.
        final int ROAD_WIDTH = 512;
        if((lateralOffset < -ROAD_WIDTH) || (lateralOffset > ROAD_WIDTH))
        {
			offRoad = true;
            if( speed > 0 )
            {
                int t = tickCount / 8;
                if( ((t % 2) == 0) && (t != lastFlashTick) )
                {
                    lastFlashTick = t;
					Feedback.vibrate( 10, 10 );
                }
            }
        }

        // Check for car colliding with edge of track
        final int MARGIN = 1280;
        // Hitting the ±1280 limit pins the car there and takes one unit of speed per tick while
        // speed is above 10.
        if( lateralOffset < -MARGIN )
        {
            if( speed > 10 )
                --speed;
            lateralOffset = -MARGIN;
        }
        else if( lateralOffset > MARGIN )
        {
            if( speed > 10 )
                --speed;
            lateralOffset = MARGIN;
        }

        cameraOffset = -lateralOffset;
    }

    /**
     * throttleEnabled is set true in the constructor and not changed here, so acceleration is
     * automatic. The brake removes 1 per tick, and the cap removes 1 when over 70, or over 44
     * off-road; off-road at 60, three ticks give +1 -3, a net drop of 2.
     */
    private void updateSpeed()
    {
		// Accelerate while the throttle is enabled
        if( throttleEnabled )
        {
            // Accelerate quickly up to 20
            if( speed < 20 )
                ++speed;
            // Then accelerate every third tick up to 70
            else if( speed < 70 && accelTimer++ > 1 )
            {
                accelTimer = 0;
                ++speed;
            }
        }
        // Slow down while the brake is held
        if( brakeHeld && speed > 0 )
            --speed;

        // Cap the speed on and off the road
        if( (!offRoad && speed > 70) || (offRoad && speed > 44) )
            --speed;
    }

    /**
     * Removes one unit of speed per tick; at 0 the race moves to STATE_FINISHED and stateTimer
     * restarts for the FINISHED_TIME wait.
     */
    private void updateCoasting()
    {
		if( speed > 0 )
			--speed;
		else
		{
			state = STATE_FINISHED;
			stateTimer = 0;

			RaceCanvas.setSoundEnabled(false);
		}
    }

	/**
	 * Builds the finish HUD: a title from StringTable, the race time, and a gap line that starts
	 * with "+ " or "- " or is empty.
	 */
	private void buildResult()
	{
		// User has just finished race, show time result
		final String	TITLE		= new String( "" );
		String			title		= new String( TITLE );
		int				time		= 0;
		String 			timeText			= formatTime(raceTime);
		String 			gapText			= new String( "" );
		// If the opponent has not finished, the gap stays empty; setCheckpoint later writes a "- "
		// gap when their time arrives. If they have, the gap is "+ " with the difference.
		if( midlet.isMultiplayer() )
		{
			time = 0;
			if( finishTime == -1 )
				title = new String( StringTable.get(10) );
			else
			{
				title = new String( StringTable.get(9) );
				time = raceTime - finishTime;
				gapText = new String( "+ " );
				gapText = gapText.concat( formatTime( time ) );
			}

			// Index 10 is the slot setCheckpoint treats as a finish time on the receiving side.
			midlet.sendUpdate( 10, raceTime );
		}
		else
		{
			// Compares with the hall of fame entry at (0, 0); when that returns 5999990 no gap is
			// computed.
			int old_time = midlet.hallOfFame.getTime(0,0);
			time = 0;
			if( old_time != 5999990 )
			{
				if( old_time > raceTime )
				{
					title = new String( StringTable.get(10) );
					time = old_time - raceTime;
					gapText = new String( "- " );
				}
				else
				{
					title = new String( StringTable.get(9) );
					time = raceTime - old_time;
					gapText = new String( "+ " );
				}
				gapText = gapText.concat( formatTime( time ) );
			}
			else
			{
				title = new String( StringTable.get(10) );
			}
		}

		// finishHud marks these lines as results, and no hudTimer is started for them.
		hudLines	= new String[HUD_LINES];
		hudLines[0]	= title;
		hudLines[1]	= timeText;
		hudLines[2]	= gapText;
		finishHud	= true;
	}

	/**
	 * In two-player it waits for the opponent's finish time as well as FINISHED_TIME. Both
	 * branches move to STATE_SUBMIT, so recordScore runs once per race.
	 */
	private void updateFinished()
	{
		// Display player standings after finish
		if( stateTimer > FINISHED_TIME && (!midlet.isMultiplayer() || finishTime != -1) )
		{
			recordScore();

			MidiPlayer.playRaceWin();
            MidiPlayer.playSilent();

			if( midlet.isMultiplayer() )
			{
				// Go to submit once the opponent's finish time is known
				if( finishTime != -1 )
				{
					stateTimer = 0;
					state = STATE_SUBMIT;
				}
			}
			else
			{
				// Submit the score
				stateTimer = 0;
				state = STATE_SUBMIT;
			}
		}
	}

	/**
	 * In two-player a gap line starting with '+' ends the game through endGame(false, false), and
	 * any other line through endGame(true, false).
	 */
	private void updateSubmit()
	{
		// Display results for configured time then submit result
		if( stateTimer > SUBMIT_TIME )
		{
			state = STATE_QUIT;
			RaceCanvas.setSoundEnabled(false);

			if( midlet.isMultiplayer() )
			{
				if( hudLines[2].charAt( 0 ) == '+' )
					midlet.endGame( false, false );
				else
					midlet.endGame( true, false );
			}
		}
	}

    /**
     * Moves the roadside cars forward and sideways, then checks them against the player; only
     * STATE_TIMING and STATE_DRIVING do anything.
     */
    private void updateOpponents()
    {
        final int PROXIMITY = 20;
        int		x, y, dx, dist;

		int TEST = distance >> 2;

        // Update opponents
        if( state == STATE_TIMING || state == STATE_DRIVING )
        {
            // scrollStep climbs by one every fourth tick until it reaches MAX_SCROLL_STEP.
            if( scrollStepTimer++ > 2 )
            {
                scrollStepTimer = 0;
                if( scrollStep < MAX_SCROLL_STEP )
                    ++scrollStep;
            }

            // Adjust distance scroll rate for the bend of the road
            int rate = scrollStep;
            // In bends the rate is fixed at 6 when |curvature| > 100 and at 7 when |curvature| >
            // 50, regardless of the ramp.
            if( curvature > 100 || curvature < -100 )
				rate = 6;
			else if( curvature > 50 || curvature < -50 )
				rate = 7;

            for( int i = 0; i < objectDistances.length; i++ )
            {
                // dist is measured before the car advances, so this tick's movement shows on the
                // next tick.
                dist = objectDistances[i] - TEST;
                objectDistances[i] = objectDistances[i] + rate;
                if( dist > 0 && dist < SHOW_ONLY_CARS )
                {
                    // A car that stays beyond ±250 is turned back toward the centre, and one that
                    // just crossed ±250 reverses. Example: x = -300 with dx = -16 gives y = -316,
                    // so its speed becomes +16.
                    x = objectOffsets[i];
                    dx = objectSpeed[i];
                    y = x + dx;

                    // If on the left side of the screen
                    if( (y < -COLLISION_THRESHOLD) && (y - dx < -COLLISION_THRESHOLD ) )
                    {
                        // Always travel to the right - abs(dx)
                        if( dx < 0 )
                            dx = -dx;
                        objectSpeed[i] = dx;
                    }
                    else if( (y > COLLISION_THRESHOLD) && (y - dx > COLLISION_THRESHOLD) )
                    {
                        // Always travel to the left - abs(-dx)
                        if( dx > 0 )
                            dx = -dx;
                        objectSpeed[i] = dx;
                    } 
                    else if( y < -COLLISION_THRESHOLD || y > COLLISION_THRESHOLD )
                        objectSpeed[i] = -dx;

                    objectOffsets[i] = y;

                    // Within 20 units of depth: a gap under ±100 only slows the car. A car 120 to
                    // 250 to the left pushes the player 50 right, and 120 to 250 to the right
                    // pushes 50 left. Above speed 64 the loss is 8, above 48 it is 4.
                    if( dist < PROXIMITY )
                    {
                        int gap = y - lateralOffset;
                        if( gap > -CLOSE_THRESHOLD && gap < CLOSE_THRESHOLD )
                        {
                            // Slow down on collision
                            if( speed > 64 )
                                speed -= COLLISION_SPEED;
                            else if( speed > 48 )
                                speed -= COLLISION_SPEED >> 1;
                            Feedback.vibrate( FEEDBACK_ON_TIME, FEEDBACK_OFF_TIME );							
                        }
                        else if( gap > -COLLISION_THRESHOLD && gap <= -COLLISION_SIDE_THRESHOLD )
                        {
                            lateralOffset += COLLISION_CORRECTION;
                            if( speed > 64 )
                                speed -= COLLISION_SPEED;
                            else if( speed > 48 )
                                speed -= COLLISION_SPEED >> 1;
                            Feedback.vibrate( FEEDBACK_ON_TIME, FEEDBACK_OFF_TIME );
                        }
                        else if( gap >= COLLISION_SIDE_THRESHOLD && gap < COLLISION_THRESHOLD )
                        {
                            lateralOffset -= COLLISION_CORRECTION;
                            if( speed > 64 )
                                speed -= COLLISION_SPEED;
                            else if( speed > 48 )
                                speed -= COLLISION_SPEED >> 1;
                            Feedback.vibrate( FEEDBACK_ON_TIME, FEEDBACK_OFF_TIME );
                        }
                    }
                }
            }
        }
    }

	//
	// Rendering
	//

	private void drawRoad( Graphics g )
	{
		// Distance is incremented 4x per unit, rows are 10 units apart
		final int FRACTION			= (distance >> 2) % 10;
		// Example: distance 4680 gives 1170 units, so row 117 and FRACTION 0. FRACTION shifts the
		// drawn rows along nearTrack so the road scrolls smoothly between rows.
		final int ROW_INDEX			= (distance >> 2) / 10;
		final int EXT_TRACK_OFFSET	= 12;
		final int COB_TRACK_OFFSET	= 7;

		int				x, y, dist, fill, type, kind;
		int				prevX		= 0;
		int				prevY		= 0;
		int				prevWidth	= 0;
		int				centerX		= 0;
		int				width		= 0;
		int				phy			= 0;
		int				idx			= 0;

		// Rows of the band drawn at each checkpoint line
		final int	DIRT_SELECTOR	= (ROW_INDEX + 17) % 200;
		// (ROW_INDEX + 17) % 200 is below 20 for only 20 consecutive rows in every 200, and 200
		// rows of 10 units span 2000, the checkpoint spacing. idx starts at 4*FRACTION to begin
		// one nearTrack row further per unit.
		idx = 4*(FRACTION);
		int row = ROW_INDEX;

		// Fill the road row table slot of the row coming into view
		if( row != lastRowIndex )
		{
			// Fills the slot one row beyond the current one, so the object is set before that row
			// is drawn.
			final int NEW_BLOCK = ((row + 1) & 0x1f)*2;
			// A triple is used only while the row number exceeds its id; each id covers four
			// triples.
			if( row > obstacleSpawns[obstacleIndex] )
			{
				roadRows[NEW_BLOCK + 1] = (obstacleSpawns[obstacleIndex + 2]);
				phy = (obstacleSpawns[obstacleIndex + 1]);
				obstacleIndex += 3;
			}
			// When no triple is used, phy stays 0 and the slot's kind is cleared while its old
			// offset is kept.
			roadRows[NEW_BLOCK] = phy;

			lastRowIndex = row;
		}

		boolean mask = false;
		// Starting the stripe pattern from the row's parity keeps light and dark bands fixed to
		// the road as it scrolls.
		if( (ROW_INDEX & 1) == 1 )
            mask = true;

		// Draw the rows of curved track
		for( int i = 0; i < 20; i++ )
		{
			// Update the fill mask
			mask = !mask;

			// Three idx++ plus 37 make a stride of 40 ints, ten nearTrack rows per drawn row. The
			// largest index read is 4*9 + 19*40 + 3 = 799, the table's last entry.
			dist	= nearTrack[idx++];

			centerX	= (nearTrack[idx++]*curvature) >> 8;
			centerX += cameraOffset;

			fill	= nearTrack[idx++];
			type	= nearTrack[idx];
			idx += 37;
			// Perspective divide: depth 14930 gives y = 8 + 54 = 62, and depth 1000 gives 182,
			// below the 128-pixel clip.
			y		= 128000/dist + ROAD_Y_CENTER;

			// Project the road edges from their curved position
			x = ((centerX - 600)<<8)/dist + ROAD_X_CENTER;
			// x holds the left edge and width the right edge's x, both projected from ±600 around
			// the bent centre. At centre 0 and depth 2000, they come to -12 and 140.
			width = ((centerX + 600)<<8)/dist + ROAD_X_CENTER;

			// Fill the road if we are within view
			if( i > 0 && y > prevY )
			{
				// Each band fills from the previous row down to this one, so the first row only
				// seeds prev values. The y > prevY test skips rows that do not move down the
				// screen.
				final int curX		= prevX;
				final int curY		= prevY;
				final int curWidth	= prevWidth - prevX;
				final int curHeight	= y - prevY;

				// Darker band at each checkpoint line
				if( i == DIRT_SELECTOR )
				{
					// The three fills are the checkpoint band, light stripes and dark stripes;
					// dark stripes use the edge sprite set COB_TRACK_OFFSET further on.
					g.setColor( 120, 120, 120 );
					g.fillRect( curX, curY, curWidth, curHeight );
					g.drawImage( trackSprites[EXT_TRACK_OFFSET + fill], prevX, prevY, Graphics.TOP | Graphics.HCENTER );
					g.drawImage( trackSprites[EXT_TRACK_OFFSET + fill], prevWidth, prevY, Graphics.TOP | Graphics.HCENTER );
				}
				else if( mask )
				{
					g.setColor( 203, 203, 203 );
					g.fillRect( curX, curY, curWidth, curHeight );
					g.drawImage( trackSprites[EXT_TRACK_OFFSET + fill], prevX, prevY, Graphics.TOP | Graphics.HCENTER );
					g.drawImage( trackSprites[EXT_TRACK_OFFSET + fill], prevWidth, prevY, Graphics.TOP | Graphics.HCENTER );
				}
				else
				{
					g.setColor( 182, 182, 182 );
					g.fillRect( curX, curY, curWidth, curHeight );
					g.drawImage( trackSprites[EXT_TRACK_OFFSET + COB_TRACK_OFFSET + fill], prevX, prevY, Graphics.TOP | Graphics.HCENTER );
					g.drawImage( trackSprites[EXT_TRACK_OFFSET + COB_TRACK_OFFSET + fill], prevWidth, prevY, Graphics.TOP | Graphics.HCENTER );
				}

				// Save off for clean image swap
				rowX[i]			= curX;
				// Stores the band at drawn row i.
				rowY[i]			= curY;
				rowWidth[i]		= curWidth;
				rowHeight[i]	= curHeight;
			}
			prevX		= x;
			prevY		= y;
			prevWidth	= width;

			// Draw poles and markers
			final int BLOCK = 2*(row & 0x1f);
			// Drawn row i reads the roadRows slot of ROW_INDEX - i.
			row--;
			// The checkpoint row draws posts at 900 to either side of the bent centre instead of
			// its roadRows object.
			if( i == DIRT_SELECTOR )
			{
				// Checkpoint posts on both sides of the road
				final int X = (centerX - 900);
				int tx = (X<<8)/dist + ROAD_X_CENTER;
				g.drawImage( trackSprites[55 + type], tx, prevY, Graphics.BOTTOM | Graphics.HCENTER );

				tx = (((X + 1800) << 8)/dist + ROAD_X_CENTER);
				g.drawImage( trackSprites[55 + type], tx, prevY, Graphics.BOTTOM | Graphics.HCENTER );
			}
			else
			{
				// Fetch the object type for the current row
				kind = roadRows[BLOCK];

				// Kinds 1, 3 and 7 come from obstacleSpawns; each picks a sprite set offset by the
				// row's type from nearTrack.
				if( kind == 0x01 )
				{
					x = ((centerX + roadRows[BLOCK + 1])<<8)/dist + ROAD_X_CENTER;
					g.drawImage( trackSprites[30 + type], x, prevY, Graphics.BOTTOM | Graphics.HCENTER );
				}
				else if( kind == 0x03 )
				{
					x = ((centerX + roadRows[BLOCK + 1])<<8)/dist + ROAD_X_CENTER;
					g.drawImage( trackSprites[40 + type], x, prevY, Graphics.BOTTOM | Graphics.HCENTER );
				}
				else if( kind == 0x05 )
				{
					// If this row is to contain the start gate
					x = ((centerX + roadRows[BLOCK + 1])<<8)/dist + ROAD_X_CENTER;
					// The gate is drawn from its left edge, 20 pixels left of the projected point
					// and above the road. The lights follow 10 pixels apart, one per startLights.
					x -= 20;
					y = (-12800/dist) + ROAD_Y_CENTER;
					g.drawImage( trackSprites[28], x, y, Graphics.BOTTOM | Graphics.LEFT );

					x+= 2;
					y-= 2;
					for( int j = 0; j < startLights; j++ )
					{
						g.drawImage( trackSprites[29], x, y, Graphics.BOTTOM | Graphics.LEFT );
						x+= 10;
					}
				}
				else if( kind == 0x06 )
				{
					// Mirrors the ground y above the horizon, so kind 6 hangs at the same height
					// above ROAD_Y_CENTER as the road lies below it.
					y = -128000/dist + ROAD_Y_CENTER;
					x = ((centerX + roadRows[BLOCK + 1])<<8)/dist + ROAD_X_CENTER;
					g.drawImage( trackSprites[45 + type], x, y, Graphics.BOTTOM | Graphics.HCENTER );
				}
				else if( kind == 0x07 )
				{
					x = ((centerX + roadRows[BLOCK + 1])<<8)/dist + ROAD_X_CENTER;
					g.drawImage( trackSprites[50 + type], x, prevY, Graphics.BOTTOM | Graphics.HCENTER );
				}
			}
		}
	}

	/**
	 * Draws the visible roadside cars, the player's sprite, the opponent in two-player and tyre
	 * skid marks; the skid frame counter advances only here.
	 */
	private void drawCars( Graphics g )
	{
		int				dist, x2, ox, x, y, row, track_index, fill;
		int TEST = distance >> 2;

		// Render all opponents
        if( state == STATE_TIMING || state == STATE_DRIVING )
        {
            // Draw opponent cars
            for( int i = 0; i < objectDistances.length; i++ )
            {
                dist = objectDistances[i] - TEST;
                if( dist > 0 && dist < SHOW_ONLY_CARS )
                {
                    ox = objectOffsets[i];
                    // Each farTrack entry is 3 ints, and dist from 1 to 199 keeps every read
                    // inside the table.
                    track_index = 3*dist;
                    int depth = farTrack[track_index++];
                    x2 = (farTrack[track_index++]*curvature) >> 8;
                    x = x2 + cameraOffset + ox;
                    fill = farTrack[track_index];
                    y = 128000/depth + ROAD_Y_CENTER;
                    x = (x<<8)/depth + ROAD_X_CENTER;
                    g.drawImage( trackSprites[7 + fill], x, y, Graphics.VCENTER | Graphics.HCENTER );
                }
            }
        }

		// Draw player's car
		g.drawImage( trackSprites[0 + steerFrame], ROAD_X_CENTER, 123, Graphics.BOTTOM | Graphics.HCENTER );

		// If we are in a 2 player game
		if( midlet.isMultiplayer() )
		{
			// Adjust the other player's car to include camera adjustment
			dist = (opponentDistance >> 2) - TEST + 12;

			// If in view
			if( dist >= 0 && dist < SHOW_ONLY_CARS )
			{
				// Render the car at the specified distance
				track_index = 3*dist;
				// An opponent at the player's own distance comes out as entry 12 rather than 0.
				row = farTrack[track_index];
				y = 128000/row + ROAD_Y_CENTER;

				// Skipped when its projected y is not below the background image's height.
				if( y > backgroundImage.getHeight() )
				{
					x2 = (farTrack[track_index + 1]*curvature) >> 8;
					x = x2 + cameraOffset + opponentOffset;
					x = (x<<8)/row + ROAD_X_CENTER;
					fill = farTrack[track_index + 2];
					g.drawImage( trackSprites[7 + fill], x, y, Graphics.BOTTOM | Graphics.HCENTER );
					row = y - trackSprites[7 + fill].getHeight();

					// Draw player arrow
					g.setColor( 255, 60, 3 );
					// Marker triangle 5 pixels tall, pointing down to the top of the opponent's
					// car.
					g.fillTriangle( x, row, x + 5, row - 5, x - 5, row - 5 );
				}
			}
		}

		// Draw tire skids
        if( skidding == 1 )
        {
            // OX switches between two skid sprites every two frames, and OY cycles 0..7 to move
            // the mark.
            final int OX = (skidFrame>>1) & 0x01;
            final int OY = skidFrame++ & 0x07;

            if( steerFrame == 1 )
                g.drawImage( trackSprites[26 + OX], ROAD_X_CENTER - 6, 128 - OY, Graphics.VCENTER | Graphics.HCENTER );
            else
                g.drawImage( trackSprites[26 + OX], ROAD_X_CENTER + 6, 128 - OY, Graphics.VCENTER | Graphics.HCENTER );
        }
	}

	/**
	 * Draws background, ground, road, cars, clock, HUD and speed bar in that order; later draws
	 * cover earlier ones.
	 */
	private void paintFrame( Graphics g )
	{
		g.setClip( 0, 0, 128, 128 );

		// Example: backgroundOffset -240 gives -2 % 232 = -2, corrected to 230. Two copies 232
		// pixels apart cover the wrap.
		int offset = (backgroundOffset / 120) % 232;
		if( offset < 0 )
			offset += 232;

		g.drawImage( backgroundImage, -offset, 0, Graphics.TOP | Graphics.LEFT );
		g.drawImage( backgroundImage, -offset + 232, 0, Graphics.TOP | Graphics.LEFT );


		// Render the bottom color
      	g.setColor( 174, 153, 114 );
		// Fills everything below the background image with the ground colour before the road is
		// drawn over it.
		g.fillRect( 0, backgroundImage.getHeight(), getWidth(), getHeight() - backgroundImage.getHeight() );
		drawRoad( g );
		drawCars( g );

		// Passes whole seconds to the digit display.
		drawTime( g, 3, 4, raceTime/1000 );

		if( hudLines != null )
		{
			int py, y;
			y = 0;

			// Lines sit higher during the race and lower once the finish results show.
			py = 30;
			if( state >= STATE_DRIVING )
				py = 59;

			for( int i = 0; i < hudLines.length; i++ )
			{
				drawText( g, hudLines[i], ROAD_X_CENTER, py + y, Graphics.BOTTOM | Graphics.HCENTER );
				y += 12;
			}
		}

		// Drawn last because it narrows the clip; the setClip at the top of this method resets it
		// on the next frame.
		drawSpeedBar( g, speed >> 1 );
	}

	/**
	 * Draws the string twice: a dark copy one pixel lower as a shadow, then the light text over
	 * it.
	 */
	private void drawText( Graphics g, String string, int x, int y, int anchor )
	{
		g.setFont( hudFont );
		g.setColor( 42, 88, 91 );

		// Shadow one pixel below the text
		final int lx = 0;
		final int ly = 1;
		g.drawString( string, x+lx, y+ly, anchor );

		g.setColor( 0xFF, 0xAF, 0x38 );
		g.drawString( string, x, y, anchor );
	}

	/**
	 * Draws hundreds, tens and units digits 14 pixels apart. Example: 125 seconds shows 1, 2, 5;
	 * 1234 shows 2, 3, 4 because the thousands digit is not drawn.
	 */
	private void drawTime( Graphics g, int x, int y, int time )
	{
		int thousands		= time / 1000;
		int hundreds		= (time - thousands * 1000) / 100;
		int tens			= (time - (thousands * 1000 + hundreds * 100)) / 10;
		int units			= time % 10;

		if( thousands > 9 )
			thousands = 9;
		if( hundreds > 9 )
			hundreds = 9;
		if( tens > 9 )
			tens = 9;
		if( units > 9 )
			units = 9;

		g.drawImage( statusSprites[14 + hundreds], x, y, Graphics.TOP | Graphics.LEFT );
		x += 14;
		g.drawImage( statusSprites[14 + tens], x, y, Graphics.TOP | Graphics.LEFT );
		x += 14;
		g.drawImage( statusSprites[14 + units], x, y, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Uses the field speed. Example: speed 40 gives 20*7/35 = 4, so the clip shows the rightmost 5
	 * of 7 segment widths of the bar sprite.
	 */
	private void drawSpeedBar( Graphics g, int speed )
	{
		int mappedS = ((this.speed >> 1) * 7)/35;
		if( mappedS > 7 )
			mappedS = 7;

		final int w = (statusSprites[27].getWidth() / 7);
		g.setClip( 90 + statusSprites[27].getWidth()-(w*(mappedS + 1)), 6, w*(mappedS + 1), statusSprites[27].getHeight() );
		g.drawImage( statusSprites[27], 90, 6, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Past the warm-up, frames with no tick are not redrawn. Before the race ends the track is
	 * drawn, and after it the results screen.
	 */
	public void drawGame( Graphics g )
	{
		if( !updated && super.elapsed2 >= 4000 )
			return;

		// While racing, draw the track
		if( state < STATE_SUBMIT )
			paintFrame( g );
		else
		{
			// Clear the screen
			g.setClip( 0, 0, getWidth(), getHeight() );
			// Black fill behind the end image, then the HUD lines lower on screen at y 64.
			g.setColor( 0, 0, 0 );
			g.fillRect( 0, 0, getWidth(), getHeight() );
			g.drawImage( endImage, 0, 0, Graphics.TOP | Graphics.LEFT );

			if( hudLines != null )
			{
				int y = 0;
        		for( int i = 0; i < hudLines.length; i++ )
				{
					drawText( g, hudLines[i], ROAD_X_CENTER, 64 + y, Graphics.BOTTOM | Graphics.HCENTER );
					y += 12;
				}
			}
		}
	}

	//
	// Image Streaming
	//

	private void buildCrcTable()
	{
		// Table-driven CRC-32 with the reversed polynomial that PNG chunk checksums use.
		crcTable = new int[256];
		for( int n, k, i = 0; i < 256; i++ )
		{
			n = i;
			for( k = 0; k < 8; k++ )
			{
				if( (n & 1) == 1 )
					n = 0xedb88320 ^ (n >>> 1);
				else
					n = n >>> 1;
			}
			crcTable[i] = n;
		}
	}

	/**
	 * Starts at all ones and inverts the result, as PNG's CRC requires; the byte is masked to
	 * 0..255 before table lookup.
	 */
	private int computeCrc( byte[] bytes, int start, int length )
	{
		int n = 0xffffffff, k = length;
		while( k-- > 0 )
		{
			int v = ((int)bytes[start++]) & 0xff;
			n = crcTable[(n ^ v) & 0xff ] ^ (n >>> 8);
		}
		return n ^ 0xffffffff;
	}

	/**
	 * Resource layout: a short length and palette bytes, a short length and transparency bytes, a
	 * sprite count byte, then for each sprite a short width, a byte height, an unsigned short data
	 * length and that many bytes. Returns null on any failure.
	 */
	private Image[] loadImages( String name )
	{
		Image[] images = null;
		DataInputStream is = null;
		try
		{
			if( crcTable == null )
				buildCrcTable();

			// Open and read the required sum file
			is				= new DataInputStream( getClass().getResourceAsStream( name ) );

			// Read the shared palette and transparency data
			int	  len = is.readShort();
			// The palette and transparency blocks are shared by every sprite in the file.
			byte[] header = new byte[len];
			is.read( header, 0, len );

			len = is.readShort();
			byte[] data = new byte[len];
			is.read( data, 0, len );

			// read meta data
			int numsprites = (is.readByte() & 0xff);
			images = new Image[numsprites];
			for( int i = 0; i < numsprites; i++ )
			{
				// read meta data
				int width = is.readShort();
				int height = (is.readByte() & 0xff);
				int frame = is.readShort() & 0xffff;

				// build png
				pngBuffer = new byte[33 + (8 + header.length + 4) + (8 + data.length + 4) + (8 + frame + 4) + 12];
				// Exact size: 33 is the 8 leading bytes plus IHDR's 25 (length, type, 13 data
				// bytes, CRC). Each other chunk adds 12 around its data, and IEND is 12.
				// writeOffset starts after the 8 bytes written next.
				writeOffset = 8;
				// write header
				writeInt( pngBuffer, 0, -1991225785 );
				writeInt( pngBuffer, 4, 218765834 );

				// IHDR
				writeInt( headerData, 0, width );
				// headerData is shared, so it must be rewritten for each sprite before writeChunk
				// copies it.
				writeInt( headerData, 4, height );
				writeChunk( chunkTypeHeader, headerData );

				// PLTE
				writeChunk( chunkTypePalette, header );

				// tRNS
				writeChunk( chunkTypeTransparency, data );

				// IDAT
				byte[] tmp = new byte[frame];
				is.read( tmp, 0, frame );
				writeChunk( chunkTypePixels, tmp );

				// IEND
				writeChunk( chunkTypeEnd, null );

				// create array of images
				images[i] = Image.createImage( pngBuffer, 0, pngBuffer.length );
			}
			// If any sprite fails, the catch discards the array and null is returned.
			return images;
		}
		catch( Exception e )
		{
			System.out.println( "EXCEPTION: " + e.getMessage() );
			e.printStackTrace();
		}
		finally
		{
			try { if( is != null ) is.close(); } catch( Exception e ) {}
		}
		return null;
	}

	/**
	 * Writes length, type, data and CRC at writeOffset; a null data array gives an empty chunk as
	 * used for IEND.
	 */
	private void writeChunk( int id, byte[] data )
	{
		int length = 0;
		if( data != null )
			length = data.length;
		writeInt( pngBuffer, writeOffset, length );
		writeOffset += 4;

		// Copy Chunk id and data
		int crcoffset = writeOffset;
		// The CRC covers the type and data, starting at the type field, but not the length.
		writeInt( pngBuffer, writeOffset, id );
		writeOffset += 4;
		for( int i = 0; i < length; i++ )
			pngBuffer[writeOffset++] = data[i];

		// Compute the checksum starting with the ID field and the data
		int crc = computeCrc( pngBuffer, crcoffset, length + 4 );

		// Write to stream
		writeInt( pngBuffer, writeOffset, crc );
		writeOffset += 4;
	}

	/**
	 * Big-endian store: 0x01020304 writes bytes 01, 02, 03, 04 from offset upward.
	 */
	private void writeInt( byte[] data, int offset, int value )
	{
		int tmp;
		data[offset + 3] = (byte)(value & 0xff);
		tmp = value >>> 8;
		data[offset + 2] = (byte)(tmp & 0xff);
		tmp = tmp >>> 8;
		data[offset + 1] = (byte)(tmp & 0xff);
		data[offset] = (byte)(tmp >>> 8);
	}

	/**
	 * Reads record 1 of the store. The leading boolean decides whether a race in progress follows.
	 * The nine best checkpoint times are always read last, in the order saveState writes.
	 */
	public void loadState()
	{
		DataInputStream in = null;
		try
		{
			RecordStore store = RecordStore.openRecordStore( "BRBT", true );
			if( store.getNumRecords() != 0 )
			{
				// Read data into byte buffer
				byte[] bytes = store.getRecord( 1 );
				try
				{
					in = new DataInputStream( new ByteArrayInputStream( bytes ) );

					// The same boolean serves as the sound setting and the continue flag; every
					// quit path turns sound off, so only an unfinished race is restored.
					boolean canContinue = in.readBoolean();
					RaceCanvas.setSoundEnabled(canContinue);

					if( canContinue == true )
					{
						stateTimer = in.readInt();
						state = in.readInt();
						lateralOffset = in.readInt();
						steerInput = in.readInt();
						steerFrame = in.readInt();
						distance = in.readInt();
						speed = in.readInt();
						skidding = in.readInt();
						// cameraOffset is not stored; it is derived from the restored
						// lateralOffset.
						cameraOffset = -lateralOffset;
						segmentIndex = in.readInt();
						segmentProgress = in.readInt();
						curvature = in.readInt();
						backgroundOffset = in.readInt();
						startLights = in.readInt();
						lastRowIndex = in.readInt();
						raceTime = in.readInt();
						scrollStep = in.readInt();
						skidFrame = in.readInt();
						accelTimer = in.readInt();
						idleCounter = in.readInt();
						scrollStepTimer = in.readInt();
						obstacleIndex = in.readInt();
						for( int i = 0; i < objectDistances.length; i++ )
						{
							objectDistances[i] = in.readInt();
							objectSpeed[i] = in.readInt();
							objectOffsets[i] = in.readInt();
						}

						for( int i = 0; i < roadRows.length; i++ )
							roadRows[i] = in.readInt();

						swayOffset	= in.readInt();
						swayPhase	= in.readInt();
						swayDirection = in.readInt();
						offRoad = in.readBoolean();

						checkpointIndex = in.readInt();
						for( int i = 0; i < BEST_CHECK_POINTS; i++ )
							checkpointTimes[i] = in.readInt();
					}

					// Best splits follow either layout, so they load even when no race is
					// continued.
					for( int i = 0; i < BEST_CHECK_POINTS; i++ )
						bestCheckpoints[i] = in.readInt();
				}
				catch( Exception e )
				{
					System.out.println( "exception in readMode()." );
					RaceCanvas.setSoundEnabled(false);
				}
				finally
				{
					if( in != null )
						in.close();
					in = null;
				}
			}
			else
				System.out.println( "\t\tno RS found!!!" );
			store.closeRecordStore();
		}
		catch( Exception e )
		{
			System.out.println( "EXCEPTION: " + e.getMessage() );
			e.printStackTrace();
		}
	}

	/**
	 * The write order must match loadState exactly. Record 1 is added the first time and
	 * overwritten afterward.
	 */
	public void saveState()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore( "BRBT", true );
			byte[] bytes = null;
			ByteArrayOutputStream out = null;
			try
			{
				out = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream( out );

				// False after any quit, finish or two-player pause, so only best checkpoints are
				// written then.
				boolean canContinue = RaceCanvas.isSoundEnabled();
				dout.writeBoolean( canContinue );

				if( canContinue == true )
				{
					dout.writeInt( stateTimer );
					dout.writeInt( state );
					dout.writeInt( lateralOffset );
					dout.writeInt( steerInput );
					dout.writeInt( steerFrame );
					dout.writeInt( distance );
					dout.writeInt( speed );
					dout.writeInt( skidding );
					dout.writeInt( segmentIndex );
					dout.writeInt( segmentProgress );
					dout.writeInt( curvature );
					dout.writeInt( backgroundOffset );
					dout.writeInt( startLights );
					dout.writeInt( lastRowIndex );
					dout.writeInt( raceTime );
					dout.writeInt( scrollStep );
					dout.writeInt( skidFrame );
					dout.writeInt( accelTimer );
					dout.writeInt( idleCounter );
					dout.writeInt( scrollStepTimer );
					dout.writeInt( obstacleIndex );
					for( int i = 0; i < objectDistances.length; i++ )
					{
						dout.writeInt( objectDistances[i] );
						dout.writeInt( objectSpeed[i] );
						dout.writeInt( objectOffsets[i] );
					}

					for( int i = 0; i < roadRows.length; i++ )
						dout.writeInt( roadRows[i] );

					dout.writeInt( swayOffset );
					dout.writeInt( swayPhase );
					dout.writeInt( swayDirection );
					dout.writeBoolean( offRoad );

					dout.writeInt( checkpointIndex );
					for( int i = 0; i < BEST_CHECK_POINTS; i++ )
						dout.writeInt( checkpointTimes[i] );
				}

				// Written in both layouts so best splits survive a finished race.
				for( int i = 0; i < BEST_CHECK_POINTS; i++ )
					dout.writeInt( bestCheckpoints[i] );

				bytes = out.toByteArray();
			}
			catch( Exception e )
			{
				System.out.println("EXCEPTION: "+e.getMessage());
				e.printStackTrace();
			}
			finally
			{
				if( out != null )
					out.close();
				out = null;
			}
			try
			{
				// With no data built, bytes stays null and the record call throws into the outer
				// catch.
				if( store.getNumRecords() == 0 )
					store.addRecord( bytes, 0, bytes.length );
				else
					store.setRecord( 1, bytes, 0, bytes.length );
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch( Exception e )
		{
			System.out.println( "EXCEPTION: " + e.getMessage() );
			e.printStackTrace();
		}
	}

	//
	// Query Methods
	//

	private void recordScore()
	{
		// Best splits are replaced only when this race beats the stored top time; the score itself
		// is always added and saved.
		if( midlet.hallOfFame.getTime(0,0) > raceTime )
		{
			System.out.println( "Saving new best chk pts:" );
			for( int i = 0; i < BEST_CHECK_POINTS; i++ )
			{
				bestCheckpoints[i] = checkpointTimes[i];
				System.out.println( "chk pt "+i+": "+bestCheckpoints[i] );
			}
			System.out.println( "\n\n" );
		}
		// String 40 is a template whose date fields fillDate fills in.
		String name = fillDate( StringTable.get(40) );
		midlet.hallOfFame.addScore( 0, name, raceTime );
		try
		{
			midlet.hallOfFame.save();
		}
		catch( Exception e )
		{
			System.out.println( "EXCEPTION: " + e.getMessage() );
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the first DD, MM and YYYY with the zero-padded date. Example: day 5 of March
	 * becomes 05 and 03; later repeats are left alone.
	 */
	private String fillDate( String name )
	{
		Calendar cal = Calendar.getInstance();
		int day = cal.get( cal.DATE );
		int month = cal.get( cal.MONTH ) + 1;
		int year = cal.get( cal.YEAR );
		String sDay =	( day < 10 ? "0" : "" ) + Integer.toString(day);
		String sMonth =	( month < 10 ? "0" : "" ) + Integer.toString(month);
		String sYear =	Integer.toString(year);
		String finalname = new String( name );

		int pos;
		if( ( pos = finalname.indexOf( "DD" ) ) != -1 )
		{
			finalname = finalname.substring( 0, pos ) + sDay + finalname.substring( pos + 2 );
		}
		if( ( pos = finalname.indexOf( "MM" ) ) != -1 )
		{
			finalname = finalname.substring( 0, pos ) + sMonth + finalname.substring( pos + 2 );
		}
		if( ( pos = finalname.indexOf( "YYYY" ) ) != -1 )
		{
			finalname = finalname.substring( 0, pos ) + sYear + finalname.substring( pos + 4 );
		}
		return finalname;
	}

	//
	// RacerCanvas Implementation
	//

	public void quit()
	{
		// Ends the race at once and turns sound off, so saveState keeps no race to continue.
		state = STATE_QUIT;
		RaceCanvas.setSoundEnabled(false);
		midlet.endGame(true,true);
	}

	/**
	 * The remote player's name is passed as the one argument to string 23 for the status message.
	 */
	public void onServerClosed()
	{
		System.out.println( "Game::serverWasClosed() start" );
		state = STATE_QUIT;
		RaceCanvas.setSoundEnabled(false);

		String name = midlet.getRemoteName();

		String[] args = new String[1];
		args[0] = name;
		midlet.showStatus( StringTable.format(23,args) );
		System.out.println( "Game::serverWasClosed() end" );
	}

	/**
	 * Slots 0..8 store the opponent's checkpoint splits; slot 10 is their finish time.
	 */
	public void setCheckpoint( int chk_num, int time )
	{
		if( chk_num < 0 || chk_num > 10 )
		{
			System.out.println( "ERROR: Trying to set invalid check point" );
			throw new RuntimeException( "ERROR: Trying to set invalid check point" );
		}
		if( chk_num == 10 )
		{
			// If we have already finished, the gap line is rewritten with "- " and the margin.
			// updateSubmit reads that sign, so a line not starting with '+' ends the game through
			// endGame(true, false).
			finishTime = time;
			if( state >= STATE_DRIVING )
			{
				String gapText = new String( "- " );
				gapText = gapText.concat( formatTime( finishTime - raceTime ) );
				hudLines[2] = gapText;
			}
		}
		else opponentCheckpoints[chk_num] = time;
	}

	/**
	 * Turning sound off clears the continue flag, so the next saveState keeps only best splits.
	 */
	public void disallowContinue()
	{
        System.out.println ( "Disallowing continue game." );
        RaceCanvas.setSoundEnabled(false);
	}

	/**
	 * Ends the race on a quit from the other side, with the status from string 2.
	 */
	public void sendQuit()
	{
		state = STATE_QUIT;
		RaceCanvas.setSoundEnabled(false);
		midlet.showStatus( StringTable.get(2) );
	}
}
