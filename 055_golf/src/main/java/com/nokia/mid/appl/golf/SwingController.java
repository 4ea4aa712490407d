/*
 * Runs the swing meter for one golf shot and turns the player's presses into the ball's launch
 * velocity and spin. update() advances a state machine one step per call. onKeyPressed locks the
 * moving needle on each FIRE press and moves on to the next phase. paint draws the aim arrow, the
 * meter, the marker dots and the hook fan for the current state, and caches the static part of the
 * meter in swingMeterBuffer. Angles are degrees shifted left by 6 bits, where 0 points up the
 * screen and larger angles turn clockwise. On the green (midlet.state 109) the swing ends after
 * the power press. In state 11 the controller writes the stroke count, the ball's velocity and
 * ball.power into the midlet.
 */
package com.nokia.mid.appl.golf;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Controller handling the golfer's swing input.
 */
public class SwingController
{
	/**
	 * Pixel offsets of each of the nine segment sprites from the meter's top-left corner, paired
	 * by index with segmentOffsetY and segmentLevels. Index 0 covers the largest needle angles,
	 * matching setSegmentLevels, where a larger angle gives a smaller index.
	 */
	public static final int [] segmentOffsetX = {22, 8, 3, 4, 12, 28, 46, 60, 70};

	public static final int [] segmentOffsetY = {4, 11, 26, 41, 52, 60, 61, 55, 43};

	/**
	 * Power multipliers for club 0, indexed by the terrainIndex 0 to 3 that update() picks from
	 * ball.state; each powerScaleClubN row is read only for club N.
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

	/**
	 * Club 12's row is doubled again in midlet states 109 and 108, and this club gives no lift
	 * because powerZ is forced to 0.
	 */
	public static final int[] powerScaleClub12 = {16, 16, 10, 10};

	// midlet reference
	GolfMidlet midlet;

	/**
	 * Current state: 0 waiting for the ball to stop, 1 aiming,
	 * 2 and 3 power needle rising and falling, 4 accuracy needle,
	 * 5 and 6 pauses, 7 and 8 hook needle, 9 hook locked,
	 * 10 handed over to the midlet, 11 shooting, 12 shot taken.
	 */
	public int state;

	/** Relative shot camera position. */
	public int cameraX, cameraY;

	/** Relative screen position. */
	public int shotScreenX, shotScreenY;

	/** X, Y, and Z power vectors. */
	public int powerX, powerY, powerZ;

	/** Aim fixed point angle. */
	public int spinRate, angle, angleStep, lastAngle;
    /**
     * Needle angle saved at the power press; state 11 scales it against powerTargetAngle to get
     * the raw power.
     */
    public int powerAngle;

    /**
     * Needle angle at the accuracy press, or 90<<6 if the needle reached the bottom unpressed;
     * every 1/64 degree it lies from targetPower costs one unit of power.
     */
    public int startAngle;
    /**
     * Locked hook needle angle; its offset from releaseAngle becomes ball.power.
     */
    public int hookAngle;
    
    /**
     * Needle angle that gives full power, 359<<6 or 309<<6 depending on the club; it is also the
     * upper end of the power scaling in state 11.
     */
    public int powerTargetAngle;
    /**
     * An angle, not a power: the accuracy press is measured against it, and it sets the green
     * segment and hookDot during state 4.
     */
    public int targetPower;
    
    /**
     * Centre of the hook needle's swing; this is the aim direction lastAngle.
     */
    public int releaseAngle;

    /**
     * Screen positions of the dot sprites: start marks powerTargetAngle, aim marks powerAngle,
     * hook marks targetPower, slice marks startAngle and final marks hookAngle.
     */
    public int startDotX, startDotY;
    public int aimDotX, aimDotY;
    public int hookDotX, hookDotY;
    public int sliceDotX, sliceDotY;
    /**
     * Limits of the hook needle: releaseAngle plus or minus 55 degrees after a manual accuracy
     * press, or 60 degrees after an automatic one.
     */
    public int maxAngle, minAngle;
    public int finalDotX, finalDotY;
    /**
     * Set to 3 or 5 by club; it chooses whether the hook offset is shifted right by 6 or by 7 bits
     * to give ball.power.
     */
    public int powerShift;
    
	/**
	 * Speed cap for the hook needle, twice the angleStep in force after the power press.
	 */
	public int maxStep;
	
    /**
     * Number of times the hook needle has reached minAngle; the third time locks the hook.
     */
    public int bounceCount;
    
    /**
     * Countdown for the pauses in states 5, 6 and 9; starting from 10 it passes below 0 after 11
     * updates.
     */
    public int frameTimer;

	/**
	 * Colour level from 0 to 4 for each meter segment; setSegmentLevels writes it and
	 * drawSwingMeter reads it.
	 */
	public int [] segmentLevels;

	// font for the swing meter caption
	public Font 			font;

	// swing meter buffer
	public OffscreenBuffer	swingMeterBuffer;

	/*--------  Methods  -------- */

	/**
	 * Constructs the swing controller.
	 *
	 * @param	midlet the owning midlet.
	 */
	public SwingController(GolfMidlet midlet)
	{
		this.midlet = midlet;
		state = 0;
		// 512 is 8 degrees per update in the 1/64-degree units; the power and hook needles move by
		// this amount.
		angleStep = 256 << 1;

        segmentLevels = new int [9];
		// 90 by 100 pixels, the size of the screen region that paint caches around the meter.
		swingMeterBuffer = new OffscreenBuffer(90, 100);

		// load font used for text
 		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}

	/**
	 * Reacts to a key being pressed.
	 *
	 * @param	keyCode key code of the key pressed.
	 */
	public synchronized void onKeyPressed(int keyCode)
	{
		int gameAction;
		try
		{
			// getGameAction throws IllegalArgumentException for a key code that is not valid, so
			// such keys are treated as game action 0 and match no case below.
			gameAction = midlet.canvas.getGameAction(keyCode);
		}
		catch (IllegalArgumentException iae)
		{
			gameAction = 0;
		}

		// Ignore soft key 1
		if (keyCode != FullCanvas.KEY_SOFTKEY1)
		{
			// Only states 1, 2, 3, 4, 7 and 8 react to keys; in each, FIRE locks the value that is
			// moving and advances the state.
			switch (state)
			{
				case 1 :
					switch (gameAction)
					{
						case Canvas.RIGHT:
							// 128 is 2 degrees per update; update() adds it to angle while the key
							// is held, and onKeyReleased sets it back to 0.
							spinRate = 128;
							break;
						case Canvas.LEFT:
							spinRate = -128;
							break;
						case Canvas.FIRE:
                            // Keep the aim direction, because angle is reused for the needle from
                            // here on; lastAngle later gives the shot direction and the centre of
                            // the hook swing.
                            lastAngle = angle;
                            angle =  0; 
							// The power needle starts at 90 degrees, which points to the right of
							// the meter centre.
							angle += 90 << 6;

                            switch(midlet.clubIndex)
                            {
                                case 0 :
								case 1 :
								case 2 :
								    powerTargetAngle = 359 << 6;
	                                break;
								case 3 :
								case 4 :
								case 5 :
								case 6 :
								case 7 :
								case 8 :
								case 9 :
								case 10 :
								    powerTargetAngle = 309 << 6;
	                                break;
	                            case 11 :    
	                            case 12 :
	                                // On the green, clubs 11 and 12 get the full 359-degree
	                                // target.
	                                if(midlet.state == 109)
	                                {
								        powerTargetAngle = 359 << 6;
                                    }
                                    else
                                    {
	                                    powerTargetAngle = 309 << 6;
	                                }
	                                break;
						    }

                            shotScreenX = -40;
							shotScreenY = -40;

							// logoOffset 1 gives a green band one segment wide; for example 309<<6
							// lands on index 1.
							setSegmentLevels(powerTargetAngle, 1);

							// setup start dot
							startDotX = pointX(powerTargetAngle, 40, shotScreenX) + 0;
							startDotY = pointY(powerTargetAngle, 40, shotScreenY) + 3;
                            
							// paint redraws and re-caches the meter while the buffer reports
							// valid, and blits the cache once it reports not valid; so this call
							// requests a redraw with the new colouring.
							swingMeterBuffer.setValid(true);

							// From state 2, update() raises the needle.
							state = 2;
							break;
					}
					break;
				case 2 :
				case 3 :
					switch (gameAction)
					{
						case Canvas.FIRE:
							// Lock the power at the current needle angle, whether the needle is
							// rising (state 2) or falling (state 3).
							powerAngle = angle;

							shotScreenX = -40;
							shotScreenY = -40;

							// setup aim indicator dot
							aimDotX = pointX(powerAngle, 38, shotScreenX) + 0;
							aimDotY = pointY(powerAngle, 38, shotScreenY) + 3;

							// Choose the accuracy target from the club and ball.state; any
							// ball.state not listed for the club leaves targetPower at its
							// previous value.
							switch(midlet.clubIndex)
							{
								case 0 :
								case 1 :
								case  2 :
									if(midlet.ball.state == 0 || midlet.ball.state == 1)
									{
										targetPower = 155 << 6;
									}
									else if(midlet.ball.state == 2 || midlet.ball.state == 5)
									{
										targetPower = 170 << 6;
									}
									else if(midlet.ball.state == 4)
									{
									    targetPower = 180 << 6;
									}
									break;
								case 3 :
								case 4 :
								case 5 :
								case 6 :
								case 7 :
								case 8 :
								case 9 :
                                case 10 :
									if(midlet.ball.state == 0 || midlet.ball.state == 1)
									{
										targetPower = 155 << 6;
									}
									else if(midlet.ball.state == 2 || midlet.ball.state == 5)
									{
										targetPower = 155 << 6;
									}
									else if(midlet.ball.state == 4)
									{
									    targetPower = 165 << 6;
									}
									break;
                                case 11 :
                                    if(midlet.ball.state == 0 || midlet.ball.state == 1)
									{
										targetPower = 155 << 6;
									}
									else if(midlet.ball.state == 2 || midlet.ball.state == 5)
									{
										targetPower = 155 << 6;
									}
									else if(midlet.ball.state == 4)
									{
									    targetPower = 155 << 6;
									}
									break;
                                case 12 :
									if(midlet.ball.state == 0 || midlet.ball.state == 1 || midlet.ball.state == 6 || midlet.ball.state == 7)
									{
										targetPower = 170 << 6;
									}
									else if(midlet.ball.state == 2 || midlet.ball.state == 5)
									{
										targetPower = 180 << 6;
									}
									else if(midlet.ball.state == 4)
									{
									    targetPower = 180 << 6;
									}
									break;
						    }
				            // Recolour the meter so the green segment now marks targetPower:
				            // 155<<6 gives 4160/1856 = 2, so index 9 - 2 - 1 = 6.
				            setSegmentLevels(targetPower, 1);

							hookDotX = pointX(targetPower, 38, shotScreenX) + 0;
							hookDotY = pointY(targetPower, 38, shotScreenY) + 3;
                            
                            // An overswing past powerTargetAngle speeds up the later needles. With
                            // a target of 309<<6 the divisor is 50; a powerAngle of 334<<6 gives
                            // 1600/50 = 32, then 32*1024>>6 = 512, so angleStep doubles to 1024.
                            // With a target of 359<<6 this branch cannot run, because state 2
                            // clamps angle to 359<<6, so the divisor is never zero.
                            if(powerAngle > powerTargetAngle)
                            {
	                            angleStep = (256 << 1) + ((((powerAngle - powerTargetAngle) / (((359 << 6) - powerTargetAngle) >> 6)) * (256 << 1) * 2) >> 6);
							}                    
                            
							// In state 8 the hook needle's acceleration is capped at twice this
							// speed.
							maxStep = angleStep << 1;
							if(midlet.state == 109)
							{
							    // In state 109 (the green) the swing ends on the power press: there is no
							    // accuracy or hook phase, so no spin is set.
							    midlet.swingState = 1;
                                state = 10;
							}
							else
							{
                                // Otherwise the meter is redrawn for the accuracy phase with its
                                // new colouring.
                                swingMeterBuffer.setValid(true);
								state = 4;
							}

							break;
					}
					break;
				case 4 :
					switch (gameAction)
					{
						case Canvas.FIRE:
							// Freeze the accuracy result; in state 5, paint draws the needle at
							// this angle.
							startAngle = angle;

				            if(midlet.state == 109)
							{
							    midlet.swingState = 1;
                                state = 10;
							}
							else
							{
								shotScreenX = -40;
								shotScreenY = -40;

								// The hook needle swings around the aim direction and starts from
								// it.
								releaseAngle = lastAngle;
								maxAngle = releaseAngle + (55 << 6);
								minAngle = releaseAngle - (55 << 6);

								angle = releaseAngle;

								switch(midlet.clubIndex)
								{
									case 0 :
									case 1 :
									case 2 :
										powerShift = 5;
										break;
									case 3 :
									case 4 :
									case 5 :
									case 6 :
									case 7 :
									case 8 :
									case 9 :
						            case 10 :
										powerShift = 3;
										break;
						            case 11 :
						            	powerShift = 3;
								        break;
						            case 12 :
								        powerShift = 5;
								        break;
								}
								// The slice dot marks the accuracy lock on the needle's 38-pixel
								// circle.
								sliceDotX = pointX(startAngle, 38, shotScreenX) + 0;
								sliceDotY = pointY(startAngle, 38, shotScreenY) + 3;
								// States 5 and 6 each hold for 11 updates before the hook phase
								// begins.
								frameTimer = 10;
								state = 5;
							}
							break;
					}
					break;
				case 7 :
				case 8 :
                    switch (gameAction)
                    {
                        case Canvas.FIRE:
                            // Manual hook lock; if there is no press, update() locks the hook
                            // itself after three bounces.
                            hookAngle = angle;
                            
		                    finalDotX = pointX(hookAngle, 38, shotScreenX) + 0;
							finalDotY = pointY(hookAngle, 38, shotScreenY) + 3;
							frameTimer = 10;
							state = 9;
                            break;
                    }
                    break;

			} // end switch (state)
		}
	} // end public void onKeyPressed(int keyCode)

	/**
	 * Reacts to a key being released.
	 *
	 * @param	keyCode Key code of the key released.
	 */
	public synchronized void onKeyReleased(int keyCode)
	{
		int gameAction;
		try
		{
			gameAction = midlet.canvas.getGameAction(keyCode);
		}
		catch (IllegalArgumentException iae)
		{
			gameAction = 0;
		}

		// Key releases matter only while aiming: letting go of LEFT or RIGHT stops the turn.
		switch (state) {
			case 1 :
				switch (gameAction)
				{
					case Canvas.RIGHT:
					case Canvas.LEFT:
						spinRate = 0;
						return;
				}
				break;
		}

	} // end public void onKeyReleased(int keyCode)

	/**
	 * Paints the swing meter.
	 *
	 * @param	g Graphics context to paint on.
	 */
	public synchronized void paint(Graphics g)
	{
		// Positions here are offsets from the screen centre: state 1 subtracts half the screen
		// size, and the meter is drawn at (-40,-40).
		switch (state)
		{
			case 1 :
			{
				// Place the aim arrow relative to the ball on screen
				cameraX = midlet.ball.ball.x - (60 << 6);
				// The arrow's circle is centred at shotScreenX + 60, because pointX adds the
				// radius 40 to the +20 below. Together with the 60 subtracted here, the arrow's
				// base falls on the ball's screen position minus half the screen.
				cameraY = midlet.ball.ball.y - (50 << 6);

				shotScreenX = ((cameraX - midlet.viewX) >> 6) - GolfMidlet.screenWidth / 2;
				shotScreenY = ((cameraY - midlet.viewY) >> 6) - GolfMidlet.screenHeight / 2;

				int tipX = pointX(angle, 40, shotScreenX + 20);
				int tipY = pointY(angle, 40, shotScreenY + 10);

				// arrow head barbs
				int leftAngle = ((angle + (155 << 6)) * 256 / 360) >> 6;
				int leftX = tipX + ((NGameMidlet.sin(leftAngle) * 10) >> 14);
				int leftY = tipY + ((-1 * NGameMidlet.cos(leftAngle) * 10) >> 14);

				int rightAngle = ((angle - (155 << 6)) * 256 / 360) >> 6;
				int rightX = tipX + ((NGameMidlet.sin(rightAngle) * 10) >> 14);
				int rightY = tipY + ((-1 * NGameMidlet.cos(rightAngle) * 10) >> 14);

				// white shadow
				g.setColor(255, 255, 255);
				// Each line is drawn in white one pixel down and right first, then in black on
				// top, which gives a shadow.
				g.drawLine(shotScreenX + 40 + 20 + 1, shotScreenY + 40 + 10 + 1, tipX + 1, tipY + 1);
				g.drawLine(tipX + 1, tipY + 1, leftX + 1, leftY + 1);
				g.drawLine(tipX + 1, tipY + 1, rightX + 1, rightY + 1);

				g.setColor(0, 0, 0);
				g.drawLine(shotScreenX + 40 + 20, shotScreenY + 40 + 10, tipX, tipY);
				g.drawLine(tipX, tipY, leftX, leftY);
				g.drawLine(tipX, tipY, rightX, rightY);

				break;
			}

			case 2 :
			case 3 :
			{
				// If the cache is ready, blit it. Otherwise draw the meter and caption once, copy
				// that screen region into the cache and mark it ready.
				if (!swingMeterBuffer.isValid())
				{
					shotScreenX = -45;
					shotScreenY = -40;

					// Draw the cached swing meter
					g.drawImage(swingMeterBuffer.getImage(), shotScreenX, shotScreenY, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					shotScreenX = -40;
					shotScreenY = -40;

					drawSwingMeter(g, shotScreenX, shotScreenY);

					// Select font and string text
					g.setFont(font);

                    String st = LocalizedStrings.getString(37);
                    
                    if (midlet.state == 109)
                    {
                        st = LocalizedStrings.getString(36);
                    }
                    
					// The caption goes at y 40, just under the 80-pixel meter that is drawn from y
					// -40.
					midlet.drawOutlinedText(g, st, 0, shotScreenY + 80, Graphics.TOP | Graphics.HCENTER);

					// The cache's top-left corner must receive the back-buffer pixel at (w/2-45,
					// h/2-40), which is (-45,-40) from the centre. Drawing the back buffer at the
					// negated position achieves this and matches the blit above.
					shotScreenX = -(GolfMidlet.screenWidth / 2) + 45;
					shotScreenY = -(GolfMidlet.screenHeight / 2) + 40;

					// Cache the screen in the swing meter buffer
					swingMeterBuffer.getGraphics().drawImage(midlet.backBuffer, shotScreenX, shotScreenY, Graphics.TOP | Graphics.LEFT);

					swingMeterBuffer.setValid(false);
				}
				shotScreenX = -40;
				shotScreenY = -40;

				// The needle runs from the meter centre (0,0) out to the 38-pixel circle.
				int endX = pointX(angle, 38, shotScreenX + 3);
				int endY = pointY(angle, 38, shotScreenY + 3);

				g.setColor(0, 0, 0);

				// draw swing indicator
				g.drawLine(shotScreenX + 40, shotScreenY + 40, endX, endY);

				// draw start dot
				GolfMidlet.drawSprite(g, "golf.dots", startDotX, startDotY, 16, 16, 0, Graphics.HCENTER | Graphics.VCENTER);

				break;
			}

			case 4 :
			{
				if (!swingMeterBuffer.isValid())
				{
					shotScreenX = -45;
					shotScreenY = -40;

					g.drawImage(swingMeterBuffer.getImage(), shotScreenX, shotScreenY, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					shotScreenX = -40;
					shotScreenY = -40;

					drawSwingMeter(g, shotScreenX, shotScreenY);

					// Select font and string text
					g.setFont(font);

					String st = LocalizedStrings.getString(60);
					midlet.drawOutlinedText(g, st, 0, shotScreenY + 80, Graphics.TOP | Graphics.HCENTER);

					shotScreenX = -(GolfMidlet.screenWidth / 2) + 45;
					shotScreenY = -(GolfMidlet.screenHeight / 2) + 40;

					swingMeterBuffer.getGraphics().drawImage(midlet.backBuffer, shotScreenX, shotScreenY, Graphics.TOP | Graphics.LEFT);

					swingMeterBuffer.setValid(false);
				}

				shotScreenX = -40;
				shotScreenY = -40;

				g.setColor(0, 0, 0);
				int endX = pointX(angle, 38, shotScreenX + 3);
				int endY = pointY(angle, 38, shotScreenY + 3);

				// draw swing indicator
				g.drawLine(shotScreenX + 40, shotScreenY + 40, endX, endY);

				GolfMidlet.drawSprite(g, "golf.dots", startDotX, startDotY, 16, 16, 0, Graphics.HCENTER | Graphics.VCENTER);
				// Dot frame 1 marks the power lock; the hook dot marks the accuracy target.
				GolfMidlet.drawSprite(g, "golf.dots", aimDotX, aimDotY, 16, 16, 1, Graphics.HCENTER | Graphics.VCENTER);
				GolfMidlet.drawSprite(g, "golf.dots", hookDotX, hookDotY, 16, 16, 0, Graphics.HCENTER | Graphics.VCENTER);

				break;
			}

			case 5 :
			{
				if (!swingMeterBuffer.isValid())
				{
					shotScreenX = -45;
					shotScreenY = -40;

					g.drawImage(swingMeterBuffer.getImage(), shotScreenX, shotScreenY, Graphics.TOP | Graphics.LEFT);
				}
				else
				{

					shotScreenX = -40;
					shotScreenY = -40;

					drawSwingMeter(g, shotScreenX, shotScreenY);

					// Select font and string text
					g.setFont(font);

					String st = LocalizedStrings.getString(60);
					midlet.drawOutlinedText(g, st, 0, shotScreenY + 80, Graphics.TOP | Graphics.HCENTER);

					shotScreenX = -(GolfMidlet.screenWidth / 2) + 45;
					shotScreenY = -(GolfMidlet.screenHeight / 2) + 40;

					swingMeterBuffer.getGraphics().drawImage(midlet.backBuffer, shotScreenX, shotScreenY, Graphics.TOP | Graphics.LEFT);

					swingMeterBuffer.setValid(false);
				}

				shotScreenX = -40;
				shotScreenY = -40;

				g.setColor(0, 0, 0);
				// In state 5 the needle stays at the locked startAngle.
				int endX = pointX(startAngle, 38, shotScreenX + 3);
				int endY = pointY(startAngle, 38, shotScreenY + 3);

				// draw swing indicator
				g.drawLine(shotScreenX + 40, shotScreenY + 40, endX, endY);

				GolfMidlet.drawSprite(g, "golf.dots", startDotX, startDotY, 16, 16, 0, Graphics.HCENTER | Graphics.VCENTER);
				GolfMidlet.drawSprite(g, "golf.dots", aimDotX, aimDotY, 16, 16, 1, Graphics.HCENTER | Graphics.VCENTER);
				GolfMidlet.drawSprite(g, "golf.dots", hookDotX, hookDotY, 16, 16, 0, Graphics.HCENTER | Graphics.VCENTER);
				// The slice dot shows where the accuracy press landed.
				GolfMidlet.drawSprite(g, "golf.dots", sliceDotX, sliceDotY, 16, 16, 1, Graphics.HCENTER | Graphics.VCENTER);

				break;
			}
			case 7 :
			case 8 :
            case 9 :
			{
				if (!swingMeterBuffer.isValid())
				{
					shotScreenX = -45;
					shotScreenY = -45;

					g.drawImage(swingMeterBuffer.getImage(), shotScreenX, shotScreenY, Graphics.TOP | Graphics.LEFT);
				}
				else
				{

					int dotAngle = 0;

					if(lastAngle >> 6 == 0)
					{
						dotAngle = 0;
					}
					else
					{
					    // Converts lastAngle from 1/64-degree units to 256 steps per turn:
					    // 256*lastAngle/23040, so 90<<6 = 5760 gives 64.
					    dotAngle =  ( 256 * (lastAngle) ) / (90 << 8);
					}
					shotScreenX = -40;
					shotScreenY = -40;

					// Draws a fan of 85 spokes, 42 steps (about 59 degrees) to either side of the
					// aim, from radius 25 to radius 40 around the centre.
					drawTrajectory(g, 0, 0, dotAngle, 42, 1, 25, 40);

					 // Select font and string text
                    g.setFont(font);

                    String st = LocalizedStrings.getString(54);

                    midlet.drawOutlinedText(g, st, 0, shotScreenY + 80, Graphics.TOP | Graphics.HCENTER);

                    shotScreenX = -(GolfMidlet.screenWidth / 2) + 45;
					// The extra 5 makes the cache start at (-45,-45), the position that is blitted
					// above.
					shotScreenY = -(GolfMidlet.screenHeight / 2) + 40 + 5;

					swingMeterBuffer.getGraphics().drawImage(midlet.backBuffer, shotScreenX, shotScreenY, Graphics.TOP | Graphics.LEFT);

					swingMeterBuffer.setValid(false);
				}


				shotScreenX = -40;
				shotScreenY = -40;

				// once locked the needle shows the hook angle
				int needleAngle = (state == 9) ? hookAngle : angle;

				// The needle is 40 pixels long and starts at the centre (0,0).
				int middleX = pointX(needleAngle, 40, shotScreenX);
				int middleY = pointY(needleAngle, 40, shotScreenY);

				g.setColor(0, 0, 0);
				g.drawLine(shotScreenX + 40, shotScreenY + 40, middleX, middleY);

				if (state == 9)
                {
                    // The final dot marks the locked hook.
                    GolfMidlet.drawSprite(g, "golf.dots", finalDotX, finalDotY, 16, 16, 1, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			}
		}
	} // end public void paint(Graphics g)

	/**
	 * Advances the swing state.
	 */
	public synchronized void update()
	{
		switch (state)
		{
			case 0 :
			    // Keep requesting a redraw while waiting, so the meter is rebuilt fresh when the
			    // next swing starts.
			    swingMeterBuffer.setValid(true);
			    // Only start aiming once the ball has come to rest
                if(midlet.ball.velocity.x == 0 && midlet.ball.velocity.y == 0 && midlet.ball.velocity.z == 0 &&
                   midlet.ball.ball.z == 0)
                {
                    // Select correct clubIndex
                    switch(midlet.ball.state)
                    {
                        case 0 :
                        case 1 :
                            // Club by ball.state: 0 or 1 gives club 0 (club 12 in midlet states
                            // 108 and 109), 2, 3 or 5 gives 3, 4 gives 11, and 6 or 7 gives 12;
                            // any other state keeps the previous club.
                            midlet.clubIndex = 0;

        			        if(midlet.state == 109 || midlet.state == 108)
        			        {
        				        midlet.clubIndex = 12;
        				    }
                            break;
                        case 2 :
                        case 3 :
                        case 5 :
                            midlet.clubIndex = 3;
                            break;
                        case 4 :
                            midlet.clubIndex = 11;
                            break;
                        case 6 :
                        case 7 :
                            midlet.clubIndex = 12;
                            break;
                    }

                    // Get center screen position
                    int screenXC = (midlet.holeCol * midlet.tileWidth) + (midlet.tileWidth / 2);
                    int screenYC = (midlet.holeRow * midlet.tileHeight) + (midlet.tileHeight / 2);

                    // Get ball position in pixels
                    int screenX = (midlet.ball.ball.x >> 6);
                    int screenY = (midlet.ball.ball.y >> 6);

                    // Get X and Y distance between player and hole in pixels
                    int pixelX = screenXC - screenX;
                    int pixelY = screenYC - screenY;

        			// atan2 takes (pixelX, -pixelY): y is negated because screen y grows downward,
        			// so 0 points up as in pointY. The result is multiplied by 360/256 to get
        			// degrees, then shifted into angle's units.
        			int azimuth = (NGameMidlet.atan2(pixelX, (pixelY * -1)) * 360) / 256;

        			angle = (azimuth) << 6; 

                    // Reset the needle speed, which an overswing may have raised.
                    angleStep = 256 << 1;

                    spinRate = 0;

                    midlet.cameraPhase = 0;
					state = 1;
                }
				break;
			case 1 :

				// spinRate is 0 unless a turn key is held.
				angle += spinRate;
				// 90<<8 equals 360<<6, so the aim wraps once it passes a full turn.
				if (angle >= (90 << 8)) angle -= (90 << 8);
				break;

			case 2 :

				angle += angleStep;
				// (90<<8) - (1<<6) is 359<<6, the top of the meter, where the needle turns back.
				if (angle > (90 << 8) - (1 << 6))
				{
				    angle = (90 << 8) - (1 << 6);
					state = 3;
				}
				break;

			case 3 :

				angle -= angleStep;
				if (angle < (90 << 6))
				{
					angle = (90 << 6);
					// If the needle falls below 90 degrees unpressed, the swing is cancelled:
					// state 0 starts aiming again once it sees the ball at rest, pointing at the
					// hole again.
					state = 0;
				}
				break;

			case 4 :

				angle -= angleStep;
				// If the needle reaches the bottom unpressed, accuracy locks at 90<<6 on its own,
				// with a hook range of plus or minus 60 degrees instead of 55.
				if (angle < (90 << 6))
				{
					angle = (90 << 6);
					startAngle = angle;
					shotScreenX = -40;
					shotScreenY = -40;
					releaseAngle = lastAngle;
					maxAngle = releaseAngle + (60 << 6);
					minAngle = releaseAngle - (60 << 6);
					angle = releaseAngle;
					switch(midlet.clubIndex)
					{
						case 0 :
						case 1 :
						case 2 :
							powerShift = 5;
							break;
						case 3 :
						case 4 :
						case 5 :
						case 6 :
						case 7 :
						case 8 :
						case 9 :
						case 10 :
							powerShift = 3;
							break;
						case 11 :
							powerShift = 3;
							break;
						case 12 :
							powerShift = 5;
							break;
					}
					sliceDotX = pointX(startAngle, 38, shotScreenX) + 0;
					sliceDotY = pointY(startAngle, 38, shotScreenY) + 3;
					// Request a redraw so the meter shows the automatic lock.
					swingMeterBuffer.setValid(true);
					frameTimer = 10;
					state = 5;
				}
				break;

			case 5 :
			    // Starting from 10, the timer passes below 0 after 11 updates.
			    frameTimer--;
				if(frameTimer < 0)
				{
					frameTimer = 10;
					state = 6;
				}
				break;

			case 6 :
			    frameTimer--;
				if(frameTimer < 0)
				{
				    swingMeterBuffer.setValid(true);
				    // Reset the bounce count before the hook needle starts.
				    bounceCount = 0;
					state = 7;
				}
				break;
			case 7 :

				// The hook needle moves between maxAngle and minAngle.
				angle += angleStep;
				if (angle > maxAngle)
				{
				    angle = maxAngle;
					state = 8;
				}

				break;

			case 8 :

				angle -= angleStep;
				if (angle < minAngle)
				{
					angle = minAngle;
					state = 7;
					// Each return from minAngle makes the needle half as fast again, up to the
					// cap: 512, then 768, then 1024 when maxStep is 1024.
					angleStep += (angleStep >> 1);
					angleStep = Math.min(maxStep, angleStep);
					System.out.println("hook indicator speed = " + angleStep);
					bounceCount++;
					// On the third bounce the hook locks at minAngle on its own.
					if(bounceCount >= 3)
					{
                        hookAngle = angle;
        
    		            finalDotX = pointX(hookAngle, 38, shotScreenX) + 0;
    					finalDotY = pointY(hookAngle, 38, shotScreenY) + 3;
    					frameTimer = 10;
    					state = 9;
    				}

				}
				break;

            case 9 :
                frameTimer--;
				if(frameTimer < 0)
				{
				    // Hand over to the midlet; update() has no case for state 10, so nothing moves
				    // until the state changes.
				    midlet.swingState = 1;
                    state = 10;
                }
				break;    
			case 11 :
			     // increment strokeCount
				midlet.strokeCount++;
				
                int powerSum = 0;
                
                if(midlet.state == 109)
                {
                    // The green uses a whole-number slope of 249600/(powerTargetAngle - (110<<6)).
                    // With a target of 359<<6 the slope is 249600/15936 = 15, and a powerAngle of
                    // 359<<6 gives (15*15936 + 6400)>>6 = 3835. Angles below 110 degrees give
                    // negative values, which are clamped to 0 below.
                    powerSum = Math.max(0, 249600 / (powerTargetAngle - (110 << 6))) * (powerAngle - (110 << 6));
                    powerSum += (100 << 6);
                    powerSum = powerSum >> 6;
                }
                else
                {
					// Scale the power angle linearly between the minimum and the target angle
					System.out.println("powerTargetAngle = " + powerTargetAngle + "  MIN = " + (90 << 6));
					// m maps powerTargetAngle to about 256000 before the shift. A target of 309<<6
					// gives m = 256000/14016 = 18, so a powerAngle at the target gives 18*14016>>6
					// = 3942, and one at 359<<6 gives 4842.
					int m = (256000) / (powerTargetAngle - (90 << 6));
					System.out.println("m = " + m + "  m*powerAngle = " + (m*powerAngle) + "  m*MIN = " + (m*(90 << 6)));
					powerSum = (m*powerAngle) - (m*(90 << 6));
            		powerSum = powerSum >> 6;
				}
				
				// Make sure raw power does not fall below zero or exceed max power.
				powerSum = Math.max(0, Math.min(256000, powerSum));

                System.out.println("raw power = " + powerSum);
                if(midlet.state != 109)
                {
                    // Lose power by the distance between the target and the locked angle
                    powerSum = Math.max(0, powerSum - Math.abs(targetPower - startAngle));

					// set spin from the hook angle
					if(powerShift == 3)
					{
						// A hook offset of 30 degrees gives 30 here; with powerShift 5 it gives
						// 15. Either way the result is then clamped to plus or minus 60.
						midlet.ball.power = (hookAngle - releaseAngle) >> 6;
					}
					else if(powerShift == 5)
					{
						midlet.ball.power = (hookAngle - releaseAngle) >> 7;
					}

					// clamp spin values
					midlet.ball.power = Math.max(-60, midlet.ball.power);
					midlet.ball.power = Math.min(60, midlet.ball.power);
                }

				// Bring the power back to a small scale before the club multiplier: 3942>>6 = 61.
				powerSum = powerSum >> 6;
				int terrainIndex = 0;

				// ball.state 0 gives terrainIndex 0; 1, 6 or 7 gives 1; 2 or 5 gives 2; 3 or 4
				// gives 3; any other state gives 0.
				switch(midlet.ball.state)
				{
					case 0 :
						terrainIndex = 0;
						break;
					case 1 :
					case 6 :
                    case 7 :
						terrainIndex = 1;
						break;
					case 2 :
					case 5 :
						terrainIndex = 2;
						break;
					case 3 :
					case 4 :
						terrainIndex = 3;
						break;
				}

				System.out.println("TERRAIN = " + terrainIndex);

				// Split the power into a lift (Z) part and a ground part by the club's loft
				switch(midlet.clubIndex)
				{
					case 0 :
						// Each club's loft is an index of 256 steps per turn: sin gives the lift
						// in powerZ and cos the ground power. For example, club 3 on terrainIndex
						// 2 gives 61*41 = 2501, split at index 13 (about 18 degrees).
						powerSum *= powerScaleClub0[terrainIndex];
                        powerZ = ( (powerSum * NGameMidlet.sin(11)) >> 14);
                        powerSum = ( (powerSum *  NGameMidlet.cos(11)) >> 14);
					    break;
					case 1 :
						powerSum *= powerScaleClub1[terrainIndex];
                        powerZ = ( (powerSum * NGameMidlet.sin(11)) >> 14);
                        powerSum = ( (powerSum *  NGameMidlet.cos(11)) >> 14);
						break;
					case 2 :
						powerSum *= powerScaleClub2[terrainIndex];
                        powerZ = ( (powerSum * NGameMidlet.sin(11)) >> 14);
                        powerSum = ( (powerSum *  NGameMidlet.cos(11)) >> 14);
						break;
					case 3 :
						powerSum *= powerScaleClub3[terrainIndex];
                        powerZ = ( (powerSum * NGameMidlet.sin(13)) >> 14);
                        powerSum = ( (powerSum *  NGameMidlet.cos(13)) >> 14);
						break;
					case 4 :
						powerSum *= powerScaleClub4[terrainIndex];
                        powerZ = ( (powerSum * NGameMidlet.sin(15)) >> 14);
                        powerSum = ( (powerSum *  NGameMidlet.cos(15)) >> 14);
						break;
					case 5 :
						powerSum *= powerScaleClub5[terrainIndex];
                        powerZ = ( (powerSum * NGameMidlet.sin(18)) >> 14);
                        powerSum = ( (powerSum *  NGameMidlet.cos(18)) >> 14);
						break;
					case 6 :
						powerSum *= powerScaleClub6[terrainIndex];
                        powerZ = ( (powerSum * NGameMidlet.sin(20)) >> 14);
                        powerSum = ( (powerSum *  NGameMidlet.cos(20)) >> 14);
						break;
					case 7 :
						powerSum *= powerScaleClub7[terrainIndex];
                        powerZ = ( (powerSum * NGameMidlet.sin(23)) >> 14);
                        powerSum = ( (powerSum *  NGameMidlet.cos(23)) >> 14);
						break;
					case 8 :
						powerSum *= powerScaleClub8[terrainIndex];
                        powerZ = ( (powerSum * NGameMidlet.sin(26)) >> 14);
                        powerSum = ( (powerSum *  NGameMidlet.cos(26)) >> 14);
						break;
					case 9 :
						powerSum *= powerScaleClub9[terrainIndex];
                        powerZ = ( (powerSum * NGameMidlet.sin(28)) >> 14);
                        powerSum = ( (powerSum *  NGameMidlet.cos(28)) >> 14);
						break;
					case 10 :
						powerSum *= powerScaleClub10[terrainIndex];
                        powerZ = ( (powerSum * NGameMidlet.sin(31)) >> 14);
                        powerSum = ( (powerSum *  NGameMidlet.cos(31)) >> 14);
						break;
					case 11 :
						powerSum *= powerScaleClub11[terrainIndex];
						
						powerZ = ( (powerSum * NGameMidlet.sin(34)) >> 14);
                        powerSum = ( (powerSum *  NGameMidlet.cos(34)) >> 14);
						break;
					case 12	:
					    powerSum *= powerScaleClub12[terrainIndex];
					    
					    // Both putting states double the power.
					    if(midlet.state == 109)
					    {
                            powerSum *= 2;
                        }
                        else if(midlet.state == 108)
                        {
                            powerSum *= 2;
                        }

                        powerZ = 0;
                        break;
				}

				System.out.println("powerAngle = " + powerAngle);

				System.out.println("final power = " + powerSum);

             	// Calculate X and Y power
                powerX = ( (powerSum * NGameMidlet.sin( (lastAngle * 256 / 360) >> 6)) >> 14);
                powerY = ( (powerSum * NGameMidlet.cos( (lastAngle * 256 / 360) >> 6)) >> 14);

                System.out.println("xPow = " + powerX);
                System.out.println("yPow = " + powerY);
                System.out.println("zPow = " + powerZ);

				// cameraPos takes the ball's position from before the launch.
				midlet.cameraPos.copyFrom(midlet.ball.ball);

				if(midlet.state != 109 && midlet.state != 108)
				{
					// Lift the ball to z 10 except in midlet states 109 and 108.
					midlet.ball.ball.z = 10;
				}

				midlet.ball.velocity.x = powerX;
                midlet.ball.velocity.y = -powerY;
                midlet.ball.velocity.z = powerZ;
                
                // The swing ends here; update() has no case for state 12, so the controller stays
                // idle in that state.
                midlet.swingState = 2;
                state = 12;
                break;
		}

	}

	/**
	 * Colours the swing meter segments: the segment matching the target
	 * angle is green, the others fade out towards red.
	 */
	public void setSegmentLevels(int targetPower, int logoOffset)
	{
		// Each segment covers 29 degrees above 90 degrees, counted down from index 8. A target of
		// 309<<6 gives (19776-5760)/1856 = 7, so index 9 - 7 - 1 = 1; 359<<6 gives -1, which is
		// clamped to 0. Callers pass targets of at least 90<<6, which keeps the index at 8 or
		// below.
		int powerIndex = Math.max(9 - ((targetPower - (90 << 6)) / (29 << 6)) - 1, 0);
		int level = 4;

		// set first side group to highest level
		for (int i = powerIndex + (logoOffset / 2) ; i >= (powerIndex - (logoOffset / 2)); i--)
		{
		    // logoOffset/2 is the half-width of the green band; with 1 it is 0, so only powerIndex
		    // turns green. Larger values widen the band and must still stay within the nine
		    // entries.
		    segmentLevels[i] = level;
		}

		level = 3;  

		// Segments below the target drop one level per step, down to 1 (red). In state 109 (the green) they
		// drop only at indices divisible by 3. Level 0 is never written, and the three loops
		// together overwrite all nine entries.
		for (int i = (powerIndex - (logoOffset / 2)) - 1; i >= 0; i--)
		{
		    segmentLevels[i] = level;

            // Away from the green, the level drops by one per segment until it reaches red (1).
            if(level > 1)
            {
                if(midlet.state == 109)
                {
                    if( (midlet.state == 109) && i % 3 == 0)
	                {
	                    level--;
	                }
                }
                else
                {
                    level--;
                }
            }
		}

        level = 3;

		// For powerIndex 1 away from the green the result is 3,4,3,2,1,1,1,1,1; for powerIndex 0
		// on the green it is 4,3,3,3,2,2,2,1,1.
		for (int i = (powerIndex + (logoOffset / 2)) + 1; i < 9; i++)
		{
		    segmentLevels[i] = level;

            if(level > 1)
            {
                if(midlet.state == 109)
                {
                    if( (midlet.state == 109) && i % 3 == 0)
	                {
	                    level--;
	                }
                }
                else
                {
                    level--;
                }
            }
		}
	}

    /**********************************************************
    * Draws the swing meter and its coloured segments.
    *
    * @param g the graphics object draw to.
    * @param x the x position to draw at.
    * @param y the y position to draw at.
    **********************************************************/
	private void drawSwingMeter(Graphics g, int x, int y)
	{
		// Draw the 80 by 80 meter, then for each segment use frame i of a 19 by 21 strip in the
		// colour for its level; a level outside 0 to 4 draws nothing.
		GolfMidlet.drawSprite(g, "golf.swingMeter", x, y, 80, 80, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 9; i++)
		{
			int drawX = x + segmentOffsetX[i];
			int drawY = y + segmentOffsetY[i];

			switch(segmentLevels[i]) {
				case 0 :
					GolfMidlet.drawSprite(g, "golf.swingSegmentsWhite", drawX, drawY, 19, 21, i, Graphics.TOP | Graphics.LEFT);
					break;
				case 1 :
					GolfMidlet.drawSprite(g, "golf.swingSegmentsRed", drawX, drawY, 19, 21, i, Graphics.TOP | Graphics.LEFT);
					break;
				case 2 :
					GolfMidlet.drawSprite(g, "golf.swingSegmentsOrange", drawX, drawY, 19, 21, i, Graphics.TOP | Graphics.LEFT);
					break;
				case 3 :
					GolfMidlet.drawSprite(g, "golf.swingSegmentsYellow", drawX, drawY, 19, 21, i, Graphics.TOP | Graphics.LEFT);
					break;
				case 4 :
					GolfMidlet.drawSprite(g, "golf.swingSegmentsGreen", drawX, drawY, 19, 21, i, Graphics.TOP | Graphics.LEFT);
					break;
			}
		}
	}

    /**
     * Returns the x of a point m pixels along angle a (in 1/64 degrees) from the circle centre
     * base + m. a*256/360>>6 converts the angle to 256 steps per turn, so 90<<6 gives 64, and the
     * sin product is shifted down by 14 bits.
     */
    public static int pointX(int a, int m, int shotScreenX)
    {
		int shadowOffsetXTest = shotScreenX;
		int v = ( (m * NGameMidlet.sin( (a * 256 / 360) >> 6) ) >> 14 );
		return shadowOffsetXTest + v + m;
    }

    public static int pointY(int a, int m, int shotScreenY)
    {
        int shadowOffsetYTest = shotScreenY;
		// cos is negated so that angle 0 points up the screen.
		int v = ( (m * NGameMidlet.cos(a * 256 / 360 >> 6) * -1) >> 14);
       	return shadowOffsetYTest + v + m;
    }

	void drawTrajectory(Graphics g, int centerX, int centerY, int pa, int indicatorSpread, int indicatorStep, int dr0, int dr1)
	{
	    // a runs from pa - indicatorSpread to pa + indicatorSpread in steps of indicatorStep, all
	    // in units of 256 steps per turn.
	    for(int a = pa - indicatorSpread; a <= pa + indicatorSpread; a += indicatorStep)
		{
			// Red fades with distance from pa: 255 at pa, (32*255)>>6 = 127 at 21 steps off with a
			// spread of 42, and a floor of 60 at the edges; green and blue stay fixed.
			g.setColor(Math.max(60, Math.min(255, (64 - (((Math.abs(a - (pa) ) << 6) / indicatorSpread) ) ) * 255 >> 6)), 80, 240);

            // Spokes at pa and at both edges, together with their neighbours one step either side,
            // are drawn black as markers.
            if(a == (pa) || a == (pa) - 1 || a == (pa) + 1 || a == (pa + indicatorSpread) || a == (pa + indicatorSpread) - 1 || a == (pa + indicatorSpread) + 1 || a == (pa - indicatorSpread) || a == (pa - indicatorSpread) - 1 || a == (pa - indicatorSpread) + 1)
            {
                g.setColor(0, 0, 0);
            }

			// The centre is added before the >>14, so it must be given in the same 2^14 scale; the
			// caller passes 0.
			int x0 = (centerX + dr0 * NGameMidlet.sin(a)) >> 14;
	        int y0 = (centerY - dr0 * NGameMidlet.cos(a)) >> 14;
	        int x1 = (centerX + dr1 * NGameMidlet.sin(a)) >> 14;
	        int y1 = (centerY - dr1 * NGameMidlet.cos(a)) >> 14;

	        // x2,y2 and x3,y3 lie one radius unit inside and outside the ends of the spoke.
	        int x2 = (centerX + (dr0 - 1) * NGameMidlet.sin(a)) >> 14;
	        int y2 = (centerY - (dr0 - 1) * NGameMidlet.cos(a)) >> 14;
	        int x3 = (centerX + (dr1 + 1) * NGameMidlet.sin(a)) >> 14;
	        int y3 = (centerY - (dr1 + 1) * NGameMidlet.cos(a)) >> 14;

	        // The five lines widen each spoke by one pixel in each direction.
	        g.drawLine(x0, y0, x1, y1);
			g.drawLine(x0 + 1, y0, x1 + 1, y1);
			g.drawLine(x0, y0 + 1, x1, y1 + 1);

			g.drawLine(x0 - 1, y0, x1 - 1, y1);
			g.drawLine(x0, y0 - 1, x1, y1 - 1);

			// Black pixels then cross both ends of the spoke and the points just beyond them.
			g.setColor(0, 0, 0);

			g.fillRect(x0, y0, 1, 1);
			g.fillRect(x1, y1, 1, 1);
			g.fillRect(x2, y2, 1, 1);
			g.fillRect(x3, y3, 1, 1);

			g.fillRect(x0 + 1, y0, 1, 1);
			g.fillRect(x1 + 1, y1, 1, 1);
			g.fillRect(x2 + 1, y2, 1, 1);
			g.fillRect(x3 + 1, y3, 1, 1);

			g.fillRect(x0, y0 + 1, 1, 1);
			g.fillRect(x1, y1 + 1, 1, 1);
			g.fillRect(x2, y2 + 1, 1, 1);
			g.fillRect(x3, y3 + 1, 1, 1);

			g.fillRect(x0 - 1, y0, 1, 1);
			g.fillRect(x1 - 1, y1, 1, 1);
			g.fillRect(x2 - 1, y2, 1, 1);
			g.fillRect(x3 - 1, y3, 1, 1);

			g.fillRect(x0, y0 - 1, 1, 1);
			g.fillRect(x1, y1 - 1, 1, 1);
			g.fillRect(x2, y2 - 1, 1, 1);
			g.fillRect(x3, y3 - 1, 1, 1);

		}
    }

} // end public class SwingController
