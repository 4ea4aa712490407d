/*
 * Runs a block-shooting puzzle on a 240x320 off-screen frame. Block shapes enter a circular grid
 * from the right and shift one column left on each advance, while the player aims a piece at the
 * left edge, fires it right and scores when a newly stuck piece closes a solid block outline. Key
 * and pointer events only record a pendingAction; update consumes it, runs logic in steps of at
 * least 30 ms, and hands each step to updateGame during play, to a 1.5 s game-over pause, or to
 * drawEnding. The grid, piece queue, shot records and timers are fields shared by every helper,
 * and onCleanup writes them to a record store in exactly the order initialize reads them back.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen2 extends GameCanvas
{
    /**
     * Static, so one player object serves every instance of this screen.
     */
    private static MusicPlayer gameProgress = new MusicPlayer();
    /**
     * Static and built only when null, so the composed playfield background survives between games
     * until onCleanup drops it.
     */
    private static Image background;
    private GameInfo gameInfo;
    private Image tiles;
    private Image digits[];
    private Image faces[];
    private Image frame;
    private Image gameBackground;
    private Image cryFrame1;
    private Image cryFrame2;
    private Image thumbFrame1;
    private Image thumbFrame2;
    private Image jumpFrame1;
    private Image jumpFrame2;
    private Image travoltaFrame1;
    private Image travoltaFrame2;
    /**
     * Graphics of the 240x320 frame image; every draw helper paints through it, and drawContent
     * later copies the whole frame to the screen.
     */
    private Graphics buffer;
    private Random random;
    private byte pieceShape[];
    /**
     * -1 when no input is waiting, otherwise 0 fire, 1 up, 2 down, 3 rotate left, 4 rotate right;
     * update reads it once per call and resets it.
     */
    private int pendingAction;
    /**
     * Set only when loadImages finishes without an exception; start loads the images when it is
     * still false.
     */
    private boolean assetsLoaded;
    /**
     * Marks that finishGame has already run for the current ending, so update does not call it on
     * every step.
     */
    private boolean imagesLoaded;
    private int tickCount;
    private int frameTimer;
    /**
     * Set once the ending animation has run its full time; isCustomDrawing returns it.
     */
    private boolean finished;
    /**
     * True after initialize restored a saved game and until resume has rebuilt it; while true,
     * shots do not move and finishGame does not record the score.
     */
    private boolean resuming;
    /**
     * Decides whether onCleanup writes the full game state or only a false flag; start sets it and
     * the switch from the game-over pause to the ending clears it.
     */
    private boolean hasSavedGame;
    /**
     * Milliseconds since the last grid advance during play; the game-over pause and the ending
     * reuse it as their own timer.
     */
    private int dropTimer;
    /**
     * Milliseconds since the last closed outline while clearing; drawEnding reuses it to time
     * frame switches.
     */
    private int clearTimer;
    private int flashTimer;
    private int bonusTimer;
    private long lastTickTime;
    /**
     * Index of the piece being aimed in the five-slot ring pieceTypes.
     */
    private byte currentPieceIndex;
    /**
     * Aim row from 0 to 17; a shot fired now starts at y = row * 12.
     */
    private byte row;
    private byte rotation;
    private byte pieceTypes[];
    /**
     * Cell values used: 0 empty, 2 block, 4 block being cleared. Row y, screen grid column x is
     * stored at y * (columns - 3) + (gridOffset + x) % (columns - 3).
     */
    private byte grid[];// size : (columns - 3) * 18
    /**
     * Storage column currently shown as the leftmost grid column; advancing it scrolls the grid
     * without moving any bytes.
     */
    private byte gridOffset;
    /**
     * Two shot records: limit is the x pixel (240 or more means idle), counter the y pixel, kind
     * and flag the shape as drawPiece reads them.
     */
    private GameStats movers[];
    /**
     * Milliseconds between grid advances; starts at 5000 and shrinks as clears accumulate.
     */
    private int dropInterval;
    private int score;
    private boolean clearing;
    private byte flashPhase;
    /**
     * Counts finished clears from 0 to 4; at 5 it wraps and dropInterval shortens.
     */
    private byte levelCount;
    private boolean showingCombo;
    private boolean showingPenalty;
    private int comboPoints;
    private int penaltyPoints;
    private int bestScore;
    private boolean gameOver;
    private boolean showingScores;
    /**
     * 0 to 3 from worst to best; picks the ending images and how long the ending runs.
     */
    private byte endingType;
    /**
     * Ending picture shown, 1 or 2; drawEnding flips it every 600 ms.
     */
    private byte animFrame;
    private boolean isSaved;
    /**
     * Press point of the current pointer gesture, moved forward each time a drag produces a key
     * event.
     */
    private int pointerX;
    private int pointerY;
    private boolean dragged;
    private int penaltyY;
    private int comboX;
    private int comboY;

    /**
     * Returns hasSavedGame unchanged: true from start or from a restored game until the game-over
     * pause ends.
     */
    public final boolean resetCommands ()
    {
        return hasSavedGame;
    }

    public final void onCleanup ()
    {
        int columns = gameInfo.getColumnCount ();

        RecordStore recordStore = null;

        // The store is opened with creation allowed; if that throws, it is deleted and opened
        // again once, and if that also fails the method returns at once, skipping both the save
        // and the release of fields below.
        try
        {
            recordStore = RecordStore.openRecordStore ("StaqqerState", true);
        }
        catch (Exception ex)
        {
            try
            {
                RecordStore.deleteRecordStore ("StaqqerState");
                recordStore = RecordStore.openRecordStore ("StaqqerState", true);
            }
            catch (Exception e)
            {
                return;
            }
        }

        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream ();
            DataOutputStream dataOutputStream = new DataOutputStream (byteArrayOutputStream);

            // Field order must match initialize exactly. The grid part is (columns - 3) * 18
            // bytes, so the column count has to be the same when the record is read back.
            if (hasSavedGame)
            {
                dataOutputStream.writeBoolean (true);
                dataOutputStream.writeInt (dropTimer);
                dataOutputStream.writeInt (clearTimer);
                dataOutputStream.writeInt (flashTimer);
                dataOutputStream.writeInt (bonusTimer);
                dataOutputStream.writeLong (lastTickTime);
                dataOutputStream.writeByte (currentPieceIndex);
                dataOutputStream.writeByte (row);
                dataOutputStream.writeByte (rotation);
                dataOutputStream.writeByte (gridOffset);
                dataOutputStream.writeInt (dropInterval);
                dataOutputStream.writeInt (score);
                dataOutputStream.writeByte (flashPhase);
                dataOutputStream.writeByte (levelCount);
                dataOutputStream.writeInt (comboPoints);
                dataOutputStream.writeInt (penaltyPoints);
                dataOutputStream.writeInt (bestScore);
                dataOutputStream.writeBoolean (clearing);
                dataOutputStream.writeBoolean (showingCombo);
                dataOutputStream.writeBoolean (showingPenalty);

                for (int s = 0; s < 5; s++)
                {
                    dataOutputStream.writeByte (pieceTypes[s]);
                }

                for (int s = 0; s < (columns - 3) * 18; s++)
                {
                    dataOutputStream.writeByte (grid[s]);
                }

                for (int s = 0; s < 2; s++)
                {
                    dataOutputStream.writeByte (movers[s].flag);
                    dataOutputStream.writeByte (movers[s].kind);
                    dataOutputStream.writeInt (movers[s].limit);
                    dataOutputStream.writeInt (movers[s].counter);
                }

                dataOutputStream.writeBoolean (gameOver);
                dataOutputStream.writeBoolean (showingScores);
                dataOutputStream.writeByte (endingType);
                dataOutputStream.writeByte (animFrame);
                dataOutputStream.writeBoolean (isSaved);
            }
            else
            {
                // With no game in progress only the flag is stored, so initialize reads false and
                // stops reading there.
                dataOutputStream.writeBoolean (false);
            }

            byte recordData[] = byteArrayOutputStream.toByteArray ();

            // The state always lives in record 1: the first save adds it and later saves overwrite
            // it.
            if (recordStore.getNumRecords () != 0)
            {
                recordStore.setRecord (1, recordData, 0, recordData.length);
            }
            else
            {
                recordStore.addRecord (recordData, 0, recordData.length);
            }

            byteArrayOutputStream.close ();
            dataOutputStream.close ();
            recordStore.closeRecordStore ();
        }
        catch (Exception ex)
        {
            // A failure while writing only closes the store; the game state is then not saved.
            try
            {
                recordStore.closeRecordStore ();
            }
            catch (Exception e)
            {
            }
        }

        // References are dropped after saving so images and arrays can be collected; background is
        // static, so the next loadImages composes it again.
        gameInfo = null;
        tiles = null;
        digits = null;
        faces = null;
        background = null;
        frame = null;
        buffer = null;
        random = null;
        pieceTypes = null;
        grid = null;
        pieceShape = null;
        movers = null;
        gameBackground = null;
        cryFrame1 = null;
        cryFrame2 = null;
        thumbFrame1 = null;
        thumbFrame2 = null;
        jumpFrame1 = null;
        jumpFrame2 = null;
        travoltaFrame1 = null;
        travoltaFrame2 = null;
    }

    /**
     * Each call sets the backlight level to 100 through DeviceControl and copies the frame centred
     * on the screen: on a 360x640 screen left is 60 and top is 160. While gameOver is set, a
     * string from StringTable is drawn in large bold proportional font, first in black 2 px down
     * and right as a shadow, then in near-white, anchored bottom-centre (33 is BOTTOM | HCENTER)
     * at the screen centre.
     */
    public final void drawContent (Graphics graphics)
    {
        DeviceControl.setLights (0, 100);

        final int left = (getWidth () - 240) / 2;
        final int top = (getHeight () - 320) / 2;

        graphics.drawImage (frame, left, top, 20);

        if (gameOver)
        {
            final String text = StringTable.getString (7);
            final int centerX = (getWidth () / 2);
            final int centerY = (getHeight () / 2);

            final Graphics graphics1 = graphics;
            final Font font = Font.getFont (64, 1, 16);
            graphics1.setFont (font);

            font.stringWidth (text);
            font.getHeight ();

            graphics1.setColor (0, 0, 0);
            graphics1.drawString (text, centerX + 2, centerY + 2, 33);
            graphics1.setColor (250, 250, 250);
            graphics1.drawString (text, centerX, centerY, 33);
        }
    }

    /**
     * Drops the ending images before the base pause; finishGame loads them from resources when it
     * runs.
     */
    public final void onPause ()
    {
        gameBackground = null;
        cryFrame1 = null;
        cryFrame2 = null;
        thumbFrame1 = null;
        thumbFrame2 = null;
        jumpFrame1 = null;
        jumpFrame2 = null;
        travoltaFrame1 = null;
        travoltaFrame2 = null;
        super.onPause ();
    }

    /**
     * Returns finished, which update sets once the ending for the chosen endingType has run its
     * full time.
     */
    public final boolean isCustomDrawing ()
    {
        return finished;
    }

    /**
     * Turns drags into key events: each horizontal move beyond 43 px from the reference point
     * rotates (4 key for left, 6 for right) and each vertical move beyond 15 px moves the aim row
     * (2 up, 8 down). The reference moves to the new point after each event, so a 90 px leftward
     * drag gives two rotations. Setting dragged stops the release from also counting as a tap.
     */
    protected final void pointerDragged (int x, int y)
    {
        if (Math.abs ((pointerX - x)) > 43)
        {
            dragged = true;
            onKey (pointerX > x ? 52 : 54, -1);
            pointerX = x;
        }

        if (Math.abs (pointerY - y) > 15)
        {
            dragged = true;
            onKey (pointerY > y ? 50 : 56, -1);
            pointerY = y;
        }
    }

    /**
     * Maps number-key codes in x ('5' 53, '2' 50, '8' 56, '4' 52, '6' 54) or MIDP game actions in
     * y (FIRE 8, UP 1, DOWN 6, LEFT 2, RIGHT 5) onto pendingAction 0 to 4. Only the last key
     * before update runs takes effect, since each key overwrites the pending one.
     */
    public final void onKey (final int x, final int y)
    {
        if (x == 53 || y == 8)
        {
            // Center key
            pendingAction = 0;
        }
        else if (x == 50 || y == 1)
        {
            // Up key
            pendingAction = 1;
        }
        else if (x == 56 || y == 6)
        {
            // Down key
            pendingAction = 2;
        }
        else if (x == 52 || y == 2)
        {
            // Left key
            pendingAction = 3;
        }
        else if (x == 54 || y == 5)
        {
            // Right key
            pendingAction = 4;
        }
    }

    /**
     * Stores the press point that pointerDragged and pointerReleased measure from.
     */
    protected final void pointerPressed (int x, int y)
    {
        pointerX = x;
        pointerY = y;
    }

    /**
     * A release that GameScreen.isLargeScreen accepts is passed on as key code -7 and ends there.
     * Otherwise a release within 15 px of the press on both axes, with no drag between, fires the
     * piece as the centre key.
     */
    protected final void pointerReleased (int x, int y)
    {
        if (GameScreen.isLargeScreen (x, y))
        {
            keyPressed (-7);
            return;
        }

        if (!dragged && Math.abs (pointerX - x) < 15 && Math.abs (pointerY - y) < 15)
        {
            onKey (53, -1);
        }

        dragged = false;
    }

    /**
     * A game restored by initialize needs its images and one redraw before the loop restarts: a
     * saved game-over is repainted through updateGame(0), with shots held still because resuming
     * is still true, and a saved ending reloads its images through finishGame without entering the
     * score again. Clearing resuming before super.start lets normal play continue afterwards.
     */
    public final void resume ()
    {
        if (resuming)
        {
            loadImages ();
            pendingAction = -1;
            tickCount = 0;
            frameTimer = 0;
            imagesLoaded = false;

            if (gameOver)
            {
                updateGame (0);
            }
            else if (showingScores)
            {
                finishGame ();
            }

            resuming = false;
            super.start ();
        }

        // A flying shot's clock base starts again, so time spent away does not move it.
        lastTickTime = -1L;
        super.resume ();
    }

    /**
     * Loads tiles, digit images 0 to 9 and the queue preview faces, composes the shared background
     * by drawing the game background and the grid image onto a screen-sized image, then creates
     * the 240x320 frame whose Graphics all drawing uses. On an exception the trace is printed,
     * assetsLoaded stays false and fields after the failing step keep their earlier values.
     */
    private void loadImages ()
    {
        try
        {
            tiles = Image.createImage ("/tiles.png");
            digits = new Image[10];

            for (int i = 0; i < digits.length; i++)
            {
                digits[i] = Image.createImage ("/" + i + ".png");
            }

            faces = GameInfo.loadShotFrames ();

            if (background == null)
            {
                final Image image1 = Image.createImage ("/gamebg.png");
                final Image image2 = Image.createImage ("/grid.png");
                background = Image.createImage (getWidth (), getHeight ());
                background.getGraphics ().drawImage (image1, 0, 0, 20);
                background.getGraphics ().drawImage (image2, 0, 0, 20);
            }

            frame = Image.createImage (240, 320);
            buffer = frame.getGraphics ();
            pieceShape = new byte[16];
            // Seeded from the clock, so each run deals a different piece sequence and spawn
            // layout.
            random = new Random (System.currentTimeMillis ());
            assetsLoaded = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
        }
    }

    /**
     * Runs one play step and redraws the whole frame. deltaTime feeds dropTimer only while no
     * clear is flashing, so the grid stops scrolling during the 1000 ms clear; when dropTimer
     * reaches dropInterval the leftmost column is checked for game over, the grid shifts and a
     * shape spawns. Drawing then goes background, aim piece, flashing cells, shots moved by
     * wall-clock time, guides, blocks, score labels, HUD and score digits.
     */
    private void updateGame (int deltaTime)
    {
        final int columns = gameInfo.getColumnCount ();

        if (!clearing)
        {
            dropTimer += deltaTime;
        }

        if (clearing)
        {
            clearTimer = clearTimer + deltaTime;
            flashTimer = flashTimer + deltaTime;
        }

        if (showingCombo || showingPenalty)
        {
            bonusTimer += deltaTime;
        }

        boolean advanceRow = false;

        if (!clearing && dropTimer >= dropInterval)
        {
            dropTimer = 0;
            advanceRow = true;

            // a block in the leftmost grid column ends the game
            for (int cy = 0; cy < 18; ++cy)
            {
                if (grid[cy * (columns - 3) + gridOffset] == 2)
                {
                    gameOver = true;
                    return;
                }
            }

            // Advancing gridOffset turns the circular buffer: the storage column that was screen
            // column 0, just checked to hold no block, becomes the rightmost column for
            // spawnPiece, and every other column appears one step left. With 17 grid columns and
            // gridOffset 16 the result wraps to 0.
            gridOffset = (byte) (++gridOffset % (columns - 3));
            spawnPiece ();// spawn new piece
        }

        // A clear ends 1000 ms after the last closed outline, because clearRows resets clearTimer,
        // and its value-4 cells become empty. Every fifth finished clear shortens dropInterval by
        // 300 ms while it is at least 330, so from 5000 it falls through 4700 down to 500 and then
        // 200, where it stays.
        if (clearing && clearTimer >= 1000)
        {
            clearing = false;

            for (int cy = 0; cy < 18; ++cy)
            {
                for (int cx = 0; cx < columns - 3; ++cx)
                {
                    int cell = (gridOffset + cx) % (columns - 3);

                    if (grid[cy * (columns - 3) + cell] == 4)
                    {
                        grid[cy * (columns - 3) + cell] = 0;
                    }
                }
            }

            levelCount++;

            if (levelCount >= 5)
            {
                levelCount = 0;

                if (dropInterval >= 330)
                {
                    dropInterval -= 300;
                }
            }
        }

        buffer.setClip (0, 0, 240, 320);// DRAW

        buffer.drawImage (background, 0, 0, 20);
        // The aim piece sits at x 0 with its top at row * 12, drawn in the current rotation.
        drawPiece (buffer, 0, row * 12, pieceTypes[currentPieceIndex], rotation);

        if (clearing)
        {
            // flashPhase flips every 100 ms and value-4 cells are drawn only in phase 0, so they
            // blink until the clear ends.
            if (flashTimer >= 100)
            {
                flashTimer = 0;
                flashPhase = (byte) (++flashPhase % 2);
            }

            if (flashPhase == 0)
            {
                for (int y = 0; y < 18; ++y)
                {
                    for (int x = 0; x < columns - 3; ++x)
                    {
                        int c = (gridOffset + x) % (columns - 3);

                        if (grid[y * (columns - 3) + c] == 4)
                        {
                            drawCell (buffer, (x + 3) * 12, y * 12, 4, false);
                        }
                    }
                }
            }
        }

        // All shots share the clock base lastTickTime. Elapsed ms become pixels at 120 px per
        // second, and the base advances only by the time those whole pixels cover, so the rest
        // carries over: after 13 ms movement is 1 and the base moves 8 ms, leaving 5 ms for the
        // next frame. A frame that finds the base reset only records the time and moves nothing.
        int movement = 0;// move stuff

        for (int m = 0; m < 2; ++m)
        {
            if (movers[m].limit < 240)
            {
                if (lastTickTime < 0L)
                {
                    lastTickTime = System.currentTimeMillis ();
                }
                else
                {
                    movement = (int) ((System.currentTimeMillis () - lastTickTime) * 120L / 1000L);
                    if (movement > 0)
                    {
                        lastTickTime += movement * 1000L / 120L;
                    }
                }

                break;
            }
        }

        // While a saved game is being rebuilt the shots stay exactly where they were saved.
        if (resuming)
        {
            movement = 0;
        }

        boolean guidesDrawn = false;// draw stuff

        // An active shot first takes a collision step right after the grid shifted, since a block
        // may have moved into it, then moves in steps of at most 4 px with a collision check after
        // each, so it cannot pass through a 12 px cell in one frame. stepSprite returning true
        // means the shot has stuck completely.
        for (int m = 0; m < 2; ++m)
        {
            final GameStats gameStats = movers[m];
            if (gameStats.limit < 240)
            {
                boolean stopped = false;

                if (advanceRow)
                {
                    stopped = stepSprite (gameStats);
                }

                if (!stopped)
                {
                    int remaining = movement;
                    while (remaining > 0)
                    {
                        if (remaining > 4)
                        {
                            gameStats.limit += 4;
                            remaining -= 4;
                        }
                        else
                        {
                            gameStats.limit += remaining;
                            remaining = 0;
                        }
                        if (gameStats.limit < 240)
                        {
                            stopped = stepSprite (gameStats);
                        }
                        else
                        {
                            // Reaching x 240 means the shot crossed the playfield without
                            // sticking: kinds 0 to 3 cost 400, 200, 100 or 50 points, clamped at
                            // zero (150 minus 200 gives 0), and a red label at the shot's height
                            // shows the loss for 1000 ms.
                            stopped = true;
                            int points = 0;// penalty for a piece that leaves the screen
                            switch (gameStats.kind)
                            {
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

                            if (score > points)
                            {
                                score -= points;
                            }
                            else
                            {
                                score = 0;
                            }

                            penaltyPoints = -points;
                            bonusTimer = 0;
                            showingPenalty = true;
                            penaltyY = gameStats.counter + 48;
                            Vibration.vibrate ();
                        }
                        if (stopped)
                        {
                            break;
                        }
                    }

                    // Guides are drawn for a shot still flying, before its piece so the piece
                    // covers them; guidesDrawn makes sure they are drawn once below when no shot
                    // is moving.
                    drawGuides (buffer);
                    guidesDrawn = true;

                    if (!stopped)
                    {
                        drawPiece (buffer, gameStats.limit, gameStats.counter, gameStats.kind, gameStats.flag);
                    }
                }
            }
        }

        if (!guidesDrawn)
        {
            drawGuides (buffer);
        }

        // Non-tall mode draws each block one column right and slides it left by dropTimer * 12 /
        // dropInterval px, so it glides into place as the next advance nears. With dropInterval
        // 5000 and dropTimer 2500 the shift is 6 px.
        for (int y = 0; y < 18; ++y)
        {
            for (int x = 0; x < columns - 3; ++x)
            {
                int c = (gridOffset + x) % (columns - 3);

                if (grid[y * (columns - 3) + c] == 2)
                {
                    if (gameInfo.tall)
                    {
                        drawCell (buffer, 36 + x * 12, 0 + y * 12, 2, false);
                    }
                    else
                    {
                        int scroll = dropTimer * 12;

                        int sx = 36 + (x + 1) * 12 - scroll / dropInterval;
                        int sy = 0 + y * 12;

                        drawCell (buffer, sx, sy, 2, false);
                    }
                }
            }
        }

        // Combo and penalty labels share bonusTimer, so a new penalty restarts the combo label's
        // 1000 ms and the other way round.
        if (showingCombo)
        {
            if (bonusTimer < 1000)
            {
                drawOutlinedText (0x5AFF00, "+" + comboPoints, comboX, comboY);
            }
            else
            {
                showingCombo = false;
            }
        }

        if (showingPenalty)
        {
            if (bonusTimer < 1000)
            {
                drawOutlinedText (0xFF0000, "" + penaltyPoints, 230, penaltyY);
            }
            else
            {
                showingPenalty = false;
            }
        }

        drawHud (buffer);

        // Splits score into five decimal digits drawn right to left from x 170, skipping leading
        // zeros but always drawing the ones digit. For 1205 the digits are 0, 1, 2, 0, 5; the tens
        // 0 is drawn because hundreds is non-zero, and nothing is drawn for the ten-thousands.
        int tenThousands = score / 10000;// DRAW NUMBERS
        int thousands = (score - tenThousands * 10000) / 1000;
        int hundreds = (score - tenThousands * 10000 - thousands * 1000) / 100;
        int tens = (score - tenThousands * 10000 - thousands * 1000 - hundreds * 100) / 10;
        int ones = score - tenThousands * 10000 - thousands * 1000 - hundreds * 100 - tens * 10;
        int digitX = 170;
        int digitY = 277;

        if (ones >= 0)
        {
            final Image onesImage = digits[ones];
            buffer.setClip (digitX - onesImage.getWidth (), digitY, onesImage.getWidth (), onesImage.getHeight ());
            buffer.drawImage (onesImage, digitX - onesImage.getWidth (), digitY, 20);
            // The ones digit was placed at digitX minus its width, so stepping back two widths
            // puts the next digit directly to its left.
            digitX -= onesImage.getWidth () * 2;
        }

        if (tens > 0 || tens >= 0 && hundreds > 0)
        {
            final Image tensImage = digits[tens];
            buffer.setClip (digitX, digitY, tensImage.getWidth (), tensImage.getHeight ());
            buffer.drawImage (tensImage, digitX, digitY, 20);
            digitX -= tensImage.getWidth ();
        }

        if (hundreds > 0 || hundreds >= 0 && thousands > 0)
        {
            final Image hundredsImage = digits[hundreds];
            buffer.setClip (digitX, digitY, hundredsImage.getWidth (), hundredsImage.getHeight ());
            buffer.drawImage (hundredsImage, digitX, digitY, 20);
            digitX -= hundredsImage.getWidth ();
        }

        if (thousands > 0 || thousands >= 0 && tenThousands > 0)
        {
            final Image thousandsImage = digits[thousands];
            buffer.setClip (digitX, digitY, thousandsImage.getWidth (), thousandsImage.getHeight ());
            buffer.drawImage (thousandsImage, digitX, digitY, 20);
            digitX -= thousandsImage.getWidth ();
        }

        if (tenThousands > 0)
        {
            final Image scoreImage = digits[tenThousands];
            buffer.setClip (digitX, digitY, scoreImage.getWidth (), scoreImage.getHeight ());
            buffer.drawImage (scoreImage, digitX, digitY, 20);
        }

        // With no shot in flight the clock base is cleared, so the next shot starts from its own
        // first frame instead of from an old time.
        boolean moving = false;

        for (int m = 0; m < 2; ++m)
        {
            if (movers[m].limit < 240)
            {
                moving = true;
                break;
            }
        }

        if (!moving)
        {
            lastTickTime = -1L;
        }
    }

    /**
     * Draws text in the given colour, small bold monospace, anchored by its bottom-right corner at
     * (x, y), with the clip narrowed to the text's own box; colour, font and clip are restored
     * afterward so callers' drawing state is unchanged.
     */
    private void drawOutlinedText (final int color, final String text, final int x, final int y)
    {
        final int oldColor = buffer.getColor ();
        buffer.setColor (color);

        final Font oldFont = buffer.getFont ();
        buffer.setFont (Font.getFont (32, 1, 8));

        // Save the old clipping region
        final int clipX = buffer.getClipX ();
        final int clipY = buffer.getClipY ();
        final int clipW = buffer.getClipWidth ();
        final int clipH = buffer.getClipHeight ();

        // Figure out what area will be covered by the text
        final int th = buffer.getFont ().getHeight ();
        final int tw = buffer.getFont ().stringWidth (text);
        buffer.setClip (x - tw, y - th, tw, th);

        // Draw the text
        buffer.drawString (text, x, y, Graphics.BOTTOM | Graphics.RIGHT);

        // Restore the old color, font, and clip
        buffer.setColor (oldColor);
        buffer.setFont (oldFont);
        buffer.setClip (clipX, clipY, clipW, clipH);
    }

    /**
     * Builds a random shape in the 4x4 pieceShape (row r uses indexes 4r to 4r + 3) and tries up
     * to 10 random top rows to write it into the four rightmost grid columns. A shape is 2 to 4
     * rows high and up to pieceWidth wide; each row includes column 3 and its cells run leftward
     * from there. A position is taken only when its surroundings are empty, its rows agree with
     * the blocks to their left, and no shot is near; after 10 rejections nothing spawns this
     * advance.
     */
    private void spawnPiece ()
    {
        final int columns = gameInfo.getColumnCount ();

        // pieceWidth is 2, 3 or 4; pieceRows is 2 when the next draw is a multiple of 5, otherwise
        // 3 or 4.
        final int pieceWidth = Math.abs (random.nextInt ()) % 3 + 2;
        int pieceRows;

        if (Math.abs (random.nextInt ()) % 5 == 0)
        {
            pieceRows = 2;
        }
        else
        {
            pieceRows = Math.abs (random.nextInt ()) % 2 + 3;
        }

        // The array is reused between spawns, so old cells must be cleared first.
        for (int s = 0; s < 16; s++)
        {
            pieceShape[s] = 0;
        }

        // the shape is four cells per row, filled from the right
        pieceShape[3] = 2;
        pieceShape[7] = 2;
        boolean shortRow = false;
        boolean fullRow = false;
        boolean avoidFull = false;

        // Every branch leaves at least one row pieceWidth cells long. The two-row case widens one
        // random row; the three- and four-row cases draw row lengths from 1 to pieceWidth while
        // shortRow and fullRow record whether a one-cell row and a full-width row exist, and the
        // last row is made full width if none is. avoidFull, set when a row after the first came
        // out full, keeps later draws at most pieceWidth - 1.
        switch (pieceRows)
        {
            case 2:
            {
                final int wideRow = Math.abs (random.nextInt ()) % 2;
                // With pieceWidth 3 and wideRow 1 the loop fills indexes 6 and 5, so row 1 covers
                // columns 1 to 3 while row 0 keeps only column 3.
                for (int col = 2; col >= 4 - pieceWidth; --col)
                {
                    pieceShape[(wideRow << 2) + col] = 2;
                }

                break;
            }
            case 3:
            {
                pieceShape[11] = 2;
                // A length of 1 adds nothing, since column 3 is already set, and only marks a
                // short row.
                final int length0 = Math.abs (random.nextInt ()) % pieceWidth + 1;
                if (length0 == 1)
                {
                    shortRow = true;
                }
                else
                {
                    if (length0 == pieceWidth)
                    {
                        fullRow = true;
                    }
                    for (int col = 2; col >= 4 - length0; --col)
                    {
                        pieceShape[col] = 2;
                    }
                }

                if (shortRow)
                {
                    final int length1 = Math.abs (random.nextInt ()) % pieceWidth + 1;
                    if (length1 == pieceWidth)
                    {
                        fullRow = true;
                        avoidFull = true;
                    }
                    for (int col = 2; col >= 4 - length1; --col)
                    {
                        pieceShape[col + 4] = 2;
                    }
                }
                else if (fullRow)
                {
                    final int length1 = Math.abs (random.nextInt ()) % (pieceWidth - 1) + 1;
                    if (length1 != 1)
                    {
                        for (int col = 2; col >= 4 - length1; --col)
                        {
                            pieceShape[col + 4] = 2;
                        }
                    }
                    else
                    {
                        shortRow = true;
                    }
                }
                else if (Math.abs (random.nextInt ()) % 2 == 0)
                {
                    fullRow = true;
                    avoidFull = true;

                    for (int col = 2; col >= 4 - pieceWidth; --col)
                    {
                        pieceShape[col + 4] = 2;
                    }
                }
                else
                {
                    shortRow = true;
                }

                if (!fullRow)
                {
                    for (int col = 2; col >= 4 - pieceWidth; --col)
                    {
                        pieceShape[col + 8] = 2;
                    }
                }
                else if (shortRow)
                {
                    int length2;
                    if (avoidFull)
                    {
                        length2 = Math.abs (random.nextInt ()) % (pieceWidth - 1) + 1;
                    }
                    else
                    {
                        length2 = Math.abs (random.nextInt ()) % pieceWidth + 1;
                    }

                    for (int col = 2; col >= 4 - length2; --col)
                    {
                        pieceShape[col + 8] = 2;
                    }
                }
                break;
            }
            case 4:
            {
                pieceShape[11] = 2;
                pieceShape[15] = 2;
                final int length0 = Math.abs (random.nextInt ()) % pieceWidth + 1;

                if (length0 == 1)
                {
                    shortRow = true;
                }
                else
                {
                    if (length0 == pieceWidth)
                    {
                        fullRow = true;
                    }
                    for (int col = 2; col >= 4 - length0; --col)
                    {
                        pieceShape[col] = 2;
                    }
                }

                int length1;
                if (fullRow)
                {
                    length1 = Math.abs (random.nextInt ()) % (pieceWidth - 1) + 1;
                }
                else
                {
                    length1 = Math.abs (random.nextInt ()) % pieceWidth + 1;
                    if (length1 == pieceWidth)
                    {
                        fullRow = true;
                        avoidFull = true;
                    }
                }

                if (length1 == 1)
                {
                    shortRow = true;
                }
                else
                {
                    for (int col = 2; col >= 4 - length1; --col)
                    {
                        pieceShape[col + 4] = 2;
                    }
                }

                if (!shortRow && !fullRow)
                {
                    if (Math.abs (random.nextInt ()) % 2 == 0)
                    {
                        fullRow = true;
                        avoidFull = true;
                        for (int col = 2; col >= 4 - pieceWidth; --col)
                        {
                            pieceShape[col + 8] = 2;
                        }
                    }
                    else
                    {
                        shortRow = true;
                    }
                }
                else
                {
                    int length2;
                    if (avoidFull)
                    {
                        length2 = Math.abs (random.nextInt ()) % (pieceWidth - 1) + 1;
                    }
                    else
                    {
                        length2 = Math.abs (random.nextInt ()) % pieceWidth + 1;
                        if (length2 == pieceWidth)
                        {
                            fullRow = true;
                            avoidFull = true;
                        }
                    }
                    if (length2 != 1)
                    {
                        for (int col = 2; col >= 4 - length2; --col)
                        {
                            pieceShape[col + 8] = 2;
                        }
                    }
                    else
                    {
                        shortRow = true;
                    }
                }

                if (!fullRow)
                {
                    for (int col = 2; col >= 4 - pieceWidth; --col)
                    {
                        pieceShape[col + 12] = 2;
                    }
                }
                else if (shortRow)
                {
                    int length3;
                    if (avoidFull)
                    {
                        length3 = Math.abs (random.nextInt ()) % (pieceWidth - 1) + 1;
                    }
                    else
                    {
                        length3 = Math.abs (random.nextInt ()) % pieceWidth + 1;
                    }

                    for (int col = 2; col >= 4 - length3; --col)
                    {
                        pieceShape[col + 12] = 2;
                    }
                }
                break;
            }
        }

        // top ranges over 0 to 18 - pieceRows so the whole shape fits in the 18 rows; with 4 rows
        // that is 0 to 14.
        for (int attempt = 0; attempt < 10; ++attempt)
        {
            int top = Math.abs (random.nextInt ()) % (18 - (pieceRows - 1));        // PIECE POSITION

            // A position fails if any shape cell, tested in the grid column given by locx, is not
            // empty or has a non-empty cell directly above or below it.
            boolean canSpawn = true;

            for (int r = 0; r < pieceRows; ++r)
            {
                for (int c = 0; c < 4; ++c)
                {
                    int locx = (gridOffset + (columns - 3 - 4 - 1 + c)) % (columns - 3);

                    if (pieceShape[(r << 2) + c] != 2)
                    {
                        continue;
                    }

                    if (grid[(top + r) * (columns - 3) + locx] != 0)
                    {
                        canSpawn = false;
                        break;
                    }

                    if (top + r > 0 && grid[(top + r - 1) * (columns - 3) + locx] != 0)
                    {
                        canSpawn = false;
                        break;
                    }

                    if (top + r < 17 && grid[(top + r + 1) * (columns - 3) + locx] != 0)
                    {
                        canSpawn = false;
                        break;
                    }
                }

                if (!canSpawn)
                {
                    break;
                }
            }

            if (canSpawn)
            {
                // SUPPORTED ? every row must end on the same rightmost block column
                int supportX = -1;
                // Scanning leftward from screen column W - 2 (W is columns - 3), the first block
                // in each shape row is its support. The first row fixes supportX; a later row
                // whose support differs, or which has none once supportX is set, fails. If the
                // first row has none, a later row that finds a block also fails because supportX
                // stays -1.
                for (int reg = 0; reg < pieceRows && canSpawn; ++reg)
                {
                    boolean hasSupport = false;
                    for (int cx = columns - 3 - 1 - 1; cx >= 0; --cx)
                    {
                        int locx = (gridOffset + cx) % (columns - 3);

                        if (grid[(top + reg) * (columns - 3) + locx] != 2)
                        {
                            continue;
                        }

                        hasSupport = true;
                        if (reg == 0)
                        {
                            supportX = cx;
                        }
                        else if (supportX != cx)
                        {
                            canSpawn = false;
                        }
                        break;
                    }

                    // The supportX >= 0 test lets shapes whose rows all lack a block through to
                    // the unsupported checks below.
                    if (canSpawn && supportX >= 0 && !hasSupport)
                    {
                        canSpawn = false;
                    }
                }

                // With no support at all, the rows directly above and below the shape must hold no
                // block in screen columns 0 to W - 2.
                if (canSpawn && supportX < 0)
                {
                    if (top > 0)
                    {
                        for (int cx = columns - 3 - 1 - 1; cx >= 0; --cx)
                        {
                            int locx = (gridOffset + cx) % (columns - 3);
                            if (grid[(top - 1) * (columns - 3) + locx] == 2)
                            {
                                canSpawn = false;
                                break;
                            }
                        }
                    }

                    if (canSpawn && top + pieceRows - 1 < 17)
                    {
                        for (int cx = columns - 3 - 1 - 1; cx >= 0; --cx)
                        {
                            int locx = (gridOffset + cx) % (columns - 3);

                            if (grid[(top + pieceRows - 1 + 1) * (columns - 3) + locx] == 2)
                            {
                                canSpawn = false;
                                break;
                            }
                        }
                    }
                }

                // A supported two-row shape allows blocks in its neighbouring rows only in the
                // support column.
                if (canSpawn && pieceRows == 2 && supportX >= 0)
                {
                    if (top > 0)
                    {
                        for (int cx = columns - 3 - 1 - 1; cx >= 0; --cx)
                        {
                            int locx = (gridOffset + cx) % (columns - 3);

                            if (grid[(top - 1) * (columns - 3) + locx] == 2 && cx != supportX)
                            {
                                canSpawn = false;
                                break;
                            }
                        }
                    }

                    if (canSpawn && top + pieceRows - 1 < 17)
                    {
                        for (int cx = columns - 3 - 1 - 1; cx >= 0; --cx)
                        {
                            int locx = (gridOffset + cx) % (columns - 3);

                            if (grid[(top + pieceRows - 1 + 1) * (columns - 3) + locx] == 2 && cx != supportX)
                            {
                                canSpawn = false;
                                break;
                            }
                        }
                    }
                }
            }

            if (canSpawn)
            {
                for (int reg = 0; reg < 2; ++reg)// SPAWN COLLISION
                {
                    // A flying shot blocks the position when it is near the right side and between
                    // two rows above and one row below the shape: limit at least (columns -
                    // pieceWidth) * 12 - 24, which is 180 for 20 columns and width 3, and counter
                    // from top * 12 - 24 to (top + pieceRows) * 12.
                    final GameStats gameStats = movers[reg];
                    if (gameStats.limit < 240 && gameStats.limit >= (columns - pieceWidth) * 12 - 24 && gameStats.counter >= top * 12 - 24 && gameStats.counter <= (top + pieceRows) * 12)
                    {
                        canSpawn = false;
                        break;
                    }
                }
            }

            if (canSpawn)
            {
                // Shape column c goes to screen column W - 4 + c, so column 3 lands in the
                // rightmost grid column.
                for (int reg = 0; reg < pieceRows; ++reg)
                {
                    for (int c = 0; c < 4; ++c)
                    {
                        if (pieceShape[(reg << 2) + c] != 2)
                        {
                            continue;
                        }

                        int circ = (gridOffset + (columns - 3 - 4 + c)) % (columns - 3);
                        grid[(top + reg) * (columns - 3) + circ] = 2;
                    }
                }

                return;
            }
        }
    }

    /**
     * Draws a two-line frame at the top left, then the faces of the four types after
     * currentPieceIndex, wrapping mod 5 and placed 13 px apart from x 11; with currentPieceIndex 3
     * the slots shown are 4, 0, 1 and 2. The current type is not previewed since it is drawn as
     * the aim piece. The colour is restored after the frame, but the clip is left at the last
     * face.
     */
    private void drawHud (final Graphics graphics)
    {
        int x = 11;
        int index = currentPieceIndex;

        final int savedColor = graphics.getColor ();
        graphics.setColor (0x499EB3);
        graphics.setClip (9, 9, 57, 24);
        graphics.drawRect (10, 10, 54, 21);
        graphics.drawRect (9, 9, 56, 23);
        graphics.setColor (savedColor);

        // preview of the next four pieces
        for (int n = 0; n < 4; n++)
        {
            index++;
            index %= 5;

            final Image face = faces[pieceTypes[index]];

            graphics.setClip (x, 11, face.getWidth (), face.getHeight ());
            graphics.drawImage (face, x, 11, 20);

            x += 13;
        }
    }

    /**
     * Checks the grid just right of the shot's top and bottom rows, sticks the part that hit a
     * block into the grid, and either removes the shot or cuts it down to the part still flying.
     * Returns true only when the whole shot is gone; the shot record may be changed even when it
     * returns false.
     */
    private boolean stepSprite (final GameStats gameStats)
    {
        final int columns = gameInfo.getColumnCount ();

        byte kind = gameStats.kind;
        byte flag = gameStats.flag;

        // bx is the screen column holding the right edge of a two-cell top row: at limit 40 the
        // row spans x 40 to 63 and bx is (40 + 11) / 12 + 1 = 5. Screen column s is grid column s
        // - 3, as the grid starts at x 36.
        int bx = (gameStats.limit + 12 - 1) / 12 + 1;
        int by = gameStats.counter / 12;
        int topWidth = 2;

        // Top rows one cell wide (single cell, vertical domino, L flag 0) end one column earlier.
        if (kind == 3 || kind == 2 && (flag == 0 || flag == 2) || kind == 1 && flag == 0)
        {
            bx--;
            topWidth = 1;
        }

        boolean clearable = true;
        boolean topHit = false;

        // Hitting a block writes the top cells into the one or two storage columns just left of
        // it, but only when those cells land at screen column 3 or later (bx > topWidth + 2). A
        // value-4 cell counts as a hit but nothing is written and no clear check follows.
        if (bx < columns)
        {
            int locx = (gridOffset + bx - 3) % (columns - 3);

            if (grid[by * (columns - 3) + locx] == 2)
            {
                topHit = true;// SOLID

                if (bx > topWidth + 2)
                {
                    // the piece sticks in front of the block it hit
                    if (topWidth == 1)
                    {
                        // Moving left wraps around the buffer: one left of storage 0 is W - 1, and
                        // two left of storage 1 or 0 are W - 1 or W - 2.
                        if (locx == 0)
                        {
                            locx = columns - 3 - 1;
                        }
                        else
                        {
                            locx--;
                        }
                    }
                    else if (locx == 1)
                    {
                        locx = columns - 3 - 1;
                    }
                    else if (locx == 0)
                    {
                        locx = columns - 3 - 2;
                    }
                    else
                    {
                        locx -= 2;
                    }

                    // L flag 3 has no top-left cell, so only its right cell (next) is written.
                    if (kind != 1 || flag != 3)
                    {
                        grid[by * (columns - 3) + locx] = 2;
                    }

                    final int next = (locx + 1) % (columns - 3);

                    if (topWidth == 2)
                    {
                        grid[by * (columns - 3) + next] = 2;
                    }
                }
            }
            else if (grid[by * (columns - 3) + locx] == 4)// CLEAR
            {
                topHit = true;
                clearable = false;
            }
        }

        int bottomX = (gameStats.limit + 12 - 1) / 12 + 1;
        int bottomY = by + 1;
        int bottomWidth = 2;
        boolean bottomHit = false;

        // Only shapes with a lower row test it: the single cell and the horizontal domino have
        // none. Widths follow the shape: one cell for the vertical domino and L flag 1.
        if (kind != 3 && (kind != 2 || flag != 1 && flag != 3))
        {
            if (kind == 2 && (flag == 0 || flag == 2) || kind == 1 && flag == 1)
            {
                bottomX--;
                bottomWidth = 1;
            }

            if (bottomX < columns)
            {
                int locx = (gridOffset + bottomX - 3) % (columns - 3);

                if (grid[bottomY * (columns - 3) + locx] == 2)
                {
                    bottomHit = true;
                    if (bottomX > bottomWidth + 2)
                    {
                        if (bottomWidth == 1)
                        {
                            if (locx == 0)
                            {
                                locx = columns - 3 - 1;
                            }
                            else
                            {
                                locx--;
                            }
                        }
                        else if (locx == 1)
                        {
                            locx = columns - 3 - 1;
                        }
                        else if (locx == 0)
                        {
                            locx = columns - 3 - 2;
                        }
                        else
                        {
                            locx -= 2;
                        }

                        // L flag 2 has no bottom-left cell, so only its right cell is written.
                        if (kind != 1 || flag != 2)
                        {
                            grid[bottomY * (columns - 3) + locx] = 2;
                        }
                        final int next = (locx + 1) % (columns - 3);

                        if (bottomWidth == 2)
                        {
                            grid[bottomY * (columns - 3) + next] = 2;
                        }
                    }
                }
                else if (grid[bottomY * (columns - 3) + locx] == 4)
                {
                    bottomHit = true;
                    clearable = false;
                }
            }
        }

        // Both rows hitting means the whole piece is stuck; the clear check starts at the top-left
        // cell just written.
        if (topHit && bottomHit)
        {
            if (clearable)
            {
                clearRows (bx - topWidth, by);
            }
            gameStats.limit = 240;
            return true;
        }

        // After a top-only hit the shot keeps flying as its lower row, one row down: a vertical
        // domino or L flag 1 becomes a single cell, L flag 2 a single cell one column right, and
        // the square, L flag 0 and L flag 3 a horizontal domino. Shapes without a lower row are
        // removed. L flag 3's clear starts one column right because its top-left is empty.
        if (topHit)
        {
            if (clearable)
            {
                if (kind == 1 && flag == 3)
                {
                    clearRows (bx - topWidth + 1, by);
                }
                else
                {
                    clearRows (bx - topWidth, by);
                }
            }

            // COLLISION DIFFERENT LEVELS: the lower part keeps flying
            if (kind == 3 || kind == 2 && (flag == 1 || flag == 3))
            {
                gameStats.limit = 240;
                return true;
            }
            if (kind != 2 && (kind != 1 || flag != 1))
            {
                if (kind == 1 && flag == 2)
                {
                    gameStats.kind = 3;
                    gameStats.limit = gameStats.limit + 12;
                    gameStats.counter = gameStats.counter + 12;
                }
                else
                {
                    gameStats.kind = 2;
                    gameStats.flag = 1;
                    gameStats.counter = gameStats.counter + 12;
                }
            }
            else
            {
                gameStats.kind = 3;
                gameStats.counter = gameStats.counter + 12;
            }
        }

        // After a bottom-only hit the upper row keeps flying at the same height: vertical domino
        // and L flag 0 become a single cell, L flag 3 a single cell one column right, and the
        // square and L flags 1 and 2 a horizontal domino. The local kind and flag still hold the
        // pre-hit values, and a hit on both rows returned earlier, so only one of these two blocks
        // changes the shot.
        if (bottomHit)
        {
            if (clearable)
            {
                if (kind == 1 && flag == 2)
                {
                    clearRows (bottomX - bottomWidth + 1, bottomY);
                }
                else
                {
                    clearRows (bottomX - bottomWidth, bottomY);
                }
            }

            // the upper part keeps flying
            if (kind == 2 && (flag == 0 || flag == 2) || kind == 1 && flag == 0)
            {
                gameStats.kind = 3;
            }
            else if (kind == 1 && flag == 3)
            {
                gameStats.kind = 3;
                gameStats.limit = gameStats.limit + 12;
            }
            else
            {
                gameStats.kind = 2;
                gameStats.flag = 1;
            }
        }

        return false;
    }

    /**
     * Traces the outline of the blocks around the stuck cell at screen column xco, row rowco: up
     * the left edge, right along the top, down the right edge, left along the bottom, then back up
     * to rowco. Each step fails if a block touches the outline from outside, such as left of the
     * left edge or above the top; screen columns 0 and W - 1 skip the outside test there because
     * the buffer wraps. A closed walk marks every block in the box from (xco, top) to (right,
     * bottom) as 4 and scores it.
     */
    private void clearRows (int xco, int rowco)
    {
        final int columns = gameInfo.getColumnCount ();
        // right counts screen columns for the box while col follows the storage index; leftCol is
        // the storage column just left of the start, wrapping at 0.
        int right = xco;
        int col = (gridOffset + xco - 3) % (columns - 3);
        int cy = rowco;
        final int leftCol = col == 0 ? columns - 3 - 1 : col - 1;
        boolean closed = true;

        // walk up the left edge; the block must form a filled rectangle
        while (cy != 0 && grid[(cy - 1) * (columns - 3) + col] == 2)
        {
            cy--;

            if (col != gridOffset && grid[cy * (columns - 3) + leftCol] == 2)
            {
                closed = false;
                break;
            }
        }

        if (closed)
        {
            final int top = cy;
            final int lastCol = gridOffset == 0 ? columns - 3 - 1 : gridOffset - 1;

            // walk right along the top edge
            while (true)
            {
                // The top edge stops at the last screen column or at the first non-block cell to
                // the right.
                int nextCol = (col + 1) % (columns - 3);
                if (col == lastCol || grid[cy * (columns - 3) + nextCol] != 2)
                {
                    break;
                }

                col = nextCol;
                right++;

                if (cy != 0 && grid[(cy - 1) * (columns - 3) + col] == 2)
                {
                    closed = false;
                    break;
                }
            }

            if (closed)
            {
                // walk down the right edge
                while (cy != 17 && grid[(cy + 1) * (columns - 3) + col] == 2)
                {
                    cy++;

                    if (col != lastCol)
                    {
                        final int nextCol = (col + 1) % (columns - 3);
                        if (grid[cy * (columns - 3) + nextCol] == 2)
                        {
                            closed = false;
                            break;
                        }
                    }
                }

                if (closed)
                {
                    final int bottom = cy;

                    // walk left along the bottom edge
                    while (true)
                    {
                        int prevCol = col == 0 ? columns - 3 - 1 : col - 1;

                        if (col == gridOffset || grid[cy * (columns - 3) + prevCol] != 2)
                        {
                            break;
                        }

                        col = prevCol;
                        if (cy != 17 && grid[(cy + 1) * (columns - 3) + col] == 2)
                        {
                            closed = false;
                            break;
                        }
                    }

                    if (closed)
                    {
                        // The bottom edge must end in the starting column, otherwise the shape is
                        // not closed as one box.
                        if (col != (gridOffset + xco - 3) % (columns - 3))
                        {
                            closed = false;
                        }
                        else
                        {
                            // The walk back up checks the lower part of the left edge, from the
                            // bottom up to rowco, which the first walk did not cover.
                            int prevCol = col == 0 ? columns - 3 - 1 : col - 1;

                            // walk back up to the starting row
                            while (true)
                            {
                                if (cy == rowco)
                                {
                                    break;
                                }
                                if (cy == 0)
                                {
                                    closed = false;
                                    break;
                                }

                                if (grid[(cy - 1) * (columns - 3) + col] != 2)
                                {
                                    closed = false;
                                    break;
                                }

                                cy--;
                                if (col == gridOffset || grid[cy * (columns - 3) + prevCol] != 2)
                                {
                                    continue;
                                }

                                closed = false;
                                break;
                            }
                        }

                        if (closed)
                        {
                            // Each closed outline restarts the 1000 ms clear timer; a clear
                            // already flashing keeps its flash phase.
                            clearTimer = 0;

                            if (!clearing)
                            {
                                clearing = true;
                                flashPhase = 0;
                                flashTimer = 0;
                            }

                            // Points grow by one per marked cell: 10, 11, 12 and so on, so a 2x2
                            // block scores 10 + 11 + 12 + 13 = 46 and a 2x3 block 75. Each marked
                            // cell is redrawn at once, and the label position comes from the last
                            // cell marked.
                            int bonus = 10;
                            int point = 0;

                            for (int locy = top; locy <= bottom; ++locy)
                            {
                                for (int locx = xco; locx <= right; ++locx)
                                {
                                    int cell = (gridOffset + locx - 3) % (columns - 3);

                                    if (grid[locy * (columns - 3) + cell] != 2)
                                    {
                                        continue;
                                    }

                                    grid[locy * (columns - 3) + cell] = 4;
                                    point += bonus;
                                    bonus++;

                                    drawCell (buffer, locx * 12, locy * 12, 2, false);

                                    comboX = (locx + 1) * 12;
                                    comboY = (locy + 2) * 12;
                                }
                            }

                            // display score
                            score += point;
                            comboPoints = point;
                            showingCombo = true;
                            bonusTimer = 0;
                            gameProgress.playRandomFx ();// SFX
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws a piece from 12 px cells, each mirrored through DirectGraphics: kind 0 is a 2x2
     * square, kind 1 a three-cell L whose flag is the missing corner (0 top-right, 1 bottom-right,
     * 2 bottom-left, 3 top-left), kind 2 a domino, vertical for flags 0 and 2 and horizontal for 1
     * and 3, and kind 3 a single cell.
     */
    private void drawPiece (final Graphics graphics, final int x, final int y, final int kind, final int flag)
    {
        switch (kind)
        {
            case 0:
                drawCell (graphics, x, y, 2, true);
                drawCell (graphics, x + 12, y, 2, true);
                drawCell (graphics, x, y + 12, 2, true);
                drawCell (graphics, x + 12, y + 12, 2, true);
                return;

            case 1:
                switch (flag)
                {
                    case 0:
                        drawCell (graphics, x, y, 2, true);
                        drawCell (graphics, x, y + 12, 2, true);
                        drawCell (graphics, x + 12, y + 12, 2, true);
                        return;

                    case 1:
                        drawCell (graphics, x, y, 2, true);
                        drawCell (graphics, x + 12, y, 2, true);
                        drawCell (graphics, x, y + 12, 2, true);
                        return;

                    case 2:
                        drawCell (graphics, x, y, 2, true);
                        drawCell (graphics, x + 12, y, 2, true);
                        drawCell (graphics, x + 12, y + 12, 2, true);
                        return;

                    case 3:
                        drawCell (graphics, x + 12, y, 2, true);
                        drawCell (graphics, x, y + 12, 2, true);
                        drawCell (graphics, x + 12, y + 12, 2, true);
                        break;
                }

                return;

            case 2:
                if (flag == 0 || flag == 2)
                {
                    drawCell (graphics, x, y, 2, true);
                    drawCell (graphics, x, y + 12, 2, true);
                    return;
                }
                else
                {
                    drawCell (graphics, x, y, 2, true);
                    drawCell (graphics, x + 12, y, 2, true);
                }
                return;

            case 3:
                drawCell (graphics, x, y, 2, true);
                break;
        }
    }

    /**
     * Marks with tile 3 where the aim piece would stick in its upper row (row) and lower row (row
     * + 1). A row's marker is hidden while a shot occupies it: a shot whose top is one row above
     * covers row only if it has a lower row, and a shot level with row also covers row + 1 when it
     * has a lower row. Outside tall mode markers get the same scroll shift as blocks.
     */
    private void drawGuides (final Graphics graphics)
    {
        final int columns = gameInfo.getColumnCount ();

        boolean upperFree = true;
        boolean lowerFree = true;

        for (int m = 0; m < 2; ++m)
        {
            GameStats gameStats;
            gameStats = movers[m];

            if (gameStats.limit < 240)
            {
                byte kind = gameStats.kind;
                byte flag = gameStats.flag;

                if (gameStats.counter == (row - 1) * 12)
                {
                    if (kind != 3 && (kind != 2 || flag != 1 && flag != 3))
                    {
                        upperFree = false;
                    }
                }
                else if (gameStats.counter == row * 12)
                {
                    // UPPER
                    upperFree = false;

                    if (kind != 3 && (kind != 2 || flag != 1 && flag != 3))
                    {
                        lowerFree = false;
                    }
                }
                else if (gameStats.counter == (row + 1) * 12)
                {
                    lowerFree = false;
                }
            }
        }

        // Scanning left to right, the first non-empty cell decides: a block puts the marker in the
        // screen column just before it (grid column 5 gives target 7), a clearing cell removes the
        // marker (-1), and an empty row leaves columns - 1.
        int target = columns - 1;

        if (upperFree)
        {
            // FIND BLOCK IN THE PATH
            for (int ixc = 0; ixc < columns - 3; ++ixc)
            {
                int cell = (gridOffset + ixc) % (columns - 3);

                if (grid[row * (columns - 3) + cell] == 0)
                {
                    continue;
                }

                target = -1;

                if (grid[row * (columns - 3) + cell] == 2)
                {
                    target = ixc + 3 - 1;
                }

                break;
            }

            // target >= 3 keeps the marker inside the grid area, which starts at screen column 3.
            if (target >= 3)
            {
                if (gameInfo.tall)
                {
                    drawCell (graphics, target * 12, row * 12, 3, false);
                }
                else
                {
                    int pos = 0;

                    if (target != gameInfo.getColumnCount () - 1)// SCROLLING
                    {
                        int mu = dropTimer * 12;
                        pos = mu / dropInterval;
                    }

                    drawCell (graphics, (target + 1) * 12 - pos, row * 12, 3, false);
                }
            }

            final byte pieceType = pieceTypes[currentPieceIndex];
            final boolean isDouble = (pieceType == 2 && (rotation == 1 || rotation == 3));
            final boolean isLong = (pieceType == 1 && (rotation == 1 || rotation == 2));
            final boolean isSingle = pieceType == 0;

            // A second marker one column further left is drawn for shapes whose upper row is two
            // cells wide (type 0, the horizontal domino, the L in rotations 1 and 2) when there is
            // room, target >= 4.
            if ((isDouble || isLong || isSingle) && target >= 4)
            {
                if (gameInfo.tall)
                {
                    drawCell (graphics, (target - 1) * 12, row * 12, 3, false);
                }
                else
                {
                    int pos = 0;

                    if (target != gameInfo.getColumnCount () - 1)// SCROLLING
                    {
                        int mu = dropTimer * 12;
                        pos = mu / dropInterval;
                    }

                    drawCell (graphics, target * 12 - pos, row * 12, 3, false);
                }
            }
        }

        target = columns - 1;

        final byte pieceType = pieceTypes[currentPieceIndex];
        // isHorizontal is false only for type 3 and the domino in rotations 1 and 3, which have no
        // lower row, so they get no lower marker.
        final boolean isHorizontal = pieceType != 3 && (pieceType != 2 || rotation != 1 && rotation != 3);

        if (lowerFree && isHorizontal)
        {
            for (int ixc = 0; ixc < columns - 3; ++ixc)
            {
                final int cell = (gridOffset + ixc) % (columns - 3);

                if (grid[(row + 1) * (columns - 3) + cell] != 0)
                {
                    target = -1;

                    if (grid[(row + 1) * (columns - 3) + cell] == 2)
                    {
                        target = ixc + 3 - 1;
                    }

                    break;
                }
            }

            if (target >= 3)
            {
                if (gameInfo.tall)
                {
                    drawCell (graphics, target * 12, (row + 1) * 12, 3, false);
                }
                else
                {
                    int pos = 0;

                    if (target != gameInfo.getColumnCount () - 1)// SCROLLING
                    {
                        int mu = dropTimer * 12;
                        pos = mu / dropInterval;
                    }

                    drawCell (graphics, (target + 1) * 12 - pos, (row + 1) * 12, 3, false);
                }
            }

            final byte pieceType2 = pieceTypes[currentPieceIndex];
            // The lower row is two cells wide for type 0 and for the L in rotations 0 and 3.
            final boolean isLong2 = (pieceType2 == 1 && (rotation == 0 || rotation == 3));
            final boolean isSingle2 = pieceType2 == 0;

            if ((isLong2 || isSingle2) && target >= 4)
            {
                if (gameInfo.tall)
                {
                    drawCell (graphics, (target - 1) * 12, (row + 1) * 12, 3, false);
                    return;
                }

                int pos = 0;

                if (target != gameInfo.getColumnCount () - 1)// SCROLLING
                {
                    int mu = dropTimer * 12;
                    pos = mu / dropInterval;
                }

                drawCell (graphics, target * 12 - pos, (row + 1) * 12, 3, false);
            }
        }
    }

    /**
     * Draws one 12x12 tile at playfield position (x, y), the playfield starting at (2, 45) in the
     * frame. Clipping to that square and shifting the sheet left by type * 12 leaves sheet column
     * type visible; callers use 2 for blocks, 3 for guide markers and 4 for clearing cells.
     * useDirect draws through DirectGraphics with FLIP_HORIZONTAL.
     */
    private void drawCell (final Graphics graphics, final int x, final int y, final int type, final boolean useDirect)
    {
        final int sx = x + 2;
        final int sy = y + 45;

        graphics.setClip (sx, sy, 12, 12);

        // the tile sheet holds one 12 pixel wide cell per type
        final int sheetX = sx - type * 12;

        if (useDirect)
        {
            final DirectGraphics dg = DirectUtils.getDirectGraphics (graphics);
            dg.drawImage (tiles, sheetX, sy, 20, DirectGraphics.FLIP_HORIZONTAL);
        }
        else
        {
            graphics.drawImage (tiles, sheetX, sy, 20);
        }
    }

    /**
     * Records the score, picks the ending and loads its images; the recording part is skipped
     * while a saved game is being rebuilt, so the score is not entered twice. imagesLoaded is set
     * even when loading failed, so update does not call this again.
     */
    private void finishGame ()
    {
        if (!resuming)
        {
            // ADD SCORE
            if (highScoreSource.get () != null)
            {
                final HighScores table = highScoreSource.get ();
                final int newScore = score;
                // The table is ordered best first in the direction given by highFirst, so a score
                // qualifies only by beating the last entry; equalling it is not enough.
                final int lowest = table.scores[0][table.count - 1];

                if (table.highFirst ? newScore > lowest : newScore < lowest)
                {
                    final HighScores highScores = highScoreSource.get ();
                    String name = HighScores.getPlayerName ();

                    if (name == null || name.equals (""))
                    {
                        name = " ";
                    }

                    // Walks back from the end while the new score beats the entry, then steps
                    // forward one to the insertion point; entries from there move down one and the
                    // last drops out. For highFirst scores 900, 500, 300 and a new 600 the walk
                    // stops at index 0, pos becomes 1, and the table becomes 900, 600, 500.
                    int pos = highScores.count - 1;

                    if (highScores.highFirst)
                    {
                        for (; pos >= 0 && newScore > highScores.scores[0][pos]; pos--)
                        {
                        }
                    }
                    else
                    {
                        for (; pos >= 0 && newScore < highScores.scores[0][pos]; pos--)
                        {
                        }
                    }

                    pos++;

                    for (int i = highScores.count - 2; i >= pos; i--)
                    {
                        highScores.names[0][i + 1] = highScores.names[0][i];
                        highScores.scores[0][i + 1] = highScores.scores[0][i];
                    }

                    if (pos < highScores.count)
                    {
                        highScores.names[0][pos] = name;
                        highScores.scores[0][pos] = newScore;
                    }

                    highScores.lastScore = newScore;
                }
            }

            // The whole table overwrites record 1 of its store, which is closed in finally; on any
            // failure the change stays in memory only.
            try
            {
                // SAVE SCORE
                HighScores highScores;
                RecordStore recordStore;
                recordStore = RecordStore.openRecordStore ((highScores = highScoreSource.get ()).recordName, true);
                byte[] data;
                data = highScores.serialize ();
                try
                {
                    recordStore.setRecord (1, data, 0, data.length);
                }
                finally
                {
                    recordStore.closeRecordStore ();
                }
            }
            catch (Exception ex)
            {
                // NOP
            }

            // update reuses dropTimer for the 1.5 s game-over pause and drawEnding reuses
            // clearTimer for frame switching, so both start from zero.
            dropTimer = 0;
            clearTimer = 0;
            flashTimer = 0;

            // With bestScore 2000: 3500 gives ending 3, 2500 gives 2, 1200 gives 1 and 800 gives
            // 0.
            if (score > bestScore + 1000)// BAD -> GOOD ENDING CHECK
            {
                endingType = 3;
            }
            else if (score > bestScore)
            {
                // GOOD
                endingType = 2;
            }
            else if (score > bestScore / 2)
            {
                // MEDIUM
                endingType = 1;
            }
            else
            {
                // BAD
                endingType = 0;
            }

            gameProgress.playIntroOnce ();
        }
        // LOAD ENDING IMAGES

        try
        {
            // Only the two frames of the chosen ending are loaded; drawEnding reads the frame
            // fields of that ending alone.
            gameBackground = Image.createImage ("/gamebg.png");

            switch (endingType)
            {
                case 0:
                    cryFrame1 = Image.createImage ("/cry1.png");
                    cryFrame2 = Image.createImage ("/cry2.png");

                    break;
                case 1:
                    thumbFrame1 = Image.createImage ("/thumbup1.png");
                    thumbFrame2 = Image.createImage ("/thumbup2.png");

                    break;
                case 2:
                    jumpFrame1 = Image.createImage ("/jump1.png");
                    jumpFrame2 = Image.createImage ("/jump2.png");

                    break;
                case 3:
                    travoltaFrame1 = Image.createImage ("/travolta1.png");
                    travoltaFrame2 = Image.createImage ("/travolta2.png");
                    break;
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
        }

        imagesLoaded = true;
    }

    /**
     * Stores n as the bestScore that finishGame compares the final score against.
     */
    public final void onIndexChanged (int n)
    {
        bestScore = n;
    }

    /**
     * Sizes the grid from the column count and creates both shot records, then restores a saved
     * game from record 1 of the state store, reading fields in exactly the order onCleanup writes
     * them. A restored game sets resuming, which resume, updateGame and finishGame check. Any
     * exception sets hasSavedGame false and closes the store if it was opened.
     */
    public final void initialize (Object o)
    {
        super.initialize (o);

        gameInfo = (GameInfo) o;
        int columns = gameInfo.getColumnCount ();

        finished = false;
        assetsLoaded = false;
        grid = new byte[(columns - 3) * 18];
        pieceTypes = new byte[5];
        movers = new GameStats[2];

        for (int s = 0; s < 2; s++)
        {
            movers[s] = new GameStats ();
        }

        resuming = false;

        RecordStore recordStore = null;

        try
        {
            // Opened without creating, so a run with no saved state throws and takes the failure
            // path.
            recordStore = RecordStore.openRecordStore ("StaqqerState", false);

            if (recordStore.getNumRecords () != 0)
            {
                byte[] recordData = recordStore.getRecord (1);
                DataInputStream dataInputStream = new DataInputStream (new ByteArrayInputStream (recordData));

                hasSavedGame = dataInputStream.readBoolean ();

                if (hasSavedGame)
                {
                    resuming = true;
                    dropTimer = dataInputStream.readInt ();
                    clearTimer = dataInputStream.readInt ();
                    flashTimer = dataInputStream.readInt ();
                    bonusTimer = dataInputStream.readInt ();
                    lastTickTime = dataInputStream.readLong ();
                    currentPieceIndex = dataInputStream.readByte ();
                    row = dataInputStream.readByte ();
                    rotation = dataInputStream.readByte ();
                    gridOffset = dataInputStream.readByte ();
                    dropInterval = dataInputStream.readInt ();
                    score = dataInputStream.readInt ();
                    flashPhase = dataInputStream.readByte ();
                    levelCount = dataInputStream.readByte ();
                    comboPoints = dataInputStream.readInt ();
                    penaltyPoints = dataInputStream.readInt ();
                    bestScore = dataInputStream.readInt ();
                    clearing = dataInputStream.readBoolean ();
                    showingCombo = dataInputStream.readBoolean ();
                    showingPenalty = dataInputStream.readBoolean ();

                    for (int s = 0; s < 5; s++)
                    {
                        pieceTypes[s] = dataInputStream.readByte ();
                    }

                    for (int s = 0; s < (columns - 3) * 18; s++)
                    {
                        grid[s] = dataInputStream.readByte ();
                    }

                    for (int s = 0; s < 2; s++)
                    {
                        movers[s].flag = dataInputStream.readByte ();
                        movers[s].kind = dataInputStream.readByte ();
                        movers[s].limit = dataInputStream.readInt ();
                        movers[s].counter = dataInputStream.readInt ();
                    }

                    gameOver = dataInputStream.readBoolean ();
                    showingScores = dataInputStream.readBoolean ();
                    endingType = dataInputStream.readByte ();
                    animFrame = dataInputStream.readByte ();
                    isSaved = dataInputStream.readBoolean ();
                }

                dataInputStream.close ();
            }
            else
            {
                hasSavedGame = false;
            }

            recordStore.closeRecordStore ();
        }
        catch (Exception ex)
        {
            hasSavedGame = false;

            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore ();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Resets everything for a new game: aim row 8, empty grid, score 0, both shots idle (limit
     * 10000 is past the 240 edge), five random types 0 to 3, and dropInterval 5000 with dropTimer
     * at 4000 so the first advance comes after one second. Images load first if none are loaded
     * yet, which also creates random. hasSavedGame becomes true so onCleanup saves this game.
     */
    public final void start ()
    {
        int columns = gameInfo.getColumnCount ();

        if (!assetsLoaded)
        {
            loadImages ();
        }

        resuming = false;
        finished = false;
        hasSavedGame = true;
        imagesLoaded = false;
        animFrame = 1;
        isSaved = true;
        pendingAction = -1;
        showingScores = false;
        gameOver = false;
        tickCount = 0;
        frameTimer = 0;
        row = 8;
        currentPieceIndex = 0;
        gridOffset = 0;
        rotation = 0;
        score = 0;
        clearing = false;
        flashPhase = 0;
        showingCombo = false;
        showingPenalty = false;
        levelCount = 0;
        dropInterval = 5000;
        dropTimer = dropInterval - 1000;
        lastTickTime = -1L;
        movers[0].limit = 10000;
        movers[1].limit = 10000;

        for (int s = 0; s < 5; s++)// PIECES
        {
            pieceTypes[s] = (byte) (Math.abs (random.nextInt ()) % 4);
        }

        for (int s = 0; s < (columns - 3) * 18; s++)// GRID EMPTY
        {
            grid[s] = 0;
        }

        super.start ();
    }

    /**
     * Applies at most one pending action per call, then runs logic only once frameTimer has
     * gathered 30 ms, passing the whole gathered time on: two calls of 20 ms run one step with
     * elapsed 40. Input is applied even on calls that run no step.
     */
    public final void update (int deltaTime)
    {
        // handle button clicks generated by user; ignore if the game is over.
        if (pendingAction >= 0 && !gameOver && !showingScores)
        {
            int action = pendingAction;

            switch (action)
            {
                case 0:
                {
                    // SHOOT BUTTON
                    final int columns = gameInfo.getColumnCount ();
                    // The launch square is grid columns 0 and 1 (storage gridOffset and nextCol)
                    // in rows row and row + 1; each test below stops the shot if a cell the shape
                    // occupies there is not empty.
                    final int nextCol = (gridOffset + 1) % (columns - 3);
                    final byte pieceType = pieceTypes[currentPieceIndex];
                    final int rowStart = row * (columns - 3);
                    final int belowStart = (row + 1) * (columns - 3);
                    boolean canShoot = true;

                    if ((pieceType != 1 || rotation != 3) && grid[rowStart + gridOffset] != 0)
                    {
                        canShoot = false;
                    }

                    if (canShoot && pieceType != 3 && (pieceType != 2 || rotation != 0 && rotation != 2)
                            && (pieceType != 1 || rotation != 0) && grid[rowStart + nextCol] != 0)
                    {
                        canShoot = false;
                    }

                    if (canShoot && pieceType != 3 && (pieceType != 2 || rotation != 1 && rotation != 3)
                            && (pieceType != 1 || rotation != 2) && grid[belowStart + gridOffset] != 0)
                    {
                        canShoot = false;
                    }

                    if (canShoot && pieceType != 3 && pieceType != 2
                            && (pieceType != 1 || rotation != 1) && grid[belowStart + nextCol] != 0)
                    {
                        canShoot = false;
                    }

                    // a blocked L piece may still fit when turned
                    int shotFlag = 0;

                    if (!canShoot && pieceType == 1)
                    {
                        // Rotation 2 (missing bottom-left) is fired as flag 1 (missing
                        // bottom-right) and rotation 3 (missing top-left) as flag 0 (missing
                        // top-right) when the cells of that shape are free.
                        if (rotation == 2 && grid[rowStart + gridOffset] == 0
                                && grid[rowStart + nextCol] == 0 && grid[belowStart + gridOffset] == 0)
                        {
                            canShoot = true;
                            shotFlag = 1;
                        }
                        else if (rotation == 3 && grid[rowStart + gridOffset] == 0
                                && grid[belowStart + gridOffset] == 0 && grid[belowStart + nextCol] == 0)
                        {
                            canShoot = true;
                            shotFlag = 2;
                        }
                    }

                    if (canShoot)
                    {
                        GameStats gameStats = null;

                        // A record is free when its limit is 240 or more, and the other shot must
                        // be past x 72, 36 px beyond the launch point; with the other at x 60
                        // nothing is fired and the piece stays queued.
                        if (movers[0].limit >= 240 && movers[1].limit > 72)
                        {
                            gameStats = movers[0];
                        }
                        else if (movers[1].limit >= 240 && movers[0].limit > 72)
                        {
                            gameStats = movers[1];
                        }

                        if (gameStats != null)
                        {
                            gameStats.limit = 36;
                            gameStats.counter = row * 12;
                            gameStats.kind = pieceTypes[currentPieceIndex];

                            switch (shotFlag)
                            {
                                case 0:
                                    gameStats.flag = rotation;
                                    break;
                                case 1:
                                    gameStats.flag = 1;
                                    break;
                                case 2:
                                    gameStats.flag = 0;
                                    break;
                            }

                            // The fired slot gets a new random type and the ring index moves on,
                            // so the preview shifts by one.
                            pieceTypes[currentPieceIndex] = (byte) (Math.abs (random.nextInt ()) % 4);
                            currentPieceIndex++;
                            currentPieceIndex %= 5;
                            rotation = 0;

                            if (row == 17 && (pieceTypes[currentPieceIndex] == 0 || pieceTypes[currentPieceIndex] == 1 || pieceTypes[currentPieceIndex] == 2))
                            {
                                row--;// PROVIDE SPACE FOR TWO ROW PIECES
                            }
                        }
                    }
                    break;
                }

                case 1:
                    // UP
                    if (row > 0)
                    {
                        row--;
                    }
                    break;

                case 2:
                {
                    final byte pieceType = pieceTypes[currentPieceIndex];
                    // Pieces with one row may go down to row 17, the others only to 16 so their
                    // lower row stays inside the 18 rows.
                    final boolean isSingleRow = pieceType == 3 || pieceType == 2 && (rotation == 1 || rotation == 3);

                    if (isSingleRow)
                    {
                        if (row < 17)
                        {
                            row++;// PROVIDE SPACE FOR PIECE 3 & 2 ROTATED
                        }
                    }
                    else if (row < 16)
                    {
                        row++;
                    }
                    break;
                }

                case 3:
                    // Rotation left counts 3, 2, 1, 0 and wraps. A domino on row 17 is horizontal
                    // and turning it makes it vertical, so it moves up first.
                    if (row == 17)
                    {
                        if (pieceTypes[currentPieceIndex] == 2)
                        {
                            row--;// PREVENT OVERHANG
                        }
                    }
                    if (rotation == 0)
                    {
                        rotation = 3;
                    }
                    else
                    {
                        rotation--;
                    }
                    break;

                case 4:
                    if (row == 17)
                    {
                        if (pieceTypes[currentPieceIndex] == 2)
                        {
                            row--;// PREVENT OVERHANG
                        }
                    }
                    rotation++;
                    rotation %= 4;
                    break;
            }

            pendingAction = -1;
        }

        frameTimer = frameTimer + deltaTime;

        if (frameTimer < 30)
        {
            return;
        }
        // elapsed is the whole time gathered since the last step, so timers below advance by real
        // time even when calls arrive irregularly.
        int elapsed = frameTimer;

        frameTimer = 0;
        tickCount++;

        // After a game over the ending is prepared once, then dropTimer counts 1500 ms before the
        // ending starts; hasSavedGame is cleared then, so onCleanup no longer saves the finished
        // game.
        if (gameOver)
        {
            if (!imagesLoaded)
            {
                finishGame ();// LOAD ENDING
            }

            dropTimer = dropTimer + elapsed;

            if (dropTimer > 1500)
            {
                dropTimer = 0;
                gameOver = false;
                showingScores = true;

                drawEnding (0);
                hasSavedGame = false;
            }
            return;
        }

        // The ending lasts 9200, 6400, 7400 or 9600 ms for endingType 0 to 3; after that finished
        // is set and the frame is no longer redrawn.
        if (showingScores)
        {
            dropTimer += elapsed;

            int dw = dropTimer;

            switch (endingType)
            {
                case 0:
                    dw -= 9200;
                    break;
                case 1:
                    dw -= 6400;
                    break;
                case 2:
                    dw -= 7400;
                    break;
                case 3:
                    dw -= 9600;
                    break;
                default:
                    dw -= 1000;
                    break;
            }

            if (dw >= 0)
            {
                finished = true;
            }
            else
            {
                drawEnding (elapsed);// DRAW ENDING
            }

            return;
        }

        updateGame (elapsed);
    }

    /**
     * Draws the game background and the current image of the chosen ending at (59, 118), and flips
     * animFrame between 1 and 2 once clearTimer passes 600 ms. The jump ending shows its second
     * image first and draws the first one 10 px higher, at y 108. Called with 0, as when the
     * ending starts, it draws without advancing the timer.
     */
    private void drawEnding (final int time)
    {
        final Graphics graphics = buffer;
        graphics.setClip (0, 0, 240, 320);
        graphics.drawImage (gameBackground, 0, 0, 20);

        switch (endingType)
        {
            case 0:
                if (animFrame == 1)
                {
                    graphics.drawImage (cryFrame1, 59, 118, 20);
                }
                else
                {
                    graphics.drawImage (cryFrame2, 59, 118, 20);
                }
                break;
            case 1:
                if (animFrame == 1)
                {
                    graphics.drawImage (thumbFrame1, 59, 118, 20);
                }
                else
                {
                    graphics.drawImage (thumbFrame2, 59, 118, 20);
                }
                break;
            case 2:
                if (animFrame == 1)
                {
                    graphics.drawImage (jumpFrame2, 59, 118, 20);
                }
                else
                {
                    graphics.drawImage (jumpFrame1, 59, 108, 20);
                }
                break;
            case 3:
                if (animFrame == 1)
                {
                    graphics.drawImage (travoltaFrame1, 59, 118, 20);
                }
                else
                {
                    graphics.drawImage (travoltaFrame2, 59, 118, 20);
                }
                break;
        }

        clearTimer += time;

        if (clearTimer > 600)
        {
            clearTimer = 0;
            if (animFrame == 1)
            {
                animFrame = 2;
            }
            else
            {
                animFrame = 1;
            }
        }
    }
}
