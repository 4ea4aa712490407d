/*
 * Runs a 3D rally game on an M3G canvas: initCanvas starts one thread whose run() loads assets
 * through setScene and then loops through menus, races and settings without returning. A race is a
 * loop in which updateRace reads keys, moves the car, resolves billboard, wall and ground contact,
 * tracks checkpoints and, in the two-player mode, trades packets over a Bluetooth link, while
 * paintFrame draws whichever view the screen field names. loadTrack turns a track file into a list
 * of segment records, and prepareSegments copies the ones within seven of a given index into a
 * ring of sixteen RoadSector objects (slot = index % 16); drawing, ground raycasts and collision
 * all search that ring. Menus, result tables and text pages share one set of fields: beginMenu
 * resets them, the add methods fill them and runMenuLoop runs them. Settings, unlocks, records and
 * a per-mode snapshot of the running race go through the profile, so an interrupted race can be
 * resumed.
 */
package com.nokia.mid.appl.rally3d;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class RallyCanvas extends RallyCanvas2 implements Runnable {

    //==============================================================
    // Configuration
    //==============================================================

    // Car top speed (also shown as the first rating bar)
    private static int[] CarSpeed = {60, 68, 75, 80};
    // Second and third rating bars of the car selection screen
    private static int[] CarBarGraphA = {20, 60, 90, 80};
    private static int[] CarBarGraphB = {40, 80, 80, 90};

    // Thread for the game engine
    private Thread gameThread;

    /**
     * Set by hideNotify, and by updateRace when the canvas is no longer shown; a running race then
     * returns -1, and runMenuLoop clears it together with pending keys.
     */
    boolean paused;

    private GameStrings strings;

    // Settings, records and saved races
    SaveGame profile;

    // Sound player
    private GameState sound;

    // Graphics context
    private Graphics gfx;

    //==============================================================
    // Internal game state
    //==============================================================

    // Rendering states
    private Graphics3D graphics3D;

    // Game engine
    private Texture2D roadTexture;
    /**
     * Seven billboard sprite sets built per track theme in loadTrackAssets and handed to
     * RoadSector.init along with the road texture.
     */
    private SpriteFrames[] billboardImages;
    /**
     * The camera and view are created once by initGraphics3D and kept across scenes; view is
     * rebuilt every frame in paintWorld from cs.heading and cs.position, and tempTrans is scratch
     * for every model placement.
     */
    private Camera camera;
    private Transform view;
    private Transform tempTrans;

    // Environment
    private Background background;

    // Car models
    private Mesh3D[] car3D;
    private Texture2D[] carTexture;

    // Wheel model
    private Mesh3D wheel3D;
    private Texture2D wheelTexture;

    // Environment theme
    private Image background2D;
    /**
     * Fill colours above and below the horizon image, chosen by the track theme in
     * loadTrackAssets.
     */
    private int themeSky;
    private int themeGround;

    // Road data
    private int segCount;
    /**
     * Segment records filled by loadTrack into 256 preallocated slots; segCount holds how many are
     * in use.
     */
    private CarState[] trackSegments;
    /**
     * Ring of sixteen sectors: after prepareSegments, segment s lives in roadSectors[s % 16].
     */
    private RoadSector[] roadSectors;

    /**
     * Per-slot flags telling which road sectors contain a point: roadVisible for the camera,
     * wheelVisible for the player's wheels and corners.
     */
    private SectorFlags roadVisible = new SectorFlags();
    private SectorFlags wheelVisible = new SectorFlags();
    /**
     * True while the camera heading points along the track; picks the drawing direction in
     * paintWorld and drives the wrong-way text.
     */
    private boolean forward;

    // Camera state
    private CameraState cs = new CameraState();

    // Car state
    private CarState2 cr3ds = new CarState2();

    // Race state
    private CarStats cr = new CarStats();

    // Overlay text (string to show on the screen to inform player)
    private String overlayStr;

    // Flash msg for race time diff. between user & best user
    private int tmpMsgClr;

    // User-visible clock color
    private int timerClr;

    /**
     * Split-time text and the number of frames it stays visible; paintWorld counts tmpMsgCount
     * down once per drawn frame.
     */
    private String tmpMsgStr;
    private int tmpMsgCount;

    // Hud
    private boolean hudOn;

    // Short-hands
    private int bestTime;
    /**
     * Clock reading in tenths of a second at the race start; raceTime is the current reading minus
     * this.
     */
    private int timeStart;
    /**
     * Segment indices of the three quarter splits in slots 0-2 and of the finish line in slot 3,
     * set by loadTrack.
     */
    private int[] checkpoints = new int[4];
    /**
     * Set once the last checkpoint is passed; it stops the clock, steering, throttle and camera
     * follow.
     */
    private boolean gameOver;
    /**
     * Frames left after the finish before updateRace reports completion.
     */
    private int timeOut;

    /////////////////////////////////////
    // Network-specific
    /////////////////////////////////////

    // Bluetooth connection
    private BluetoothLink conn;
    /**
     * Shared send and receive buffer: byte 0 is the packet type, byte 1 the payload length and the
     * payload starts at byte 2, so sendPacket is given the payload length plus two.
     */
    private byte[] pkt = new byte[128];
    /**
     * True on the hosting side, which picks the track and starts at x - 2 while the opponent
     * starts at x + 2.
     */
    private boolean server;
    /**
     * Clock time after which the next own-state packet may be sent.
     */
    private long nextTime;

    // Opponent
    private int opponentCar;
    /**
     * Frames of velocity extrapolation left since the last state packet; it is set to the frame
     * rate, so about one second.
     */
    private int opponentTTL;
    private Vector3 opponentRotation = new Vector3();
    private Vector3 opponentPosition = new Vector3();
    private Vector3 opponentVelocity = new Vector3();
    /**
     * Frames left to spread the jump to a newly reported opponent position; smoothDelta is the
     * step per frame.
     */
    private int smoothCount;
    private Vector3 smoothDelta = new Vector3();
    /**
     * Opponent wheel contact points, created in resetRace; updateSuspension derives the opponent's
     * height, roll and pitch from the road under them.
     */
    private Vector3[] opponentWheels;
    private float[] opponentWheelHeights = new float[4];
    private SectorFlags opponentVisible = new SectorFlags();
    /**
     * Opponent finish time in tenths, -1 until a type 5 packet arrives; a finished networked race
     * waits for it before ending.
     */
    private int opponentTime;
    private String opponentName;

    // Bluetooth API available
    private boolean connected;

    // Title screen
    private Image splashBg;
    /**
     * Title bar images; barHeight is the lower bar's height and sets the menu layout and how far
     * the bars scroll.
     */
    private Image upperBar;
    private Image lowerBar;
    private Image splashText;
    private int barHeight;

    // Cups/Medal
    private Image[] cups = new Image[5];

    // Bar arrows
    private Image[] leftArrows = new Image[2];
    private Image[] rightArrows = new Image[2];
    /**
     * Width of the left arrow image, used to indent item labels that sit beside an item image.
     */
    private int arrowW;

    // Drawing window for the 3D part
    private int viewportX;
    private int viewportY;
    private int viewportW;
    private int viewportH;

    // Perspective
    private Transform proj;

    // Wall clock (for restarting the sound player)
    private long clockSnd = 0L;

    //==============================================================
    // Brake light parameters (per car)
    //==============================================================

    private float[] lightOffsetX = {0.7F, 0.8F, 0.7F, 0.9F};
    private float[] lightOffsetY = {1.2F, 1.7F, 1.4F, 0.9F};
    private float[] lightOffsetZ = {2.8F, 2.5F, 2.8F, 2.9F};
    private int[] lightRed = {255, 255, 255, 255};
    private int[] lightGreen = {200, 200, 255, 255};
    private int[] lightBlue = {0, 0, 255, 255};
    /**
     * Glow strength 0 to 255, written as the alpha of the glow's centre vertex.
     */
    private int brakeLight;

    // Brake light glow mesh
    private VertexBuffer vbuf;
    /**
     * Glow mesh built in setScene(1); renderCarBody rewrites the colour array before each draw.
     */
    private VertexArray pos;
    private VertexArray col;
    private TriangleStripArray strip;
    private Appearance app;
    private CompositingMode blend;

    /**
     * Seven glow vertices as x, y, z triples of shorts, scaled by 0.6 in setPositions.
     */
    private short[] posViz = {0, 0, 0, -2, 0, 0, -1, 1, 0, 1, 1, 0, 2, 0, 0, 1, -1, 0, -1, -1, 0};
    /**
     * RGBA bytes for each of the seven vertices; the first four bytes are overwritten per car in
     * renderCarBody.
     */
    private byte[] colViz = {-1, 100, 100, -1, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0};
    /**
     * Six strips of three indices, each starting at vertex 0; their lengths are listed in
     * stripViz2.
     */
    private int[] stripViz = {0, 1, 2, 0, 2, 3, 0, 3, 4, 0, 4, 5, 0, 5, 6, 0, 6, 1};
    private int[] stripViz2 = {3, 3, 3, 3, 3, 3};

    //==============================================================
    // Track indices
    //==============================================================

    // Track file names
    private String[] trackFile = {
        "track12.bin", "track06.bin", "track07.bin", "track09.bin",
        "track05.bin", "track02.bin", "track04.bin", "track01.bin",
        "track03.bin", "track10.bin", "track08.bin", "track11.bin"
    };

    //==============================================================
    // Suspension parameters
    //==============================================================

    // Number of wheels not over any road sector
    private int wheelsOffTrack;
    // Number of wheels on the outer rows of the road
    private int wheelsSliding;
    // Number of wheels not touching the ground
    private int wheelsInAir;
    // Side of the last sliding wheel
    private int slideDirection;
    // Sliding count on rear wheels
    private int rearWheelsSliding;

    //==============================================================
    // Collision parameters
    //==============================================================

    // Road edge type transitions (next type, current type)
    private static short[][] stateTransition = {
        {0, -1, -1, 1, -1, -1, 1, 9, -1, -1, -1, 9, -1, -1, -1},
        {2, -1, -1, 3, -1, -1, 4, 2, -1, -1, -1, 2, -1, -1, -1},
        {0, -1, -1, 1, -1, -1, 1, 9, -1, -1, -1, 9, -1, -1, -1},
        {2, -1, -1, 3, -1, -1, 4, 2, -1, -1, -1, 2, -1, -1, -1},
        {5, -1, -1, 5, -1, -1, 6, 5, -1, -1, -1, 5, -1, -1, -1},
        {2, -1, -1, 3, -1, -1, 4, 2, -1, -1, -1, 2, -1, -1, -1},
        {5, -1, -1, 5, -1, -1, 6, 5, -1, -1, -1, 5, -1, -1, -1},
        {8, -1, -1, 8, -1, -1, 8, 7, -1, -1, -1, 12, -1, -1, -1},
        {0, -1, -1, 1, -1, -1, 1, 9, -1, -1, -1, 9, -1, -1, -1},
        {8, -1, -1, 8, -1, -1, 8, 7, -1, -1, -1, 12, -1, -1, -1},
        {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
        {13, -1, -1, 13, -1, -1, 13, 13, -1, -1, -1, 11, -1, -1, -1},
        {13, -1, -1, 13, -1, -1, 13, 13, -1, -1, -1, 11, -1, -1, -1},
        {8, -1, -1, 8, -1, -1, 8, 7, -1, -1, -1, 12, -1, -1, -1}
    };
    /**
     * Billboard contact of the previous frame, so the hit sound and speed cap apply only when
     * contact begins.
     */
    private int wasTouching;
    // Car corners in outline order (closed)
    private int[] cornerOrder = {0, 1, 3, 2, 0};
    /**
     * Signed side of each outline corner against the wall being tested; slot 4 repeats slot 0 to
     * close the outline.
     */
    private float[] cornerSides = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F};

    /**
     * Scratch vectors for the collision pass, reused every frame rather than allocated.
     */
    private Vector3 wallStart = new Vector3();
    private Vector3 wallEnd = new Vector3();
    private Vector3 cornerDelta = new Vector3();
    private Vector3 wallDir = new Vector3();
    private Vector3 wallNormal = new Vector3();
    private Vector3 hitPoint = new Vector3();
    private Vector3 hitDelta = new Vector3();
    private Vector3 hitWall = new Vector3();
    private Vector3 pushVec = new Vector3();
    /**
     * Car position at the start of updateRace; after a wall hit it is turned into the distance
     * moved this frame.
     */
    private Vector3 lastPosition = new Vector3();

    // Road row of the last ground hit
    private int hitRow;

    // Wall clock (for the vibration)
    private long clockVib = 0L;

    //==============================================================
    // Translucent panel parameters
    //==============================================================

    // Translucent white pixels of a 4x4 block
    private static int[] Colors = {
        0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF,
        0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF,
        0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF,
        0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF, 0x55FFFFFF
    };

    //==============================================================
    // Menu parameters
    //==============================================================

    private String menuTitle;
    /**
     * menuTitle2, menuLength, menuScores and menuNames make up the times table filled by
     * runPauseMenu and runRace; menuLength rows are used.
     */
    private String menuTitle2;
    private int menuLength;
    private int[] menuScores = new int[5];
    private String[] menuNames = new String[5];
    /**
     * True once the times panel has been drawn, so screen 4 paints the panel a single time and
     * afterwards only updates the prompt.
     */
    private boolean dis;
    private String menuFoot;
    /**
     * Frame counter 0 to 5 that pulses the key prompt colour on screen 4.
     */
    private int menuItem;
    /**
     * True for the pre-race table (title and track name, no rows) and false for the results table
     * with rows.
     */
    private boolean dis2;
    private String menuTitle3;
    private String menuTitle4;
    /**
     * View drawn by paintFrame: 2 menu, 3 race, 4 times table, 5 loading bar, 6 message over the
     * race, 7 a one-line strip; -1 draws nothing.
     */
    private int screen = -1;
    /**
     * Scene loaded by setScene, -1 while none is loaded or loading is under way.
     */
    private int sc = -1;
    private int progress = 0;
    /**
     * Title text, split over headFont and footFont when it is wider than the screen.
     */
    private String headFont;
    private String footFont;
    /**
     * Parallel menu arrays of 32 entries filled by storeMenuItem; itemDesable marks locked entries
     * that select ignores.
     */
    private String[] itemLabels;
    private Image[] itemImages;
    private boolean[] itemDesable;
    private int[] itemValues;
    /**
     * Select soft key and its label; the back key uses hasSecondary and butLAtext.
     */
    private boolean hasPrimary;
    private String butSAtext;
    private boolean hasSecondary;
    private String butLAtext;
    private int itemCount;
    /**
     * 0 lists the items between the bars; 1 shows only the selected item in the lower bar with
     * arrows on both sides.
     */
    private int menuStyle;
    private int menuMode;
    /**
     * Non-zero draws the rotating 3D preview of the selected car.
     */
    private int showCar;
    /**
     * Non-zero draws the wrapped text prepared by layoutText.
     */
    private int showText;
    /**
     * 1 draws the title image behind the menu.
     */
    private int noTitle;
    /**
     * Optional menu timeout: runMenuLoop adds the current time to ignTime, so ignTime must hold a
     * duration before the call.
     */
    private boolean enableTime;
    private long ignTime;
    /**
     * Whether the selected item shows its side arrows.
     */
    private boolean adjustFactor;
    /**
     * Set when any item has an image; it changes which side arrow is drawn.
     */
    private boolean hasImages;
    /**
     * While true the upper bar and title image stay put instead of moving with scrollY; any choice
     * in runMenuLoop clears it.
     */
    private boolean titleLock = true;
    /**
     * Connection step that runMenuLoop polls: 1 server, 2 device search, 3 client connect, 4 track
     * packet, 0 none.
     */
    private int waitMode;
    /**
     * Top of the soft key labels inside the lower bar.
     */
    private int buttonY;
    /**
     * Cycles 0 to 5; frames 0-2 show the second arrow image.
     */
    private int arrowFrame;
    /**
     * List layout: itemStart is the first visible index and keeps selected near the middle of
     * visibleItems rows starting at listTop.
     */
    private int listTop;
    private int selected;
    private int visibleItems;
    private int itemStart;
    /**
     * How far the bars are pushed off screen, from 0 (fully in) to barHeight; items and labels
     * slide with it.
     */
    private int scrollY;
    /**
     * Frames the chosen soft key label stays grey; flashKind 1 is the select key and 2 the back
     * key.
     */
    private int flashTimer;
    private int flashKind;
    /**
     * When 0 the menu opens with the bars already in place; otherwise they slide in from the
     * scrollY left by beginMenu.
     */
    private int scrollIn;
    /**
     * When 0 or less a choice returns at once instead of waiting for the bars to slide out.
     */
    private int canClose;
    /**
     * Asks the menu to repaint the race view behind it when noTitle is not 1.
     */
    private boolean needsRedraw;
    /**
     * Text area bounds set by layoutText; textOffset centres the visible lines vertically.
     */
    private int textX;
    private int textTop;
    private int textRight;
    private int textBottom;
    private int textOffset;
    /**
     * Text layout: lineCount wrapped lines, visibleLines that fit the area, and firstLine as the
     * scroll position.
     */
    private int visibleLines;
    private int lineCount;
    private String[] lines;
    private int[] lineWidths;
    private int[] lineLengths;
    private int firstLine;
    /**
     * Draws the text lines in cycling colours; layoutText clears it.
     */
    private boolean lineColor;
    /**
     * Track whose records the best-times page shows.
     */
    private int scoreTrack;
    /**
     * Offset into rainbowColors, advanced each drawn frame so the colours move down the lines.
     */
    private int colorCycle;
    // Cycling colors of the high score text
    private int[] rainbowColors = {16711680, 16730368, 16758272, 16776960, 11992832, 4849408, 2406058, 18943, 9568426, 14361770};
    /**
     * Track index received from the host, or -1 when the packet was not a valid track choice.
     */
    private int syncTrack;

    /**
     * Runs when the canvas leaves the screen; the race and menu loops check paused to end the race
     * or drop keys pressed meanwhile.
     */
    protected final void hideNotify() {
        paused = true;
    }

    protected final void showNotify() {
        // Reload screen
        gfx = getGraphics();
        repaint();
    }

    public RallyCanvas(TheMidlet midlet) {
        super(midlet);
        gfx = getGraphics();
    }

    /**
     * Only the first call does any work: it starts the engine thread running run() and records in
     * connected whether the Bluetooth API classes are present, which decides whether the Bluetooth
     * mode and its help text appear.
     */
    final void initCanvas() {
        // One-time canvas init
        if (gameThread == null) {
            super.initCanvas();
            gameThread = new Thread(this);
            gameThread.start();
            // Make sure that bluetooth classes are available
            try {
                // Loading the class by name only tests that it exists; a missing class leaves
                // connected false.
                Class.forName("javax.bluetooth.LocalDevice");
                connected = true;
                return;
            } catch (ClassNotFoundException e) {
                connected = false;
                return;
            }
        }
    }

    /**
     * Applies the drawing window both to the 3D context and to RoadSector's billboard projection,
     * so the two stay in step.
     */
    private void setViewport(int x, int y, int width, int height) {
        viewportX = 0;
        viewportY = y;
        viewportW = width;
        viewportH = height;
        graphics3D.setViewport(viewportX, viewportY, viewportW, viewportH);
        RoadSector.setViewport(viewportX, viewportY, viewportW, viewportH);
    }

    /**
     * Eases the camera after the player's car: its heading moves one sixth of the way to the car's
     * heading each call and its height 1/1.6 of the way to 3.5 above the car, then it is pushed
     * camDist back along the heading. Example: heading 0 and camDist 8 put it at the car's x and z
     * + 8. runCareer calls it with 18 down to 8 for the zoom-in.
     */
    private void updateCamera(float camDist) {
        // Turn towards the car heading with damping
        cs.heading += (cr3ds.rotation.values[1] - cs.heading) / 6.0F;
        cs.position.values[0] = cr3ds.position.values[0];
        cs.position.values[2] = cr3ds.position.values[2];
        // Place camera above
        float clamp = cr3ds.position.values[1] + 3.5F;
        float diff = clamp - cs.position.values[1];
        cs.position.values[1] += diff / 1.6F;
        // Place camera behind
        cs.position.values[0] = (float) (cs.position.values[0] - Math.sin(cs.heading * Math.PI / 180.0) * camDist);
        cs.position.values[2] = (float) (cs.position.values[2] + Math.cos(cs.heading * Math.PI / 180.0) * camDist);
    }

    /**
     * Builds a new player when there is none, or when the current one is inactive and the last one
     * was built over a second ago; callers invoke it before each onKey so a stopped player is
     * replaced. If TrackPlayer cannot be built the base GameState is used instead.
     */
    private void startSoundPlayer() {
        long time = System.currentTimeMillis();
        if (sound == null || sound != null && !sound.active && time > clockSnd + 1000L) {
            clockSnd = time;
            // Create sound object
            try {
                sound = new TrackPlayer();
            } catch (Exception e) {
                sound = new GameState();
            }
            sound.update();
        }
    }

    /**
     * Draws a label and a 4-pixel bar on a black shadow: red background with a pale fill for pct
     * percent of width/2 - 6 pixels. Example: width 240 gives a 114-pixel bar and pct 75 fills 85.
     * With GameStrings.musicEnabled the bar moves to x = 6 and the label uses flag 9 instead of 1.
     */
    private void drawProgressBar(Graphics g, String s, int y, int pct) {
        int x = width / 2;
        int w = width / 2 - 6;
        if (GameStrings.musicEnabled) {
            drawText(g, 5, y, s, 0xFFFFFFAA, 9);
            x = 6;
        } else {
            drawText(g, 5, y, s, 0xFFFFFFAA, 1);
        }
        // Shadow
        g.setColor(0);
        g.fillRect(x - 1, y + (fontHeight - 4) / 2 - 1, w + 2, 6);
        g.setColor(0xFF0000);
        g.fillRect(x, y + (fontHeight - 4) / 2, w, 4);
        if (pct > 0) {
            g.setColor(0xFFFFFFAA);
            g.fillRect(x, y + (fontHeight - 4) / 2, w * pct / 100, 4);
        }
    }

    /**
     * Draws one brake-light glow at trans: vertex 0 takes the car's light colour with brakeLight
     * as its alpha, col.set copies all seven vertex colours into the mesh, and additive blending
     * adds the glow onto the scene.
     */
    private void renderCarBody(Graphics3D graphics, Transform trans, int frame) {
        colViz[0] = (byte) lightRed[frame];
        colViz[1] = (byte) lightGreen[frame];
        colViz[2] = (byte) lightBlue[frame];
        colViz[3] = (byte) brakeLight;
        col.set(0, 7, colViz);
        graphics.render(vbuf, strip, app, trans);
    }

    /**
     * Draws four wheels, the body and, when hasBurst is set, two brake glows. Each part rebuilds
     * tempTrans from view, then moves to position, yaws by 180 minus the heading, rolls and
     * pitches; the front wheels also turn by -4 times the steering value cr3ds.posY, and the body
     * rolls by a further -posY.
     */
    private void renderCar(Vector3 position, Vector3 angle, int frame, boolean hasBurst) {
        float dx = -angle.values[0];
        float dy = -angle.values[1] + 180.0F;
        float dz = angle.values[2];
        if (dx < 0.001F && dx > -0.001F) {
            dx = 0.001F;
        }
        if (dy < 0.001F && dy > -0.001F) {
            dy = 0.001F;
        }
        if (dz < 0.001F && dz > -0.001F) {
            dz = 0.001F;
        }
        // Front wheels (steered)
        try {
            // If a transform call throws, the exception is ignored and the wheel is still drawn
            // with the partly built tempTrans.
            tempTrans.set(view);
            tempTrans.postTranslate(position.values[0], position.values[1], position.values[2]);
            tempTrans.postRotate(dy, 0.0F, 1.0F, 0.0F);
            tempTrans.postRotate(dz, 0.0F, 0.0F, 1.0F);
            tempTrans.postRotate(dx, 1.0F, 0.0F, 0.0F);
            tempTrans.postTranslate(1.05F, -0.1F, 1.5F);
            tempTrans.postRotate(-cr3ds.posY * 4.0F, 0.0F, 1.0F, 0.0F);
        } catch (Exception e) {
        }
        wheel3D.render(graphics3D, tempTrans);
        try {
            tempTrans.set(view);
            tempTrans.postTranslate(position.values[0], position.values[1], position.values[2]);
            tempTrans.postRotate(dy, 0.0F, 1.0F, 0.0F);
            tempTrans.postRotate(dz, 0.0F, 0.0F, 1.0F);
            tempTrans.postRotate(dx, 1.0F, 0.0F, 0.0F);
            tempTrans.postTranslate(-1.05F, -0.1F, 1.5F);
            tempTrans.postRotate(-cr3ds.posY * 4.0F, 0.0F, 1.0F, 0.0F);
        } catch (Exception e) {
        }
        wheel3D.render(graphics3D, tempTrans);
        // Rear wheels
        try {
            tempTrans.set(view);
            tempTrans.postTranslate(position.values[0], position.values[1], position.values[2]);
            tempTrans.postRotate(dy, 0.0F, 1.0F, 0.0F);
            tempTrans.postRotate(dz, 0.0F, 0.0F, 1.0F);
            tempTrans.postRotate(dx, 1.0F, 0.0F, 0.0F);
            tempTrans.postTranslate(1.05F, -0.1F, -1.6F);
        } catch (Exception e) {
        }
        wheel3D.render(graphics3D, tempTrans);
        try {
            tempTrans.set(view);
            tempTrans.postTranslate(position.values[0], position.values[1], position.values[2]);
            tempTrans.postRotate(dy, 0.0F, 1.0F, 0.0F);
            tempTrans.postRotate(dz, 0.0F, 0.0F, 1.0F);
            tempTrans.postRotate(dx, 1.0F, 0.0F, 0.0F);
            tempTrans.postTranslate(-1.05F, -0.1F, -1.6F);
        } catch (Exception e) {
        }
        wheel3D.render(graphics3D, tempTrans);
        // Body (leans with the steering)
        try {
            tempTrans.set(view);
            tempTrans.postTranslate(position.values[0], position.values[1], position.values[2]);
            tempTrans.postRotate(dy, 0.0F, 1.0F, 0.0F);
            tempTrans.postRotate(dz - cr3ds.posY, 0.0F, 0.0F, 1.0F);
            tempTrans.postRotate(dx, 1.0F, 0.0F, 0.0F);
        } catch (Exception e) {
        }
        // car3D is indexed by frame, the car number, so frame must be 0 to 3; the glow offsets use
        // the same index.
        car3D[frame].render(graphics3D, tempTrans);
        // Brake lights
        if (hasBurst && brakeLight > 0) {
            try {
                // Starting from the body transform, the first glow sits at (-x, y, -z) of the
                // car's offsets and the second 2x further along x, mirroring it; example for car
                // 0: (-0.7, 1.2, -2.8) and (0.7, 1.2, -2.8).
                tempTrans.postTranslate(0.0F, lightOffsetY[frame], -lightOffsetZ[frame]);
                tempTrans.postTranslate(-lightOffsetX[frame], 0.0F, 0.0F);
                renderCarBody(graphics3D, tempTrans, frame);
                tempTrans.postTranslate(2.0F * lightOffsetX[frame], 0.0F, 0.0F);
                renderCarBody(graphics3D, tempTrans, frame);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Draws the race view: the scrolling horizon with sky and ground fills, the 3D road, the
     * opponent and the player, then the HUD text. The 3D target is bound without a depth buffer,
     * so draw order alone decides what covers what: road from far to near, then the cars.
     */
    private void paintWorld(Graphics g) {
        g.setClip(viewportX, viewportY, viewportW, viewportH);
        // Scroll the horizon image with the camera heading
        int tOff = (int) (-(cs.heading * 5.0F * width / 256.0F) + 3600.0F) % background2D.getWidth() - background2D.getWidth();
        // The horizon image's top sits 110 pixels above mid-screen; the sky colour fills any gap
        // above it and the ground colour fills from its bottom to the viewport's bottom.
        int tDepth = height / 2 - 110;
        for (; tOff < width; tOff += background2D.getWidth()) {
            g.drawImage(background2D, tOff, tDepth, 0);
        }
        if (tDepth > 0) {
            g.setColor(themeSky);
            g.fillRect(0, 0, width, tDepth);
        }
        int groundTop;
        if ((groundTop = tDepth + background2D.getHeight()) < viewportY + viewportH) {
            g.setColor(themeGround);
            g.fillRect(0, groundTop, width, viewportY + viewportH - groundTop);
        }
        // Binding without a depth buffer and without a colour clear keeps the 2D horizon as the
        // backdrop.
        graphics3D.bindTarget(g, false, 0);

        // The view rotates the world by the camera heading and then shifts it by minus the camera
        // position.
        view.setIdentity();
        view.postRotate(cs.heading, 0.0F, 1.0F, 0.0F);
        view.postTranslate(-cs.position.values[0], -cs.position.values[1], -cs.position.values[2]);

        // Draw road from far to near
        for (int track = 4; track >= -1; track--) {
            // Six segments are drawn, from four ahead of the camera's segment to one behind, ahead
            // meaning higher indices when forward and lower otherwise; slot = segment % 16 relies
            // on prepareSegments having loaded them.
            int segment;
            if (forward) {
                segment = cs.segment + track;
            } else {
                segment = cs.segment - track;
            }
            if (segment >= 0) {
                int map = segment % 16;
                roadSectors[map].render(graphics3D, view);
                // 2D drawing on the same Graphics needs the 3D target released, so billboards
                // unbind and rebind around their 2D blit.
                if (roadSectors[map].leftBillboard != -1 || roadSectors[map].rightBillboard != -1) {
                    // Billboards are drawn in 2D
                    graphics3D.releaseTarget();
                    roadSectors[map].renderBillboards(g, proj, view);
                    graphics3D.bindTarget(g, false, 0);
                }
            }
        }

        // Bluetooth opponent
        if (cr.mode == 2) {
            // Drawn before the player's car and without brake glows.
            renderCar(opponentPosition, opponentRotation, opponentCar, false);
        }

        // cr.difficulty holds the car picked in runSelectMenu, so it selects the player's model
        // and glow colours.
        renderCar(cr3ds.position, cr3ds.rotation, cr.difficulty, true);

        graphics3D.releaseTarget();
        // Drawing Info -> timer, speedo
        g.setClip(0, 0, width, height);
        g.setFont(font);

        if (overlayStr != null) {
            drawText(g, 0, height / 3, overlayStr, 0xFFFFFFAA, 5);
        }

        if (hudOn) {
            drawText(g, viewportX + 2, viewportY + 2, formatTime(cr.raceTime), timerClr, 8);
            // Race time difference messages
            if (tmpMsgCount > 0) {
                drawText(g, viewportX + 2, viewportY + 2 + fontHeight, tmpMsgStr, tmpMsgClr, 8);
                tmpMsgCount--;
            }
            // The timer and split line are drawn with flag 8 and the speed with flag 0 at the same
            // point; profile.stage 0 picks mph. Example: cr3ds.posX 6.0 reads 57 mph or 90 km/h.
            if (profile.stage == 0) {
                drawText(g, viewportX + 2, viewportY + 2, GameStrings.labelMph + (int) (cr3ds.posX * 9.5F), timerClr, 0);
                return;
            }
            drawText(g, viewportX + 2, viewportY + 2, GameStrings.labelKmh + (int) (cr3ds.posX * 15.0F), timerClr, 0);
        }
    }

    //==========================================
    // Load Texture
    //==========================================
    private static Texture2D loadTexture(String name, boolean loadBias, boolean alpha, boolean mipMaps) {
        // Builds an RGB texture from a resource image, collecting garbage after the decode and
        // after the build; alpha chooses modulate blending, which mixes texel and vertex colour,
        // instead of replace.
        Image img = loadImage(name);
        System.gc();
        Image2D img2d = new Image2D(Image2D.RGB, img);
        Texture2D tex = new Texture2D(img2d);
        System.gc();
        if (alpha) {
            tex.setBlending(Texture2D.FUNC_MODULATE);
        } else {
            tex.setBlending(Texture2D.FUNC_REPLACE);
        }
        return tex;
    }

    /**
     * Passes !di to setDepthEnabled on the four cars and the wheel; setScene passes true for
     * races, which draw without a depth buffer, and false for the menu, whose car preview binds
     * one.
     */
    private void setModelsHidden(boolean di) {
        for (int i = 0; i < 4; i++) {
            car3D[i].setDepthEnabled(!di);
        }
        wheel3D.setDepthEnabled(!di);
    }

    /**
     * Sets the viewport to the full screen, creates the camera and view once, and sets a 60-degree
     * perspective from the viewport aspect with near 1 and far 128. The projection is copied into
     * proj for RoadSector's 2D billboard placement. The Background is created once with colour
     * clearing off, so clear() resets only depth.
     */
    private void initGraphics3D(boolean isRacing) {
        graphics3D = Graphics3D.getInstance();

        if (isRacing) {
            setViewport(0, 0, width, height);
        } else {
            setViewport(0, 0, width, height);
        }

        if (camera == null) {
            camera = new Camera();
            view = new Transform();
        }

        camera.setPerspective(60.0F, (float) viewportW / viewportH, 1.0F, 128.0F);

        // Keep a copy of the projection transform around for the billboards
        proj = new Transform();
        camera.getProjection(proj);

        graphics3D.setCamera(camera, null);

        if (background == null) {
            background = new Background();
            background.setColorClearEnable(false);
        }
    }

    //==========================================
    // Load Track
    //==========================================
    private void loadTrackAssets(int trackId) {
        // Allocates the 256 segment records once, reads the track file, maps its theme to an asset
        // folder and colours, then loads the background, road texture and seven billboard sets and
        // recreates the sixteen sectors. Themes 1, 2 and 3 pick their folders; any other value,
        // including -1 from a failed read, uses the desert set.
        if (trackSegments == null) {
            trackSegments = new CarState[256];
            for (int i = 0; i < trackSegments.length; i++) {
                trackSegments[i] = new CarState();
            }
        }
        // Load road segments array
        int cls = loadTrack("/tracks/" + trackFile[trackId], trackId);
        String dirName;
        switch (cls) {
            case 1:
                dirName = "/winter";
                themeSky = -12821864;
                themeGround = -2828839;
                timerClr = 0xFFFFFFAA;
                break;
            case 2:
                dirName = "/summer";
                themeSky = -10058565;
                themeGround = -10198189;
                timerClr = 0xFFFFFFAA;
                break;
            case 3:
                dirName = "/night";
                themeSky = -9078942;
                themeGround = -16514546;
                timerClr = 0xFFFFFFAA;
                break;
            default:
                dirName = "/desert";
                themeSky = -9667900;
                themeGround = -4940137;
                timerClr = -7770560;
                break;
        }

        // Assign background image
        background2D = loadImage(dirName + "/background.png");

        // Assign sector and billboard textures
        roadTexture = loadTexture(dirName + "/squares.png", false, true, true);
        // Slots 3, 5 and 6 use shared root images, and slot 4 repeats the theme's first billboard.
        billboardImages = new SpriteFrames[7];
        billboardImages[0] = new SpriteFrames(dirName + "/billboard1.png", dirName + "/billboard1.off");
        billboardImages[1] = new SpriteFrames(dirName + "/billboard2.png", dirName + "/billboard2.off");
        billboardImages[2] = new SpriteFrames(dirName + "/billboard3.png", dirName + "/billboard3.off");
        billboardImages[3] = new SpriteFrames("/billboard4.png", "/billboard4.off");
        billboardImages[4] = new SpriteFrames(dirName + "/billboard1.png", dirName + "/billboard1.off");
        billboardImages[5] = new SpriteFrames("/billboard6.png", "/billboard6.off");
        billboardImages[6] = new SpriteFrames("/billboard7.png", "/billboard7.off");

        // Initialize road sectors
        RoadSector.init(roadTexture, billboardImages, true);
        // The sectors are created after RoadSector.init has received the texture and sprites; they
        // stay empty until prepareSegments fills them.
        roadSectors = new RoadSector[16];
        for (int i = 0; i < roadSectors.length; i++) {
            roadSectors[i] = new RoadSector();
        }
    }

    /**
     * Fills two sets of four points around a car: front gets contact points at x ±2, z ±4 and all
     * gets outer corners at x ±6, z ±8, each turned by -angle.y and moved to position. Indices 0
     * and 1 are the +z pair, 2 and 3 the -z pair, even indices at +x. Either array may be null to
     * skip it.
     */
    private void computeWheelPositions(Vector3[] front, Vector3[] all, Vector3 position, Vector3 angle) {
        tempTrans.setIdentity();
        tempTrans.postTranslate(position.values[0], position.values[1], position.values[2]);
        tempTrans.postRotate(-angle.values[1], 0.0F, 1.0F, 0.0F);

        // Wheel contact points
        if (front != null) {
            front[0].values[0] = 2.0F;
            front[0].values[1] = 0.0F;
            front[0].values[2] = 4.0F;
            front[1].values[0] = -2.0F;
            front[1].values[1] = 0.0F;
            front[1].values[2] = 4.0F;
            front[2].values[0] = 2.0F;
            front[2].values[1] = 0.0F;
            front[2].values[2] = -4.0F;
            front[3].values[0] = -2.0F;
            front[3].values[1] = 0.0F;
            front[3].values[2] = -4.0F;
            tempTrans.transform(front[0].values);
            tempTrans.transform(front[1].values);
            tempTrans.transform(front[2].values);
            tempTrans.transform(front[3].values);
        }

        // Outer corners used for the wall collision
        if (all != null) {
            all[0].values[0] = 6.0F;
            all[0].values[1] = 0.0F;
            all[0].values[2] = 8.0F;
            all[1].values[0] = -6.0F;
            all[1].values[1] = 0.0F;
            all[1].values[2] = 8.0F;
            all[2].values[0] = 6.0F;
            all[2].values[1] = 0.0F;
            all[2].values[2] = -8.0F;
            all[3].values[0] = -6.0F;
            all[3].values[1] = 0.0F;
            all[3].values[2] = -8.0F;
            tempTrans.transform(all[0].values);
            tempTrans.transform(all[1].values);
            tempTrans.transform(all[2].values);
            tempTrans.transform(all[3].values);
        }
    }

    /**
     * Settles the networked opponent on the local road: it raycasts under the four contact points,
     * keeping the last height for a wheel that finds no road, eases roll toward six times the
     * height difference of wheels 3 and 2 and pitch toward four times wheels 2 and 3 minus 0 and
     * 1, each half way per call and held within ±45, and sets the height to the average.
     */
    private void updateSuspension() {
        computeWheelPositions(opponentWheels, null, opponentPosition, opponentRotation);

        // Update wheel heights
        for (int i = 0; i < 4; i++) {
            // The flags are reset to the sectors containing this one wheel before its raycast.
            accumulateVisibility(opponentVisible, opponentWheels[i]);
            float wheelHeight;
            if ((wheelHeight = raycastGround(opponentVisible, opponentWheels[i])) != -999999.0F) {
                opponentWheelHeights[i] = wheelHeight;
            }
        }

        // Update vehicle orientation
        opponentRotation.values[2] += ((opponentWheelHeights[3] - opponentWheelHeights[2]) * 6.0F - opponentRotation.values[2]) / 2.0F;
        if (opponentRotation.values[2] > 45.0F) {
            opponentRotation.values[2] = 45.0F;
        }
        if (opponentRotation.values[2] < -45.0F) {
            opponentRotation.values[2] = -45.0F;
        }
        opponentRotation.values[0] += ((opponentWheelHeights[2] + opponentWheelHeights[3] - opponentWheelHeights[0] - opponentWheelHeights[1]) * 4.0F
                - opponentRotation.values[0]) / 2.0F;
        if (opponentRotation.values[0] > 45.0F) {
            opponentRotation.values[0] = 45.0F;
        }
        if (opponentRotation.values[0] < -45.0F) {
            opponentRotation.values[0] = -45.0F;
        }
        // Update vehicle height level
        opponentPosition.values[1] = (opponentWheelHeights[0] + opponentWheelHeights[1] + opponentWheelHeights[2] + opponentWheelHeights[3]) / 4.0F;
    }

    /**
     * Overwrites all sixteen flags with whether each sector's bounds contain the point;
     * updateVisibility below ORs instead, so a combined set starts with this call.
     */
    private void accumulateVisibility(SectorFlags flags, Vector3 position) {
        for (int i = 0; i < 16; i++) {
            flags.flag[i] = roadSectors[i].bounds.contains(position);
        }
    }

    private void updateVisibility(SectorFlags flags, Vector3 position) {
        for (int i = 0; i < 16; i++) {
            if (roadSectors[i].bounds.contains(position)) {
                flags.flag[i] = true;
            }
        }
    }

    /**
     * Returns the lowest segment index among flagged sectors, or -1 when none is flagged; 999
     * marks the empty case and lies above any index of a 256-record track.
     */
    private int nearestVisibleSector(SectorFlags flags) {
        int segment = 999;
        for (int i = 0; i < 16; i++) {
            if (flags.flag[i] && roadSectors[i].segmentIndex < segment) {
                segment = roadSectors[i].segmentIndex;
            }
        }
        if (segment == 999) {
            return -1;
        }
        return segment;
    }

    /**
     * Loads segments start - 7 to start + 7 into their ring slots, skipping indices outside 0 to
     * segCount - 1; fifteen indices fit sixteen slots, so none in the window shares a slot. Each
     * sector also gets its neighbours, null at the track ends. Example: start 20 fills segments 13
     * to 27, with 20 in slot 4 and 27 in slot 11.
     */
    private void prepareSegments(int start) {
        for (int track = -7; track <= 7; track++) {
            int segment;
            if ((segment = start + track) >= 0 && segment < segCount) {
                int map = segment % 16;
                CarState prev;
                if (segment > 0) {
                    prev = trackSegments[segment - 1];
                } else {
                    prev = null;
                }
                CarState next;
                if (segment < segCount - 1) {
                    next = trackSegments[segment + 1];
                } else {
                    next = null;
                }
                roadSectors[map].update(segment, trackSegments[segment], prev, next);
            }
        }
    }

    /**
     * Returns current when next is -1 or equal to it, otherwise stateTransition[next][current].
     * loadTrack passes the file value as current and the running state as next, so the first
     * record sets the state directly and later records go through the table.
     */
    private static short nextState(short current, short next) {
        if (next == -1) {
            return current;
        }
        if (next == current) {
            return current;
        }
        return stateTransition[next][current];
    }

    // Returns the track theme, or -1 if the file can't be read
    private int loadTrack(String fname, int loadingTrack) {
        // Builds the segments by integrating the road: point advances by vel, vel turns by
        // headingStep degrees per inner step, and the height spd grows by acl, which grows by
        // slopeStep. One record yields stat segments; each one stores the running point, vel, spd,
        // acl and accumulated heading before advancing sampleCount × sectorWidth/2 inner steps.
        Transform temp = new Transform();
        Vector3 point = new Vector3(0.0F, 0.0F, 0.0F);
        // The road starts along +z with a step length of twice sectorWidth, computed in integers.
        Vector3 vel = new Vector3(0.0F, 0.0F, (RoadSector.sectorWidth << 2) / 2);
        float spd = 0.0F;
        float acl = 0.0F;
        float rnd = 0.0F;
        float ang = 0.0F;
        try {
            InputStream s = getClass().getResourceAsStream(fname);
            // Little-endian 16-bit header: theme and record count
            short cls = (short) (s.read() + (s.read() << 8));
            short size = (short) (s.read() + (s.read() << 8));
            short lane = -1;
            short sign = -1;
            segCount = 0;
            for (int i = 0; i < size; i++) {
                // Each record is ten 16-bit little-endian values, read the same way as the header.
                short stat = (short) (s.read() + (s.read() << 8));
                short foe2 = (short) (s.read() + (s.read() << 8));
                short foe1 = (short) (s.read() + (s.read() << 8));
                short slope = (short) (s.read() + (s.read() << 8));
                short rotation = (short) (s.read() + (s.read() << 8));
                short tilt = (short) (s.read() + (s.read() << 8));
                short chk = (short) (s.read() + (s.read() << 8));
                short hp = (short) (s.read() + (s.read() << 8));
                short fuel = (short) (s.read() + (s.read() << 8));
                short rank = (short) (s.read() + (s.read() << 8));
                // foe1 sets the change of slope per step, scaled by 1.3/16384; foe2 sets the turn
                // per step in degrees, 180/2048 per unit with the sign flipped. Example: foe2 = 64
                // gives -5.625 degrees per step.
                float slopeStep = (float) (foe1 / 16384.0 * 1.3);
                float headingStep = -(float) (foe2 * 180.0 / 2048.0);
                // stat is the number of segments this record produces; all of them share its
                // values.
                for (int tmp = 0; tmp < stat; tmp++) {
                    lane = nextState(slope, lane);
                    sign = nextState(rotation, sign);
                    trackSegments[segCount].position = new Vector3(point);
                    trackSegments[segCount].velocity = new Vector3(vel);
                    trackSegments[segCount].speed = spd;
                    trackSegments[segCount].steering = acl;
                    trackSegments[segCount].grip = slopeStep;
                    trackSegments[segCount].rotation = lane;
                    trackSegments[segCount].tilt = sign;
                    trackSegments[segCount].checkpoint = chk;
                    trackSegments[segCount].damage = hp;
                    trackSegments[segCount].fuel = fuel;
                    trackSegments[segCount].rank = rank;
                    trackSegments[segCount].throttle = headingStep;
                    trackSegments[segCount].lap = tilt;
                    trackSegments[segCount].mass = ang;
                    // "-1" means random and "-2" means none
                    if (trackSegments[segCount].checkpoint == -1) {
                        trackSegments[segCount].checkpoint = (short) (randomPositive() % 3);
                    }
                    if (trackSegments[segCount].fuel == -1) {
                        trackSegments[segCount].fuel = (short) (randomPositive() % 3);
                    }
                    if (trackSegments[segCount].checkpoint == -2) {
                        trackSegments[segCount].checkpoint = -1;
                    }
                    if (trackSegments[segCount].fuel == -2) {
                        trackSegments[segCount].fuel = -1;
                    }
                    if (trackSegments[segCount].damage <= -1) {
                        trackSegments[segCount].damage = (short) (randomPositive() % 2 + 1);
                    }
                    if (trackSegments[segCount].rank <= -1) {
                        trackSegments[segCount].rank = (short) (randomPositive() % 2 + 1);
                    }
                    segCount++;
                    // Set new road direction
                    temp.setIdentity();
                    // temp turns a vector by headingStep about y; applying it once per inner step
                    // turns the road by headingStep × sampleCount × sectorWidth/2 per segment, the
                    // same amount added to ang.
                    temp.postRotate(headingStep, 0.0F, 1.0F, 0.0F);
                    for (int step = 0; step < RoadSector.sampleCount; step++) {
                        // The height is written into point before each step, so point.y follows
                        // spd instead of summing vel.y.
                        point.values[1] = spd;
                        point.add(point, vel);
                        for (int j = 0; j < RoadSector.sectorWidth / 2; j++) {
                            spd += acl;
                            acl += slopeStep;
                            temp.transform(vel.values);
                            ang += headingStep;
                        }
                    }
                }
            }
            s.close();
            // The first track file gets fixed values on segment 27.
            if (loadingTrack == 0) {
                trackSegments[27].fuel = 6;
                trackSegments[27].rank = 1;
            }

            // Finish line
            checkpoints[3] = segCount - 5;
            // The finish sits five segments before the end; example: 200 segments put it at 195.
            trackSegments[checkpoints[3]].checkpoint = 3;
            trackSegments[checkpoints[3]].damage = 0;
            trackSegments[checkpoints[3]].fuel = 3;
            trackSegments[checkpoints[3]].rank = 0;

            // Split points at each quarter
            for (int i = 0; i < 3; i++) {
                // Splits fall at each quarter; example: 200 segments give 50, 100 and 150.
                checkpoints[i] = segCount * (i + 1) / 4;
                trackSegments[checkpoints[i]].checkpoint = 5;
                trackSegments[checkpoints[i]].damage = 0;
                trackSegments[checkpoints[i]].fuel = 5;
                trackSegments[checkpoints[i]].rank = 0;
            }

            return cls;
        } catch (IOException e) {
            return -1;
        }
    }

    // Height of the road below the point, or -999999 if there is none
    private float raycastGround(SectorFlags flags, Vector3 point) {
        // Searches the flagged sectors, then rows with hasObject set, then the quads of each row,
        // for the first quad whose outline holds the point in x and z, and returns the height
        // there; the first match wins, not the highest. It also stores the row in hitRow, which
        // updateRace reads right after each call.
        for (int sector = 0; sector < 16; sector++) {
            if (flags.flag[sector]) {
                for (int row = 0; row < 7; row++) {
                    if (roadSectors[sector].hasObject[row] != 0) {
                        short[] vertices = roadSectors[sector].vertices;
                        for (int k = 0; k < RoadSector.sampleCount; k++) {
                            // Vertices j and j+1 form one cross-section of the strip and j+2, j+3
                            // the next, so quad k starts two vertices on per sample and each row
                            // holds sampleCount + 1 pairs.
                            int j = (k << 1) + (row * (RoadSector.sampleCount + 1) << 1);
                            // Point in the fixed-point road coordinates
                            short px = (short) (int) (point.values[0] * 8.0F);
                            short pz = (short) (int) (point.values[2] * 8.0F);
                            int half;
                            // The point must lie inside the edges 0-1, 1-3, 3-2 and 2-0 of the quad
                            if ((px - vertices[j * 3]) * (vertices[(j + 1) * 3 + 2] - vertices[j * 3 + 2])
                                    - (pz - vertices[j * 3 + 2]) * (vertices[(j + 1) * 3] - vertices[j * 3]) < 0) {
                                // Each test is the 2D cross product of an edge with the vector to
                                // the point; a negative value puts the point outside that edge and
                                // rules this quad out.
                                half = 0;
                            } else if ((px - vertices[(j + 1) * 3]) * (vertices[(j + 3) * 3 + 2] - vertices[(j + 1) * 3 + 2])
                                    - (pz - vertices[(j + 1) * 3 + 2]) * (vertices[(j + 3) * 3] - vertices[(j + 1) * 3]) < 0) {
                                half = 0;
                            } else if ((px - vertices[(j + 3) * 3]) * (vertices[(j + 2) * 3 + 2] - vertices[(j + 3) * 3 + 2])
                                    - (pz - vertices[(j + 3) * 3 + 2]) * (vertices[(j + 2) * 3] - vertices[(j + 3) * 3]) < 0) {
                                half = 0;
                            } else if ((px - vertices[(j + 2) * 3]) * (vertices[j * 3 + 2] - vertices[(j + 2) * 3 + 2])
                                    - (pz - vertices[(j + 2) * 3 + 2]) * (vertices[j * 3] - vertices[(j + 2) * 3]) < 0) {
                                half = 0;
                            } else {
                                // The diagonal 1-2 picks the triangle
                                half = (px - vertices[(j + 1) * 3]) * (vertices[(j + 2) * 3 + 2] - vertices[(j + 1) * 3 + 2])
                                        - (pz - vertices[(j + 1) * 3 + 2]) * (vertices[(j + 2) * 3] - vertices[(j + 1) * 3]) < 0 ? 1 : 2;
                            }
                            // half 1 uses triangle 1-3-2 and half 2 triangle 0-1-2; both contain
                            // vertex j+1, which serves as the plane's reference point below.
                            if (half != 0) {
                                float x = px;
                                float z = pz;
                                float ax;
                                float ay;
                                float az;
                                float bx;
                                float by;
                                float bz;
                                if (half != 1) {
                                    ax = vertices[(j + 1) * 3] - vertices[j * 3];
                                    ay = vertices[(j + 1) * 3 + 1] - vertices[j * 3 + 1];
                                    az = vertices[(j + 1) * 3 + 2] - vertices[j * 3 + 2];
                                    bx = vertices[(j + 2) * 3] - vertices[j * 3];
                                    by = vertices[(j + 2) * 3 + 1] - vertices[j * 3 + 1];
                                    bz = vertices[(j + 2) * 3 + 2] - vertices[j * 3 + 2];
                                } else {
                                    ax = vertices[(j + 3) * 3] - vertices[(j + 1) * 3];
                                    ay = vertices[(j + 3) * 3 + 1] - vertices[(j + 1) * 3 + 1];
                                    az = vertices[(j + 3) * 3 + 2] - vertices[(j + 1) * 3 + 2];
                                    bx = vertices[(j + 2) * 3] - vertices[(j + 1) * 3];
                                    by = vertices[(j + 2) * 3 + 1] - vertices[(j + 1) * 3 + 1];
                                    bz = vertices[(j + 2) * 3 + 2] - vertices[(j + 1) * 3 + 2];
                                }
                                // Triangle plane normal
                                float nx = ay * bz - az * by;
                                // n = a × b is normal to the triangle; the plane through vertex
                                // j+1 is n·p = n·v1, which the next statement solves for y at the
                                // point's x and z.
                                float ny = az * bx - ax * bz;
                                float nz = ax * by - ay * bx;
                                // Solve the plane equation for the height
                                float groundY = -(nx * x + nz * z + -(nx * vertices[(j + 1) * 3]
                                        + ny * vertices[(j + 1) * 3 + 1] + nz * vertices[(j + 1) * 3 + 2])) / ny;
                                hitRow = row;
                                return groundY / 8.0F;
                            }
                        }
                    }
                }
            }
        }
        return -999999.0F;
    }

    /**
     * Puts the player back on a segment: loads the sectors around it, moves the car to the
     * segment's stored point, faces it 180 minus the average stored heading (mass) of this and the
     * next segment, zeroes force and speed, and sets each wheel's height and previous ground to
     * the road below with no vertical speed. Example: 10 and 20 give 165. segment + 1 must exist.
     */
    private void placeCarOnTrack(int segment) {
        prepareSegments(segment);
        cr3ds.position.set(trackSegments[segment].position);
        cr3ds.rotation.values[1] = 180.0F - (trackSegments[segment].mass + trackSegments[segment + 1].mass) / 2.0F;
        computeWheelPositions(cr3ds.wheelPositions, cr3ds.wheelVelocities, cr3ds.position, cr3ds.rotation);
        cr3ds.force.values[0] = 0.0F;
        cr3ds.force.values[1] = 0.0F;
        cr3ds.force.values[2] = 0.0F;
        cr3ds.posX = 0.0F;
        for (int i = 0; i < 4; i++) {
            accumulateVisibility(wheelVisible, cr3ds.wheelPositions[i]);
            float ground;
            if ((ground = raycastGround(wheelVisible, cr3ds.wheelPositions[i])) != -999999.0F) {
                cr3ds.wheelRotations[i] = ground;
                cr3ds.wheelLoads[i] = ground;
            }
            cr3ds.wheelSpeeds[i] = 0.0F;
        }
    }

    // Returns 0 to go on, 1 when finished, 2 on time out and -1 on exit
    private int updateRace(boolean indie) {
        // Runs one frame in a fixed order: input and speed, movement, billboard and wall contact,
        // suspension and orientation, camera and loaded segments, checkpoints, resets, network
        // exchange and the resume snapshot. Collision needs the moved positions, and the
        // suspension pass reads the contact points that a wall push has shifted.
        int keys = getKeyMask();
        // Kept so a wall hit can limit speed to the distance actually moved this frame.
        lastPosition.set(cr3ds.position);

        // Network races use the middle car
        int cls;
        if (cr.mode == 2) {
            cls = 2;
        } else {
            cls = cr.difficulty;
        }
        // CarSpeed / 10 is the ceiling for cr3ds.posX, the forward speed: car 0 gives 6.0 and car
        // 3 gives 8.0.
        float limit = CarSpeed[cls] / 10.0F;

        // Update time
        if (!gameOver) {
            // raceTime counts tenths of a second from timeStart.
            cr.raceTime = (int) (System.currentTimeMillis() / 100L) - timeStart;
        }

        // Time scaling from the frame rate
        int step;
        // frameDuration holds frames per second, set in paintFrame, so delta = 10 / fps scales
        // each step by frame length: 20 fps gives 0.5 and 20 × 0.5 = 10 units of delta per second
        // at any rate. Below 2 fps the step stays at delta 5.
        if ((step = (int) frameDuration) < 2) {
            step = 2;
        }
        float delta = 10.0F / step;

        // force is rebuilt every frame from heading and speed and serves as this frame's velocity.
        cr3ds.force.values[0] = 0.0F;
        cr3ds.force.values[1] = 0.0F;
        cr3ds.force.values[2] = 0.0F;

        // Steering (left 4, right 0x20)
        if (wheelsInAir < 4) {
            // The steering value cr3ds.posY moves 1.5 × delta per frame toward ±6 while a
            // direction is held and back to 0 at 2.5 × delta when released; posZ is -45 while
            // steering and 0 otherwise. With all four wheels in the air both are zeroed.
            if ((keys & 4) != 0 && !gameOver && (cr3ds.posX > 0.1F || (keys & 4) != 0)) {
                cr3ds.posY -= 1.5F * delta;
                if (cr3ds.posY < -6.0F) {
                    cr3ds.posY = -6.0F;
                }
                cr3ds.posZ = -45.0F;
            } else if ((keys & 0x20) != 0 && !gameOver && (cr3ds.posX > 0.1F || (keys & 0x20) != 0)) {
                cr3ds.posY += 1.5F * delta;
                if (cr3ds.posY > 6.0F) {
                    cr3ds.posY = 6.0F;
                }
                cr3ds.posZ = -45.0F;
            } else {
                if (cr3ds.posY > 0.0F) {
                    cr3ds.posY -= 2.5F * delta;
                    if (cr3ds.posY < 0.0F) {
                        cr3ds.posY = 0.0F;
                    }
                } else {
                    cr3ds.posY += 2.5F * delta;
                    if (cr3ds.posY > 0.0F) {
                        cr3ds.posY = 0.0F;
                    }
                }
                cr3ds.posZ = 0.0F;
            }
        } else {
            cr3ds.posY = 0.0F;
            cr3ds.posZ = 0.0F;
        }

        // Heading turns by steering × delta each frame.
        cr3ds.rotation.values[1] += cr3ds.posY * delta;

        // Brake lights (brake key 0x40)
        if ((keys & 0x40) != 0) {
            // brakeLight climbs 255 × delta per frame, full within one frame at delta 1, and fades
            // at 48 × delta.
            brakeLight = (int) (brakeLight + 255.0F * delta);
            if (brakeLight > 255) {
                brakeLight = 255;
            }
        } else {
            brakeLight = (int) (brakeLight - 48.0F * delta);
            if (brakeLight < 0) {
                brakeLight = 0;
            }
        }

        if (wheelsInAir < 4) {
            if ((keys & 0x40) == 0 && !gameOver) {
                // Accelerate automatically or on the throttle keys
                if ((profile.track == 0 || (keys & 0x102) != 0) && cr3ds.posX < limit) {
                    // Speed closes 2.5 percent of the gap to the limit per unit of delta, so it
                    // nears the limit ever more slowly; example: limit 6, speed 0 and delta 0.5
                    // add 0.075. profile.track 0 is the automatic acceleration setting.
                    cr3ds.posX = (float) (cr3ds.posX + 0.25 * (limit - cr3ds.posX) / 10.0 * delta);
                    if (cr3ds.posX > limit) {
                        cr3ds.posX = limit;
                    }
                }
            } else {
                // Braking, or any frame after the finish, lowers speed by 0.3 × delta down to 0.
                cr3ds.posX = (float) (cr3ds.posX - 0.3 * delta);
                if (cr3ds.posX < 0.0F) {
                    cr3ds.posX = 0.0F;
                }
            }
            // Slow down when sliding on the road edges
            if (wheelsSliding > 1 && cr3ds.posX > 1.0F) {
                // Two or more wheels on the outer rows drain speed toward 1.0 but not below it.
                cr3ds.posX = (float) (cr3ds.posX - 0.14 * delta);
                if (cr3ds.posX < 1.0F) {
                    cr3ds.posX = 1.0F;
                }
            }
            // Vibration fires at most every 500 ms while any wheel slides; profile.score 0 is the
            // vibration-on setting from the options menu.
            if (wheelsSliding > 0 && !gameOver) {
                long time = System.currentTimeMillis();
                if (clockVib < time - 500L) {
                    clockVib = time;
                    if (profile.score == 0) {
                        vibrate(250);
                    }
                }
            }
        }

        // Heading is in degrees: 0 drives toward -z and 90 toward +x. Example: heading 90 and
        // speed 6 give force (6, 0, 0).
        cr3ds.force.values[0] = (float) (cr3ds.force.values[0] + Math.sin(cr3ds.rotation.values[1] * Math.PI / 180.0) * cr3ds.posX);
        cr3ds.force.values[2] = (float) (cr3ds.force.values[2] - Math.cos(cr3ds.rotation.values[1] * Math.PI / 180.0) * cr3ds.posX);

        cr3ds.position.values[0] += cr3ds.force.values[0] * delta;
        cr3ds.position.values[2] += cr3ds.force.values[2] * delta;

        // wheelPositions receive the contact points and wheelVelocities the outer corners, which
        // the sector lookup and wall tests below use.
        computeWheelPositions(cr3ds.wheelPositions, cr3ds.wheelVelocities, cr3ds.position, cr3ds.rotation);

        // Detect track sectors under the car
        accumulateVisibility(wheelVisible, cr3ds.wheelVelocities[0]);
        // Together the four corners flag every sector the car overlaps; cr3ds.flags then holds the
        // lowest segment index among them, or -1.
        updateVisibility(wheelVisible, cr3ds.wheelVelocities[1]);
        updateVisibility(wheelVisible, cr3ds.wheelVelocities[2]);
        updateVisibility(wheelVisible, cr3ds.wheelVelocities[3]);
        cr3ds.flags = nearestVisibleSector(wheelVisible);

        // Billboard hits
        int touching = 0;
        billboards:
        for (int i = 0; i < 16; i++) {
            if (wheelVisible.flag[i]) {
                if (roadSectors[i].leftBillboard > -1) {
                    int rows = RoadSector.rowCount;
                    // The billboard's ground point is read from a vertex of the sector strip
                    // picked by leftRow (rightRow on the other side) and divided by 8; the car
                    // touches it within 3 units in x and z.
                    float bx = roadSectors[i].vertices[(rows - 2) * 3 + rows * 3 * (3 + roadSectors[i].leftRow)] / 8;
                    float bz = roadSectors[i].vertices[(rows - 2) * 3 + rows * 3 * (3 + roadSectors[i].leftRow) + 2] / 8;
                    pushVec.values[0] = cr3ds.position.values[0] - bx;
                    pushVec.values[1] = 0.0F;
                    pushVec.values[2] = cr3ds.position.values[2] - bz;
                    if ((float) Math.sqrt(pushVec.values[0] * pushVec.values[0] + pushVec.values[2] * pushVec.values[2]) < 3.0F) {
                        touching = 1;
                        break billboards;
                    }
                }
                if (roadSectors[i].rightBillboard > -1) {
                    int rows = RoadSector.rowCount;
                    float bx = roadSectors[i].vertices[(rows - 2) * 3 + rows * 3 * (3 - roadSectors[i].rightRow) + 3] / 8;
                    float bz = roadSectors[i].vertices[(rows - 2) * 3 + rows * 3 * (3 - roadSectors[i].rightRow) + 5] / 8;
                    pushVec.values[0] = cr3ds.position.values[0] - bx;
                    pushVec.values[1] = 0.0F;
                    pushVec.values[2] = cr3ds.position.values[2] - bz;
                    if ((float) Math.sqrt(pushVec.values[0] * pushVec.values[0] + pushVec.values[2] * pushVec.values[2]) < 3.0F) {
                        touching = 1;
                        break billboards;
                    }
                }
            }
        }

        // Only the first frame of contact plays sound 5 and caps speed at 0.5; staying in contact
        // does nothing further.
        if (touching > 0 && wasTouching == 0) {
            startSoundPlayer();
            sound.onKey(5);
            if (cr3ds.posX > 0.5F) {
                cr3ds.posX = 0.5F;
            }
        }
        wasTouching = touching;

        // Wall collision: find the deepest crossing of the car outline over a wall
        int numCols = 0;
        // Each wall runs from contactX[j] to contactZ[j], and the car outline is the closed loop
        // of corners in cornerOrder. An outline edge whose corners lie on opposite sides of the
        // wall line is intersected with it, the crossing counts only inside the wall's extent, and
        // the crossing whose offset from its corner has the most negative dot with the wall normal
        // sets the push. That single deepest push is all that is applied.
        pushVec.values[0] = 0.0F;
        pushVec.values[1] = 0.0F;
        pushVec.values[2] = 0.0F;
        float min = 0.0F;
        for (int i = 0; i < 16; i++) {
            if (wheelVisible.flag[i]) {
                for (int j = 0; j < roadSectors[i].contactCount; j++) {
                    wallStart.set(roadSectors[i].contactX[j]);
                    wallEnd.set(roadSectors[i].contactZ[j]);
                    wallDir.setDifference(wallStart, wallEnd);
                    // Walls are handled in the x-z plane only.
                    wallDir.values[1] = 0.0F;
                    wallDir.normalize();
                    wallNormal.values[0] = -wallDir.values[2];
                    wallNormal.values[1] = 0.0F;
                    wallNormal.values[2] = wallDir.values[0];
                    // Side of the wall line for each corner
                    for (int k = 0; k < 4; k++) {
                        cornerDelta.setDifference(wallStart, cr3ds.wheelVelocities[cornerOrder[k]]);
                        cornerDelta.values[1] = 0.0F;
                        // 2D cross product of the corner offset and the wall direction; its sign
                        // gives the corner's side of the line.
                        cornerSides[k] = cornerDelta.values[0] * wallDir.values[2] - wallDir.values[0] * cornerDelta.values[2];
                    }
                    cornerSides[4] = cornerSides[0];
                    for (int k = 0; k < 4; k++) {
                        // A sign change between neighbouring corners, or a zero, means that
                        // outline edge meets the wall line.
                        if (cornerSides[k] * cornerSides[k + 1] <= 0.0F) {
                            if (cornerSides[k] > 0.0F) {
                                boolean overlap = false;
                                float tmax;
                                // t is where the side value reaches zero along the edge from the
                                // positive corner k; example: sides 3 and -1 give t = 3 / 4 = 0.75
                                // toward corner k+1.
                                if ((tmax = cornerSides[k] / (cornerSides[k] - cornerSides[k + 1])) <= 1.0F) {
                                    hitPoint.values[0] = cr3ds.wheelVelocities[cornerOrder[k]].values[0]
                                            + tmax * (cr3ds.wheelVelocities[cornerOrder[k + 1]].values[0] - cr3ds.wheelVelocities[cornerOrder[k]].values[0]);
                                    hitPoint.values[2] = cr3ds.wheelVelocities[cornerOrder[k]].values[2]
                                            + tmax * (cr3ds.wheelVelocities[cornerOrder[k + 1]].values[2] - cr3ds.wheelVelocities[cornerOrder[k]].values[2]);
                                    // The extent test uses the axis the wall mostly runs along: x
                                    // when the normal points mostly along z, z otherwise; either
                                    // endpoint order passes.
                                    if (Math.abs(wallNormal.values[2]) > Math.abs(wallNormal.values[0])) {
                                        if (hitPoint.values[0] >= wallStart.values[0] && hitPoint.values[0] <= wallEnd.values[0]) {
                                            overlap = true;
                                        }
                                        if (hitPoint.values[0] <= wallStart.values[0] && hitPoint.values[0] >= wallEnd.values[0]) {
                                            overlap = true;
                                        }
                                    } else {
                                        if (hitPoint.values[2] >= wallStart.values[2] && hitPoint.values[2] <= wallEnd.values[2]) {
                                            overlap = true;
                                        }
                                        if (hitPoint.values[2] <= wallStart.values[2] && hitPoint.values[2] >= wallEnd.values[2]) {
                                            overlap = true;
                                        }
                                    }
                                    if (overlap) {
                                        hitDelta.values[0] = hitPoint.values[0] - cr3ds.wheelVelocities[cornerOrder[k]].values[0];
                                        hitDelta.values[1] = 0.0F;
                                        hitDelta.values[2] = hitPoint.values[2] - cr3ds.wheelVelocities[cornerOrder[k]].values[2];
                                        float depth;
                                        // The most negative depth across all walls and edges wins
                                        // and is stored with its wall direction.
                                        if ((depth = hitDelta.dot(wallNormal)) < min) {
                                            pushVec.values[0] = depth * wallNormal.values[0];
                                            pushVec.values[2] = depth * wallNormal.values[2];
                                            min = depth;
                                            numCols = 1;
                                            hitWall.set(wallDir);
                                        }
                                    }
                                }
                            } else {
                                // Mirror of the branch above, measured from corner k+1, which lies
                                // on the non-negative side here.
                                boolean overlap = false;
                                float tmax;
                                if ((tmax = cornerSides[k + 1] / (cornerSides[k + 1] - cornerSides[k])) <= 1.0F) {
                                    hitPoint.values[0] = cr3ds.wheelVelocities[cornerOrder[k + 1]].values[0]
                                            + tmax * (cr3ds.wheelVelocities[cornerOrder[k]].values[0] - cr3ds.wheelVelocities[cornerOrder[k + 1]].values[0]);
                                    hitPoint.values[2] = cr3ds.wheelVelocities[cornerOrder[k + 1]].values[2]
                                            + tmax * (cr3ds.wheelVelocities[cornerOrder[k]].values[2] - cr3ds.wheelVelocities[cornerOrder[k + 1]].values[2]);
                                    if (Math.abs(wallNormal.values[2]) > Math.abs(wallNormal.values[0])) {
                                        if (hitPoint.values[0] >= wallStart.values[0] && hitPoint.values[0] <= wallEnd.values[0]) {
                                            overlap = true;
                                        }
                                        if (hitPoint.values[0] <= wallStart.values[0] && hitPoint.values[0] >= wallEnd.values[0]) {
                                            overlap = true;
                                        }
                                    } else {
                                        if (hitPoint.values[2] >= wallStart.values[2] && hitPoint.values[2] <= wallEnd.values[2]) {
                                            overlap = true;
                                        }
                                        if (hitPoint.values[2] <= wallStart.values[2] && hitPoint.values[2] >= wallEnd.values[2]) {
                                            overlap = true;
                                        }
                                    }
                                    if (overlap) {
                                        hitDelta.values[0] = hitPoint.values[0] - cr3ds.wheelVelocities[cornerOrder[k + 1]].values[0];
                                        hitDelta.values[1] = 0.0F;
                                        hitDelta.values[2] = hitPoint.values[2] - cr3ds.wheelVelocities[cornerOrder[k + 1]].values[2];
                                        float depth;
                                        if ((depth = hitDelta.dot(wallNormal)) < min) {
                                            pushVec.values[0] = depth * wallNormal.values[0];
                                            pushVec.values[2] = depth * wallNormal.values[2];
                                            min = depth;
                                            numCols = 1;
                                            hitWall.set(wallDir);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (numCols > 0) {
            // Only the position and contact points are moved; the corners are recomputed next
            // frame.
            cr3ds.position.add(cr3ds.position, pushVec);
            for (int i = 0; i < 4; i++) {
                cr3ds.wheelPositions[i].add(cr3ds.wheelPositions[i], pushVec);
            }
        }

        // Limit the speed to the distance actually moved after a wall hit
        if (numCols > 0) {
            // Distance moved uses the estimate max + min/2 of |dx| and |dz|. Example: dx 0.3, dz
            // 0.1 and delta 0.5 give 0.35 / 0.5 = 0.7, so speed is capped at 0.7, never below 0.1.
            lastPosition.setDifference(cr3ds.position, lastPosition);
            lastPosition.values[0] = Math.abs(lastPosition.values[0]);
            lastPosition.values[2] = Math.abs(lastPosition.values[2]);
            float moved;
            if (lastPosition.values[0] > lastPosition.values[2]) {
                moved = lastPosition.values[0] + lastPosition.values[2] / 2.0F;
            } else {
                moved = lastPosition.values[0] / 2.0F + lastPosition.values[2];
            }
            float c;
            if ((c = moved / delta) < 0.1F) {
                c = 0.1F;
            }
            if (cr3ds.posX > c) {
                cr3ds.posX = c;
            }
        }

        // Suspension
        float acc = 0.35F * (delta * delta);
        // wheelRotations holds each wheel's height, wheelSpeeds its vertical speed and wheelLoads
        // the ground height found last frame; gravity 0.35 × delta² is taken off the vertical
        // speed. The counters restart each frame, wheelsInAir at 4 and dropping for every grounded
        // wheel.
        wheelsOffTrack = 0;
        wheelsSliding = 0;
        wheelsInAir = 4;
        slideDirection = 0;
        rearWheelsSliding = 0;
        for (int i = 0; i < 4; i++) {
            // min1 is the wheel height now and max1 where its vertical speed would take it this
            // frame.
            float min1 = cr3ds.wheelRotations[i];
            float max1 = cr3ds.wheelRotations[i] + cr3ds.wheelSpeeds[i];
            accumulateVisibility(wheelVisible, cr3ds.wheelPositions[i]);
            float groundHeight;
            if ((groundHeight = raycastGround(wheelVisible, cr3ds.wheelPositions[i])) == -999999.0F) {
                wheelsOffTrack++;
            } else {
                // A wheel already below the ground gets at least the ground's rise since last
                // frame as upward speed, so slopes lift the car.
                if (min1 < groundHeight) {
                    float rise = groundHeight - cr3ds.wheelLoads[i];
                    if (cr3ds.wheelSpeeds[i] < rise) {
                        cr3ds.wheelSpeeds[i] = rise;
                    }
                }
                // If the step would end under the ground the wheel sits on it; otherwise it moves
                // freely and may leave the road.
                if (max1 < groundHeight) {
                    cr3ds.wheelRotations[i] = groundHeight;
                    float rise = groundHeight - cr3ds.wheelLoads[i];
                    if (cr3ds.wheelSpeeds[i] <= rise) {
                        cr3ds.wheelSpeeds[i] = rise;
                    }
                } else {
                    cr3ds.wheelRotations[i] = max1;
                }
                cr3ds.wheelLoads[i] = groundHeight;
                // Outer rows of the road
                if (hitRow > 4 || hitRow < 2) {
                    // hitRow comes from the raycast just above; rows 0-1 count as side -1, rows
                    // 5-6 as side +1 and rows 2-4 do not slide.
                    wheelsSliding++;
                    if (i >= 2) {
                        rearWheelsSliding++;
                    }
                    if (hitRow < 3) {
                        slideDirection = -1;
                    } else {
                        slideDirection = 1;
                    }
                }
                // A wheel counts as grounded when its start or end height is at or below the
                // ground.
                if (min1 <= groundHeight || max1 <= groundHeight) {
                    wheelsInAir--;
                }
            }
            // Gravity
            cr3ds.wheelSpeeds[i] -= acc;
        }

        // Update vehicle orientation
        cr3ds.rotation.values[2] += ((cr3ds.wheelRotations[3] - cr3ds.wheelRotations[2]) * 6.0F - cr3ds.rotation.values[2]) / 2.0F;
        // Roll aims at six times the height difference between the two rear wheels and moves half
        // way there each frame. It is held within ±45.
        if (cr3ds.rotation.values[2] > 45.0F) {
            cr3ds.rotation.values[2] = 45.0F;
        }
        if (cr3ds.rotation.values[2] < -45.0F) {
            cr3ds.rotation.values[2] = -45.0F;
        }
        // Pitch aims at four times wheels 2 and 3 minus wheels 0 and 1 and moves half way each
        // frame; example: wheels 2 and 3 each one unit above 0 and 1 on a level car give a target
        // of 8 and a new pitch of 4.
        cr3ds.rotation.values[0] += ((cr3ds.wheelRotations[2] + cr3ds.wheelRotations[3] - cr3ds.wheelRotations[0] - cr3ds.wheelRotations[1]) * 4.0F
                - cr3ds.rotation.values[0]) / 2.0F;
        if (cr3ds.rotation.values[0] > 45.0F) {
            cr3ds.rotation.values[0] = 45.0F;
        }
        if (cr3ds.rotation.values[0] < -45.0F) {
            cr3ds.rotation.values[0] = -45.0F;
        }
        // Update vehicle height
        cr3ds.position.values[1] = (cr3ds.wheelRotations[0] + cr3ds.wheelRotations[1] + cr3ds.wheelRotations[2] + cr3ds.wheelRotations[3]) / 4.0F;

        if (!gameOver) {
            // After the finish the camera stays where it was.
            updateCamera(8.0F);
        }

        // Segment under the camera
        accumulateVisibility(roadVisible, cs.position);
        int segment;
        // segment is the camera's nearest segment or -1; the camera's segment, not the car's,
        // decides which sectors are loaded and whether a checkpoint is reached.
        if ((segment = nearestVisibleSector(roadVisible)) >= 0) {
            cs.segment = segment;
            prepareSegments(cs.segment);
        }

        // Driving direction relative to the track
        float cmc = (float) Math.cos(Math.toRadians(cs.heading - 90.0F));
        float cms = (float) Math.sin(Math.toRadians(cs.heading - 90.0F));
        // forward is true when a direction derived from the camera heading has a positive dot
        // product with trackSegments[cs.segment].velocity.
        forward = cmc * trackSegments[cs.segment].velocity.values[0] + cms * trackSegments[cs.segment].velocity.values[2] > 0.0F;

        if (gameOver) {
            // A finished race counts timeOut down and then returns 1; a networked race first waits
            // until the opponent's time has arrived.
            if (cr.mode != 2 || opponentTime >= 0) {
                if (timeOut <= 0) {
                    return 1;
                }
                timeOut--;
            }
        } else if (checkpoints[cr.checkpoint] == segment) {
            // The camera's segment must equal the next checkpoint exactly. The split compares with
            // the proportional share of bestTime: bestTime 800 and the first split at raceTime 215
            // give 215 - 200 = 15, shown in red as +1:5. The frame rate is saved so a resumed race
            // can restore its timer.
            profile.speed = (int) frameDuration;
            if (bestTime < 0) {
                tmpMsgStr = formatTime(cr.raceTime);
                tmpMsgClr = 0xFFFFFFAA;
            } else {
                int dt;
                if ((dt = cr.raceTime - bestTime * (cr.checkpoint + 1) / 4) > 0) {
                    tmpMsgStr = "+" + formatTime(dt);
                    tmpMsgClr = 0xFF0000;
                } else {
                    tmpMsgStr = "-" + formatTime(-dt);
                    tmpMsgClr = 0x00FF00;
                }
            }
            // The split stays for twice the frame rate in frames, about two seconds.
            tmpMsgCount = (int) (frameDuration << 1);
            cr.checkpoint++;
            // Detect lap completed
            if (cr.checkpoint >= 4) {
                startSoundPlayer();
                sound.onKey(4);
                gameOver = true;
                // The finish delay is two thirds of the frame rate in frames, for example 13 at 20
                // fps.
                timeOut = (int) ((frameDuration << 1) / 3L);
                if (cr.mode == 2) {
                    // Send the finish time
                    pkt[0] = 5;
                    // Type 5 carries the time in tenths as four little-endian bytes; the receiving
                    // side rebuilds it in its case 5 branch.
                    pkt[1] = 4;
                    int t = cr.raceTime;
                    pkt[2] = (byte) t;
                    pkt[3] = (byte) (t >> 8);
                    pkt[4] = (byte) (t >> 16);
                    pkt[5] = (byte) (t >>> 24);
                    conn.sendPacket(pkt, 6);
                }
            } else {
                startSoundPlayer();
                sound.onKey(0);
            }
        }

        // Wrong way warning
        if (cr.raceTime > 30) {
            // The wrong-way check waits until 30 tenths, three seconds, into the race.
            if (!forward) {
                overlayStr = GameStrings.labelWrongWay;
            } else {
                overlayStr = null;
            }
        }

        // Time out after 300 seconds
        if (cr.raceTime >= 3000) {
            // At 3000 tenths the race ends with code 2 after one painted frame and a one-second
            // pause.
            overlayStr = GameStrings.labelTimeOut;
            paintFrame();
            sleep(1000);
            return 2;
        }

        // Place car back on track when it leaves the road
        if (wheelsOffTrack > 1) {
            // The car goes back to the camera's segment, which trails the car.
            placeCarOnTrack(cs.segment);
        }

        // Two or more rear wheels sliding toward a side whose edge value on the car's segment is 7
        // also reset the car; side -1 tests tilt and side +1 tests rotation.
        if (rearWheelsSliding >= 2 && (slideDirection == -1 && trackSegments[cr3ds.flags].tilt == 7
                || slideDirection == 1 && trackSegments[cr3ds.flags].rotation == 7)) {
            placeCarOnTrack(cs.segment);
        }

        // A car over segments 0 to 3 is placed at segment 5.
        if (cr3ds.flags >= 0 && cr3ds.flags < 4) {
            placeCarOnTrack(5);
        }

        /////////////////////////////////
        // Handle network communication
        /////////////////////////////////

        if (cr.mode == 2) {
            long now;
            // Send own state four times a second
            if ((now = System.currentTimeMillis()) > nextTime) {
                // Type 4 sends x, z, heading and the x and z force as fixed-point values, 20
                // payload bytes, no more than once every 250 ms.
                pkt[0] = 4;
                pkt[1] = 20;
                writeFloat(cr3ds.position.values[0], pkt, 2);
                writeFloat(cr3ds.position.values[2], pkt, 6);
                writeFloat(cr3ds.rotation.values[1], pkt, 10);
                writeFloat(cr3ds.force.values[0], pkt, 14);
                writeFloat(cr3ds.force.values[2], pkt, 18);
                conn.sendPacket(pkt, 22);
                nextTime = now + 250L;
            }

            int code;
            // Leaving this block with code 0 ends the race with -1; type 0 first shows the
            // connection-lost text for half a second, and the normal path sets code 1.
            receive: {
                if (conn.readPacket(pkt)) {
                    switch (pkt[0]) {
                        case 0:
                            // Connection broken
                            overlayStr = GameStrings.labelConnectionLost;
                            paintFrame();
                            sleep(500);
                            code = 0;
                            break receive;
                        case 1:
                            // Opponent quit
                            code = 0;
                            break receive;
                        case 4: {
                            // Opponent state
                            float newX = readFloat(pkt, 2);
                            float newZ = readFloat(pkt, 6);
                            opponentRotation.values[1] = readFloat(pkt, 10);
                            opponentVelocity.values[0] = readFloat(pkt, 14);
                            opponentVelocity.values[2] = readFloat(pkt, 18);
                            // Move to the reported position over four frames
                            smoothCount = 4;
                            // The gap to the reported point is spread over four frames, so a jump
                            // of 2.0 in x moves 0.5 per frame; velocity extrapolation runs
                            // alongside for opponentTTL frames.
                            smoothDelta.values[0] = (newX - opponentPosition.values[0]) / smoothCount;
                            smoothDelta.values[2] = (newZ - opponentPosition.values[2]) / smoothCount;
                            opponentTTL = (int) frameDuration;
                            break;
                        }
                        // (b + 256) % 256 turns each signed byte into 0-255 before shifting, so
                        // byte -1 becomes 255.
                        case 5:
                            // Opponent finish time
                            opponentTime = (pkt[2] + 256) % 256 + ((pkt[3] + 256) % 256 << 8) + ((pkt[4] + 256) % 256 << 16)
                                    + ((pkt[5] + 256) % 256 << 24);
                            break;
                        default:
                            break;
                    }
                }
                // Extrapolate the opponent for up to a second
                if (opponentTTL > 0) {
                    opponentPosition.values[0] += opponentVelocity.values[0] * delta;
                    opponentPosition.values[2] += opponentVelocity.values[2] * delta;
                    opponentTTL--;
                }
                if (smoothCount > 0) {
                    opponentPosition.values[0] += smoothDelta.values[0];
                    opponentPosition.values[2] += smoothDelta.values[2];
                    smoothCount--;
                }
                // The opponent's height and tilt come from the local road, not from the packet.
                updateSuspension();
                code = 1;
            }
            if (code == 0) {
                return -1;
            }
        }

        // Keep the race state for resuming
        if (!gameOver && cr.mode != 2) {
            // Each frame of a cup or time-attack race that gets this far is copied into the
            // profile slot for its mode, which startSavedRace reloads.
            profile.cars[cr.mode].copyFrom(cr3ds);
            profile.carStates[cr.mode].copyFrom(cs);
            profile.stats[cr.mode].copyFrom(cr);
        }

        if (indie) {
            // Leaving the screen counts as a pause and ends the race like the back key; this check
            // only runs when indie is set.
            if (!isShown()) {
                paused = true;
            }
            // Back key
            if ((keys & 0x200) != 0 || paused) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Stores value as a 32-bit fixed-point number with 14 fraction bits, low byte first. Example:
     * 2.5 × 16384 = 40960 gives bytes 0x00, 0xA0, 0x00, 0x00. The cast truncates toward zero, and
     * values beyond about ±131072 do not fit.
     */
    private static void writeFloat(float value, byte[] buf, int offset) {
        int val = (int) (value * 16384.0F);
        buf[offset] = (byte) val;
        buf[offset + 1] = (byte) (val >> 8);
        buf[offset + 2] = (byte) (val >> 16);
        buf[offset + 3] = (byte) (val >>> 24);
    }

    /**
     * Reverses writeFloat; the shift of the top byte restores the sign, so negative values come
     * back negative.
     */
    private static float readFloat(byte[] buf, int offset) {
        int t = (buf[offset] + 256) % 256 + ((buf[offset + 1] + 256) % 256 << 8) + ((buf[offset + 2] + 256) % 256 << 16)
                + ((buf[offset + 3] + 256) % 256 << 24);
        return t / 16384.0F;
    }

    // Time in tenths of a second
    private static String formatTime(int t) {
        // Negative times, used for empty table slots, print as -:-. Examples: 754 gives 1:15:4,
        // 605 gives 1:00:5 and 95 gives 9:5.
        if (t < 0) {
            return "-:-";
        }
        int tenths = t % 10;
        int sec = t / 10 % 60;
        int m;
        if ((m = t / 600) <= 0) {
            return "" + sec + ":" + tenths;
        }
        if (sec < 10) {
            return "" + m + ":0" + sec + ":" + tenths;
        }
        return "" + m + ":" + sec + ":" + tenths;
    }

    /**
     * Draws a w by h outline with 1-pixel fills in the current colour; the bottom and right lines
     * sit at y + h and x + w, so the box covers w + 1 by h + 1 pixels.
     */
    private static void drawRectOutline(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, 1);
        g.fillRect(x, y, 1, h);
        g.fillRect(x, y + h, w + 1, 1);
        g.fillRect(x + w, y, 1, h);
    }

    /**
     * Fills the area with translucent 4 by 4 tiles clipped to w by h at x = 2, blending their
     * alpha over what is drawn, then draws a white outline and a black one a pixel outside it.
     */
    private void drawPanel(Graphics g, int x, int y, int w, int h) {
        // Translucent fill
        g.setClip(2, y, w, h);
        for (int y2 = 0; y2 < h; y2 += 4) {
            for (int x2 = 0; x2 < w; x2 += 4) {
                g.drawRGB(Colors, 0, 4, x2 + 2, y + y2, 4, 4, true);
            }
        }
        g.setClip(0, 0, width, height);

        // Outlines
        g.setColor(0xFFFFFF);
        drawRectOutline(g, 2, y, w, h);
        g.setColor(0);
        drawRectOutline(g, 1, y - 1, w + 2, h + 2);
    }

    // Sets up the times table of the race and optionally waits for select or back
    private int runPauseMenu(boolean allowExit) {
        // Loads the table for the current mode: the track's saved records in time attack, the four
        // opponents' lap times plus an empty player row in the cup, and the two racers in a
        // Bluetooth race. It also sets bestTime from row 0 for the split messages, so it has to
        // run before a race; runRace calls it with mode 1 after a cup race to load the time-attack
        // records.
        dis2 = true;
        if (cr.mode == 1) {
            // Time attack
            menuTitle = GameStrings.labelTimeAttack;
            menuTitle2 = GameStrings.labelHighScores;
            menuLength = 5;
            for (int i = 0; i < 5; i++) {
                menuNames[i] = profile.names[i][cr.trackSlot];
                menuScores[i] = profile.times[i][cr.trackSlot];
            }
        } else if (cr.mode == 0) {
            // Cup
            menuTitle = GameStrings.labelCup;
            menuTitle2 = GameStrings.labelCupTimes;
            menuLength = 5;
            for (int i = 0; i < 4; i++) {
                menuNames[i] = GameStrings.opponentNames[i];
                menuScores[i] = SaveGame.getLapTime(cr.trackSlot, i);
            }
            menuNames[4] = profile.playerName;
            menuScores[4] = -1;
        } else {
            // Bluetooth mode
            menuTitle = GameStrings.labelBluetooth;
            menuTitle2 = GameStrings.labelVersus;
            menuLength = 2;
            menuNames[0] = profile.playerName;
            menuScores[0] = -1;
            menuNames[1] = opponentName;
            menuScores[1] = -1;
        }

        // Best lap time
        bestTime = menuScores[0];

        scrollY = 0;
        dis = false;
        menuFoot = GameStrings.labelPressKey;

        // Only with allowExit and outside a Bluetooth race does it show the table and wait: back
        // returns -1 and select 1, with screen set to 4 and then restored.
        if (allowExit && cr.mode != 2) {
            int oldScreen = screen;
            screen = 4;
            while (true) {
                int inKeys;
                // Back key
                if (((inKeys = takeNewKeys()) & 0x200) != 0) {
                    screen = oldScreen;
                    return -1;
                }
                // Select key
                if ((inKeys & 0x100) != 0) {
                    screen = oldScreen;
                    return 1;
                }
                paintFrame();
            }
        }
        return 1;
    }

    // Inserts the race time into the table, returns the position (5 if none)
    private int recordPosition() {
        // Walks from the last row up; wherever the race time beats a row or the row is empty, that
        // entry moves down one and the player takes its place, so the table stays sorted and the
        // fifth entry drops out. Example: 10, 20, 30, 40, 50 and a race time of 25 give 10, 20,
        // 25, 30, 40 and rank 2. An equal time does not pass.
        int rank = 5;
        for (int j = 4; j >= 0; j--) {
            if (menuScores[j] < 0 || cr.raceTime < menuScores[j]) {
                if (j < 4) {
                    menuNames[j + 1] = menuNames[j];
                    menuScores[j + 1] = menuScores[j];
                }
                menuNames[j] = profile.playerName;
                menuScores[j] = cr.raceTime;
                rank = j;
            }
        }
        return rank;
    }

    /**
     * Paints screen 6 once with the two lines over the race view, restores the previous screen and
     * blocks for three seconds while that frame stays visible.
     */
    private void showMessage(String line1, String line2) {
        int oldScreen = screen;
        menuTitle3 = line1;
        menuTitle4 = line2;
        screen = 6;
        paintFrame();
        screen = oldScreen;

        // Freeze current screen for a few seconds
        long timeEnd = System.currentTimeMillis() + 3000L;
        while (System.currentTimeMillis() < timeEnd) {
            sleep(100);
        }
    }

    // Track selection menu
    private int setKeyState(int start, boolean completed) {
        // Track chooser: profile.upgrades per track is 4 when locked (item disabled), 3 when open
        // and 0 to 2 once it holds a cup, and with completed it also indexes the cup images.
        // Returns the chosen track index or -1.
        if (completed) {
            // Preselect the unlocked track with the poorest cup
            int carAb = 0;
            int track = 0;
            for (int i = 0; i < 12; i++) {
                // The highest state below 4 wins, the earliest track on ties; if all tracks are at
                // 0, track 0 stays.
                if (profile.upgrades[i] < 4 && profile.upgrades[i] > carAb) {
                    carAb = profile.upgrades[i];
                    track = i;
                }
            }
            start = track;
        }

        beginMenu(GameStrings.labelSelectTrack);
        for (int i = 0; i < 12; i++) {
            int state = profile.upgrades[i];
            if (completed) {
                addMenuItemImage(GameStrings.trackNames[i], cups[state], i, profile.upgrades[i] > 3);
            } else {
                addMenuItemImage(GameStrings.trackNames[i], null, i, profile.upgrades[i] > 3);
            }
        }
        return runMenuLoop(start);
    }

    // Car selection menu
    private int runSelectMenu(boolean allowExit) {
        // Car chooser: profile.tuning[i] > 0 locks a car only when allowExit is set, so a
        // Bluetooth race offers every car. It opens on the last unlocked car and uses the
        // single-item style with the 3D preview.
        int start = 0;
        beginMenu(GameStrings.labelSelectCar);
        for (int i = 0; i < 4; i++) {
            addMenuItemImage(GameStrings.carNames[i], null, i, profile.tuning[i] > 0 && allowExit);
            if (profile.tuning[i] == 0) {
                start = i;
            }
        }
        showCar = 1;
        menuStyle = 1;
        return runMenuLoop(start);
    }

    ///////////////////////////////////////
    // Network commands
    ///////////////////////////////////////
    private boolean exchangeNames() {
        // Sends type 6 with the car number, the name's byte count and the name in UTF-16BE, then
        // polls every 100 ms for the opponent's type 6. Any other packet type, or a car number
        // outside car3D, returns false.
        String codec = "UTF-16BE";
        byte[] data;
        try {
            data = profile.playerName.getBytes(codec);
        } catch (Exception e) {
            data = new byte[2];
        }

        // Send car and name
        pkt[0] = 6;
        pkt[1] = (byte) (2 + data.length);
        pkt[2] = (byte) cr.difficulty;
        pkt[3] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            pkt[i + 4] = data[i];
        }
        conn.sendPacket(pkt, pkt[1] + 2);

        // Wait for the opponent's car and name
        while (true) {
            if (conn.readPacket(pkt)) {
                switch (pkt[0]) {
                    case 6:
                        if (pkt[2] < 0 || pkt[2] >= car3D.length) {
                            return false;
                        }
                        opponentCar = pkt[2];
                        try {
                            // pkt[3] holds the name's byte count; any decoding exception gives the
                            // default name.
                            opponentName = new String(pkt, 4, pkt[3], codec);
                        } catch (Exception e) {
                            opponentName = "Opponent";
                        }
                        return true;
                    default:
                        return false;
                }
            }
            sleep(100);
        }
    }

    /**
     * With replay the restored car is kept and timeStart is set back by the saved raceTime, so the
     * clock continues: a clock of 10000 tenths and 450 saved give 9550. Otherwise car and camera
     * are recreated, the camera starts at height 5 facing 180 and the car goes to segment 5. In a
     * Bluetooth race both cars start 2 units to either side of one spot.
     */
    private void resetRace(boolean replay) {
        if (replay) {
            prepareSegments(cr3ds.flags);
            timeStart = (int) (System.currentTimeMillis() / 100L) - cr.raceTime;
        } else {
            cr3ds = new CarState2();
            cs = new CameraState();
            cs.position.values[0] = 0.0F;
            cs.position.values[1] = 5.0F;
            cs.position.values[2] = 0.0F;
            cs.heading = 180.0F;
            placeCarOnTrack(5);
            opponentWheels = new Vector3[4];
            for (int i = 0; i < 4; i++) {
                opponentWheels[i] = new Vector3();
            }
        }

        if (cr.mode == 2) {
            opponentPosition.set(cr3ds.position);
            opponentRotation.set(cr3ds.rotation);
            // Start side by side
            if (server) {
                opponentPosition.values[0] += 2.0F;
                cr3ds.position.values[0] -= 2.0F;
            } else {
                opponentPosition.values[0] -= 2.0F;
                cr3ds.position.values[0] += 2.0F;
            }
            smoothCount = 0;
        }

        wheelsOffTrack = 0;
        wheelsSliding = 0;
        wheelsInAir = 0;
        tmpMsgCount = 0;
        gameOver = false;
        timeOut = 0;
    }

    /**
     * Loops updateRace and paintFrame until a result: -1 leaves at once, 2 (time out) clears the
     * resume flag, and 1 (finished) shows and saves results and cup progress. Returns -1 or 1.
     */
    private int runRace() {
        hudOn = true;
        int stat;
        do {
            if ((stat = updateRace(true)) == 0) {
                paintFrame();
            }
        } while (stat == 0);

        switch (stat) {
            case -1:
                return -1;
            case 1: {
                hudOn = false;
                paintFrame();
                int oldScreen = screen;
                dis2 = false;
                // recordPosition also fills the table for display; in the cup, rank 4 (behind all
                // four opponents) is shown with label 3.
                int rank = recordPosition();
                switch (cr.mode) {
                    case 0:
                        if (rank > 3) {
                            rank = 3;
                        }
                        menuFoot = GameStrings.rankLabels[rank];
                        break;
                    case 1:
                        menuFoot = GameStrings.resultLabels[rank];
                        // The updated table becomes this track's saved records.
                        for (int i = 0; i < 5; i++) {
                            profile.names[i][cr.trackSlot] = menuNames[i];
                            profile.times[i][cr.trackSlot] = menuScores[i];
                            profile.save();
                        }
                        break;
                    case 2:
                        // The faster time goes on top; a tie counts for this player.
                        if (cr.raceTime <= opponentTime) {
                            menuNames[0] = profile.playerName;
                            menuScores[0] = cr.raceTime;
                            menuNames[1] = opponentName;
                            menuScores[1] = opponentTime;
                            menuFoot = GameStrings.resultLabels[0];
                            break;
                        }
                        menuNames[1] = profile.playerName;
                        menuScores[1] = cr.raceTime;
                        menuNames[0] = opponentName;
                        menuScores[0] = opponentTime;
                        menuFoot = GameStrings.resultLabels[1];
                        break;
                    default:
                        break;
                }
                scrollY = 0;
                dis = false;
                screen = 4;
                clearKeys();

                // Show the results for a few seconds
                long timeEnd = System.currentTimeMillis() + 3000L;
                // paintFrame ends by waiting for the next frame, so this loop repaints the table
                // for three seconds.
                while (System.currentTimeMillis() < timeEnd) {
                    paintFrame();
                }
                screen = oldScreen;

                if (cr.mode == 0) {
                    int trackNo = cr.trackSlot;
                    int newRank = rank;
                    // Leading tracks and the cup needed on each of them to unlock cars 1-3
                    int[] cupRanks1 = {-1, 4, 8, 12};
                    int[] cupRanks2 = {-1, 2, 1, 0};
                    // A cup is stored only for ranks 0 to 2 and only when it beats the track's
                    // stored state. Car i unlocks when none of the first cupRanks1[i] tracks has a
                    // state above cupRanks2[i]: car 1 needs any cup on tracks 0-3, car 2 rank 1 or
                    // better on tracks 0-7, car 3 rank 0 on all twelve.
                    if (newRank <= 2 && profile.upgrades[trackNo] > newRank) {
                        profile.upgrades[trackNo] = newRank;
                        // A cup on a track unlocks the next one
                        for (int i = 1; i < 12; i++) {
                            // Only tracks in state 4 open, once the previous track holds a cup; a
                            // message is shown for each.
                            if (profile.upgrades[i] == 4 && profile.upgrades[i - 1] <= 2) {
                                profile.upgrades[i] = 3;
                                showMessage(GameStrings.labelTrackUnlocked, GameStrings.trackNames[i]);
                            }
                        }
                        for (int i = 1; i < 4; i++) {
                            if (profile.tuning[i] == 1) {
                                boolean pass = false;
                                for (int j = 0; j < cupRanks1[i]; j++) {
                                    if (profile.upgrades[j] > cupRanks2[i]) {
                                        pass = true;
                                    }
                                }
                                if (!pass) {
                                    profile.tuning[i] = 0;
                                    showMessage(GameStrings.labelCarUnlocked, GameStrings.carNames[i]);
                                    if (i == 3) {
                                        showMessage(GameStrings.labelAllUnlocked, GameStrings.labelAllUnlockedInfo);
                                    }
                                }
                            }
                        }
                        profile.save();
                    }
                }

                // Cup times also count as time attack records
                if (cr.mode == 0) {
                    // The mode is switched to 1 so runPauseMenu loads the time-attack records, and
                    // switched back afterwards.
                    cr.mode = 1;
                    runPauseMenu(false);
                    recordPosition();
                    for (int i = 0; i < 5; i++) {
                        profile.names[i][cr.trackSlot] = menuNames[i];
                        profile.times[i][cr.trackSlot] = menuScores[i];
                        profile.save();
                    }
                    cr.mode = 0;
                }

                if (cr.mode != 2) {
                    // Clears the resume flag for this mode, so the start menu stops offering the
                    // race.
                    profile.positions[cr.mode] = 0;
                }
                return 1;
            }
            case 2:
                if (cr.mode != 2) {
                    profile.positions[cr.mode] = 0;
                }
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Restores the snapshot updateRace kept for mode, loads its track, continues the clock, loads
     * the table and bestTime without waiting, restores the timer from the saved frame rate and
     * runs the race.
     */
    private int startSavedRace(int mode) {
        // Load saved race state
        cr3ds.copyFrom(profile.cars[mode]);
        cs.copyFrom(profile.carStates[mode]);
        cr.copyFrom(profile.stats[mode]);

        setScene(3, cr.trackSlot);
        resetRace(true);
        runPauseMenu(false);
        sound.reset();
        setTimer(profile.speed);
        paused = false;
        return runRace();
    }

    /**
     * Sets up and starts one race. Bluetooth: pick a car, the host picks a track and sends type 2
     * while the client waits for it, then names are swapped. Otherwise the track menu runs only
     * while no car is chosen, so backing out of the car menu returns to it. Then the track loads,
     * the camera zooms in, Bluetooth sides swap type 3, and the whole setup repeats while the
     * pre-race table is left with back.
     */
    private int runCareer() {
        // -1 marks that no car is chosen yet, so the first pass shows the track menu.
        cr.difficulty = -1;
        do {
            setScene(2, 0);
            if (cr.mode == 2) {
                cr.difficulty = runSelectMenu(false);
                if (cr.difficulty == -1) {
                    return -1;
                }
                int track;
                if (!server) {
                    // Client waits for the track chosen by the host
                    track = showRaceMenu(GameStrings.labelWaitingForHost, 4);
                } else {
                    int chosen = setKeyState(0, false);
                    pkt[0] = 2;
                    pkt[1] = 1;
                    pkt[2] = (byte) chosen;
                    conn.sendPacket(pkt, 3);
                    track = chosen;
                }
                cr.trackSlot = track;
                if (cr.trackSlot == -1) {
                    return -1;
                }
                if (!exchangeNames()) {
                    return -1;
                }
            } else {
                do {
                    // Cup mode (quick) makes the track menu show cups and preselect a track.
                    boolean quick = true;
                    if (cr.mode == 1) {
                        quick = false;
                    }
                    if (cr.difficulty == -1) {
                        cr.trackSlot = setKeyState(0, quick);
                        if (cr.trackSlot == -1) {
                            return 1;
                        }
                    }
                    cr.difficulty = runSelectMenu(true);
                } while (cr.difficulty == -1);
            }

            cr.checkpoint = 0;
            setScene(3, cr.trackSlot);
            resetRace(false);
            sound.reset();
            clockVib = 0L;
            opponentTime = -1;
            forward = true;
            overlayStr = null;
            hudOn = false;
            cr.raceTime = 0;

            // The camera is placed first so the first visible segment is found from its position;
            // segment 0 is used if none is found.
            updateCamera(8.0F);
            accumulateVisibility(roadVisible, cs.position);
            cs.segment = nearestVisibleSector(roadVisible);
            if (cs.segment < 0) {
                cs.segment = 0;
            }
            prepareSegments(cs.segment);
            computeWheelPositions(cr3ds.wheelPositions, cr3ds.wheelVelocities, cr3ds.position, cr3ds.rotation);

            // Zoom the camera in
            for (int i = 18; i >= 8; i--) {
                // Camera distance steps from 18 down to 8 over eleven frames.
                updateCamera((float) i);
                paintFrame();
            }

            if (cr.mode == 2) {
                // Ready handshake
                pkt[0] = 3;
                pkt[1] = 1;
                pkt[2] = 0;
                conn.sendPacket(pkt, 3);
                // Waits without a time limit for any packet; anything but type 3 abandons the
                // setup.
                while (!conn.readPacket(pkt)) {
                    sleep(100);
                }
                if (pkt[0] != 3) {
                    return 1;
                }
            }
        } while (runPauseMenu(true) == -1);

        if (cr.mode != 2) {
            // Marks a race of this mode as resumable, which makes the start menu offer Resume.
            profile.positions[cr.mode] = 1;
        }

        // Race countdown
        for (int i = 0; i < 3; i++) {
            startSoundPlayer();
            if (i < 2) {
                sound.onKey(1);
            } else {
                sound.onKey(2);
            }
            overlayStr = GameStrings.countdownLabels[i];
            // The clock starts on the third step; during that second updateRace runs with indie
            // false, so the car can already move while back and pause are not checked.
            if (i == 2) {
                paused = false;
                setTimer(profile.speed);
                timeStart = (int) (System.currentTimeMillis() / 100L);
            }
            long timeStartMs = System.currentTimeMillis();
            while (System.currentTimeMillis() < timeStartMs + 1000L) {
                if (i == 2) {
                    updateRace(false);
                }
                paintFrame();
            }
        }
        overlayStr = null;
        return runRace();
    }

    /**
     * Draws the view named by screen and flushes it, then every ten frames sets frameDuration to
     * frames per second, e.g. ten frames in 500 ms give 20; waitFrame then paces the caller. Loops
     * that call it once per pass run at its pace.
     */
    private void paintFrame() {
        width = getWidth();
        height = getHeight();
        // Keep the backlight on
        DeviceControl.setLights(0, 100);

        switch (screen) {
            case 2: {
                // Menus
                Graphics g = gfx;
                g.setFont(font);
                // noTitle 1 shows the title image; otherwise the race view is repainted behind the
                // menu when needsRedraw is set.
                if (noTitle == 1) {
                    g.drawImage(splashBg, 0, 0, 0);
                } else if (needsRedraw) {
                    paintWorld(g);
                    g.setClip(0, 0, width, height);
                    needsRedraw = false;
                }
                // Draw car
                if (showCar != 0) {
                    // The preview shows only while selected is a car index and the bars are nearly
                    // in; it is drawn into a cleared depth buffer over the menu and turns 10
                    // degrees a frame through cs.heading.
                    if (selected <= 3 && scrollY <= barHeight - 4) {
                        graphics3D.bindTarget(g, true, 0);
                        graphics3D.clear(background);
                        tempTrans.setIdentity();
                        tempTrans.postTranslate(0.0F, 0.0F, -(8.0F + scrollY));
                        tempTrans.postRotate(35.0F, 1.0F, 0.0F, 0.0F);
                        tempTrans.postRotate(cs.heading, 0.0F, 1.0F, 0.0F);
                        car3D[selected].render(graphics3D, tempTrans);
                        // Wheels are placed by chained offsets from the body: (1.05, 1.5), then
                        // -2.1 in x, -3.1 in z and +2.1 in x, giving the same four corners
                        // renderCar uses.
                        tempTrans.postTranslate(1.05F, -0.1F, 1.5F);
                        wheel3D.render(graphics3D, tempTrans);
                        tempTrans.postTranslate(-2.1F, 0.0F, 0.0F);
                        wheel3D.render(graphics3D, tempTrans);
                        tempTrans.postTranslate(0.0F, 0.0F, -3.1F);
                        wheel3D.render(graphics3D, tempTrans);
                        tempTrans.postTranslate(2.1F, 0.0F, 0.0F);
                        wheel3D.render(graphics3D, tempTrans);
                        graphics3D.releaseTarget();
                        if (scrollY == 0) {
                            if (itemDesable[selected]) {
                                drawText(g, 0, (height - fontHeight) / 2, GameStrings.labelLocked, 0xFFFFFFAA, 5);
                            } else {
                                // Car ratings
                                int y = height - barHeight - fontHeight * 3 - 2;
                                // Three rating bars sit just above the lower bar, with percentages
                                // from the car tables.
                                drawProgressBar(g, GameStrings.labelTopSpeed, y, CarSpeed[selected]);
                                y += fontHeight;
                                drawProgressBar(g, GameStrings.labelAcceleration, y, CarBarGraphA[selected]);
                                y += fontHeight;
                                drawProgressBar(g, GameStrings.labelHandling, y, CarBarGraphB[selected]);
                            }
                        }
                    }
                    cs.heading += 10.0F;
                }
                if (showText != 0) {
                    drawMenuItems(g, 0xFFFFFFAA, 1);
                }
                // Upper and lower bars
                if (titleLock) {
                    g.drawImage(upperBar, 0, 0, 0);
                } else {
                    g.drawImage(upperBar, 0, -scrollY, 0);
                }
                g.drawImage(lowerBar, 0, height - barHeight + scrollY, 0);
                // Title
                if (headFont != null) {
                    if (footFont != null) {
                        int h = (barHeight - (fontHeight << 1)) / 2 - scrollY;
                        drawText(g, 0, h, headFont, 0xFFFFFFAA, 5);
                        drawText(g, 0, h + fontHeight, footFont, 0xFFFFFFAA, 5);
                    } else {
                        drawText(g, 0, (barHeight - fontHeight) / 2 - scrollY, headFont, 0xFFFFFFAA, 5);
                    }
                } else if (splashText != null) {
                    int h;
                    if (titleLock) {
                        h = (barHeight - splashText.getHeight()) / 2;
                    } else {
                        h = (barHeight - splashText.getHeight()) / 2 - scrollY;
                    }
                    g.drawImage(splashText, (width - splashText.getWidth()) / 2, h, 0);
                }
                // Items slide sideways while the bars scroll
                int x = -scrollY * 6;
                // Style 0 draws visibleItems rows from itemStart plus the soft key labels; while
                // the bars move, x = -6 × scrollY slides items out, alternating side for text-only
                // rows.
                if (menuStyle == 0) {
                    int y = listTop;
                    for (int i = 0; i < visibleItems; i++) {
                        int colour;
                        if (itemDesable[i + itemStart]) {
                            colour = -7829470;
                        } else {
                            colour = 0xFFFFFFAA;
                        }
                        // Arrows show on the selected row only when arrows are on, no text page is
                        // shown and the bars are fully in; hasImages and GameStrings.musicEnabled
                        // decide which sides get one.
                        if (adjustFactor && showText == 0 && selected == i + itemStart && scrollY == 0) {
                            int frame;
                            if (arrowFrame < 3) {
                                frame = 1;
                            } else {
                                frame = 0;
                            }
                            int ay = y + (fontHeight - leftArrows[0].getHeight()) / 2;
                            if (!hasImages || !GameStrings.musicEnabled) {
                                g.drawImage(rightArrows[frame], 1, ay, 0);
                            }
                            if (!hasImages || GameStrings.musicEnabled) {
                                g.drawImage(leftArrows[frame], width - leftArrows[0].getWidth() - 1, ay, 0);
                            }
                        }
                        // A row with an image puts it at the left edge when
                        // GameStrings.musicEnabled is set and at the right edge otherwise, with
                        // the label indented past the arrow width.
                        if (itemImages[i + itemStart] != null) {
                            if (GameStrings.musicEnabled) {
                                g.drawImage(itemImages[i + itemStart], x,
                                        y + (fontHeight - itemImages[i + itemStart].getHeight()) / 2, 0);
                                drawText(g, 1 + arrowW + 1 + x, y, itemLabels[i + itemStart], colour, 9);
                            } else {
                                g.drawImage(itemImages[i + itemStart], width - itemImages[i + itemStart].getWidth() - x - 1,
                                        y + (fontHeight - itemImages[i + itemStart].getHeight()) / 2, 0);
                                drawText(g, 1 + arrowW + 1 + x, y, itemLabels[i + itemStart], colour, 1);
                            }
                        } else {
                            drawText(g, x, y, itemLabels[i + itemStart], colour, 5);
                            // Alternate the slide direction
                            x = -x;
                        }
                        y += fontHeight + 2;
                    }
                    // Soft key labels
                    if (hasPrimary) {
                        int colour;
                        // The pressed key's label stays grey while flashTimer runs; the select
                        // label is also grey for a locked item.
                        if (flashTimer > 0 && flashKind == 1) {
                            colour = -7829470;
                        } else {
                            colour = 0xFFFFFFAA;
                        }
                        if (itemDesable[selected]) {
                            colour = -7829470;
                        }
                        drawText(g, -5, buttonY + scrollY, butSAtext, colour, 5);
                    }
                    if (hasSecondary) {
                        int colour;
                        if (flashTimer > 0 && flashKind == 2) {
                            colour = -7829470;
                        } else {
                            colour = 0xFFFFFFAA;
                        }
                        drawText(g, 4, buttonY + scrollY, butLAtext, colour, 9);
                    }
                    break;
                }
                if (menuStyle == 1) {
                    // Single item chooser in the lower bar
                    int y = buttonY + scrollY;
                    int colour = 0xFFFFFFAA;
                    if (itemDesable[selected]) {
                        colour = -7829470;
                    }
                    int frame;
                    if (arrowFrame < 3) {
                        frame = 1;
                    } else {
                        frame = 0;
                    }
                    int ay = y + (fontHeight - leftArrows[0].getHeight()) / 2;
                    g.drawImage(leftArrows[frame], 1, ay, 0);
                    g.drawImage(rightArrows[frame], width - leftArrows[0].getWidth() - 1, ay, 0);
                    drawText(g, 0, y, itemLabels[selected], colour, 5);
                }
                break;
            }
            case 3:
                paintWorld(gfx);
                break;
            case 4: {
                // Times table
                Graphics g = gfx;
                // layoutText wraps menuFoot here only to count its lines and size the panel; the
                // panel is drawn once (dis) while the prompt repaints every frame through
                // drawMenuItems. More than three footer lines drop the side margin.
                int lines = 2;
                int lineExtraY = 3;
                if (!dis) {
                    layoutText(3, 0, width - 6, height, menuFoot, true);
                    if ((lines = lineCount) > 3) {
                        lineExtraY = 0;
                    }
                }
                font.stringWidth("3. ");
                // The pre-race layout keeps title, track name and footer lines; the results layout
                // keeps the footer and two small lines per row. Example: font heights 16 and 12,
                // two footer lines and five rows give 64 and 152; a height beyond the screen loses
                // one line.
                int fullHeight = fontHeight * (lines + 3) + smallFontHeight * menuLength;
                int totalVertLines;
                if (dis2) {
                    totalVertLines = fullHeight - (smallFontHeight * menuLength + fontHeight);
                } else {
                    totalVertLines = fullHeight - fontHeight * 3 + smallFontHeight * menuLength;
                }
                if (totalVertLines > height) {
                    totalVertLines -= fontHeight;
                }
                int tableTop = (height - totalVertLines) / 2;
                int y = tableTop;
                // The panel is drawn once
                if (!dis) {
                    int borderTop = y - 2;
                    int borderBottom = totalVertLines + 4;
                    if (borderTop < 0) {
                        borderTop = 0;
                    }
                    if (borderBottom > height - 1) {
                        borderBottom = height - 1;
                    }
                    drawPanel(g, 2, borderTop, width - 6, borderBottom);
                    g.setFont(font);
                    if (dis2) {
                        drawText(g, 0, y, menuTitle, 0xFFFFFFAA, 5);
                        y += fontHeight;
                        drawText(g, 3, y, GameStrings.trackNames[cr.trackSlot], -1, 5);
                        y += fontHeight;
                    }
                    if (!dis2) {
                        g.setFont(smallFont);
                        for (int i = 0; i < menuLength; i++) {
                            String[] args = new String[2];
                            args[0] = "" + (i + 1);
                            args[1] = menuNames[i];
                            String pathName = ResourceStrings.format(31, args);
                            int nextY;
                            if (GameStrings.musicEnabled) {
                                String timeName = "" + formatTime(menuScores[i]) + " " + ResourceStrings.get(32);
                                drawText(g, 6, y, pathName, 0xFFFFFFAA, 9);
                                nextY = y + smallFontHeight;
                                drawText(g, 6, nextY, timeName, -1, 9);
                            } else {
                                String timeName = ResourceStrings.get(32) + " " + formatTime(menuScores[i]);
                                drawText(g, 6, y, pathName, 0xFFFFFFAA, 1);
                                nextY = y + smallFontHeight;
                                drawText(g, 6, nextY, timeName, -1, 1);
                            }
                            y = nextY + smallFontHeight;
                        }
                    }
                    layoutText(lineExtraY, tableTop + totalVertLines - fontHeight * lines, width - (lineExtraY << 1),
                            tableTop + totalVertLines, menuFoot, true);
                    dis = true;
                }
                // Pulsating key prompt
                menuItem = (menuItem + 1) % 6;
                // Three frames in each colour.
                int color;
                if (menuItem < 3) {
                    color = 0x94FFFF;
                } else {
                    color = 0x0092AD;
                }
                g.setFont(font);
                drawMenuItems(g, color, 1);
                break;
            }
            case 5: {
                // Loading screen
                Graphics g = gfx;
                // Example: progress 50 on a 240-wide screen gives a 118-pixel bar over a black
                // shadow offset by one pixel.
                int barWidth = progress * (width - 4) / 100;
                int posY = height - 8;
                drawText(g, 3, posY - fontHeight - 3, GameStrings.labelLoading, 0xFFFFFFAA, 1);
                g.setColor(0);
                g.fillRect(2, posY + 1, barWidth, 3);
                g.setColor(0xFFFFFFAA);
                g.fillRect(1, posY, barWidth, 3);
                break;
            }
            case 6: {
                // Message over the race view
                Graphics g = gfx;
                int h = fontHeight * 6;
                int y = (height - h) / 2;
                paintWorld(g);
                drawPanel(g, 2, y - 3, width - 6, h + 6);
                int textY = (height - fontHeight * 3) / 2;
                g.setFont(font);
                drawText(g, 0, textY, menuTitle3, 0xFFFFFFAA, 5);
                drawText(g, 0, textY + (fontHeight << 1), menuTitle4, 0xFFFFFF, 5);
                break;
            }
            case 7: {
                Graphics g = gfx;
                g.setColor(0);
                g.fillRect(0, 0, width, fontHeight);
                drawText(g, 0, 0, null, 0xFFFFFF, 0);
                break;
            }
            default:
                break;
        }

        flushGraphics();

        // Frame rate statistics
        frameCounter++;
        if (frameCounter >= 10) {
            long now = System.currentTimeMillis();
            frameDuration = 1000 * frameCounter / (now - startTime);
            frameCounter = 0;
            startTime = System.currentTimeMillis();
        }
        waitFrame();
    }

    /**
     * Switches the loaded asset set; asking for the loaded scene does nothing. Track data,
     * sectors, title images and backgrounds are dropped and collected first, so scene 3 always
     * reloads its track. Scene 1 loads the UI images, car and wheel models and the glow mesh;
     * scene 2 sets up the menu; scene 3 shows a loading bar while loading track difficulty. sc is
     * set last, so a failed load records no scene.
     */
    private void setScene(int scene, int difficulty) {
        if (sc == scene) {
            return;
        }
        // screen -1 paints nothing while assets are missing.
        screen = -1;
        sc = -1;

        // Cleanup previous scene
        splashBg = null;
        splashText = null;
        trackSegments = null;
        roadSectors = null;
        roadTexture = null;
        billboardImages = null;
        background2D = null;
        RoadSector.reset();
        System.gc();

        switch (scene) {
            case 1: {
                // Title bars
                upperBar = loadImage("/title/title_up.png");
                lowerBar = loadImage("/title/title_down.png");
                barHeight = lowerBar.getHeight();

                // Cups
                cups[0] = loadImage("/cup/1.png");
                cups[1] = loadImage("/cup/2.png");
                cups[2] = loadImage("/cup/3.png");
                cups[3] = loadImage("/cup/4.png");
                cups[4] = loadImage("/cup/5.png");

                // Arrows
                leftArrows[0] = loadImage("/arrows/l1.png");
                leftArrows[1] = loadImage("/arrows/l2.png");
                rightArrows[0] = loadImage("/arrows/r1.png");
                rightArrows[1] = loadImage("/arrows/r2.png");
                arrowW = leftArrows[0].getWidth();
                leftArrows[0].getHeight();

                // Cars
                car3D = new Mesh3D[4];
                carTexture = new Texture2D[4];
                for (int i = 0; i < 4; i++) {
                    carTexture[i] = loadTexture("/cars/" + (i + 1) + ".png", false, false, false);
                    car3D[i] = new Mesh3D();
                    car3D[i].load("/cars/" + (i + 1) + ".syn");
                    car3D[i].setTexture(carTexture[i]);
                }
                tempTrans = new Transform();
                wheel3D = new Mesh3D();
                wheel3D.load("/cars/wheel.syn");
                wheelTexture = loadTexture("/cars/wheel.png", false, false, false);
                wheel3D.setTexture(wheelTexture);

                // Brake light glow
                vbuf = new VertexBuffer();
                // Seven vertices of three 16-bit components, scaled by 0.6; colours are four bytes
                // per vertex.
                pos = new VertexArray(7, 3, 2);
                pos.set(0, 7, posViz);
                vbuf.setPositions(pos, 0.6F, null);
                col = new VertexArray(7, 4, 1);
                col.set(0, 7, colViz);
                vbuf.setColors(col);
                app = new Appearance();
                blend = new CompositingMode();
                // Additive blending brightens the scene behind the glow in proportion to its
                // alpha.
                blend.setBlending(CompositingMode.ALPHA_ADD);
                app.setCompositingMode(blend);
                strip = new TriangleStripArray(stripViz, stripViz2);
                break;
            }
            case 2:
                // Menu
                initGraphics3D(false);
                setModelsHidden(false);
                splashBg = loadImage("/title/title.png");
                splashText = loadImage("/title/title_text.png");
                screen = 2;
                break;
            case 3:
                // Race
                pauseFrames(5);
                // The loading bar moves through 5, 50, 60 and 100 percent between steps; screen
                // becomes 3 only once the track is loaded.
                RoadSector.setTheme(3);
                pauseFrames(50);
                loadTrackAssets(difficulty);
                pauseFrames(60);
                setModelsHidden(true);
                pauseFrames(100);
                screen = 3;
                initGraphics3D(true);
                break;
            default:
                break;
        }
        sc = scene;
    }

    // Shows the loading screen at the given percentage
    private void pauseFrames(int amount) {
        // Borrows screen 5 for one frame and then restores the previous screen.
        int oldScreen = screen;
        screen = 5;
        progress = amount;
        paintFrame();
        screen = oldScreen;
    }

    // Runs the current menu, returns the chosen item value or -1
    private int runMenuLoop(int m) {
        // Runs the menu built by beginMenu and the add methods until an item is chosen, back is
        // pressed, the timer expires or a waited connection step ends, painting one frame per
        // pass. A choice greys its key for four frames and slides the bars out 4 pixels a frame
        // before returning, unless canClose is 0 or less. The item whose value is m starts
        // selected.
        int result = 0;
        int dpadDown = 0;
        needsRedraw = true;
        if (scrollIn == 0) {
            scrollY = 0;
        }

        // Visible items between the bars
        visibleItems = (height - barHeight - barHeight) / (fontHeight + 2);
        // Example: height 208, bar height 40 and font height 16 give (208 - 80) / 18 = 7 rows and
        // listTop (208 - 126) / 2 = 41.
        if (itemCount < visibleItems) {
            visibleItems = itemCount;
        }
        listTop = (height - visibleItems * (fontHeight + 2)) / 2;
        arrowFrame = 0;
        itemStart = 0;
        // The soft key labels are centred vertically in the lower bar.
        buttonY = height - barHeight + (barHeight - (fontHeight + 2)) / 2;
        selected = 0;
        for (int i = 0; i < itemCount; i++) {
            if (itemValues[i] == m) {
                selected = i;
            }
        }
        if (enableTime) {
            // The stored duration becomes an absolute deadline.
            ignTime += System.currentTimeMillis();
        }

        int oldScreen = screen;
        screen = 2;
        clearKeys();

        while (true) {
            if (flashTimer > 0) {
                flashTimer--;
            }
            // Bars scroll in, and out after a choice
            if (dpadDown == 0) {
                if (scrollY > 0) {
                    scrollY -= 4;
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                }
            } else if (flashTimer == 0 && scrollY < barHeight) {
                scrollY += 4;
            }
            if (menuStyle == 0) {
                // Keeps the selected row in the middle where the list allows; example: 12 items, 7
                // rows and selected 10 give 7, clamped to 12 - 7 = 5.
                itemStart = selected - visibleItems / 2;
                if (itemStart < 0) {
                    itemStart = 0;
                }
                if (itemStart > itemCount - visibleItems) {
                    itemStart = itemCount - visibleItems;
                }
            }
            paintFrame();
            arrowFrame = (arrowFrame + 1) % 6;
            for (int i = 0; i < 10; i++) {
                keyStates[i] = false;
            }
            int newKeys;
            if ((newKeys = takeNewKeys()) != 0) {
                arrowFrame = 0;
                needsRedraw = true;
            }
            // Up or left
            if ((newKeys & 6) != 0) {
                selected--;
            }
            // Down or right
            if ((newKeys & 0x60) != 0) {
                selected++;
            }
            // Wraps the selection both ways; example: 5 items and selected -1 give 4.
            selected = (selected + itemCount) % itemCount;
            if (dpadDown == 0) {
                // Select key
                if (hasPrimary && (newKeys & 0x100) != 0 && !itemDesable[selected]) {
                    // Locked items ignore select; the result is the item's value, not its index.
                    dpadDown = 1;
                    result = itemValues[selected];
                    flashTimer = 4;
                    flashKind = 1;
                    titleLock = false;
                }
                // Back key
                if (hasSecondary && (newKeys & 0x200) != 0) {
                    dpadDown = 1;
                    result = -1;
                    flashTimer = 4;
                    flashKind = 2;
                    if (canClose != -1) {
                        canClose = 1;
                    }
                    titleLock = false;
                }
            }
            // An expired timer ends the menu with -1, as back would, with a one-frame flash.
            if (enableTime && ignTime < System.currentTimeMillis()) {
                dpadDown = 1;
                result = -1;
                flashTimer = 1;
                flashKind = 1;
                titleLock = false;
            }
            // Connection progress
            if (dpadDown == 0) {
                // Each wait mode ends the menu when its step finishes: 1 when the server step is
                // done, 2 when the device search is done, 3 when the client connect is done,
                // returning 1 on success and -1 otherwise. Mode 4 returns the track from a type 2
                // packet, or -1 for any other packet or an out-of-range index.
                switch (waitMode) {
                    case 1:
                        if (conn.isServerDone()) {
                            if (conn.isServerReady()) {
                                result = 1;
                            } else {
                                result = -1;
                            }
                            dpadDown = 1;
                        }
                        break;
                    case 2:
                        if (conn.isInquiryDone()) {
                            if (conn.hasDevices()) {
                                result = 1;
                            } else {
                                result = -1;
                            }
                            dpadDown = 1;
                        }
                        break;
                    case 3:
                        if (conn.isFinished()) {
                            if (conn.isClientConnected()) {
                                result = 1;
                            } else {
                                result = -1;
                            }
                            dpadDown = 1;
                        }
                        break;
                    case 4: {
                        // Track chosen by the host
                        boolean stat;
                        if (conn.readPacket(pkt)) {
                            switch (pkt[0]) {
                                case 2:
                                    if (pkt[2] >= 0 && pkt[2] < trackFile.length) {
                                        syncTrack = pkt[2];
                                    } else {
                                        syncTrack = -1;
                                    }
                                    break;
                                default:
                                    syncTrack = -1;
                                    break;
                            }
                            stat = true;
                        } else {
                            stat = false;
                        }
                        if (stat) {
                            result = syncTrack;
                            dpadDown = 1;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Returns once a choice is made and the bars are fully out, or at once when canClose
            // is 0 or less.
            if (dpadDown != 0 && (scrollY >= barHeight || canClose <= 0)) {
                screen = oldScreen;
                return result;
            }
            // Restart the menu music when it has ended
            if (sound != null && sound.getSelection() == -1) {
                startSoundPlayer();
                sound.onKey(3);
            }
            // After the canvas was hidden, keys pressed meanwhile are dropped.
            if (paused) {
                paused = false;
                clearKeys();
            }
        }
    }

    private void addMenuItem(String text, int item) {
        storeMenuItem(text, null, item, false);
    }

    private void addMenuItemImage(String text, Image img, int item, boolean lock) {
        storeMenuItem(text, img, item, lock);
    }

    /**
     * Appends one entry to the parallel arrays; beyond 32 entries further items are ignored.
     */
    private void storeMenuItem(String text, Image img, int item, boolean lock) {
        if (itemCount < itemLabels.length) {
            itemLabels[itemCount] = text;
            itemImages[itemCount] = img;
            itemValues[itemCount] = item;
            itemDesable[itemCount] = lock;
            itemCount++;
            if (img != null) {
                hasImages = true;
            }
        }
    }

    // Resets the entire menu
    private void beginMenu(String title) {
        // Starts a fresh menu with defaults: OK and Cancel keys, list style, arrows on, title
        // image, and bars starting out of view (scrollY = barHeight) to slide in. Callers change
        // fields after this call. A title wider than the screen is wrapped through layoutText,
        // which writes the same lines array that text pages use.
        if (itemLabels == null) {
            itemLabels = new String[32];
            itemValues = new int[32];
            itemImages = new Image[32];
            itemDesable = new boolean[32];
        }
        hasPrimary = true;
        butSAtext = GameStrings.labelOk;
        hasSecondary = true;
        butLAtext = GameStrings.labelCancel;
        scrollY = barHeight;
        flashTimer = 0;
        flashKind = 0;
        showCar = 0;
        showText = 0;
        itemCount = 0;
        menuStyle = 0;
        menuMode = 0;
        scrollIn = 1;
        canClose = 1;
        noTitle = 1;
        enableTime = false;
        waitMode = 0;
        adjustFactor = true;
        headFont = title;
        footFont = null;
        // Split a title that is too wide into two lines
        if (title != null && font.stringWidth(title) >= width) {
            layoutText(0, 0, width - 1, height, title, true);
            headFont = lines[0];
            footFont = lines[1];
        }
        hasImages = false;
    }

    /**
     * Draws the lines from layoutText starting at firstLine, centred in the text area, and only
     * while the bars are fully in. With lineColor each line takes a rainbow colour offset by
     * colorCycle, so the colours shift one line per frame. A scroll bar appears when lines
     * overflow, and held up or down keys scroll one line per frame.
     */
    private void drawMenuItems(Graphics g, int colour, int anchor) {
        int y = textTop + textOffset;
        if (scrollY != 0) {
            return;
        }
        for (int i = 0; i < visibleLines; i++) {
            int flags = 4;
            int x = 0;
            int textColor = colour;
            if (lineColor) {
                flags = 0;
                if (GameStrings.musicEnabled) {
                    flags = 8;
                    x = 4;
                }
                textColor = rainbowColors[(colorCycle + i) % 10];
            }
            drawText(g, x, y + 1, lines[firstLine + i], textColor, flags | 1);
            y += fontHeight;
        }
        colorCycle++;

        // Scroll bar
        if (lineCount > visibleLines) {
            int h = textBottom - textTop;
            // Example: 20 lines, 8 visible, an area 160 high and firstLine 6 give a bar from 48 to
            // 112.
            int y1 = h * firstLine / lineCount;
            int y2 = h * (firstLine + visibleLines) / lineCount;
            g.setColor(colour);
            g.fillRect(textRight + 2, textTop + y1, 2, y2 - y1);
        }

        int keypress;
        // Scroll up
        if (((keypress = getKeyMask()) & 2) != 0 && firstLine > 0) {
            firstLine--;
        }
        // Scroll down
        if ((keypress & 0x40) != 0 && firstLine < lineCount - visibleLines) {
            firstLine++;
        }
    }

    // Breaks the text into lines; '|' and '\n' force a break.
    // Returns the number of lines that don't fit.
    private int layoutText(int x, int y, int right, int bottom, String message, boolean done) {
        // Greedy wrapping: the scan remembers the last space or hyphen where the text so far still
        // fits, and ends the line there once it stops fitting; a word wider than the area is cut
        // where it fits. '|', '\n' and the end of text end a line at once. Each pass stores one
        // line and restarts on the rest of message.
        lineColor = false;
        textX = x;
        textTop = y;
        textRight = right;
        textBottom = bottom;
        lines = new String[128];
        lineWidths = new int[128];
        lineLengths = new int[128];
        int maxWidth = textRight - textX;
        // visibleLines is clamped to lineCount at the end, and textOffset then centres the visible
        // lines.
        visibleLines = (textBottom - textTop) / fontHeight;
        lineCount = 0;
        while (true) {
            String text = message;
            int head = 0;
            int breakPos = -1;
            int breakWidth = 0;
            while (true) {
                char c;
                if (head >= text.length()) {
                    c = '\0';
                } else {
                    c = text.charAt(head);
                }
                if (c == ' ' || c == '\0' || c == '|' || c == '-' || c == '\n') {
                    String headline = text.substring(0, head);
                    int lineWidth;
                    int next;
                    if ((lineWidth = font.stringWidth(headline)) <= maxWidth) {
                        if (c != '\0' && c != '|' && c != '\n') {
                            // Remember the last possible break
                            breakPos = head;
                            breakWidth = lineWidth;
                            head++;
                            continue;
                        }
                        if (lineCount < 128) {
                            lines[lineCount] = text.substring(0, head);
                            lineLengths[lineCount] = head;
                            lineWidths[lineCount] = lineWidth;
                            lineCount++;
                        }
                        // The break character is dropped here; only the end of the text ends the
                        // loop.
                        next = c == '\0' ? -1 : head + 1;
                    } else {
                        // No break so far: cut the word where it fits
                        if (breakPos == -1) {
                            // Shortens the prefix one character at a time until it fits.
                            breakPos = head;
                            do {
                                breakWidth = font.stringWidth(headline.substring(0, breakPos));
                                breakPos--;
                            } while (breakWidth > maxWidth);
                        }
                        lines[lineCount] = text.substring(0, breakPos);
                        lineLengths[lineCount] = breakPos;
                        lineWidths[lineCount] = breakWidth;
                        lineCount++;
                        // A cut at position 0 advances one character so the loop always makes
                        // progress.
                        next = breakPos != 0 ? breakPos : 1;
                    }
                    if (next > 0) {
                        message = message.substring(next);
                        break;
                    }
                    if (visibleLines > lineCount) {
                        visibleLines = lineCount;
                    }
                    firstLine = 0;
                    // Right-to-left layouts list the lines in reverse
                    if (GameStrings.musicEnabled && done) {
                        int j = lineCount - 1;
                        for (int i = 0; i < j; i++, j--) {
                            String s = lines[i];
                            lines[i] = lines[j];
                            lines[j] = s;
                            int w = lineWidths[i];
                            lineWidths[i] = lineWidths[j];
                            lineWidths[j] = w;
                            int len = lineLengths[i];
                            lineLengths[i] = lineLengths[j];
                            lineLengths[j] = len;
                        }
                    }
                    textOffset = (textBottom - textTop - visibleLines * fontHeight) / 2;
                    // Returns how many lines overflow the area, 0 when all fit.
                    return lineCount - visibleLines;
                }
                head++;
            }
        }
    }

    /**
     * Text page: wraps message into the area between the bars and shows it as a one-item menu. ff
     * 0 leaves only the back key; otherwise select reads Start and the back label is blank, though
     * back still works.
     */
    private void showTimedMessage(String title, String message, long milli, int ff) {
        layoutText(2, barHeight + 2, width - 5, height - barHeight - 3, message, true);
        beginMenu(title);
        addMenuItem("", 0);
        if (ff == 0) {
            hasPrimary = false;
        } else {
            butSAtext = GameStrings.labelStart;
            butLAtext = "";
        }
        showText = 1;
        runMenuLoop(0);
    }

    // Returns true when confirmed with the back key
    private boolean showConfirm(String title) {
        // Yes sits on the back key: choosing it, or backing out, returns -1 and so true, while the
        // No key returns 0.
        beginMenu(title);
        addMenuItem("", 0);
        butSAtext = GameStrings.labelNo;
        butLAtext = GameStrings.labelYes;
        adjustFactor = false;
        if (runMenuLoop(-1) == -1) {
            return true;
        }
        return false;
    }

    // Waits for a connection step, returns 1 on success and -1 otherwise
    private int showRaceMenu(String message, int par) {
        // Shows message and lets runMenuLoop poll step par; select is hidden, so only back or the
        // step's end closes it. Mode 4 returns the track index instead of 1.
        layoutText(2, barHeight + 2, width - 5, height - barHeight - 3, message, true);
        beginMenu(GameStrings.labelMultiplayer);
        addMenuItem("", 1);
        hasPrimary = false;
        showText = 1;
        waitMode = par;
        return runMenuLoop(0);
    }

    /**
     * Mode menu: cup, time attack and, when the Bluetooth classes exist, the Bluetooth race.
     * firstRun skips the menus and resumes the saved race of selectionIndex. A race returning -1,
     * or back from this menu, returns to the start menu.
     */
    private void runMainMenu(boolean firstRun, int selectionIndex) {
        int m = 0;
        while (true) {
            setScene(2, 0);
            if (firstRun) {
                m = selectionIndex;
            } else {
                beginMenu(GameStrings.labelSelectMode);
                addMenuItem(GameStrings.labelCup, 0);
                addMenuItem(GameStrings.labelTimeAttack, 1);
                if (connected) {
                    addMenuItem(GameStrings.labelBluetooth, 2);
                }
                m = runMenuLoop(m);
            }
            switch (m) {
                case 0: {
                    // Cup
                    boolean firstRun1 = firstRun;
                    int choice = 0;
                    cupMenu:
                    while (true) {
                        setScene(2, 0);
                        if (firstRun1) {
                            choice = 0;
                        } else {
                            beginMenu(GameStrings.labelCupMode);
                            addMenuItem(GameStrings.labelContinue, 0);
                            // Restart is offered only when profile.needsUpgrade() is true.
                            if (profile.needsUpgrade()) {
                                addMenuItem(GameStrings.labelRestart, 1);
                            }
                            choice = runMenuLoop(choice);
                        }
                        switch (choice) {
                            case 0: {
                                cr.mode = 0;
                                int result;
                                if (firstRun1) {
                                    result = startSavedRace(0);
                                } else {
                                    result = runCareer();
                                }
                                if (result == -1) {
                                    return;
                                }
                                break;
                            }
                            case 1:
                                // Erase cup progress
                                if (showConfirm(GameStrings.labelResetProgress)) {
                                    profile.resetUpgrades();
                                    profile.save();
                                    showTimedMessage(GameStrings.labelResetProgress, GameStrings.labelProgressReset, 0L, 1);
                                    return;
                                }
                                break;
                            default:
                                // Back, or any unlisted value, leaves the cup menu for the mode
                                // menu.
                                break cupMenu;
                        }
                        // After one pass the saved race is no longer resumed directly.
                        firstRun1 = false;
                    }
                    break;
                }
                case 1:
                    // Time attack
                    cr.mode = 1;
                    if ((firstRun ? startSavedRace(1) : runCareer()) == -1) {
                        return;
                    }
                    break;
                case 2: {
                    // Bluetooth
                    int status;
                    // Hosting starts a server and waits in mode 1; joining searches in mode 2,
                    // lets the player pick a device and connects in mode 3. Races then repeat
                    // until runCareer returns -1, when a type 1 quit packet is sent. The link is
                    // closed after each attempt and the host or join menu shown again; backing out
                    // of it leaves.
                    do {
                        beginMenu(GameStrings.labelMultiplayer);
                        addMenuItem(GameStrings.labelHost, 0);
                        addMenuItem(GameStrings.labelJoin, 1);
                        int role;
                        if ((role = runMenuLoop(0)) == -1) {
                            break;
                        }
                        conn = new BluetoothLink(this);
                        server = role == 0;
                        netGame: {
                            if (server) {
                                conn.startServerMode();
                                if (showRaceMenu(GameStrings.labelWaiting, 1) == -1) {
                                    if (!conn.localReady) {
                                        showTimedMessage("", GameStrings.labelConnectFailed, 0L, 1);
                                    }
                                    status = -1;
                                    break netGame;
                                }
                            } else {
                                conn.resetInquiry();
                                if (showRaceMenu(GameStrings.labelSearching, 2) == -1) {
                                    if (!conn.localReady) {
                                        showTimedMessage("", GameStrings.labelConnectFailed, 0L, 1);
                                    }
                                    status = -1;
                                    break netGame;
                                }
                                // Select device menu
                                beginMenu(GameStrings.labelSelectDevice);
                                for (int i = 0; i < conn.deviceCount; i++) {
                                    addMenuItem(conn.deviceNames[i], i);
                                }
                                int device;
                                if ((device = runMenuLoop(0)) == -1) {
                                    status = -1;
                                    break netGame;
                                }
                                conn.selectDevice(device);
                                if (showRaceMenu(GameStrings.labelWaiting, 3) == -1) {
                                    status = -1;
                                    break netGame;
                                }
                            }
                            while (true) {
                                // Flush remaining packets
                                while (conn.readPacket(pkt)) {
                                    sleep(10);
                                }
                                // Mode 2 is set again for every race of the session.
                                cr.mode = 2;
                                int result;
                                if ((result = runCareer()) == -1) {
                                    // Tell the opponent that we quit
                                    pkt[0] = 1;
                                    pkt[1] = 0;
                                    conn.sendPacket(pkt, 2);
                                    setScene(2, 0);
                                    status = result;
                                    break;
                                }
                            }
                        }
                        // Waits half a second after the last packet before closing the link.
                        sleep(500);
                        conn.closeAll();
                        conn = null;
                    } while (status != 1);
                    break;
                }
                default:
                    return;
            }
            firstRun = false;
        }
    }

    /**
     * Settings list that rebuilds its items after each change so the labels show the new state:
     * profile.lives is the sound level 0 to 3, score 0 means vibration on, track 0 automatic
     * acceleration and stage 0 mph. canClose 0 makes choices return at once, and scrollIn follows
     * firstRun so only the first build slides in. Back saves the profile and returns.
     */
    private void runOptionsMenu() {
        int m = 0;
        int firstRun = 1;
        while (true) {
            beginMenu(GameStrings.labelSettings);
            addMenuItem(GameStrings.labelSound + profile.lives, 0);
            if (profile.score == 0) {
                addMenuItem(GameStrings.labelVibraOn, 1);
            } else {
                addMenuItem(GameStrings.labelVibraOff, 1);
            }
            if (profile.track == 0) {
                addMenuItem(GameStrings.labelAutoAccelOn, 7);
            } else {
                addMenuItem(GameStrings.labelAutoAccelOff, 7);
            }
            if (profile.stage == 0) {
                addMenuItem(GameStrings.labelUnitsMph, 8);
            } else {
                addMenuItem(GameStrings.labelUnitsKmh, 8);
            }
            addMenuItem(GameStrings.labelPlayerName, 9);
            scrollIn = firstRun;
            canClose = 0;
            m = runMenuLoop(m);
            firstRun = 0;
            switch (m) {
                case -1:
                    profile.save();
                    return;
                case 0:
                    // Example: level 3 wraps to 0, which also stops the sound.
                    profile.lives = (profile.lives + 1) % 4;
                    sound.visible = profile.lives != 0;
                    if (profile.lives == 0) {
                        sound.reset();
                    }
                    continue;
                case 1:
                    if (profile.score == 0) {
                        profile.score = 1;
                        continue;
                    }
                    profile.score = 0;
                    // Switching vibration on vibrates for 500 ms.
                    vibrate(500);
                    continue;
                case 7:
                    if (profile.track == 0) {
                        profile.track = 1;
                        continue;
                    }
                    profile.track = 0;
                    continue;
                case 8:
                    if (profile.stage == 0) {
                        profile.stage = 1;
                        continue;
                    }
                    profile.stage = 0;
                    continue;
                case 9: {
                    // Edit the player name in a text box
                    String txt = profile.playerName;
                    // commandResult is cleared and then polled every 100 ms until the command
                    // listener sets it, 1 meaning OK; the text box holds at most 8 characters.
                    commandResult = 0;
                    textBox = new TextBox(GameStrings.labelEnterName, txt, 8, TextField.ANY);
                    okCommand = new Command(GameStrings.labelStart, Command.OK, 1);
                    textBox.addCommand(okCommand);
                    backCommand = new Command(GameStrings.labelCancel, Command.CANCEL, 1);
                    textBox.addCommand(backCommand);
                    textBox.setCommandListener(this);
                    Display.getDisplay(midlet).setCurrent(textBox);
                    while (commandResult == 0) {
                        sleep(100);
                    }
                    String x;
                    if (commandResult == 1) {
                        x = textBox.getString();
                    } else {
                        x = txt;
                    }
                    // The canvas is shown again and the loop waits until it is visible before the
                    // menu returns.
                    Display.getDisplay(midlet).setCurrent(this);
                    textBox = null;
                    okCommand = null;
                    System.gc();
                    clearKeys();
                    while (!isShown()) {
                        sleep(100);
                    }
                    profile.playerName = x;
                    // Cheat name unlocks everything
                    if (profile.playerName.equals("unlock")) {
                        profile.clampUpgrades();
                    }
                    continue;
                }
                default:
                    continue;
            }
        }
    }

    /**
     * Engine thread body: sets up fonts, loads strings with the device's key names, opens the
     * saved profile, waits for the title screen, loads the UI and menu scenes, starts the menu
     * music and then serves the start menu forever.
     */
    public final void run() {
        int button = 0;
        lastFrameTime = System.currentTimeMillis();
        frameTime = System.currentTimeMillis();

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        smallFontHeight = smallFont.getHeight();

        strings = new GameStrings();
        GameStrings.loadStrings(getKeyName(getKeyCode(FIRE)), getKeyName(getKeyCode(LEFT)), getKeyName(getKeyCode(RIGHT)),
                getKeyName(getKeyCode(UP)), getKeyName(getKeyCode(DOWN)), 4, 8);

        profile = new SaveGame(GameStrings.saveFileName);
        // Keep the largest font heights seen so far
        if (fontHeight < profile.coins) {
            fontHeight = profile.coins;
        }
        // The larger heights are written back, so later runs never use a smaller one.
        profile.coins = fontHeight;
        if (smallFontHeight < profile.time) {
            smallFontHeight = profile.time;
        }
        profile.time = smallFontHeight;

        // The game waits until the title screen clears the MIDlet's running flag.
        while (midlet.running) {
            sleep(50);
        }

        // Scene 1 loads before scene 2 because it sets barHeight and the models the menu draws.
        setScene(1, -1);
        setScene(2, 0);
        // startSoundPlayer precedes each use in case the player has stopped.
        startSoundPlayer();
        sound.visible = profile.lives != 0;
        sound.update();
        startSoundPlayer();
        sound.onKey(3);
        display.setCurrent(this);
        clearKeys();

        mainMenu:
        while (true) {
            setScene(2, 0);
            beginMenu(null);
            // Resume is listed and preselected when either mode has a saved race.
            if (profile.positions[0] != 0 || profile.positions[1] != 0) {
                addMenuItem(GameStrings.labelResume, 8);
                button = 8;
            }
            addMenuItem(GameStrings.labelPlay, 0);
            addMenuItem(GameStrings.labelScore, 3);
            addMenuItem(GameStrings.labelOptions, 4);
            addMenuItem(GameStrings.labelHelp, 5);
            butLAtext = GameStrings.labelExit;
            // Values: -1 exit, 0 play, 3 best times, 4 options, 5 help, 8 resume.
            switch (button = runMenuLoop(button)) {
                case -1:
                    sound.reset();
                    midlet.quit();
                    continue;
                case 0:
                    runMainMenu(false, -1);
                    continue;
                case 3: {
                    // High scores
                    scoreTrack = 0;
                    // Best times: pick a track and view its five records as a coloured text page;
                    // Reset asks for confirmation and calls profile.resetNames(). Back returns to
                    // the track menu, and back there to the start menu.
                    while (true) {
                        scoreTrack = setKeyState(scoreTrack, false);
                        if (scoreTrack == -1) {
                            continue mainMenu;
                        }
                        String desc = "";
                        for (int i = 0; i < 5; i++) {
                            String[] args = new String[2];
                            args[0] = "" + (i + 1);
                            args[1] = profile.names[i][scoreTrack];
                            // '|' separates lines for layoutText, so each record takes two lines:
                            // the numbered name and the time.
                            String line = desc + ResourceStrings.format(31, args) + "|";
                            String time = formatTime(profile.times[i][scoreTrack]);
                            if (GameStrings.musicEnabled) {
                                desc = line + "" + time + " " + ResourceStrings.get(32);
                            } else {
                                desc = line + ResourceStrings.get(32) + " " + time;
                            }
                            if (i < 4) {
                                desc = desc + "|";
                            }
                        }
                        int listener;
                        do {
                            layoutText(2, barHeight + 2, width - 5, height - barHeight - 3, desc, false);
                            beginMenu(GameStrings.labelBestTimes);
                            addMenuItem("", 0);
                            butSAtext = GameStrings.labelReset;
                            showText = 1;
                            // lineColor is set after layoutText because layoutText clears it.
                            lineColor = true;
                            if ((listener = runMenuLoop(0)) == 0 && showConfirm(GameStrings.labelResetScores)) {
                                profile.resetNames();
                                showTimedMessage(GameStrings.labelResetScores, GameStrings.labelScoresReset, 0L, 1);
                                break;
                            }
                        } while (listener != -1);
                    }
                }
                case 4:
                    runOptionsMenu();
                    continue;
                case 5: {
                    // Help text
                    String txt;
                    // Sections 0 to 5 are joined with blank lines, in reverse order when
                    // GameStrings.musicEnabled is set; sections 6 and 7 are added only when the
                    // Bluetooth classes exist.
                    if (GameStrings.musicEnabled) {
                        txt = GameStrings.menuLabels[5] + "||" + GameStrings.menuLabels[4] + "||"
                                + GameStrings.menuLabels[3] + "||" + GameStrings.menuLabels[2] + "||"
                                + GameStrings.menuLabels[1] + "||" + GameStrings.menuLabels[0];
                        if (connected) {
                            txt = GameStrings.menuLabels[7] + "||" + GameStrings.menuLabels[6] + "||" + txt;
                        }
                    } else {
                        txt = GameStrings.menuLabels[0] + "||" + GameStrings.menuLabels[1] + "||"
                                + GameStrings.menuLabels[2] + "||" + GameStrings.menuLabels[3] + "||"
                                + GameStrings.menuLabels[4] + "||" + GameStrings.menuLabels[5];
                        if (connected) {
                            txt = txt + "||" + GameStrings.menuLabels[6] + "||" + GameStrings.menuLabels[7];
                        }
                    }
                    showTimedMessage(GameStrings.labelHint, txt, 0L, 0);
                    continue;
                }
                case 8: {
                    // Resume a saved race
                    beginMenu(GameStrings.labelResumeRace);
                    if (profile.positions[0] != 0) {
                        addMenuItem(GameStrings.labelCup, 0);
                    }
                    if (profile.positions[1] != 0) {
                        addMenuItem(GameStrings.labelTimeAttack, 1);
                    }
                    butLAtext = GameStrings.labelNo;
                    butSAtext = GameStrings.labelYes;
                    int mode;
                    if ((mode = runMenuLoop(0)) != -1) {
                        // A chosen mode is resumed directly through runMainMenu's firstRun path.
                        runMainMenu(true, mode);
                    }
                    continue;
                }
                default:
                    continue;
            }
        }
    }
}
