/*
 * Static drawing helpers for the blackjack table, using the graphics context and image helpers
 * inherited from CardGraphics. The constructor loads the insurance icon and resets the blink
 * state. drawBlinkIcon alternates two frames of image 41 as it is called, and paintHand draws a
 * hand's stake panel.
 */
package com.nokia.mid.appl.casino.blackjack;

import com.nokia.mid.appl.casino.Localizer;
import com.nokia.mid.appl.casino.common.CardGraphics;
import com.nokia.mid.appl.casino.common.GameUtil;
import javax.microedition.lcdui.Image;

/**
 * Game-specific card graphics for Blackjack hands.
 * Draws turn indicators, insurance icons, and player stake displays.
 */
public class BlackjackPainter extends CardGraphics {

    /**
     * Stays null if loading fails, because the constructor only prints the exception.
     */
    public static Image insuranceIcon;
    public static int blinkCounter;
    public static boolean blinkOn;
    public static boolean blinkEnabled;

    public BlackjackPainter() {
        String imgDir = "/images/blackjack";
        blinkOn = true;
        blinkCounter = 0;
        blinkEnabled = false;
        try {
            insuranceIcon = Image.createImage(imgDir + "/insurance_icon.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After each toggle the counter is set to 6, so the next toggle comes on the 7th call and the
     * blink rate follows how often the icon is drawn.
     */
    public static void drawBlinkIcon(int x, int y, int s) {
        try {
            if (blinkCounter-- <= 0) {
                blinkOn = !blinkOn;
                blinkCounter = 6;
            }
            if (blinkOn) {
                drawImageFrame(x, y, 41, 0);
            } else {
                drawImageFrame(x, y, 41, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void drawInsuranceIcon(int x, int y) {
        try {
            graphics.setClip(x, y, insuranceIcon.getWidth(), insuranceIcon.getHeight());
            graphics.drawImage(insuranceIcon, x, y, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The panel is clipped to 100 by 50 pixels, placed 65 right of and 11 below the hand's
     * position. The bet shown is the shared totalBet, whichever hand is painted.
     */
    public static void paintHand(Hand handSlot) {
        // Draw stake icon with bet amount
        int x = handSlot.curX;
        int y = handSlot.curY;
        int iconX = x + 65;
        int iconY = y + 11;
        int clipW = 100;
        int clipH = 50;

        graphics.setClip(iconX, iconY, clipW, clipH);
        drawImageAt(iconX, iconY, 38, 0);
        graphics.setColor(255, 255, 255);
        graphics.setFont(GameUtil.smallFont);

        String betStr = Localizer.getString(20, new String[]{"" + BlackjackGame.totalBet});
        drawText(betStr, iconX + 45, iconY + 6, 0);

        // Draw stake chip
        drawRotatedImage(iconX + 5, iconY + 5, handSlot.stake, handSlot.speed, 0);

        // Draw remaining money
        String moneyStr = "" + handSlot.money;
        drawNumber(moneyStr, iconX + 42, iconY + 29, true);

        // Draw insurance icon if taken
        if (handSlot.handIndex > 0) {
            // drawInsuranceIcon narrows the clip to the icon, so the full-screen clip is restored
            // before the insurance amount is drawn beside it.
            graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            drawInsuranceIcon(iconX + 84, iconY + 26);
            graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            String insStr = "" + handSlot.handIndex;
            drawNumber(insStr, iconX + 96, iconY + 29, true);
        }
    }
}
