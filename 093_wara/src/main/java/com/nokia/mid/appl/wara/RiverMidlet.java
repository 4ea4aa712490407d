/*
 * RiverMidlet runs a vertically scrolling river game on a Nokia full canvas. onIdle is a state
 * machine that steps through start or resume (100), level load (107), intro (105), play (101),
 * dying (104), level tally (106), game over (102) and completion (103), and ends in state 10. Each
 * level's map is loaded from resources into a ring-buffer image of 8-tile-wide rows. The buffer is
 * redrawn fully or one row at a time as cameraY moves, and actors are spawned from tile ids, tile
 * attributes and per-block object records as rows come into view. Positions are 1/64-pixel fixed
 * point, so >> 6 gives pixels and >> 13 gives 128-pixel blocks of 8 tiles. readState and
 * writeState persist a run in matching field order, and updateGame, paintScene and the pause
 * branch of onAction synchronise on the instance.
 */
package com.nokia.mid.appl.wara;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class RiverMidlet extends NGameMidlet implements CommandListener {
    /**
     * Fill colour for empty tiles and backgrounds; the constructor replaces this default with the
     * "wara.h2o" application property when one is set.
     */
    static int waterColor = 0x66FF;
    /**
     * gridToPixel maps a location's high nibble n to pixelBase + n * pixelScale.
     */
    public static int pixelBase = 32;
    public static int pixelScale = 47;
    /**
     * Localizer ids of the level titles, indexed by levelNumber - 1, so levelNumber must stay in
     * 1..6.
     */
    static final int[] levelTextIds = { 20, 21, 22, 23, 24, 25 };
    /**
     * Handed to TileMap.directionBits in the constructor; its 35 entries match the 7 by 5 grid of
     * 16-pixel tiles in the 112 by 80 tile sheet that startLevel builds.
     */
    static final int[] tileAttributes = { 9, 8, 0, 15, 15, 0, 0, 1, 15, 0, 15, 15, 0,
        0, 6, 4, 0, 10, 15, 15, 0, 0, 0, 15, 15, 0, 0, 0, 0, 15, 15, 15, 15, 15, 15 };
    /**
     * Four text lines printed by drawHud; each show method fills them for its screen.
     */
    String[] hudLines = { "", "", "", "" };
    /**
     * Ring buffer of tile rows, screenWidth by screenHeight + 16 pixels; scrollY marks the pixel
     * row holding the camera's top tile row.
     */
    Image levelImage;
    Graphics levelGraphics;
    /**
     * Moves in steps of 16 when the camera crosses one tile row, wraps within the buffer height,
     * and is reset to 0 by a full redraw.
     */
    int scrollY;
    Image bufferImage;
    Graphics bufferGraphics;
    TileMap2 level;
    /**
     * Vertical scroll in 1/64 pixel. It follows raft.posY and is clamped to maxCameraY.
     */
    int cameraY;
    /**
     * 1/64-pixel x of the current block column's left edge, set to tileColumn << 13 when the raft
     * enters another column.
     */
    int cameraOriginX;
    /**
     * Index of the 8-tile block column on screen, raft.posX >> 13; only this column's 8 tiles are
     * drawn into the buffer.
     */
    int tileColumn;
    /**
     * Camera limit in 1/64 pixel, ((height - 1) * 128 - 1) << 6, one pixel above the top of the
     * last block row; a level 5 blocks high gives 511 << 6 = 32704.
     */
    int maxCameraY;
    /**
     * Holds screenHeight / 16, the count of tile rows that fit the screen; removeOffscreen and the
     * one-row scroll use it as the depth of the visible window.
     */
    int visibleColumns;
    Raft raft;
    int lives;
    int score;
    /**
     * Respawn point in 1/64 pixel, used after a lost life.
     */
    int checkpointX;
    /**
     * Pending checkpoint set by a type-102 object; updateGame promotes it to the checkpoint once
     * raft.posY reaches targetY.
     */
    int targetX;
    int checkpointY;
    int targetY;
    int countdown;
    /**
     * Actors spawned from level.tileIds.
     */
    Vector staticObjects;
    /**
     * Actors spawned from level.tileAttrs and from the per-block object records.
     */
    Vector movingObjects;
    ParticleSystem effects;
    /**
     * A time on the elapsedTime clock, in milliseconds, at which the current timed screen ends.
     */
    long deadline;
    int levelNumber;
    boolean restarting;
    /**
     * True while the run can be resumed: it adds the continue entry to the menu and makes state
     * 100 resume instead of starting anew.
     */
    boolean canContinue;
    /**
     * savedState and savedSubState are copied from state and elapsedTicks at the end of onIdle and
     * written by writeState, so a resume returns to the same screen and tick.
     */
    int savedState;
    int savedSubState;
    boolean highScoreReached;
    /**
     * Flag counts for stage groups 0..2; collectStar pays 100, 200 and 400 points per flag of
     * group 0, 1 and 2.
     */
    int[] stageStars;
    /**
     * Flags counted so far by the end-of-level tally, clamped to totalStars.
     */
    int starsCollected;
    int totalStars;
    /**
     * Set to screenWidth / 2, so the time bar's x, screenWidth / 2 - halfWidth, comes out as 0 in
     * the centred coordinates.
     */
    final int halfWidth;
    final int maxLives = 3;
    /**
     * When set, the next updateGame adds one life, capped at maxLives, and clears it.
     */
    boolean lifeBonusGiven;
    /**
     * elapsedTime value at which timeLeft next drops by one second.
     */
    long messageTimer;
    /**
     * Seconds left in the level; it starts at 300, and drawTimeBar treats 300 seconds as a full
     * bar.
     */
    int timeLeft;
    /**
     * Offsets into level.data that loadLevel sets to 1 after each load; saved and restored with
     * the game.
     */
    Vector removedIndices;
    /**
     * posX and packedState pairs from readState for actors of type 1 or 4; startLevel applies them
     * once the actors exist, then drops them.
     */
    int[] savedObjectData;
    /**
     * Set by the soft-key pause so onIdle keeps the savedState that onAction stored instead of
     * overwriting it with 10.
     */
    boolean ignoreNextState;
    
    public RiverMidlet() {
        this.stageStars = new int[3];
        this.totalStars = 0;
        this.starsCollected = 0;
        this.halfWidth = RiverMidlet.screenWidth / 2;
        this.lifeBonusGiven = false;
        this.messageTimer = 0L;
        this.timeLeft = 0;
        this.removedIndices = new Vector();
        this.visibleColumns = RiverMidlet.screenHeight / 16;
        this.staticObjects = new Vector();
        this.movingObjects = new Vector();
        // The tile table is installed before any level is loaded.
        TileMap.directionBits = RiverMidlet.tileAttributes;
        this.raft = new Raft(this);
        this.effects = new ParticleSystem(this, 64, 64);
        // Actors reach this instance through the static Actor.game.
        Actor.game = this;
        // 2 by 1 scratch image on which createRecoloredImage draws its two probe pixels.
        this.bufferImage = Image.createImage(2, 1);
        this.bufferGraphics = this.bufferImage.getGraphics();
        RiverMidlet.waterColor = this.getIntProperty("wara.h2o", RiverMidlet.waterColor);
    }
    
    /**
     * Loads the map for a level name n from the /n_level directory: first the string table from
     * screens.dat, then n.dat through TileMap2.load. A missing data resource raises IOException,
     * and the finally block closes the stream even when load fails. After a load, every offset in
     * removedIndices is set to 1 in level.data, the same value spawnColumnObjects writes into a
     * record's spawned flag.
     */
    void loadLevel(final String levelName) throws Exception {
        final String directory = "/" + levelName + "_level";
        TileMap.loadStrings(directory + "/screens.dat");
        final String pathName = directory + "/" + levelName + ".dat";
        final InputStream is = this.getClass().getResourceAsStream(pathName);
        if (is == null) {
            throw new IOException();
        }
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(is);
            // Frees memory before the map arrays are allocated.
            System.gc();
            (this.level = new TileMap2()).load(directory, dis);
            if (this.removedIndices != null) {
                for (int i = 0; i < this.removedIndices.size(); ++i) {
                    final int offset = (Integer) this.removedIndices.elementAt(i);
                    this.level.data[offset] = 1;
                }
            }
        }
        finally {
            if (dis != null) {
                dis.close();
            }
        }
    }
    
    /**
     * Loads the map named by the "wara.level<n>" property and builds the tile sheet. Two fixed
     * colours are replaced by the per-level "wara.color1.<n>" and "wara.color2.<n>" properties in
     * a 112 by 80 image, and the "wara.detail<n>" image is pasted onto it at (16, 64). With
     * forResume false, the raft, camera and checkpoints are reset to the level start. In both
     * cases the buffer is redrawn, which spawns the visible actors, and any savedObjectData is
     * applied to them. Errors from loading the level are caught and ignored.
     */
    void startLevel(final boolean forResume) {
        // clearObjects writes into the old level's data, so it has to run before level is dropped.
        this.clearObjects();
        this.level = null;
        // The previous level's recoloured sheet is dropped from the cache before the sheet is
        // loaded again.
        NGameMidlet.imageCache.remove("wara.worldtiles");
        System.gc();
        try {
            this.loadLevel(this.getStringProperty("wara.level" + this.levelNumber, ""));
        }
        catch (Exception ex) {}
        this.loadImageSafe("wara.worldtiles");
        this.createRecoloredImage("wara.worldtiles", 16764057, this.getIntProperty("wara.color1." + this.levelNumber, 16764057), 13408614, this.getIntProperty("wara.color2." + this.levelNumber, 13408614), "wara.worldtiles", 112, 80);
        final Image worldTiles = (Image)NGameMidlet.imageCache.get("wara.worldtiles");
        final String detailTileName = "wara.detail" + this.levelNumber;
        this.loadImageSafe(detailTileName);
        this.drawImage2(worldTiles.getGraphics(), detailTileName, 16, 64, Graphics.TOP | Graphics.LEFT);
        NGameMidlet.imageCache.remove(detailTileName);
        System.gc();
        this.setTickInterval(83L);
        this.highScoreReached = false;
        if (!forResume) {
            this.tileColumn = 0;
            this.cameraY = 0;
            this.cameraOriginX = 0;
            this.restarting = false;
            this.raft.mode = 0;
            this.raft.frame = 0;
            this.raft.savedState = 0;
            this.raft.velX = 0;
            this.raft.velY = 0;
            this.raft.pushX = 0;
            this.raft.pushY = 0;
            // + binds before <<, so the start x is block offsetX's left edge plus half a screen,
            // in 1/64 pixel; offsetX 1 on a 128-pixel-wide screen gives (128 + 64) << 6 = 12288.
            this.raft.posX = this.level.offsetX * 8 * 16 + RiverMidlet.screenWidth / 2 << 6;
            this.raft.posY = this.level.offsetY * 8 * 16 << 6;
            this.raft.lastX = this.raft.posX;
            this.raft.lastY = this.raft.posY;
            this.raft.heading = 128;
            this.checkpointX = this.raft.posX;
            this.checkpointY = this.raft.posY;
            this.targetX = this.checkpointX;
            this.targetY = this.checkpointY;
            // Block index of the start position. cameraY is snapped to the top of the raft's 8-row
            // block.
            this.tileColumn = this.raft.posX >> 13;
            this.cameraY = (this.raft.posY >> 13) * 8 * 16 << 6;
        }
        this.maxCameraY = (this.level.height - 1) * 8 * 16 - 1 << 6;
        // Created once and then kept; case 100 of onIdle nulls it, so the next startLevel
        // allocates it again.
        if (this.levelImage == null) {
            this.levelImage = Image.createImage(RiverMidlet.screenWidth, RiverMidlet.screenHeight + 16);
            this.levelGraphics = this.levelImage.getGraphics();
        }
        this.redrawLevelImage();
        if (this.savedObjectData != null) {
            // restore position and state of the saved moving objects
            int pos = 0;
            // Pairs are consumed in staticObjects-then-movingObjects order, the order writeState
            // used, so each value lands on the matching actor only if redrawLevelImage spawned the
            // same actors in the same order; the loops stop when the data runs out.
            for (int i = 0; i < this.staticObjects.size(); ++i) {
                final Actor actor = (Actor) this.staticObjects.elementAt(i);
                if (actor.type == 1 || actor.type == 4) {
                    if (pos >= this.savedObjectData.length) {
                        break;
                    }
                    actor.posX = this.savedObjectData[pos++];
                    actor.packedState = this.savedObjectData[pos++];
                }
            }
            for (int i = 0; i < this.movingObjects.size(); ++i) {
                final Actor actor = (Actor) this.movingObjects.elementAt(i);
                if (actor.type == 1 || actor.type == 4) {
                    if (pos >= this.savedObjectData.length) {
                        break;
                    }
                    actor.posX = this.savedObjectData[pos++];
                    actor.packedState = this.savedObjectData[pos++];
                }
            }
            // Cleared so the data is applied once and writeState goes back to reading live actors.
            this.savedObjectData = null;
        }
    }
    
    /**
     * Loads the three sprite sheets used during play; releaseSprites drops the same three cache
     * keys.
     */
    void preloadSprites() {
        this.loadImageSafe("wara.jetski");
        this.loadImageSafe("wara.flags");
        this.loadImageSafe("wara.raft");
        System.gc();
    }
    
    void releaseSprites() {
        NGameMidlet.imageCache.remove("wara.jetski");
        NGameMidlet.imageCache.remove("wara.flags");
        NGameMidlet.imageCache.remove("wara.raft");
        System.gc();
    }
    
    /**
     * Prepares the level title screen of state 105 with a 3-second deadline. It resets the camera,
     * queues an inactive type-4 Marker at tile (8, 6), which drawHud renders through effects, and
     * fills hudLines with the level number, the title from levelTextIds and string 12.
     */
    void showLevelIntro() {
        this.deadline = this.elapsedTime() + 3000L;
        this.countdown = 10;
        this.cameraY = 0;
        this.cameraOriginX = 0;
        this.tileColumn = 0;
        final Marker marker = new Marker();
        marker.x = 8;
        marker.y = 6;
        marker.type = 4;
        marker.active = false;
        this.effects.deferred.addElement(marker);
        final String[] args = { Integer.toString(this.levelNumber) };
        this.hudLines[0] = Localizer.getFormattedString(19, args);
        this.hudLines[1] = "";
        this.hudLines[2] = Localizer.getString(RiverMidlet.levelTextIds[this.levelNumber - 1]);
        this.hudLines[3] = Localizer.getString(12);
    }
    
    /**
     * Prepares state 103, reached after the last level. It sets a 5-second deadline and the same
     * marker and camera reset as the intro. The last HUD line is string 18 only when the submitted
     * score was a high score. canContinue is cleared so the finished run can't be resumed.
     */
    void showLevelComplete() {
        this.canContinue = false;
        this.deadline = this.elapsedTime() + 5000L;
        this.cameraY = 0;
        this.cameraOriginX = 0;
        this.tileColumn = 0;
        final Marker marker = new Marker();
        marker.x = 8;
        marker.y = 6;
        marker.type = 4;
        marker.active = false;
        this.effects.deferred.addElement(marker);
        final String[] args = { Integer.toString(this.levelNumber) };
        this.hudLines[0] = Localizer.getString(11);
        this.hudLines[1] = Localizer.getString(2);
        this.hudLines[2] = Localizer.getString(3);
        if (this.highScoreReached) {
            this.hudLines[3] = Localizer.getString(18);
        }
        else {
            this.hudLines[3] = "";
        }
    }
    
    /**
     * Same layout for state 102, the game-over results; the third line shows the level reached
     * through string 7.
     */
    void showResults() {
        this.canContinue = false;
        this.deadline = this.elapsedTime() + 5000L;
        this.cameraY = 0;
        this.cameraOriginX = 0;
        this.tileColumn = 0;
        final Marker marker = new Marker();
        marker.x = 8;
        marker.y = 6;
        marker.type = 4;
        marker.active = false;
        this.effects.deferred.addElement(marker);
        final String[] args = { Integer.toString(this.levelNumber) };
        this.hudLines[0] = Localizer.getString(11);
        this.hudLines[1] = Localizer.getString(6);
        this.hudLines[2] = Localizer.getFormattedString(7, args);
        if (this.highScoreReached) {
            this.hudLines[3] = Localizer.getString(18);
        }
        else {
            this.hudLines[3] = "";
        }
    }
    
    /**
     * Prepares state 106, the tally after a level: it empties removedIndices so the next load
     * starts without them, shows the level title and string 5, and sets a 5-second deadline.
     */
    void showLevelFailed() {
        this.removedIndices = new Vector();
        this.hudLines[0] = "";
        this.hudLines[1] = Localizer.getString(RiverMidlet.levelTextIds[this.levelNumber - 1]);
        this.hudLines[2] = Localizer.getString(5);
        this.hudLines[3] = "";
        this.deadline = this.elapsedTime() + 5000L;
        final Marker marker = new Marker();
        marker.x = 8;
        marker.y = 6;
        marker.type = 4;
        marker.active = false;
        this.effects.deferred.addElement(marker);
    }
    
    /**
     * Runs one tick of the state machine, then records state and elapsedTicks for saving and
     * repaints. A new game falls from case 100 into 107; every other case ends with break. Each
     * timed screen waits for deadline, and both tally states first turn the remaining time and
     * flags into score, one step per tick.
     */
    public void onIdle() {
        switch (this.state) {
            case 100: {
                // Images are released before startLevel, so levelImage is reallocated with less
                // memory in use.
                this.frameImage = null;
                this.backBuffer = null;
                this.levelImage = null;
                this.levelGraphics = null;
                System.gc();
                if (this.canContinue) {
                    this.startLevel(true);
                    this.preloadSprites();
                    if (this.savedState > 100) {
                        this.state = this.savedState;
                        this.elapsedTicks = this.savedSubState;
                        // The show methods overwrite deadline, so the value rebuilt by readState
                        // is kept here and put back afterwards.
                        final long savedDeadline = this.deadline;
                        if (this.state == 105) {
                            this.showLevelIntro();
                        }
                        else if (this.state == 106) {
                            this.showLevelFailed();
                        }
                        else if (this.state == 103) {
                            this.showLevelComplete();
                        }
                        else if (this.state == 102) {
                            this.showResults();
                        }
                        else {
                            // Any other saved state, such as 101 or 104, resumes behind a message
                            // whose soft-key answer comes back through onAction.
                            this.showMessage(Localizer.getString(26), Localizer.getString(4));
                        }
                        this.deadline = savedDeadline;
                        break;
                    }
                    // A saved state of 100 or below also resumes into play behind the same
                    // message.
                    this.state = 101;
                    this.showMessage(Localizer.getString(26), Localizer.getString(4));
                    break;
                }
                else {
                    // New game: three lives, no score, level 1, then the load in case 107.
                    this.lives = 3;
                    this.score = 0;
                    this.levelNumber = 1;
                    this.state = 107;
                }
            }
            // a new game falls through to start the first level
            case 107: {
                this.startLevel(false);
                this.canContinue = true;
                this.preloadSprites();
                this.state = 105;
                this.showLevelIntro();
                break;
            }
            case 101: {
                try {
                    // timeLeft drops by one each time another second of elapsedTime has passed.
                    if (this.messageTimer < this.elapsedTime()) {
                        --this.timeLeft;
                        this.messageTimer = this.elapsedTime() + 1000L;
                    }
                    this.updateGame();
                    break;
                }
                catch (Throwable t) {
                    this.state = 102;
                    this.showResults();
                    break;
                }
            }
            case 102: {
                this.effects.update();
                // The tally has three steps. Ten units of remaining time are paid per tick, and
                // starsCollected is held at 0 meanwhile, so the flag count starts fresh
                // afterwards. Then one flag is paid per tick through collectStar, which sets the
                // final 5-second deadline. endGame follows once that deadline passes.
                if (this.raft.lastTime > 0L) {
                    this.convertTimeToScore();
                    this.starsCollected = 0;
                    break;
                }
                if (this.starsCollected < this.totalStars) {
                    this.collectStar();
                    break;
                }
                if (this.elapsedTime() > this.deadline) {
                    this.canContinue = false;
                    this.endGame();
                    break;
                }
                break;
            }
            case 103: {
                if (this.elapsedTime() > this.deadline) {
                    this.canContinue = false;
                    this.endGame();
                    break;
                }
                break;
            }
            case 104: {
                try {
                    // elapsedTicks is the dying countdown, and the game keeps updating until it
                    // drops below zero.
                    if (--this.elapsedTicks < 0) {
                        --this.lives;
                        // When lives fall below zero the run ends: remaining time is zeroed, and
                        // the submitted score adds the flag bonuses directly, e.g. stageStars {2,
                        // 1, 0} adds 2 * 100 + 1 * 200 = 400.
                        if (this.lives < 0) {
                            this.raft.lastTime = 0L;
                            this.highScoreReached = this.submitScore(this.score + this.stageStars[0] * 100 + this.stageStars[1] * 200 + this.stageStars[2] * 400);
                            this.state = 102;
                            this.showResults();
                            break;
                        }
                        // Otherwise the raft respawns at the checkpoint with restarting set, and
                        // play continues.
                        this.restarting = true;
                        this.raft.mode = 0;
                        this.raft.sliding = false;
                        this.raft.frame = 0;
                        this.raft.posX = this.checkpointX;
                        this.raft.posY = this.checkpointY;
                        this.raft.heading = 128;
                        this.state = 101;
                        break;
                    }
                    else {
                        this.updateGame();
                        break;
                    }
                }
                catch (Throwable t) {
                    this.state = 102;
                    this.showResults();
                    break;
                }
            }
            case 105: {
                this.effects.update();
                // When the intro ends, play starts with 300 seconds and empty flag counts.
                if (this.deadline < this.elapsedTime()) {
                    this.effects.deferred.removeAllElements();
                    this.state = 101;
                    this.timeLeft = 300;
                    this.messageTimer = this.elapsedTime();
                    this.stageStars[2] = 0;
                    this.stageStars[1] = 0;
                    this.stageStars[0] = 0;
                    this.totalStars = 0;
                    this.starsCollected = 0;
                    break;
                }
                break;
            }
            case 106: {
                this.effects.update();
                if (this.raft.lastTime > 0L) {
                    this.convertTimeToScore();
                    this.starsCollected = 0;
                    break;
                }
                if (this.starsCollected < this.totalStars) {
                    this.collectStar();
                    break;
                }
                if (this.elapsedTime() > this.deadline) {
                    this.effects.deferred.removeAllElements();
                    // Passing level 6, the last entry of levelTextIds, ends the game in state 103;
                    // otherwise the next level is loaded through state 107.
                    if (++this.levelNumber > 6) {
                        this.state = 103;
                        this.highScoreReached = this.submitScore(this.score);
                        this.showLevelComplete();
                        break;
                    }
                    // clearObjects runs before level is nulled because it writes into level.data.
                    this.clearObjects();
                    this.level = null;
                    this.releaseSprites();
                    this.state = 107;
                    break;
                }
                break;
            }
        }
        // After a soft-key pause, onAction has already stored the state from before the pause;
        // skipping this copy once keeps it from becoming 10.
        if (this.ignoreNextState) {
            this.ignoreNextState = false;
        }
        else {
            this.savedState = this.state;
        }
        this.savedSubState = this.elapsedTicks;
        this.repaintView();
    }
    
    /**
     * Frees the level, the buffer image and the sprites, then switches to state 10 with
     * elapsedTicks reset; clearObjects must run while level is still set.
     */
    void endGame() {
        this.effects.deferred.removeAllElements();
        this.levelImage = null;
        this.levelGraphics = null;
        this.clearObjects();
        this.level = null;
        this.releaseSprites();
        System.gc();
        this.state = 10;
        this.elapsedTicks = 0;
    }
    
    /**
     * Adds the bonus for the next flag in the tally. Indices below stageStars[0] pay 100, the next
     * stageStars[1] pay 200, and the rest pay 400. With stageStars {2, 1, 3}, flags 0 and 1 give
     * 100, flag 2 gives 200 and flags 3 to 5 give 400, 1600 in all. Reaching totalStars clamps the
     * count and starts the final 5-second deadline.
     */
    void collectStar() {
        if (this.starsCollected < this.totalStars) {
            if (this.starsCollected < this.stageStars[0]) {
                this.score += 100;
            }
            else if (this.starsCollected < this.stageStars[0] + this.stageStars[1]) {
                this.score += 200;
            }
            else {
                this.score += 400;
            }
        }
        if (++this.starsCollected >= this.totalStars) {
            this.starsCollected = this.totalStars;
            this.deadline = this.elapsedTime() + 5000L;
        }
    }
    
    /**
     * Moves up to 10 units of raft.lastTime into the score per call at 10 points each, and pays a
     * remainder below 10 in one step. For lastTime 23, two calls add 100 each and a third adds 30,
     * 230 in all.
     */
    void convertTimeToScore() {
        if (this.raft.lastTime >= 10L) {
            this.raft.lastTime -= 10L;
            this.score += 100;
        }
        else if (this.raft.lastTime > 0L) {
            this.score += (int)(this.raft.lastTime * 10L);
            this.raft.lastTime = 0L;
        }
    }
    
    /**
     * One play tick. The raft moves and runs its tile, object and tile-effect passes in a fixed
     * order, then effects update, the checkpoint may be promoted and the camera follows. After
     * that the buffer is kept in step, off-window actors are culled and a pending life bonus is
     * paid. It is synchronized with paintScene, so a frame never sees a half-updated camera or
     * buffer. oldCameraTile tells whether the camera crossed a tile row during this tick.
     */
    synchronized void updateGame() throws Exception {
        final int oldCameraTile = (this.cameraY >> 6) / 16;
        final int oldTileColumn = this.tileColumn;
        final int oldRaftTileY = this.raft.posY >> 13;
        this.raft.update();
        this.raft.collideWithTiles();
        this.raft.checkCollisions(this.staticObjects);
        this.raft.checkCollisions(this.movingObjects);
        this.raft.checkTileEffects();
        this.effects.update();
        // The pending target becomes the respawn point once the raft has moved down to its row.
        if ((this.targetX != this.checkpointX || this.targetY != this.checkpointY) && this.raft.posY >= this.targetY) {
            this.checkpointX = this.targetX;
            this.checkpointY = this.targetY;
        }
        // keep the raft within 21 pixels of the vertical screen centre
        final int screenY = this.raft.posY - this.cameraY >> 6;
        // On a 128-pixel-high screen the centre is 64; a raft at screen y 90 is 26 off, so the
        // camera moves to put it at 85, cameraY = posY - (85 << 6).
        if (Math.abs(screenY - (RiverMidlet.screenHeight >> 1)) > 21) {
            int targetScreenY = RiverMidlet.screenHeight >> 1;
            if (screenY > RiverMidlet.screenHeight >> 1) {
                targetScreenY += 21;
            }
            else {
                targetScreenY -= 21;
            }
            int newCameraY = this.raft.posY - (targetScreenY << 6);
            if (newCameraY < 0) {
                newCameraY = 0;
            }
            // Clamped to the first row of the last 8-row block, (height - 1) << 13. Line 543 then
            // lowers this by one more pixel through maxCameraY.
            if (newCameraY > this.level.height - 1 << 13) {
                newCameraY = this.level.height - 1 << 13;
            }
            this.cameraY = newCameraY;
        }
        // Applied even when the raft stayed in the dead zone, so a reset or restored cameraY also
        // respects the limit.
        this.cameraY = Math.min(this.maxCameraY, this.cameraY);
        final int newTileColumn = this.raft.posX >> 13;
        // Entering another block column replaces the whole buffer, since only one column's 8 tiles
        // are kept.
        if (newTileColumn != this.tileColumn) {
            this.cameraOriginX = newTileColumn << 13;
            this.tileColumn = newTileColumn;
            this.clearObjects();
            this.redrawLevelImage();
        }
        else {
            final int currentCameraTile = (this.cameraY >> 6) / 16;
            if (oldCameraTile != currentCameraTile) {
                // A jump of more than one tile row can't be patched with a single strip, so the
                // whole buffer is redrawn.
                if (oldCameraTile != currentCameraTile - 1 && oldCameraTile != currentCameraTile + 1) {
                    this.redrawLevelImage();
                }
                else {
                    // scrolled by one row: redraw only the newly exposed strip of the ring buffer
                    int strip;
                    int stripY;
                    // Scrolling down, the buffer top advances one row, and the new bottom row
                    // currentCameraTile + visibleColumns goes visibleColumns rows below it. With a
                    // 144-pixel buffer and visibleColumns 8, scrollY 128 wraps to 0 and the row is
                    // drawn at y 128.
                    if (currentCameraTile > oldCameraTile) {
                        this.scrollY += 16;
                        if (this.scrollY >= this.levelImage.getHeight()) {
                            this.scrollY = 0;
                        }
                        strip = currentCameraTile + this.visibleColumns;
                        stripY = this.visibleColumns * 16;
                    }
                    else {
                        // Scrolling up, the buffer top steps back one row, wrapping to height -
                        // 16, and the new top row currentCameraTile is drawn there.
                        this.scrollY -= 16;
                        if (this.scrollY < 0) {
                            this.scrollY = this.levelImage.getHeight() - 16;
                        }
                        strip = currentCameraTile;
                        stripY = 0;
                    }
                    stripY += this.scrollY;
                    if (stripY >= this.levelImage.getHeight()) {
                        stripY -= this.levelImage.getHeight();
                    }
                    // The strip is cleared to water first, so no pixels of the row it held before
                    // remain where a tile leaves gaps.
                    this.levelGraphics.setColor(RiverMidlet.waterColor);
                    this.levelGraphics.setClip(0, stripY, this.levelImage.getWidth(), 16);
                    this.levelGraphics.fillRect(0, stripY, this.levelImage.getWidth(), 16);
                    int index = this.level.indexOf(this.tileColumn * 8, strip);
                    final int underTile = this.level.tileAt(this.tileColumn * 8, strip);
                    int stripX = 0;
                    boolean spawnedObjects = false;
                    for (int col = 0; col < 8; ++col) {
                        final byte tileId = this.level.tileIds[index];
                        // Tile actors are offered for every tile of the new row, water tiles
                        // included.
                        spawnedObjects = this.spawnTileObjects(col + this.tileColumn * 8, strip);
                        // A negative tile id is drawn as plain water.
                        if (tileId < 0) {
                            this.levelGraphics.setClip(stripX, stripY, 16, 16);
                            this.levelGraphics.setColor(RiverMidlet.waterColor);
                            this.levelGraphics.fillRect(stripX, stripY, 16, 16);
                        }
                        else {
                            final byte flags = TileMap.getPackedValue(this.level.tileGraphics, index);
                            // Tile flag bit 1 selects the horizontal flip and bit 0 the vertical flip
                            // passed to drawTile.
                            RiverMidlet.drawTile(this.levelGraphics, "wara.worldtiles", stripX, stripY, 16, 16, tileId, Graphics.TOP | Graphics.LEFT, (((flags & 0x2) != 0x0) ? DirectGraphics.FLIP_HORIZONTAL : 0) | (((flags & 0x1) != 0x0) ? DirectGraphics.FLIP_VERTICAL : 0));
                        }
                        stripX += 16;
                        ++index;
                    }
                    // Record objects of this block are spawned only for the new row.
                    spawnedObjects |= this.spawnColumnObjects(underTile, strip);
                    if (spawnedObjects) {
                        System.gc();
                    }
                }
            }
        }
        // removeOffscreen also advances each actor it keeps, through Actor.update.
        this.removeOffscreen(this.staticObjects);
        this.removeOffscreen(this.movingObjects);
        this.removePassedEffects();
        if (this.lifeBonusGiven) {
            // Adding and then capping means a bonus at full lives changes nothing.
            if (++this.lives > 3) {
                this.lives = 3;
            }
            this.lifeBonusGiven = false;
        }
        if (this.backBuffer != null) {
            this.paintScene(this.backBuffer);
        }
    }
    
    /**
     * The soft keys answer an open message (left 101, right 10) or else pause to state 10.
     * Any other key reaches the raft only while no message is shown.
     */
    public void onAction(final int keyCode) {
        if (keyCode == FullCanvas.KEY_SOFTKEY1 || keyCode == FullCanvas.KEY_SOFTKEY2) {
            if (this.messageState != 0) {
                this.setResult((keyCode == FullCanvas.KEY_SOFTKEY1) ? 101 : 10);
            }
            else {
                // The pause runs under the instance lock, so updateGame and paintScene can't run
                // between the state change and its bookkeeping.
                synchronized (this) {
                    this.elapsedTicks = 0;
                    this.savedState = this.state;
                    this.ignoreNextState = true;
                    this.state = 10;
                }
            }
            return;
        }
        if (this.messageState != 0) {
            return;
        }
        this.raft.keyPressed(keyCode);
    }
    
    public void onActive(final int keyCode) {
        this.raft.keyReleased(keyCode);
    }
    
    /**
     * Resets the spawned flag at record offset + 1 for each actor made from an object record, then
     * empties both lists. flashTimer holds that offset, or -1 for tile actors. Once its flag is
     * reset, a record spawns again when its row is redrawn. level must still be set when this
     * runs.
     */
    void clearObjects() {
        for (int i = 0; i < this.staticObjects.size(); ++i) {
            if (((Actor) this.staticObjects.elementAt(i)).flashTimer >= 0) {
                this.level.data[((Actor) this.staticObjects.elementAt(i)).flashTimer + 1] = 0;
            }
        }
        for (int i = 0; i < this.movingObjects.size(); ++i) {
            if (((Actor) this.movingObjects.elementAt(i)).flashTimer >= 0) {
                this.level.data[((Actor) this.movingObjects.elementAt(i)).flashTimer + 1] = 0;
            }
        }
        this.staticObjects.removeAllElements();
        this.movingObjects.removeAllElements();
    }
    
    /**
     * Drops actors whose tileY is above the camera's top tile row or more than visibleColumns rows
     * below it, and actors whose update returns false. Because of the short-circuit, update runs
     * only for actors still in the window. A removed record actor has its spawned flag cleared,
     * and the index steps back so the element shifted into its place is not skipped.
     */
    void removeOffscreen(final Vector list) {
        final int currentCameraTile = (this.cameraY >> 6) / 16;
        boolean removed = false;
        for (int i = 0; i < list.size(); ++i) {
            final Actor actor = (Actor) list.elementAt(i);
            if (actor.tileY < currentCameraTile || actor.tileY > currentCameraTile + this.visibleColumns || !actor.update()) {
                if (actor.flashTimer >= 0) {
                    this.level.data[actor.flashTimer + 1] = 0;
                }
                list.removeElementAt(i);
                --i;
                removed = true;
            }
        }
        if (removed) {
            System.gc();
        }
    }
    
    /**
     * Draws every actor in list order, then resets the clip with setClipCentered for the next
     * drawing step.
     */
    void drawObjects(final Graphics g, final Vector list) {
        for (int i = 0; i < list.size(); ++i) {
            ((Actor) list.elementAt(i)).draw(g);
        }
        this.setClipCentered(g);
    }
    
    /**
     * Drops queued markers whose tile row y is above the camera's top tile row, stepping the index
     * back after each removal.
     */
    void removePassedEffects() {
        final int cameraLine = this.cameraY >> 6;
        final int tileY = cameraLine / 16;
        final int pixelY = cameraLine % 16;
        boolean removed = false;
        for (int i = 0; i < this.effects.deferred.size(); ++i) {
            if (((Marker) this.effects.deferred.elementAt(i)).y < tileY) {
                this.effects.deferred.removeElementAt(i);
                --i;
                removed = true;
            }
        }
        if (removed) {
            System.gc();
        }
    }
    
    /**
     * Repaints the whole buffer from the camera's top tile row: 9 rows of the current column's 8
     * tiles, with scrollY reset to 0. Tile actors are spawned for each tile, and record actors are
     * spawned per block. clearObjects runs first, so every visible actor is created anew.
     */
    void redrawLevelImage() {
        final int screenTileY = (this.cameraY >> 6) / 16;
        int index = this.level.indexOf(this.tileColumn * 8, screenTileY);
        int underTile = this.level.tileAt(this.tileColumn * 8, screenTileY);
        int pixelX = 0;
        int pixelY = 0;
        this.clearObjects();
        System.gc();
        this.scrollY = 0;
        // Last tile row of the block holding the top row; top row 13 gives (1 + 1) * 8 - 1 = 15.
        // Once drawing passes that row, the rows belong to the next block. The records of the
        // block just passed are then spawned, and underTile moves on. Repeat calls for a block
        // skip records already flagged as spawned.
        final int leftTile = (screenTileY / 8 + 1) * 8 - 1;
        int rowIncrement = index;
        for (int line = 0; line < 9; ++line) {
            pixelX = 0;
            for (int col = 0; col < 8; ++col) {
                final byte tileId = this.level.tileIds[index];
                this.spawnTileObjects(this.tileColumn * 8 + col, screenTileY + line);
                System.gc();
                if (tileId < 0) {
                    this.levelGraphics.setClip(pixelX, pixelY, 16, 16);
                    this.levelGraphics.setColor(RiverMidlet.waterColor);
                    this.levelGraphics.fillRect(pixelX, pixelY, 16, 16);
                }
                else {
                    final byte flags = TileMap.getPackedValue(this.level.tileGraphics, index);
                    RiverMidlet.drawTile(this.levelGraphics, "wara.worldtiles", pixelX, pixelY, 16, 16, tileId, Graphics.TOP | Graphics.LEFT, (((flags & 0x2) != 0x0) ? DirectGraphics.FLIP_HORIZONTAL : 0) | (((flags & 0x1) != 0x0) ? DirectGraphics.FLIP_VERTICAL : 0));
                }
                pixelX += 16;
                ++index;
            }
            // Map rows lie level.width * 8 tiles apart in tileIds.
            rowIncrement += this.level.width * 8;
            index = rowIncrement;
            if (screenTileY + line > leftTile) {
                this.spawnColumnObjects(underTile, -1);
                underTile = this.level.tileAt(this.tileColumn * 8, screenTileY + line);
            }
            pixelY += 16;
        }
        // Spawns every record of the block reached last, whatever its row.
        this.spawnColumnObjects(underTile, -1);
        System.gc();
    }
    
    /**
     * Offers the tile's id to spawnObject for staticObjects and its attribute for movingObjects,
     * and returns true if either made something.
     */
    boolean spawnTileObjects(final int tileX, final int tileY) {
        boolean spawnedObjects = false;
        final int index = this.level.indexOf(tileX, tileY);
        spawnedObjects |= this.spawnObject(tileX, tileY, this.level.tileIds[index], this.staticObjects, -1);
        spawnedObjects |= this.spawnObject(tileX, tileY, this.level.tileAttrs[index], this.movingObjects, -1);
        return spawnedObjects;
    }
    
    /**
     * line is a group index into level.indices, and a negative one means no records. The location
     * byte holds the tile x within the block in bits 3 to 5 and y in bits 0 to 2. Both are offset
     * by the block column and row stored at groupOffset + 2 and + 3, so location 26 in block (1,
     * 4) is tile (11, 34). A tileY of -1 accepts every row.
     */
    boolean spawnColumnObjects(final int line, final int tileY) {
        boolean spawned = false;
        if (line >= 0) {
            // each object record is 7 bytes: type, spawned flag, packed location, then 4 parameters
            final int groupOffset = this.level.indices[line];
            int objectCount = this.level.data[groupOffset + 4];
            int objectOffset = groupOffset + 5;
            while (objectCount > 0) {
                if (this.level.data[objectOffset + 1] == 0) {
                    final byte location = this.level.data[objectOffset + 2];
                    final int tx = (location >> 3 & 0x7) + this.level.data[groupOffset + 2] * 8;
                    final int ty = (location & 0x7) + this.level.data[groupOffset + 3] * 8;
                    if ((tileY == -1 || ty == tileY) && this.spawnObject(tx, ty, this.level.data[objectOffset], this.movingObjects, objectOffset)) {
                        this.level.data[objectOffset + 1] = 1;
                        spawned = true;
                    }
                }
                --objectCount;
                objectOffset += 7;
            }
        }
        return spawned;
    }
    
    /**
     * Creates what one object type code stands for and adds it to list. offset is the record's
     * start in level.data, or -1 for tile objects, and is kept in flashTimer. It returns false
     * only for codes it doesn't handle. Codes 12, 100 and 102 return true even when no actor is
     * added to list, which still marks a record spawned.
     */
    boolean spawnObject(final int tileX, final int tileY, final int type, final Vector list, final int offset) {
        boolean objectCreated = true;
        switch (type) {
            case 6:
            case 13:
            case 20: {
                final Actor actor = new Actor();
                actor.place(0, tileX, tileY);
                actor.flashTimer = offset;
                actor.frame = 0;
                list.addElement(actor);
                if (offset >= 0) {
                    // The four record parameters are packed big-endian: bytes 1, 2, 3 and 4 give
                    // 0x01020304.
                    actor.packedState = (this.level.data[offset + 3] << 24 | (this.level.data[offset + 4] & 0xFF) << 16 | (this.level.data[offset + 5] & 0xFF) << 8 | (this.level.data[offset + 6] & 0xFF) << 0);
                    break;
                }
                break;
            }
            case 2:
            case 9:
            case 16: {
                final Actor actor = new Actor();
                actor.place(7, tileX, tileY);
                actor.frame = 0;
                actor.flashTimer = offset;
                actor.packedState = (type & 0xFF) << 24;
                list.addElement(actor);
                break;
            }
            case 12: {
                final Marker marker = new Marker();
                marker.x = tileX;
                marker.y = tileY;
                marker.type = 4;
                marker.active = false;
                this.effects.deferred.addElement(marker);
                break;
            }
            case 27: {
                final Actor actor = new Actor();
                actor.place(4, tileX, tileY);
                actor.frame = 0;
                actor.animTimer = 0;
                actor.flashTimer = offset;
                // A tile graphics value of 0 gives direction 1 and anything else -1, so the top
                // byte of packedState is 0x01 or 0xFF.
                final int attr = TileMap.getPackedValue(this.level.tileGraphics, this.level.indexOf(tileX, tileY));
                final int direction = (attr == 0) ? 1 : -1;
                actor.packedState = (direction & 0xFF) << 24 | (Actor.turnRate * direction & 0xFF) << 16 | (Actor.frameDelay & 0xFF) << 8;
                list.addElement(actor);
                break;
            }
            case 25: {
                final Actor actor = new Actor();
                actor.place(1, tileX, tileY);
                actor.frame = 0;
                actor.animTimer = 0;
                actor.flashTimer = offset;
                final int attr = TileMap.getPackedValue(this.level.tileGraphics, this.level.indexOf(tileX, tileY));
                final int direction = (attr == 0) ? 1 : -1;
                actor.packedState = (direction & 0xFF) << 24 | (Actor.maxSpeed * direction & 0xFF) << 16 | (Actor.initialState & 0xFF) << 8;
                list.addElement(actor);
                break;
            }
            case 100: {
                // The actor appears only when the record's first parameter is 0; its frame is the
                // second parameter minus 1.
                if (this.level.data[offset + 3] == 0) {
                    final Actor actor = new Actor();
                    actor.place(5, tileX, tileY);
                    actor.flashTimer = offset;
                    actor.frame = this.level.data[offset + 4] - 1;
                    list.addElement(actor);
                    break;
                }
                break;
            }
            case 101: {
                final Actor actor = new Actor();
                actor.place(6, tileX, tileY);
                actor.flashTimer = offset;
                // The first parameter is added to the block's first tile column (tileX & ~7) and
                // shifted up 8 bits. The second is added to the block's first row and ORed with
                // the third and fourth parameters into the low bits.
                actor.packedState = (((tileX & 0xFFFFFFF8) + this.level.data[offset + 3]) << 8 | (((tileY & 0xFFFFFFF8) + this.level.data[offset + 4]) | this.level.data[offset + 5] | this.level.data[offset + 6]));
                list.addElement(actor);
                break;
            }
            case 102: {
                // No actor is made: the tile's top-left corner in 1/64 pixel becomes the pending
                // checkpoint. No actor holds this offset, so neither clearObjects nor
                // removeOffscreen resets the record's spawned flag.
                this.targetX = tileX * 16 << 6;
                this.targetY = tileY * 16 << 6;
                break;
            }
            default: {
                objectCreated = false;
                break;
            }
        }
        return objectCreated;
    }
    
    public static int gridToPixel(final int location) {
        // Location 0x35 gives 3 * 47 + 32 = 173.
        return (location >> 4) * RiverMidlet.pixelScale + RiverMidlet.pixelBase;
    }
    
    /**
     * Restores the run in exactly the field order writeState wrote it, after checking the -6
     * marker; any other marker clears canContinue and reads nothing more. The raft's last position
     * is set to the loaded one, and the pending target is reset to the checkpoint. deadline is
     * rebuilt from the stored remaining milliseconds, and totalStars is recomputed as the sum of
     * the three stage counts. The actor pairs wait in savedObjectData for startLevel.
     */
    public void readState(final DataInputStream input) throws Exception {
        if (input.readShort() != -6) {
            this.canContinue = false;
            return;
        }
        this.canContinue = input.readBoolean();
        this.savedState = input.readInt();
        this.savedSubState = input.readInt();
        this.levelNumber = input.readInt();
        this.lives = input.readShort();
        this.score = input.readInt();
        this.restarting = input.readBoolean();
        this.raft.posX = input.readInt();
        this.raft.posY = input.readInt();
        this.raft.velX = input.readInt();
        this.raft.velY = input.readInt();
        this.raft.pushX = input.readInt();
        this.raft.pushY = input.readInt();
        this.raft.heading = input.readInt();
        this.raft.mode = input.readInt();
        this.raft.savedState = input.readInt();
        this.raft.frame = input.readInt();
        this.raft.targetX = input.readInt();
        this.raft.targetY = input.readInt();
        this.raft.lastX = this.raft.posX;
        this.raft.lastY = this.raft.posY;
        this.cameraOriginX = input.readInt();
        this.cameraY = input.readInt();
        this.tileColumn = input.readInt();
        this.checkpointX = input.readInt();
        this.checkpointY = input.readInt();
        this.targetX = this.checkpointX;
        this.targetY = this.checkpointY;
        this.timeLeft = input.readInt();
        this.raft.lastTime = input.readInt();
        this.deadline = this.elapsedTime() + input.readInt();
        this.starsCollected = input.readShort();
        this.totalStars = 0;
        for (int i = 0; i < 3; ++i) {
            this.totalStars += (this.stageStars[i] = input.readShort());
        }
        this.removedIndices = new Vector();
        final int length = input.readInt();
        for (int i = 0; i < length; ++i) {
            this.removedIndices.addElement(new Integer(input.readInt()));
        }
        final byte objectCount = input.readByte();
        this.savedObjectData = new int[objectCount * 2];
        for (int i = 0; i < objectCount; ++i) {
            this.savedObjectData[i * 2] = input.readInt();
            this.savedObjectData[i * 2 + 1] = input.readInt();
        }
    }
    
    /**
     * Field order and widths must stay in step with readState. deadline is stored relative to
     * elapsedTime, and readState adds it back to the current clock. Actor data comes from live
     * actors of type 1 or 4, or from savedObjectData unchanged if startLevel has not yet applied
     * it.
     */
    public void writeState(final DataOutputStream output) throws Exception {
        output.writeShort(-6);
        output.writeBoolean(this.canContinue);
        output.writeInt(this.savedState);
        output.writeInt(this.savedSubState);
        output.writeInt(this.levelNumber);
        output.writeShort(this.lives);
        output.writeInt(this.score);
        output.writeBoolean(this.restarting);
        output.writeInt(this.raft.posX);
        output.writeInt(this.raft.posY);
        output.writeInt(this.raft.velX);
        output.writeInt(this.raft.velY);
        output.writeInt(this.raft.pushX);
        output.writeInt(this.raft.pushY);
        output.writeInt(this.raft.heading);
        output.writeInt(this.raft.mode);
        output.writeInt(this.raft.savedState);
        output.writeInt(this.raft.frame);
        output.writeInt(this.raft.targetX);
        output.writeInt(this.raft.targetY);
        output.writeInt(this.cameraOriginX);
        output.writeInt(this.cameraY);
        output.writeInt(this.tileColumn);
        output.writeInt(this.checkpointX);
        output.writeInt(this.checkpointY);
        output.writeInt(this.timeLeft);
        output.writeInt((int)this.raft.lastTime);
        output.writeInt((int)(this.deadline - this.elapsedTime()));
        output.writeShort(this.starsCollected);
        for (int i = 0; i < 3; ++i) {
            output.writeShort(this.stageStars[i]);
        }
        output.writeInt(this.removedIndices.size());
        for (int i = 0; i < this.removedIndices.size(); ++i) {
            output.writeInt((Integer) this.removedIndices.elementAt(i));
        }
        if (this.savedObjectData == null) {
            // The pair count is written as a single byte ahead of the pairs.
            output.writeByte(this.countCollectibles(this.staticObjects) + this.countCollectibles(this.movingObjects));
            this.writeObjects(output, this.staticObjects);
            this.writeObjects(output, this.movingObjects);
        }
        else {
            output.writeByte(this.savedObjectData.length / 2);
            for (int i = 0; i < this.savedObjectData.length / 2; ++i) {
                output.writeInt(this.savedObjectData[i * 2]);
                output.writeInt(this.savedObjectData[i * 2 + 1]);
            }
        }
    }
    
    /**
     * Counts actors of type 1 or 4, the same test writeObjects uses, so the count byte matches the
     * pairs written.
     */
    private int countCollectibles(final Vector list) {
        final int count = list.size();
        int validCount = 0;
        for (int i = 0; i < count; ++i) {
            final Actor actor = (Actor) list.elementAt(i);
            if (actor.type == 1 || actor.type == 4) {
                ++validCount;
            }
        }
        return validCount;
    }
    
    private void writeObjects(final DataOutputStream output, final Vector list) throws Exception {
        final int count = list.size();
        for (int i = 0; i < count; ++i) {
            final Actor actor = (Actor) list.elementAt(i);
            if (actor.type == 1 || actor.type == 4) {
                output.writeInt(actor.posX);
                output.writeInt(actor.packedState);
            }
        }
    }
    
    /**
     * Draws frame id of a sheet laid out in rows of frameW by frameH cells, and returns without
     * drawing when the image isn't cached. The frame's column and row are remapped to where the
     * transform moves them. The clip is then narrowed to the target cell, and the whole image is
     * drawn shifted so that only that frame shows, after which the old clip is restored. A
     * 112-pixel-wide sheet of 16-pixel frames has 7 per row, so id 9 is column 2, row 1, at source
     * (32, 16); a horizontal flip moves it to column 4.
     */
    public static void drawTile(final Graphics g, final String imageName, int x, int y, int frameW, int frameH, int id, final int anchor, final int transform) {
        final Image image = (Image)NGameMidlet.imageCache.get(imageName);
        if (image == null) {
            return;
        }
        int frameCountX = image.getWidth() / frameW;
        // A frame wider than the image still counts as one column.
        if (frameCountX < 1) {
            frameCountX = 1;
        }
        int tileX = id % frameCountX;
        int tileY = id / frameCountX;
        // rotation is handled here, the flip bits below
        switch (transform & ~(DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL)) {
            case DirectGraphics.ROTATE_90: {
                final int rotatedX = tileY;
                final int rotatedY = frameCountX - 1 - tileX;
                tileX = rotatedX;
                tileY = rotatedY;
                final int tmp = frameW;
                frameW = frameH;
                frameH = tmp;
                frameCountX = image.getHeight() / frameW;
                break;
            }
            case DirectGraphics.ROTATE_180: {
                tileX = frameCountX - 1 - tileX;
                tileY = image.getHeight() / frameH - 1 - tileY;
                break;
            }
            case DirectGraphics.ROTATE_270: {
                final int rotatedX = image.getHeight() / frameH - 1 - tileY;
                final int rotatedY = tileX;
                tileX = rotatedX;
                tileY = rotatedY;
                final int tmp2 = frameW;
                frameW = frameH;
                frameH = tmp2;
                frameCountX = image.getHeight() / frameW;
                break;
            }
        }
        if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0x0) {
            tileX = frameCountX - 1 - tileX;
        }
        if ((transform & DirectGraphics.FLIP_VERTICAL) != 0x0) {
            tileY = image.getHeight() / frameH - 1 - tileY;
        }
        final int srcX = tileX * frameW;
        final int srcY = tileY * frameH;
        final int lastClipX = g.getClipX();
        final int lastClipY = g.getClipY();
        final int lastClipW = g.getClipWidth();
        final int lastClipH = g.getClipHeight();
        // Without RIGHT, HCENTER, BOTTOM or VCENTER in the anchor, x and y stay the top-left
        // corner.
        if ((anchor & Graphics.RIGHT) != 0x0) {
            x -= frameW;
        }
        else if ((anchor & Graphics.HCENTER) != 0x0) {
            x -= frameW >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0x0) {
            y -= frameH;
        }
        else if ((anchor & Graphics.VCENTER) != 0x0) {
            y -= frameH >> 1;
        }
        g.setClip(x, y, frameW, frameH);
        DirectUtils.getDirectGraphics(g).drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT, transform);
        g.setClip(lastClipX, lastClipY, lastClipW, lastClipH);
    }
    
    public static void drawTile(final Graphics g, final String imageName, final int x, final int y, final int frameW, final int frameH, final int id, final int anchor) {
        drawTile(g, imageName, x, y, frameW, frameH, id, anchor, 0);
    }
    
    /**
     * Back returns to the menu and drops the help and info forms; playCommand quits. After the
     * index shift, menu choices are -1 continue, 0 new game, 1 scores, 2 help and 3 quit.
     */
    public void commandAction(final Command c, final Displayable d) {
        if (c == RiverMidlet.backCommand) {
            RiverMidlet.display.setCurrent(this.menuList);
            RiverMidlet.helpForm = null;
            RiverMidlet.infoForm = null;
        }
        else if (c == RiverMidlet.playCommand) {
            this.quitGame();
        }
        else if (d == this.menuList && c == List.SELECT_COMMAND) {
            int selected = this.menuList.getSelectedIndex();
            if (selected < 0) {
                return;
            }
            // the "continue" entry is only present when a saved game exists
            if (this.canContinue) {
                --selected;
            }
            switch (selected) {
                case -1: {
                    // Continue loads the saved state, so state 100 takes its resume branch when
                    // canContinue was read back as true.
                    this.loadGameState();
                    this.state = 100;
                    RiverMidlet.display.setCurrent(this.canvas);
                    this.setPaused(false);
                    break;
                }
                case 0: {
                    // canContinue false makes state 100 start a new game, and emptying
                    // removedIndices keeps old offsets out of loadLevel.
                    this.canContinue = false;
                    this.state = 100;
                    RiverMidlet.display.setCurrent(this.canvas);
                    this.setPaused(false);
                    this.removedIndices = new Vector();
                    break;
                }
                case 1: {
                    this.showScores(this.getStartText());
                    break;
                }
                case 2: {
                    this.showHelp();
                    break;
                }
                case 3: {
                    this.quitGame();
                    break;
                }
            }
        }
    }
    
    protected String getMenuTitle() {
        return Localizer.getString(0);
    }
    
    protected String getPlayLabel() {
        return Localizer.getString(10);
    }
    
    /**
     * Each insert goes to index 0, so the final order is strings 17, 13 and 15, with string 8
     * above them when a saved game exists; commandAction's index shift relies on this order.
     */
    protected void initGame() {
        while (this.menuList.size() != 0) {
            this.menuList.delete(0);
        }
        this.menuList.insert(0, Localizer.getString(15), null);
        this.menuList.insert(0, Localizer.getString(13), null);
        this.menuList.insert(0, Localizer.getString(17), null);
        if (this.canContinue) {
            this.menuList.insert(0, Localizer.getString(8), null);
        }
    }
    
    protected String getStartText() {
        return Localizer.getString(9);
    }
    
    protected String getHelpTitle() {
        return Localizer.getString(16);
    }
    
    protected String getHelpText() {
        // Key names fill the placeholders of string 1 in the order LEFT, RIGHT, DOWN, GAME_A, UP,
        // FIRE.
        final String[] args = { this.canvas.getKeyName(this.canvas.getKeyCode(Canvas.LEFT)), this.canvas.getKeyName(this.canvas.getKeyCode(Canvas.RIGHT)), this.canvas.getKeyName(this.canvas.getKeyCode(Canvas.DOWN)), this.canvas.getKeyName(this.canvas.getKeyCode(Canvas.GAME_A)), this.canvas.getKeyName(this.canvas.getKeyCode(Canvas.UP)), this.canvas.getKeyName(this.canvas.getKeyCode(Canvas.FIRE)) };
        return Localizer.getFormattedString(1, args);
    }
    
    protected String getBackLabel() {
        return Localizer.getString(4);
    }
    
    protected String getScoresTitle() {
        return Localizer.getString(14);
    }
    
    /**
     * timeLeft is in milliseconds, with 300000 filling the bar. The red bar is up to 60 pixels
     * wide and right-aligned at x + 60, so it shrinks from the left; at 150000 it is 30 pixels
     * wide, starting at x + 30.
     */
    public void drawTimeBar(final Graphics g, final long timeLeft, final int x, final int y) {
        g.setColor(16711680);
        g.fillRect(x + (int)(60L - 60L * timeLeft / 300000L), y, (int)(60L * timeLeft / 300000L), 5);
    }
    
    /**
     * Draws in centred coordinates, with the origin at the screen centre, as the -screenHeight / 2
     * offsets show. The play states draw, back to front, the buffer, static actors, effects, the
     * raft and moving actors, then lives and time; the other states draw the HUD screens.
     */
    public synchronized void paintScene(final Graphics g) {
        switch (this.state) {
            case 100: {
                fillBackground(g, RiverMidlet.waterColor);
                break;
            }
            case 101:
            case 104: {
                // The ring buffer is drawn twice, the second copy one image height lower, so the
                // rows wrapped past its bottom join up. (cameraY >> 6) % 16 is the scroll within a
                // tile, and screenHeight / 2 shifts into the centred coordinates.
                g.drawImage(this.levelImage, 0, -this.scrollY - RiverMidlet.screenHeight / 2 - (this.cameraY >> 6) % 16, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(this.levelImage, 0, this.levelImage.getHeight() - this.scrollY - RiverMidlet.screenHeight / 2 - (this.cameraY >> 6) % 16, Graphics.TOP | Graphics.HCENTER);
                this.drawObjects(g, this.staticObjects);
                this.effects.render(g);
                this.raft.paint(g);
                this.drawObjects(g, this.movingObjects);
                g.setGrayScale(0);
                int livesLeft = this.lives;
                while (livesLeft > 0) {
                    // Each life is drawn as raft frame 23, 12 pixels apart, from the top-left
                    // corner.
                    drawImageFrame(g, "wara.raft", -RiverMidlet.screenWidth / 2 + (livesLeft - 1) * 12, -RiverMidlet.screenHeight / 2 - 5, 24, 24, 23, Graphics.TOP | Graphics.LEFT);
                    --livesLeft;
                }
                this.drawTimeBar(g, this.timeLeft * 1000, RiverMidlet.screenWidth / 2 - this.halfWidth, -RiverMidlet.screenHeight / 2 + 3);
                break;
            }
            case 102: {
                this.drawHud(g);
                // The score sits three baselines below the centre, under the HUD text.
                g.drawString(Integer.toString(this.score), 0, 3 * g.getFont().getBaselinePosition(), Graphics.TOP | Graphics.HCENTER);
                this.drawFlags(g);
                break;
            }
            case 103: {
                this.drawHud(g);
                g.drawString(Integer.toString(this.score), 0, 3 * g.getFont().getBaselinePosition(), Graphics.TOP | Graphics.HCENTER);
                this.drawTimeBar(g, this.raft.lastTime * 1000L, RiverMidlet.screenWidth / 2 - this.halfWidth, 3 - RiverMidlet.screenHeight / 2);
                break;
            }
            case 105: {
                this.drawHud(g);
                break;
            }
            case 106: {
                this.drawHud(g);
                g.drawString(Integer.toString(this.score), 0, 2 * g.getFont().getBaselinePosition(), Graphics.TOP | Graphics.HCENTER);
                this.drawTimeBar(g, this.raft.lastTime * 1000L, RiverMidlet.screenWidth / 2 - this.halfWidth, 3 - RiverMidlet.screenHeight / 2);
                this.drawFlags(g);
                break;
            }
        }
    }
    
    /**
     * Lines are spaced two units apart, starting four units above the centre, where a unit is the
     * font baseline minus 3; with a baseline of 13 they sit at y -40, -20, 0 and 20.
     */
    void drawHud(final Graphics g) {
        final Font font = g.getFont();
        fillBackground(g, RiverMidlet.waterColor);
        this.effects.render(g);
        g.setColor(16777215);
        for (int i = 0; i < this.hudLines.length; ++i) {
            g.drawString(this.hudLines[i], 0, (i * 2 - 4) * (font.getBaselinePosition() - 3), Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * Draws one flag for each counted flag, 8 pixels apart, with each stage group on its own row
     * 10 pixels lower using that group's frame, and stops after starsCollected flags. With
     * stageStars {2, 1, 0} and starsCollected 3, row one gets two frame-0 flags and row two gets
     * one frame-1 flag.
     */
    void drawFlags(final Graphics g) {
        int i = 0;
        for (int stageNumber = 0; stageNumber < 3; ++stageNumber) {
            for (int flagNumber = 0; flagNumber < this.stageStars[stageNumber]; ++flagNumber, ++i) {
                if (i >= this.starsCollected) {
                    return;
                }
                drawImageFrame(g, "wara.flags", (flagNumber + 1) * 8 - RiverMidlet.screenWidth / 2, -RiverMidlet.screenHeight / 2 + 10 * (stageNumber + 1) + 6, 16, 16, stageNumber, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }
    
    /**
     * State is 10 after closing; elapsedTicks is reset only when the state changes here.
     */
    public void onClose() {
        super.onClose();
        if (this.state != 10) {
            this.elapsedTicks = 0;
            this.state = 10;
        }
    }
    
    /**
     * Replaces two colours in a cached image and caches the result under dstName, which may equal
     * srcName, as in startLevel. It works only for 16-bit native pixel formats. The two source
     * colours are first drawn into the 2 by 1 buffer to learn their native values. Then every
     * pixel of a w by h copy is compared, and matching pixels are repainted one at a time. A width
     * or height of 0 takes the source size, and 112 by 80 means 8960 pixel checks.
     */
    void createRecoloredImage(final String srcName, final int pixel1, final int pixel1B, final int pixel2, final int pixel2B, final String dstName, final int width, final int height) {
        final int format = DirectUtils.getDirectGraphics(this.bufferGraphics).getNativePixelFormat();
        if (format != DirectGraphics.TYPE_USHORT_1555_ARGB && format != DirectGraphics.TYPE_USHORT_444_RGB && format != DirectGraphics.TYPE_USHORT_4444_ARGB && format != DirectGraphics.TYPE_USHORT_555_RGB && format != DirectGraphics.TYPE_USHORT_565_RGB) {
            return;
        }
        // draw both source colours to learn their native pixel values
        this.bufferGraphics.setColor(pixel1);
        this.bufferGraphics.fillRect(0, 0, 1, 1);
        this.bufferGraphics.setColor(pixel2);
        this.bufferGraphics.fillRect(1, 0, 1, 1);
        final short[] colors = new short[2];
        DirectUtils.getDirectGraphics(this.bufferGraphics).getPixels(colors, 0, 2, 0, 0, 2, 1, format);
        for (int i = 0; i < colors.length; ++i) {
            if ((format == DirectGraphics.TYPE_USHORT_444_RGB || format == DirectGraphics.TYPE_USHORT_4444_ARGB) && colors[i] == 3221) {
                colors[i] = 3222;
            }
        }
        final Image src = (Image)NGameMidlet.imageCache.get(srcName);
        final int w = (width == 0) ? src.getWidth() : width;
        final int h = (height == 0) ? src.getHeight() : height;
        final Image dst = DirectUtils.createImage(w, h, 0);
        final Graphics g = dst.getGraphics();
        g.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
        final short[] pixels = new short[w * h];
        DirectUtils.getDirectGraphics(g).getPixels(pixels, 0, w, 0, 0, w, h, format);
        for (int j = 0; j < pixels.length; ++j) {
            if (pixels[j] == colors[0]) {
                g.setColor(pixel1B);
                g.fillRect(j % w, j / w, 1, 1);
            }
            else if (pixels[j] == colors[1]) {
                g.setColor(pixel2B);
                g.fillRect(j % w, j / w, 1, 1);
            }
        }
        NGameMidlet.imageCache.put(dstName, dst);
        System.gc();
    }
    
    /**
     * Receives a message result; onAction passes 101 to keep playing or 10 to leave.
     */
    public void onResult(final int result) {
        RiverMidlet.state = result;
    }

    /**
     * A marker queued on the effects system at a tile position: it sends up type foam particles
     * each update or, when active, one burst of spray. The raft's own spot is one too.
     */
    static class Marker {
        /**
         * x and y are tile coordinates: spawnObject stores tile positions in them, and
         * removePassedEffects compares y with the camera's tile row.
         */
        public int x;
        public int y;
        public int type;
        public boolean active;
    }
}
