/*
 * Runs the aim-and-swing part of a golf shot as a state machine stepped once per frame: update
 * moves needles and timers, keyPressed and keyReleased react to game actions, and paint draws
 * whatever the current state shows. A shot goes from turning an aim arrow, through a power needle
 * that sweeps up the meter and back, a hook needle that falls toward POWER_ANGLE_MIN, and a bounce
 * needle that swings around the aim direction, to HIT_BALL, which turns the captured angles into
 * velocity and hook on midlet.ball. Angles are held in 1/64-degree units and converted to
 * NGameMidlet's 256-step sine and cosine tables only where used. The OffscreenBuffer caches the
 * static meter: a state sets it ready to ask paint for one full redraw, which is copied and then
 * reused while only the needle and dots are redrawn each frame. The four entry points are
 * synchronized on this object, so a key event never lands in the middle of a frame step or a
 * paint.
 */
package com.nokia.mid.appl.golf;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All swing progress is kept in public fields that persist between states, so a later state reads
 * angles captured by an earlier one, for example HIT_BALL using savedAimAngle from the aiming
 * step.
 */
public class GolfSwingScreen {
    /**
     * Waits for the ball to come to rest, then picks a club and the initial aim; SELECT_ANGLE
     * follows and lets the player turn the aim arrow.
     */
    private static final int SCREEN_SELECT_ANGLE = 0;

    private static final int SELECT_ANGLE = 1;

    /**
     * Power needle rising by angleStep each frame; at POWER_ANGLE_MAX it turns into
     * WAIT_FOR_POWER_INPUT_BACK.
     */
    private static final int WAIT_FOR_POWER_INPUT = 2;

    /**
     * Power needle falling; if it drops below POWER_ANGLE_MIN without FIRE, the swing restarts at
     * SCREEN_SELECT_ANGLE.
     */
    private static final int WAIT_FOR_POWER_INPUT_BACK = 3;

    /**
     * Hook needle falling from the chosen power angle; FIRE locks it, reaching POWER_ANGLE_MIN
     * locks it automatically.
     */
    private static final int WAIT_FOR_HOOK_INPUT = 4;

    /**
     * PAUSE_ON_ZERO_HOOK and PAUSE_ON_HIT_MAX are timed pauses run back to back, each counted down
     * from frameCountdown.
     */
    private static final int PAUSE_ON_ZERO_HOOK = 5;

    private static final int PAUSE_ON_HIT_MAX = 6;

    /**
     * BOUNCE_HOOK rises to hookUpperLimitAngle and WAIT_FOR_BOUNCE_INPUT falls to
     * hookLowerLimitAngle; the two alternate until FIRE or the third lower bounce.
     */
    private static final int BOUNCE_HOOK = 7;

    private static final int WAIT_FOR_BOUNCE_INPUT = 8;

    /**
     * Short pause showing where the bounce needle stopped before the shot is handed over.
     */
    private static final int PAUSE_ON_SELECT_POWER = 9;

    /**
     * update has no branch for this state, so the screen stays here until state is set to
     * HIT_BALL; endSwingState = 1 on midlet accompanies entry.
     */
    private static final int SEND_POWER_TO_BALL = 10;

    /**
     * Handled once in update: computes the ball's velocity and hook, then moves on to
     * PAUSE_NEXT_SCREEN.
     */
    private static final int HIT_BALL = 11;

    private static final int PAUSE_NEXT_SCREEN = 12;

    /**
     * Pauses use a sixth of this, 10, and count down until below zero, so each pause lasts 11
     * update calls.
     */
    private static final int SCREEN_TIMEOUT_FRAMES = 60;

    /**
     * Pixel offsets of the nine meter segments from the meter's top-left corner, matched by index
     * with segmentOffsetY and the segment sprite frame index.
     */
    public static final int[] segmentOffsetX = new int[]{22, 8, 3, 4,
            12, 28, 46, 60, 70};

    public static final int[] segmentOffsetY = new int[]{4, 11, 26, 41,
            52, 60, 61, 55, 43};

    /**
     * Upper clamp for the computed shot power, also the numerator of the power slope in HIT_BALL.
     */
    private static final int POWER_MAX = 256000;

    /**
     * Each powerScaleClubN table is indexed by the terrainIndex that HIT_BALL derives from
     * ball.terrain, 0 to 3, and multiplies the shot strength for club N.
     */
    public static final int[] powerScaleClub0 = {84, 70, 15, 33};

    public static final int[] powerScaleClub1 = {78, 56, 28, 28};

    public static final int[] powerScaleClub2 = {65, 49, 30, 22};

    public static final int[] powerScaleClub3 = {59, 41, 41, 35};

    public static final int[] powerScaleClub4 = {57, 42, 42, 35};

    public static final int[] powerScaleClub5 = {57, 41, 41, 34};

    public static final int[] powerScaleClub6 = {56, 39, 39, 32};

    public static final int[] powerScaleClub7 = {55, 39, 39, 32};

    public static final int[] powerScaleClub8 = {55, 39, 39, 32};

    public static final int[] powerScaleClub9 = {54, 37, 37, 29};

    public static final int[] powerScaleClub10 = {53, 37, 37, 29};

    public static final int[] powerScaleClub11 = {42, 30, 30, 30};

    public static final int[] powerScaleClub12 = {16, 16, 10, 10};

    /**
     * 22976 is 359 * 64, the top of the power needle's travel; with 360 << 6 as a full turn
     * elsewhere, it stops one degree short of wrapping.
     */
    private static final int POWER_ANGLE_MAX = 22976;

    /**
     * 5760 is 90 * 64, the bottom of the power and hook needle travel and the zero point of the
     * power scale.
     */
    private static final int POWER_ANGLE_MIN = 5760;

    // -----------------------------------------------------------------------

    GolfMidlet midlet;

    /**
     * Current step, one of the constants above; read and written only inside the synchronized
     * methods of this class.
     */
    public int state;

    /**
     * Ball position moved 60 px left and 50 px up (in 1/64-px units) so the aim arrow, drawn 60
     * and 50 px further in, starts on the ball.
     */
    public int ballWorldX; // in world units

    public int ballWorldY; // in world units

    /**
     * Scratch draw offset reused by every state and by keyPressed; any value here is only
     * meaningful until the next assignment.
     */
    public int screenX; // draw offset in pixels

    public int screenY; // draw offset in pixels

    /**
     * Shot velocity as last computed by HIT_BALL before it is copied into midlet.ball.velocity.
     */
    public int ballVelocityX;

    public int ballVelocityY;

    public int ballVelocityZ;

    /**
     * Per-frame aim rotation while a direction key is held: plus or minus 0x80, which is 2 degrees
     * per frame in 1/64-degree units.
     */
    public int angleDelta;

    /**
     * Aim direction while aiming, then reused as the position of whichever needle is moving;
     * savedAimAngle keeps the real aim.
     */
    public int aimAngle;

    /**
     * Needle speed in 1/64 degrees per frame; 512 is 8 degrees. Raised after an overshoot of the
     * power target and during bounces.
     */
    public int angleStep;

    /**
     * Shot direction captured when aiming is confirmed; used as the centre of the bounce needle,
     * the arc drawing and the final velocity direction.
     */
    public int savedAimAngle;

    /**
     * Power needle angle at FIRE, the input to the power formula in HIT_BALL.
     */
    public int powerAngle;

    /**
     * Hook needle angle when locked by FIRE or by reaching POWER_ANGLE_MIN; its distance from
     * hookTargetAngle is subtracted from power.
     */
    public int lockedAngle;

    /**
     * Bounce needle angle when stopped; its offset from hookBaseAngle becomes the ball's hook.
     */
    public int hookStopAngle;

    /**
     * Angle marked green on the meter as the ideal power; chosen per club when aiming is
     * confirmed.
     */
    public int powerTargetAngle;

    /**
     * Ideal hook-needle angle, chosen from club and terrain when power is set.
     */
    public int hookTargetAngle;

    public int hookBaseAngle;

    /**
     * dot1 to dot4 are sprite positions marking power target, chosen power, hook target and locked
     * hook, computed once and redrawn every frame.
     */
    public int dot1X;

    public int dot1Y;

    public int dot2X;

    public int dot2Y;

    public int dot3X;

    public int dot3Y;

    public int dot4X;

    public int dot4Y;

    /**
     * Turning points of the bounce needle around hookBaseAngle, 55 degrees either side after FIRE,
     * 60 degrees after an automatic lock.
     */
    public int hookUpperLimitAngle;

    public int hookLowerLimitAngle;

    public int bounceDotX;

    public int bounceDotY;

    /**
     * Only 3 or 5 are assigned; HIT_BALL shifts the bounce offset by 6 for 3 and by 7 for 5, so 5
     * halves the hook.
     */
    public int hookDivisor;

    /**
     * Bounce speed-ups cap angleStep at this value, twice the speed set after the power input.
     */
    public int maxAngleStep; // used when bounce hooks are activated

    public int hookCount; // counts the number of consecutive hook bounces

    /**
     * Frames left in the current pause; reset to 10 on entry to each pause.
     */
    public int frameCountdown;

    /**
     * Colour code per meter segment (0 white to 4 green); starts all 0 and is set by
     * updateSwingMeter.
     */
    public int[] segmentColors;

    public Font font;

    /**
     * Cache of the static meter image; isReady() true means paint must redraw the meter and refill
     * this buffer.
     */
    public OffscreenBuffer buffer;

    /**
     * Starts waiting for the ball to rest with the needle speed at 512, 8 degrees per frame.
     */
    public GolfSwingScreen(GolfMidlet midlet) {
        this.midlet = midlet;
        this.state = SCREEN_SELECT_ANGLE;
        this.angleStep = 512;
        this.segmentColors = new int[9];
        this.buffer = new OffscreenBuffer(90, 100);
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    /**
     * Only FIRE and, while aiming, LEFT and RIGHT change anything; other actions and states are
     * ignored.
     */
    public synchronized void keyPressed(int keyCode) {
        int gameAction = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key,
            // which is mapped to 0 so it matches no case.
            gameAction = ((Canvas) NGameMidlet.gameCanvas).getGameAction(keyCode);
        } catch (IllegalArgumentException iae) {
            gameAction = 0;
        }

        // -6 is the left soft key
        if (keyCode != -6) {
            // Keys only record intent or capture needle angles; needle motion itself happens in
            // update.
            switch (state) {
                case SELECT_ANGLE:
                    switch (gameAction) {
                        case Canvas.LEFT:
                            // Held direction turns the aim by 2 degrees per frame in update until
                            // keyReleased clears angleDelta.
                            angleDelta = -0x80;
                            break;
                        case Canvas.RIGHT:
                            angleDelta = 0x80;
                            break;
                        case Canvas.FIRE:
                            // aimAngle is about to be reused as the power needle, so the aim
                            // direction must be saved first.
                            savedAimAngle = aimAngle;

                            // setup the target for the power meter
                            aimAngle = POWER_ANGLE_MIN;
                            // A club outside 0 to 12 matches no case and leaves powerTargetAngle
                            // at its previous value.
                            switch (midlet.club) {
                                case 0:
                                case 1:
                                case 2:
                                    powerTargetAngle = POWER_ANGLE_MAX;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                    // 19776 is 309 degrees, 50 degrees below the top of the needle
                                    // travel used for clubs 0 to 2.
                                    powerTargetAngle = 19776;
                                    break;
                                case 11:
                                case 12:
                                    // In game state 109, clubs 11 and 12 get the full-travel
                                    // target as well.
                                    if (NGameMidlet.gameState == 109) {
                                        powerTargetAngle = POWER_ANGLE_MAX;
                                    } else {
                                        powerTargetAngle = 19776;
                                    }
                                    break;
                            }
                            // setup the dot
                            screenX = -40;
                            // With an offset of -40 and length 40, dot1X = -40 + 40 * cos(target)
                            // + 40, placing the dot on a 40 px circle around the origin; Y gets 3
                            // extra pixels.
                            screenY = -40;
                            // Marks the target segment green with fading colours either side; for
                            // 19776 the segment index is 9 - 14016/1856 - 1 = 1.
                            updateSwingMeter(powerTargetAngle, 1);
                            dot1X = ballScreenX(powerTargetAngle, 40, screenX) + 0;
                            dot1Y = ballScreenY(powerTargetAngle, 40, screenY) + 3;
                            // Asks paint for a full redraw so the new colours reach the cached
                            // meter image.
                            buffer.setReady(true);

                            state = WAIT_FOR_POWER_INPUT;
                            break;
                    }
                    break;
                case WAIT_FOR_POWER_INPUT:
                case WAIT_FOR_POWER_INPUT_BACK:
                    switch (gameAction) {
                        case Canvas.FIRE:
                            // The needle position at the moment of FIRE is the chosen power.
                            powerAngle = aimAngle;

                            // setup the dot
                            screenX = -40;
                            screenY = -40;
                            dot2X = ballScreenX(powerAngle, 38, screenX) + 0;
                            dot2Y = ballScreenY(powerAngle, 38, screenY) + 3;

                            // Target depends on club and terrain; a terrain outside 0, 1, 2, 4 and
                            // 5 matches no branch and leaves hookTargetAngle unchanged.
                            switch (midlet.club) {
                                case 0:
                                case 1:
                                case 2:
                                    if (midlet.ball.terrain == 1 || midlet.ball.terrain == 0) {
                                        hookTargetAngle = 9920;
                                    } else if (midlet.ball.terrain == 2 || midlet.ball.terrain == 5) {
                                        hookTargetAngle = 10880;
                                    } else if (midlet.ball.terrain == 4) {
                                        hookTargetAngle = 11520;
                                    }
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                    if (midlet.ball.terrain == 1 || midlet.ball.terrain == 0) {
                                        hookTargetAngle = 9920;
                                    } else if (midlet.ball.terrain == 2 || midlet.ball.terrain == 5) {
                                        hookTargetAngle = 9920;
                                    } else if (midlet.ball.terrain == 4) {
                                        hookTargetAngle = 10560;
                                    }
                                    break;
                                case 11:
                                    if (midlet.ball.terrain == 1 || midlet.ball.terrain == 0) {
                                        hookTargetAngle = 9920;
                                    } else if (midlet.ball.terrain == 2 || midlet.ball.terrain == 5) {
                                        hookTargetAngle = 9920;
                                    } else if (midlet.ball.terrain == 4) {
                                        hookTargetAngle = 9920;
                                    }
                                    break;
                                case 12:
                                    if (midlet.ball.terrain == 1 || midlet.ball.terrain == 0) {
                                        hookTargetAngle = 10880;
                                    } else if (midlet.ball.terrain == 2 || midlet.ball.terrain == 5) {
                                        hookTargetAngle = 11520;
                                    } else if (midlet.ball.terrain == 4) {
                                        hookTargetAngle = 11520;
                                    }
                                    break;
                            }

                            // Recolours the meter around the hook target, replacing the power
                            // target colouring set on the previous FIRE.
                            updateSwingMeter(hookTargetAngle, 1);
                            dot3X = ballScreenX(hookTargetAngle, 38, screenX) + 0;
                            dot3Y = ballScreenY(hookTargetAngle, 38, screenY) + 3;

                            // update the speed of the indicator
                            if (powerAngle > powerTargetAngle) {
                                // Overshooting the power target speeds the hook needle: with
                                // target 19776 the divisor is (22976 - 19776) >> 6 = 50, so power
                                // 21376 gives 1600/50 = 32, 32 * 1024 >> 6 = 512 and angleStep
                                // 1024; full overshoot gives 1536.
                                angleStep = 512 + (((powerAngle - powerTargetAngle) / ((POWER_ANGLE_MAX - powerTargetAngle) >> 6)) * 512 * 2 >> 6);
                            }
                            // Bounce speed-ups may later reach twice the step set here, e.g. 1024
                            // for an unchanged 512.
                            maxAngleStep = angleStep << 1;

                            // In game state 109 no hook is played; the shot goes straight to the
                            // hand-off state with the power alone.
                            if (NGameMidlet.gameState == 109) {
                                // skip the hook meter
                                midlet.endSwingState = 1;
                                state = SEND_POWER_TO_BALL;
                            } else {
                                buffer.setReady(true);

                                state = WAIT_FOR_HOOK_INPUT;
                            }
                            break;
                    }
                    break;
                case WAIT_FOR_HOOK_INPUT:
                    switch (gameAction) {
                        case Canvas.FIRE:
                            // Captures the falling hook needle; lockedAngle is compared with
                            // hookTargetAngle in HIT_BALL.
                            lockedAngle = aimAngle;

                            if (NGameMidlet.gameState == 109) {
                                // skip the hook meter
                                midlet.endSwingState = 1;
                                state = SEND_POWER_TO_BALL;
                            } else {
                                screenX = -40;
                                screenY = -40;
                                // The bounce needle swings around the aim direction, 3520 = 55
                                // degrees either side.
                                hookBaseAngle = savedAimAngle;
                                hookUpperLimitAngle = hookBaseAngle + 3520;
                                hookLowerLimitAngle = hookBaseAngle - 3520;
                                aimAngle = hookBaseAngle;

                                switch (midlet.club) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        // Clubs 0 to 2 and 12 use divisor 5, halving the hook
                                        // produced by a given bounce offset.
                                        hookDivisor = 5;
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                        hookDivisor = 3;
                                        break;
                                    case 11:
                                        hookDivisor = 3;
                                        break;
                                    case 12:
                                        hookDivisor = 5;
                                        break;
                                }

                                // setup the dot
                                dot4X = ballScreenX(lockedAngle, 38, screenX) + 0;
                                // dot4 marks the locked hook angle on the same 38 px circle as
                                // dot2 and dot3.
                                dot4Y = ballScreenY(lockedAngle, 38, screenY) + 3;
                                // Holds the locked needle on screen for 11 frames before the next
                                // pause.
                                frameCountdown = SCREEN_TIMEOUT_FRAMES / 6;
                                state = PAUSE_ON_ZERO_HOOK;
                            }
                            break;
                    }
                    break;
                case BOUNCE_HOOK:
                case WAIT_FOR_BOUNCE_INPUT:
                    switch (gameAction) {
                        case Canvas.FIRE:
                            // Stopping the bounce needle fixes the hook; its offset from
                            // hookBaseAngle is read in HIT_BALL.
                            hookStopAngle = aimAngle;

                            // setup the dot
                            bounceDotX = ballScreenX(hookStopAngle, 38, screenX) + 0;
                            // Uses the screenX and screenY left by the last paint of a bounce
                            // state, -40 and -40.
                            bounceDotY = ballScreenY(hookStopAngle, 38, screenY) + 3;
                            frameCountdown = SCREEN_TIMEOUT_FRAMES / 6;
                            state = PAUSE_ON_SELECT_POWER;
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Clearing angleDelta on release is what stops the aim rotation started in keyPressed.
     */
    public synchronized void keyReleased(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = ((Canvas) NGameMidlet.gameCanvas).getGameAction(keyCode);
        } catch (IllegalArgumentException iae) {
            gameAction = 0;
        }

        switch (state) {
            case SELECT_ANGLE:
                switch (gameAction) {
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                        angleDelta = 0;
                        break;
                }
                break;
        }
    }

    /**
     * Each state either redraws the meter fully and caches it, or blits the cache, then draws the
     * moving parts on top.
     */
    public synchronized void paint(Graphics g) {
        int n;

        switch (state) {
            case SELECT_ANGLE: {
                int ballImageRadius = 10;
                // Shifts 60 px left and 50 px up so that adding lineLen + 20 and lineLen + 10
                // below lands the arrow tail on the ball.
                ballWorldX = midlet.ball.position.x - (60 << 6);
                ballWorldY = midlet.ball.position.y - (50 << 6);

                // Pixel offset of the shifted ball from the camera, less half the screen size, in
                // the same origin the meter states draw around.
                screenX = (ballWorldX - midlet.cameraX >> 6) - NGameMidlet.screenWidth / 2;
                screenY = (ballWorldY - midlet.cameraY >> 6) - NGameMidlet.screenHeight / 2;

                int lineLen = 40;
                // Arrow tip: 40 px from the tail along aimAngle; the -(-20) and -(-10) offsets
                // match the tail.
                int ballX = ballScreenX(aimAngle, lineLen, screenX - -20);
                int ballY = ballScreenY(aimAngle, lineLen, screenY - -10);

                // the two strokes of the arrow head
                int arrowAngle1 = (aimAngle + 9920) * 256 / 360 >> 6;
                // Arrow head strokes point 155 degrees either side of the aim, 10 px long, using
                // the same 1/64-degree to 256-step conversion as ballScreenX.
                int l1x = ballX + (NGameMidlet.cosine(arrowAngle1) * ballImageRadius >> 14);
                int l1y = ballY + (-1 * NGameMidlet.sine(arrowAngle1) * ballImageRadius >> 14);
                int arrowAngle2 = (aimAngle - 9920) * 256 / 360 >> 6;
                int l2x = ballX + (NGameMidlet.cosine(arrowAngle2) * ballImageRadius >> 14);
                int l2y = ballY + (-1 * NGameMidlet.sine(arrowAngle2) * ballImageRadius >> 14);

                // White copy one pixel down-right is drawn first and the black arrow over it,
                // giving a shadow.
                g.setColor(0xffffff);
                g.drawLine(screenX + lineLen - -20 + 1, screenY + lineLen - -10 + 1, ballX + 1, ballY + 1);
                g.drawLine(ballX + 1, ballY + 1, l1x + 1, l1y + 1);
                g.drawLine(ballX + 1, ballY + 1, l2x + 1, l2y + 1);

                g.setColor(0);
                g.drawLine(screenX + lineLen - -20, screenY + lineLen - -10, ballX, ballY);
                g.drawLine(ballX, ballY, l1x, l1y);
                g.drawLine(ballX, ballY, l2x, l2y);
                break;
            }
            case WAIT_FOR_POWER_INPUT:
            case WAIT_FOR_POWER_INPUT_BACK: {
                // Not ready means the cached meter is current, so it is blitted at (-45, -40), the
                // area it was copied from.
                if (buffer.isReady() == false) {
                    screenX = -45;
                    screenY = -40;
                    g.drawImage(buffer.getImage(), screenX, screenY, Graphics.TOP | Graphics.LEFT);
                } else {
                    screenX = -40;
                    screenY = -40;
                    // Full redraw: meter with its segment colours plus the prompt text centred
                    // under it.
                    drawSwingMeter(g, screenX, screenY);

                    g.setFont(font);
                    String s = GolfStrings.getString(37);
                    if (NGameMidlet.gameState == 109) {
                        s = GolfStrings.getString(36);
                    }
                    midlet.drawText(g, s, 0, screenY + 80, Graphics.HCENTER | Graphics.TOP);

                    // Copies the back buffer starting half a screen minus 45 and 40 px in, the
                    // same area as the blit at (-45, -40), into the cache, then clears ready so
                    // later frames reuse it.
                    screenX = -(NGameMidlet.screenWidth / 2) + 45;
                    screenY = -(NGameMidlet.screenHeight / 2) + 40;

                    buffer.getGraphics().drawImage(midlet.backBuffer, screenX, screenY, Graphics.TOP | Graphics.LEFT);
                    buffer.setReady(false);
                }

                screenX = -40;
                screenY = -40;
                // Needle from the origin to 38 px along aimAngle; the +3 with -40 and +38 puts its
                // end at 1 + 38 * cos.
                int ballX = ballScreenX(aimAngle, 38, screenX + 3);
                int ballY = ballScreenY(aimAngle, 38, screenY + 3);

                g.setColor(0x000000);
                g.drawLine(screenX + 40, screenY + 40, ballX, ballY);
                // Only the power target dot exists in this state.
                NGameMidlet.drawSpriteFrame(g, "golf.dots", dot1X, dot1Y, 16, 16, 0, 3);
                break;
            }
            // Same caching as the power states, showing target, chosen power and hook target dots.
            case WAIT_FOR_HOOK_INPUT: {
                if (buffer.isReady() == false) {
                    screenX = -45;
                    screenY = -40;
                    g.drawImage(buffer.getImage(), screenX, screenY, Graphics.TOP | Graphics.LEFT);
                } else {
                    screenX = -40;
                    screenY = -40;
                    drawSwingMeter(g, screenX, screenY);

                    g.setFont(font);
                    String s = GolfStrings.getString(61);
                    midlet.drawText(g, s, 0, screenY + 80, Graphics.HCENTER | Graphics.TOP);

                    screenX = -(NGameMidlet.screenWidth / 2) + 45;
                    screenY = -(NGameMidlet.screenHeight / 2) + 40;

                    buffer.getGraphics().drawImage(midlet.backBuffer, screenX, screenY, Graphics.TOP | Graphics.LEFT);
                    buffer.setReady(false);
                }

                screenX = -40;
                screenY = -40;
                g.setColor(0x000000);
                int ballX = ballScreenX(aimAngle, 38, screenX + 3);
                int ballY = ballScreenY(aimAngle, 38, screenY + 3);

                g.drawLine(screenX + 40, screenY + 40, ballX, ballY);
                NGameMidlet.drawSpriteFrame(g, "golf.dots", dot1X, dot1Y, 16, 16, 0, 3);
                NGameMidlet.drawSpriteFrame(g, "golf.dots", dot2X, dot2Y, 16, 16, 1, 3);
                NGameMidlet.drawSpriteFrame(g, "golf.dots", dot3X, dot3Y, 16, 16, 0, 3);
                break;
            }
            // Like the hook state, but the needle is frozen at lockedAngle and the locked-hook dot
            // is added.
            case PAUSE_ON_ZERO_HOOK: {
                if (buffer.isReady() == false) {
                    screenX = -45;
                    screenY = -40;
                    g.drawImage(buffer.getImage(), screenX, screenY, Graphics.TOP | Graphics.LEFT);
                } else {
                    screenX = -40;
                    screenY = -40;
                    drawSwingMeter(g, screenX, screenY);

                    g.setFont(font);
                    String s = GolfStrings.getString(61);
                    midlet.drawText(g, s, 0, screenY + 80, Graphics.HCENTER | Graphics.TOP);

                    screenX = -(NGameMidlet.screenWidth / 2) + 45;
                    screenY = -(NGameMidlet.screenHeight / 2) + 40;

                    buffer.getGraphics().drawImage(midlet.backBuffer, screenX, screenY, Graphics.TOP | Graphics.LEFT);
                    buffer.setReady(false);
                }

                screenX = -40;
                screenY = -40;

                g.setColor(0x000000);
                int ballX = ballScreenX(lockedAngle, 38, screenX + 3);
                int ballY = ballScreenY(lockedAngle, 38, screenY + 3);

                g.drawLine(screenX + 40, screenY + 40, ballX, ballY);
                NGameMidlet.drawSpriteFrame(g, "golf.dots", dot1X, dot1Y, 16, 16, 0, 3);
                NGameMidlet.drawSpriteFrame(g, "golf.dots", dot2X, dot2Y, 16, 16, 1, 3);
                NGameMidlet.drawSpriteFrame(g, "golf.dots", dot3X, dot3Y, 16, 16, 0, 3);
                NGameMidlet.drawSpriteFrame(g, "golf.dots", dot4X, dot4Y, 16, 16, 1, 3);
                break;
            }
            // Bounce states cache a taller area, (-45, -45), to hold the arc drawn around the aim
            // direction.
            case BOUNCE_HOOK:
            case WAIT_FOR_BOUNCE_INPUT: {
                if (buffer.isReady() == false) {
                    screenX = -45;
                    screenY = -45;
                    g.drawImage(buffer.getImage(), screenX, screenY, Graphics.TOP | Graphics.LEFT);
                } else {
                    screenX = -40;
                    screenY = -40;

                    // drawing the little curved lines
                    if (savedAimAngle >> 6 == 0) {
                        n = 0;
                    } else {
                        // Converts the aim to a 256-step index, e.g. 5760 gives 256 * 5760 / 23040
                        // = 64; aims below 64 (under one degree) use 0.
                        n = 256 * savedAimAngle / 23040;
                    }
                    // Fan of 85 spokes from index n - 42 to n + 42 between radii 25 and 40, around
                    // the origin.
                    drawArcDots(g, 0, 0, n, 42, 1, 25, 40);

                    g.setFont(font);
                    String s = GolfStrings.getString(54);
                    midlet.drawText(g, s, 0, screenY + 80, Graphics.HCENTER | Graphics.TOP);

                    screenX = -(NGameMidlet.screenWidth / 2) + 45;
                    // The extra 5 px matches the blit at (-45, -45) used for these states.
                    screenY = -(NGameMidlet.screenHeight / 2) + 40 + 5;

                    buffer.getGraphics().drawImage(midlet.backBuffer, screenX, screenY, Graphics.TOP | Graphics.LEFT);

                    buffer.setReady(false);
                }

                screenX = -40;
                screenY = -40;
                // Bounce needle is 40 px long from the origin, without the +3 used by the power
                // meter.
                int ballX = ballScreenX(aimAngle, 40, screenX);
                int ballY = ballScreenY(aimAngle, 40, screenY);

                g.setColor(0x000000);
                g.drawLine(screenX + 40, screenY + 40, ballX, ballY);
                break;
            }
            case PAUSE_ON_SELECT_POWER: {
                if (buffer.isReady() == false) {
                    screenX = -45;
                    screenY = -45;
                    g.drawImage(buffer.getImage(), screenX, screenY, Graphics.TOP | Graphics.LEFT);
                } else {
                    screenX = -40;
                    screenY = -40;

                    // drawing the little curved lines
                    if (savedAimAngle >> 6 == 0) {
                        n = 0;
                    } else {
                        n = 256 * savedAimAngle / 23040;
                    }

                    // Same arc as the bounce states so the stopped needle appears over an
                    // unchanged background.
                    drawArcDots(g, 0, 0, n, 42, 1, 25, 40);

                    g.setFont(font);
                    String s = GolfStrings.getString(54);
                    midlet.drawText(g, s, 0, screenY + 80, Graphics.HCENTER | Graphics.TOP);

                    screenX = -(NGameMidlet.screenWidth / 2) + 45;
                    screenY = -(NGameMidlet.screenHeight / 2) + 40 + 5;

                    buffer.getGraphics().drawImage(midlet.backBuffer, screenX, screenY, Graphics.TOP | Graphics.LEFT);

                    buffer.setReady(false);
                }

                screenX = -40;
                screenY = -40;
                // Needle is frozen at hookStopAngle during the pause.
                int ballX = ballScreenX(hookStopAngle, 40, screenX);
                int ballY = ballScreenY(hookStopAngle, 40, screenY);

                g.setColor(0x000000);
                g.drawLine(screenX + 40, screenY + 40, ballX, ballY);
                NGameMidlet.drawSpriteFrame(g, "golf.dots", bounceDotX, bounceDotY, 16, 16, 1, 3);
                break;
            }
        }
    }

    /**
     * One frame step; states that wait only for a key have no branch here.
     */
    public synchronized void update() {

        switch (state) {
            case SCREEN_SELECT_ANGLE:
                // Keeps the cache marked stale while waiting so the first meter paint after aiming
                // redraws fully.
                buffer.setReady(true);
                // only start aiming once the ball has come to rest on the ground
                if (midlet.ball.velocity.x == 0 && midlet.ball.velocity.y == 0 && midlet.ball.velocity.z == 0 && midlet.ball.position.z == 0) {
                    // Club by terrain; terrains 0 and 1 get club 0, or club 12 in game states 108
                    // and 109; other terrain values keep the current club.
                    switch (midlet.ball.terrain) {
                        case 0:
                        case 1:
                            midlet.club = 0;
                            if (NGameMidlet.gameState == 109 || NGameMidlet.gameState == 108) {
                                midlet.club = 12;
                            }
                            break;
                        case 2:
                        case 3:
                        case 5:
                            midlet.club = 3;
                            break;
                        case 4:
                            midlet.club = 11;
                            break;
                        case 6:
                        case 7:
                            midlet.club = 12;
                            break;
                    }

                    // Centre of the target tile in pixels; ball position is shifted by 6 to
                    // convert 1/64-px units to pixels.
                    int x = midlet.targetColumn * midlet.tileWidth + midlet.tileWidth / 2;
                    int y = midlet.targetRow * midlet.tileHeight + midlet.tileHeight / 2;
                    int dx = x - (midlet.ball.position.x >> 6);
                    // Screen y grows downward, so dy is negated to make the angle count
                    // counter-clockwise like the sine table.
                    int dy = -1 * (y - (midlet.ball.position.y >> 6));
                    // angleOf returns a 256-step angle; * 360 / 256 turns it into degrees and << 6
                    // into 1/64 degrees, e.g. 64 becomes 90 and then 5760.
                    int n = (NGameMidlet.angleOf(dx, dy) * 360 / 256) << 6;
                    // Resets the needle speed that an earlier overshoot or bounce may have raised.
                    angleStep = 512;
                    aimAngle = n;
                    angleDelta = 0;

                    midlet.shotTimer = 0;

                    state = SELECT_ANGLE;
                }
                break;
            case SELECT_ANGLE:
                aimAngle += angleDelta;

                // Wraps one full turn (23040) back to 0 when turning past 360 degrees.
                if (aimAngle >= 360 << 6) {
                    aimAngle -= 360 << 6;
                }
                break;
            case WAIT_FOR_POWER_INPUT:
                // Moves the power needle up 8 degrees per frame at the default step; from 5760 it
                // reaches the top in 27 frames.
                aimAngle += angleStep;

                if (aimAngle > POWER_ANGLE_MAX) {
                    aimAngle = POWER_ANGLE_MAX;
                    state = WAIT_FOR_POWER_INPUT_BACK;
                }
                break;
            case WAIT_FOR_POWER_INPUT_BACK:
                aimAngle -= angleStep;

                // Dropping past the bottom without FIRE restarts the swing; SCREEN_SELECT_ANGLE
                // recomputes the aim and resets angleStep.
                if (aimAngle < POWER_ANGLE_MIN) {
                    aimAngle = POWER_ANGLE_MIN;
                    state = SCREEN_SELECT_ANGLE;
                }
                break;
            case WAIT_FOR_HOOK_INPUT:
                // Hook needle falls from the power angle at the possibly raised speed.
                aimAngle -= angleStep;

                // Reaching the bottom locks the hook there and runs the same setup as FIRE, with
                // wider 60-degree bounce limits and a cache refresh.
                if (aimAngle < POWER_ANGLE_MIN) {
                    aimAngle = POWER_ANGLE_MIN;
                    lockedAngle = aimAngle;
                    screenX = -40;
                    screenY = -40;
                    hookBaseAngle = savedAimAngle;
                    hookUpperLimitAngle = hookBaseAngle + 3840;
                    hookLowerLimitAngle = hookBaseAngle - 3840;
                    aimAngle = hookBaseAngle;

                    switch (midlet.club) {
                        case 0:
                        case 1:
                        case 2:
                            hookDivisor = 5;
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            hookDivisor = 3;
                            break;
                        case 11:
                            hookDivisor = 3;
                            break;
                        case 12:
                            hookDivisor = 5;
                            break;
                    }

                    dot4X = ballScreenX(lockedAngle, 38, screenX) + 0;
                    dot4Y = ballScreenY(lockedAngle, 38, screenY) + 3;

                    buffer.setReady(true);
                    frameCountdown = SCREEN_TIMEOUT_FRAMES / 6;
                    state = PAUSE_ON_ZERO_HOOK;
                }
                break;
            case PAUSE_ON_ZERO_HOOK:
                // Counts 10 down to -1, 11 frames, then starts the second pause with a fresh
                // count.
                frameCountdown--;
                if (frameCountdown < 0) {
                    frameCountdown = SCREEN_TIMEOUT_FRAMES / 6;
                    state = PAUSE_ON_HIT_MAX;
                }
                break;
            case PAUSE_ON_HIT_MAX:
                frameCountdown--;
                if (frameCountdown < 0) {
                    buffer.setReady(true);
                    // hookCount restarts so each swing gets three lower bounces.
                    hookCount = 0;
                    state = BOUNCE_HOOK;
                }
                break;
            case BOUNCE_HOOK:
                // Bounce needle starts at the aim direction and rises to the upper limit.
                aimAngle += angleStep;
                if (aimAngle > hookUpperLimitAngle) {
                    aimAngle = hookUpperLimitAngle;
                    state = WAIT_FOR_BOUNCE_INPUT;
                }
                break;
            case WAIT_FOR_BOUNCE_INPUT:
                aimAngle -= angleStep;

                // Each lower turn makes the needle 1.5 times faster up to maxAngleStep: 512
                // becomes 768, then 1152 capped to 1024.
                if (aimAngle < hookLowerLimitAngle) {
                    aimAngle = hookLowerLimitAngle;
                    state = BOUNCE_HOOK;
                    angleStep += (angleStep >> 1);
                    angleStep = Math.min(maxAngleStep, angleStep);
                    System.out.println("hook indicator speed = " + angleStep);
                    hookCount++;
                    // On the third lower bounce without FIRE the needle is stopped at the lower
                    // limit, the largest hook offset in that direction.
                    if (hookCount >= 3) {
                        hookStopAngle = aimAngle;

                        // setup the dot
                        bounceDotX = ballScreenX(hookStopAngle, 38, screenX) + 0;
                        // Uses screenX and screenY left at -40 by the last bounce paint.
                        bounceDotY = ballScreenY(hookStopAngle, 38, screenY) + 3;
                        frameCountdown = SCREEN_TIMEOUT_FRAMES / 6;
                        state = PAUSE_ON_SELECT_POWER;
                    }
                }
                break;
            case PAUSE_ON_SELECT_POWER:
                frameCountdown--;
                if (frameCountdown < 0) {
                    // Signals the midlet that the swing input is finished; HIT_BALL does the shot
                    // computation.
                    midlet.endSwingState = 1;
                    state = SEND_POWER_TO_BALL;
                }
                break;
            case HIT_BALL: {
                // Every pass through HIT_BALL counts one stroke before any power is computed.
                midlet.strokes++;
                int rawPower;
                if (NGameMidlet.gameState == 109) {
                    // Game state 109 power: with target 22976, 249600 / 15936 = 15, so full power
                    // gives (15 * 15936 + 6400) >> 6 = 3835.
                    rawPower = Math.max(0, 249600 / (powerTargetAngle - 7040)) * (powerAngle - 7040) + 6400 >> 6;
                } else {
                    System.out.println("powerTargetAngle = " + powerTargetAngle + "  MIN = " + POWER_ANGLE_MIN);
                    // Power rises linearly from POWER_ANGLE_MIN; with target 19776 the slope is
                    // 256000 / 14016 = 18, so hitting the target gives 18 * 14016 >> 6 = 3942.
                    int slope = POWER_MAX / (powerTargetAngle - POWER_ANGLE_MIN);
                    System.out.println("m = " + slope + "  m*powerAngle = " + slope * powerAngle + "  m*MIN = "
                            + slope * POWER_ANGLE_MIN);
                    rawPower = slope * powerAngle - slope * POWER_ANGLE_MIN >> 6;
                }
                // Clamps to 0 through POWER_MAX before the hook penalty is applied.
                int power = Math.max(0, Math.min(POWER_MAX, rawPower));
                System.out.println("raw power = " + power);
                // Outside game state 109, power loses the distance between locked and target hook
                // angles, and the hook is taken from the bounce stop.
                if (NGameMidlet.gameState != 109) {
                    // missing the hook target costs power, the bounce stop sets the hook
                    power = Math.max(0, power - Math.abs(hookTargetAngle - lockedAngle));
                    // A bounce stop 3520 above the base gives hook 55 with divisor 3 (>> 6) or 27
                    // with divisor 5 (>> 7).
                    if (hookDivisor == 3) {
                        midlet.ball.hook = hookStopAngle - hookBaseAngle >> 6;
                    } else if (hookDivisor == 5) {
                        midlet.ball.hook = hookStopAngle - hookBaseAngle >> 7;
                    }
                    // Limits hook to -60 through 60; with the 3840 limits and divisor 3 the bounce
                    // needle reaches exactly 60.
                    midlet.ball.hook = Math.max(-60, midlet.ball.hook);
                    midlet.ball.hook = Math.min(60, midlet.ball.hook);
                }
                // Shot strength in the scale the club tables multiply, e.g. 3942 >> 6 = 61.
                int strength = power >> 6;
                int terrainIndex = 0;
                // Folds the ball's terrain into four columns of the powerScaleClub tables; other
                // values leave column 0.
                switch (midlet.ball.terrain) {
                    case 0:
                        terrainIndex = 0;
                        break;
                    case 1:
                    case 6:
                    case 7:
                        terrainIndex = 1;
                        break;
                    case 2:
                    case 5:
                        terrainIndex = 2;
                        break;
                    case 3:
                    case 4:
                        terrainIndex = 3;
                        break;
                }
                System.out.println("TERRAIN = " + terrainIndex);
                // split the power into lift and forward speed by the club's loft
                switch (midlet.club) {
                    // The scaled strength is split by a loft index per club, rising from 11 for
                    // clubs 0 to 2 to 34 for club 11: its cosine share becomes vertical speed and
                    // its sine share the horizontal strength, both >> 14.
                    case 0: {
                        int scaled = strength * powerScaleClub0[terrainIndex];
                        ballVelocityZ = NGameMidlet.cosine(11) * scaled >> 14;
                        strength = NGameMidlet.sine(11) * scaled >> 14;
                        break;
                    }
                    case 1: {
                        int scaled = strength * powerScaleClub1[terrainIndex];
                        ballVelocityZ = NGameMidlet.cosine(11) * scaled >> 14;
                        strength = NGameMidlet.sine(11) * scaled >> 14;
                        break;
                    }
                    case 2: {
                        int scaled = strength * powerScaleClub2[terrainIndex];
                        ballVelocityZ = NGameMidlet.cosine(11) * scaled >> 14;
                        strength = NGameMidlet.sine(11) * scaled >> 14;
                        break;
                    }
                    case 3: {
                        int scaled = strength * powerScaleClub3[terrainIndex];
                        ballVelocityZ = NGameMidlet.cosine(13) * scaled >> 14;
                        strength = NGameMidlet.sine(13) * scaled >> 14;
                        break;
                    }
                    case 4: {
                        int scaled = strength * powerScaleClub4[terrainIndex];
                        ballVelocityZ = NGameMidlet.cosine(15) * scaled >> 14;
                        strength = NGameMidlet.sine(15) * scaled >> 14;
                        break;
                    }
                    case 5: {
                        int scaled = strength * powerScaleClub5[terrainIndex];
                        ballVelocityZ = NGameMidlet.cosine(18) * scaled >> 14;
                        strength = NGameMidlet.sine(18) * scaled >> 14;
                        break;
                    }
                    case 6: {
                        int scaled = strength * powerScaleClub6[terrainIndex];
                        ballVelocityZ = NGameMidlet.cosine(20) * scaled >> 14;
                        strength = NGameMidlet.sine(20) * scaled >> 14;
                        break;
                    }
                    case 7: {
                        int scaled = strength * powerScaleClub7[terrainIndex];
                        ballVelocityZ = NGameMidlet.cosine(23) * scaled >> 14;
                        strength = NGameMidlet.sine(23) * scaled >> 14;
                        break;
                    }
                    case 8: {
                        int scaled = strength * powerScaleClub8[terrainIndex];
                        ballVelocityZ = NGameMidlet.cosine(26) * scaled >> 14;
                        strength = NGameMidlet.sine(26) * scaled >> 14;
                        break;
                    }
                    case 9: {
                        int scaled = strength * powerScaleClub9[terrainIndex];
                        ballVelocityZ = NGameMidlet.cosine(28) * scaled >> 14;
                        strength = NGameMidlet.sine(28) * scaled >> 14;
                        break;
                    }
                    case 10: {
                        int scaled = strength * powerScaleClub10[terrainIndex];
                        ballVelocityZ = NGameMidlet.cosine(31) * scaled >> 14;
                        strength = NGameMidlet.sine(31) * scaled >> 14;
                        break;
                    }
                    case 11: {
                        int scaled = strength * powerScaleClub11[terrainIndex];
                        ballVelocityZ = NGameMidlet.cosine(34) * scaled >> 14;
                        strength = NGameMidlet.sine(34) * scaled >> 14;
                        break;
                    }
                    // Club 12 has no loft: the whole scaled strength goes horizontal, doubled in
                    // game states 108 and 109, with no vertical speed.
                    case 12:
                        strength *= powerScaleClub12[terrainIndex];
                        if (NGameMidlet.gameState == 109 || NGameMidlet.gameState == 108) {
                            strength *= 2;
                        }
                        ballVelocityZ = 0;
                        break;
                }
                System.out.println("powerAngle = " + powerAngle);
                System.out.println("final power = " + strength);
                // Converts the saved aim from 1/64 degrees to the 256-step table index used for
                // the velocity split.
                int direction = savedAimAngle * 256 / 360 >> 6;
                ballVelocityX = NGameMidlet.cosine(direction) * strength >> 14;
                ballVelocityY = NGameMidlet.sine(direction) * strength >> 14;
                System.out.println("xPow = " + ballVelocityX);
                System.out.println("yPow = " + ballVelocityY);
                System.out.println("zPow = " + ballVelocityZ);
                // Stores the resting position before the ball is lifted, so it holds the spot the
                // shot was played from.
                midlet.lastShotPosition.set(midlet.ball.position);
                if (NGameMidlet.gameState != 109 && NGameMidlet.gameState != 108) {
                    // Outside game states 108 and 109 the ball starts 10 units up.
                    midlet.ball.position.z = 10;
                }
                midlet.ball.velocity.x = ballVelocityX;
                // Negated because world y grows downward while the aim angle counts y upward.
                midlet.ball.velocity.y = -ballVelocityY;
                midlet.ball.velocity.z = ballVelocityZ;
                // Tells the midlet the shot is launched; PAUSE_NEXT_SCREEN has no branch in
                // update, so this object waits there.
                midlet.endSwingState = 2;
                state = PAUSE_NEXT_SCREEN;
                break;
            }
        }
    }

    /**
     * Colours the meter around one angle: the segment at that angle green, neighbours stepping
     * through yellow and orange to red toward both ends; segColor sets how many segments are
     * green.
     */
    public void updateSwingMeter(int powerAngle, int segColor) {
        // Segment index falls as the angle grows, one per 1856 (29 degrees): 5760 gives 8, 9920
        // gives 6, and 22976 gives -1, clamped to 0.
        int i = Math.max(9 - (powerAngle - POWER_ANGLE_MIN) / 1856 - 1, 0);

        int colorIndex = 4;
        // With segColor 1, segColor / 2 is 0 and only segment i turns green.
        for (int j = i + segColor / 2; j >= i - segColor / 2; j--) {
            segmentColors[j] = colorIndex;
        }

        colorIndex = 3;
        // Lower indices: the first is yellow, the next orange, then red, since the code lowers
        // after writing and stops at 1.
        for (int j = i - segColor / 2 - 1; j >= 0; j--) {
            segmentColors[j] = colorIndex;

            // In game state 109 the colour steps down only at indices divisible by 3, so the fade
            // toward red is slower.
            if (colorIndex > 1 && (NGameMidlet.gameState != 109
                    || NGameMidlet.gameState == 109 && j % 3 == 0)) {
                colorIndex--;
            }
        }

        colorIndex = 3;
        // Same fade on the higher-index side, up to segment 8.
        for (int j = i + segColor / 2 + 1; j < 9; j++) {
            segmentColors[j] = colorIndex;

            if (colorIndex > 1 && (NGameMidlet.gameState != 109
                    || NGameMidlet.gameState == 109 && j % 3 == 0)) {
                colorIndex--;
            }
        }
    }

    /**
     * Draws the 80x80 meter background, then each of the nine segments from the sprite strip
     * matching its colour code, using frame i.
     */
    private void drawSwingMeter(Graphics g, int screenX, int screenY) {
        NGameMidlet.drawSpriteFrame(g, "golf.swingMeter", screenX, screenY, 80, 80, 0, 20);
        for (int i = 0; i < 9; i++) {
            int x = screenX + segmentOffsetX[i];
            int y = screenY + segmentOffsetY[i];
            switch (segmentColors[i]) {
                case 0:
                    NGameMidlet.drawSpriteFrame(g, "golf.swingSegmentsWhite", x, y, 19, 21, i, 20);
                    break;
                case 1:
                    NGameMidlet.drawSpriteFrame(g, "golf.swingSegmentsRed", x, y, 19, 21, i, 20);
                    break;
                case 2:
                    NGameMidlet.drawSpriteFrame(g, "golf.swingSegmentsOrange", x, y, 19, 21, i, 20);
                    break;
                case 3:
                    NGameMidlet.drawSpriteFrame(g, "golf.swingSegmentsYellow", x, y, 19, 21, i, 20);
                    break;
                case 4:
                    NGameMidlet.drawSpriteFrame(g, "golf.swingSegmentsGreen", x, y, 19, 21, i, 20);
                    break;
            }
        }
    }

    /**
     * Turns a 1/64-degree angle into a 256-step index (5760 gives 64) and returns the x of the
     * point lineLen px along it; the added lineLen makes ballX the left edge of a box around the
     * circle's centre.
     */
    public static int ballScreenX(int aimAngle, int lineLen, int ballX) {
        int powerAngle = (aimAngle * 256 / 360 >> 6);
        return ballX + (lineLen * NGameMidlet.cosine(powerAngle) >> 14) + (lineLen);
    }

    /**
     * Same as ballScreenX for y, with the sine negated because screen y grows downward.
     */
    public static int ballScreenY(int aimAngle, int lineLen, int ballY) {
        int powerAngle = (aimAngle * 256 / 360 >> 6);
        return ballY + (-1 * lineLen * NGameMidlet.sine(powerAngle) >> 14) + (lineLen);
    }

    /**
     * Draws a fan of thick radial spokes from table index n - r to n + r in steps of cInc, between
     * radii r1 and r2, with dotted edges.
     */
    void drawArcDots(Graphics g, int xc, int yc, int n, int r, int cInc, int r1, int r2) {

        for (int i = n - r; i <= n + r; i += cInc) {
            // Red channel fades from 255 at the centre to 60 at the ends: at distance 21 with r
            // 42, (64 - 32) * 255 >> 6 = 127.
            int c = Math.max(60, Math.min(255, (64 - ((Math.abs(i - n) << 6) / r)) * 255 >> 6));
            g.setColor(c, 80, 240);
            // Spokes at the centre and within one step of either end are drawn black as markers.
            if (i == n || i == n - 1 || i == n + 1 ||
                i == n + r || i == n + r - 1 || i == n + r + 1 ||
                i == n - r || i == n - r - 1 || i == n - r + 1) {
                g.setColor(0x000000);
            }
            // xc and yc are added before the >> 14, so they are scaled down with the product; with
            // the 0 passed here the fan is centred on the origin.
            int x1 = xc + r1 * NGameMidlet.cosine(i) >> 14;
            int y1 = yc - r1 * NGameMidlet.sine(i) >> 14;
            int x2 = xc + r2 * NGameMidlet.cosine(i) >> 14;
            int y2 = yc - r2 * NGameMidlet.sine(i) >> 14;

            // Points one pixel inside r1 and outside r2 add dots that outline the fan.
            int x3 = xc + (r1 - 1) * NGameMidlet.cosine(i) >> 14;
            int y3 = yc - (r1 - 1) * NGameMidlet.sine(i) >> 14;
            int x4 = xc + (r2 + 1) * NGameMidlet.cosine(i) >> 14;
            int y4 = yc - (r2 + 1) * NGameMidlet.sine(i) >> 14;

            // thicken the line
            g.drawLine(x1, y1, x2, y2);
            // Four copies offset by one pixel in each direction thicken each spoke.
            g.drawLine(x1 + 1, y1, x2 + 1, y2);
            g.drawLine(x1, y1 + 1, x2, y2 + 1);
            g.drawLine(x1 - 1, y1, x2 - 1, y2);
            g.drawLine(x1, y1 - 1, x2, y2 - 1);
            g.setColor(0x000000);
            // dots
            g.fillRect(x1, y1, 1, 1);
            // Each of the four points gets a black plus of five pixels, the centre and its four
            // neighbours.
            g.fillRect(x2, y2, 1, 1);
            g.fillRect(x3, y3, 1, 1);
            g.fillRect(x4, y4, 1, 1);
            g.fillRect(x1 + 1, y1, 1, 1);
            g.fillRect(x2 + 1, y2, 1, 1);
            g.fillRect(x3 + 1, y3, 1, 1);
            g.fillRect(x4 + 1, y4, 1, 1);
            g.fillRect(x1, y1 + 1, 1, 1);
            g.fillRect(x2, y2 + 1, 1, 1);
            g.fillRect(x3, y3 + 1, 1, 1);
            g.fillRect(x4, y4 + 1, 1, 1);
            g.fillRect(x1 - 1, y1, 1, 1);
            g.fillRect(x2 - 1, y2, 1, 1);
            g.fillRect(x3 - 1, y3, 1, 1);
            g.fillRect(x4 - 1, y4, 1, 1);
            g.fillRect(x1, y1 - 1, 1, 1);
            g.fillRect(x2, y2 - 1, 1, 1);
            g.fillRect(x3, y3 - 1, 1, 1);
            g.fillRect(x4, y4 - 1, 1, 1);
        }
    }
}
