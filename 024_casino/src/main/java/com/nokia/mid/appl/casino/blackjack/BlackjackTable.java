/*
 * Runs the blackjack screen as a state machine held in static fields. The constructor builds the
 * dealer, player and info hands, restores stake and money, and enters state 1; update then
 * advances it. State 1 shows the pending message, 3 starts a BlackjackGame, 4 passes frames and
 * keys to that round, and 8 is the out-of-money screen. All states share one scrolling message
 * line set by showMessage.
 */
package com.nokia.mid.appl.casino.blackjack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import com.nokia.mid.appl.casino.Localizer;
import com.nokia.mid.appl.casino.common.CardGraphics;
import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.SettingsStore;
import com.nokia.mid.ui.FullCanvas;

public class BlackjackTable {

  public BlackjackTable(BlackjackCanvas c) {
    margin = 32;
    h = GameUtil.screenHeight - CardGraphics.getImageHeight(5);
    w = CardGraphics.getImageWidth(5) / 2;

    dealerArea = new Hand();
    dealerArea.setSlots(10, 0);
    dealerArea.dealer = true;
    dealerArea.registered = true;
    playerArea = new Hand();
    playerArea.label = Localizer.getString(143);
    playerArea.setSlots(10, 170);
    infoArea = new Hand();
    infoArea.label = Localizer.getString(143);
    infoArea.registered = true;
    infoArea.setSlots(10, 85);
    round = null;
    messageTimer = 0;

    // Settings 254 and 253 hold stake and money; if reading them throws, play starts with stake 1
    // and money 100.
    try {
      playerArea.stake = SettingsStore.getSetting((short) 254);
      playerArea.money = SettingsStore.getSetting((short) 253);
    }
    catch (Exception _ex) {
      playerArea.stake = 1;
      playerArea.money = 100;
    }

    // the info area mirrors the player's values
    infoArea.total = playerArea.total;
    infoArea.count = playerArea.count;
    infoArea.money = playerArea.money;
    infoArea.stake = playerArea.stake;
    setState((short) 1);
  }

  public static void setState(short s) {
    state = s;
  }

  /**
   * Returns true when the caller may move on: for a null message, while paused, or once
   * displayFrames has run out. messageTimer drops on each call after showMessage sets 12, and once
   * it is below zero every call blanks the line until a new message is set.
   */
  public static boolean scrollText(String s) {
    final int n = 8;
    if (messageTimer < 0) {
      messageTimer = 0;
      s = "";
      text = "";
    }
    messageTimer--;
    if (s == null) {
      CardGraphics.drawImageAt(0, 0, 6, 20);
      return true;
    }
    if (!s.equals(text)) {
      text = s;
      // When localized string 165 equals "0031", text starts left of the screen at -5 pixels per
      // character and moves right; otherwise it starts at x 96 and moves left.
      if (Localizer.getString(165).equals("0031")) {
        scrollX = -s.length() * 5;
      }
      else {
        scrollX = 96;
      }
    }
    if (s.length() > 20) {
      if (Localizer.getString(165).equals("0031")) {
        scrollX += n;
      }
      else {
        scrollX -= n;
      }
      // Moving left, a 30-character text starts at 96, loses 8 per frame and jumps back to 96 at
      // -150.
      if (scrollX <= -(s.length() * 5)) {
        scrollX = 96;
      }
    }
    else {
      scrollX = 0;
    }
    CardGraphics.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    CardGraphics.graphics.setColor(255, 255, 255);
    CardGraphics.drawImageAt(0, 0, 6, 20);
    if (pauseFrames <= 0) {
      CardGraphics.graphics.drawString(s, scrollX + 3, 4, Graphics.TOP | Graphics.LEFT);
      pauseFrames = 0;
      if (displayFrames-- <= 0) {
        displayFrames = 0;
        return true;
      }
      else {
        return false;
      }
    }
    else {
      pauseFrames--;
      return true;
    }
  }

  public static void setPauseFrames(int i) {
    pauseFrames = i;
  }

  public static void showMessage(String s) {
    message = s;
    messageTimer = 12;
  }

  public static boolean tickMessage() {
    CardGraphics.resetClip();
    CardGraphics.drawBackground();
    return scrollText(message);
  }

  public static void update() {
    // Any exception in a frame is caught and ignored, ending that frame's work.
    try {
      if (state == 1) {
        // Below 5 money no round starts; the out-of-money state 8 is entered instead.
        if (playerArea.money < 5) {
          setState((short) 8);
          return;
        }
        if (tickMessage()) {
          setState((short) 3);
        }
      }
      else if (state == 3) {
        // Every round is handed the same three static Hand objects.
        round = new BlackjackGame(playerArea, dealerArea, infoArea);
        showMessage(Localizer.getString(138));
        setState((short) 4);
      }
      else if (state == 4) {
        tickMessage();
        round.updateRound();
      }
      else if (state == 8) {
        showMessage(Localizer.getString(58));
        CardGraphics.resetClip();
        CardGraphics.drawBackground();
        CardGraphics.drawShadowedText(Localizer.getString(90), 5, 50);
        CardGraphics.drawShadowedText(Localizer.getString(82), 5, 70);
        CardGraphics.drawShadowedText(Localizer.getString(11), 26, 135);
      }
    }
    catch (Exception _ex) {
    }
  }

  protected static void handleKey(int i) {
    if (i == FullCanvas.KEY_SOFTKEY2) {
      BlackjackCanvas.midlet.showMenu();
    }
    // The menu softkey is checked first, so it works in every state; states 0 and 2 ignore other
    // keys.
    if (state == 0 || state == 2) {
      return;
    }
    if (state == 4) {
      round.handleKey(i);
    }
    if (state == 8) {
      BlackjackCanvas.midlet.endGame();
    }
  }

  static short state = -1;
  public static BlackjackGame round = null;
  private static String text;
  private static String message;
  private static int messageTimer;
  private static int margin = 32;
  private static int h = 0;
  private static int w = 0;
  private static int scrollX = 0;
  private static int start = 0;
  private static int pauseFrames = 0;
  private static int displayFrames = 0;
  public static Hand dealerArea = null;
  public static Hand playerArea = null;
  public static Hand infoArea = null;
}
