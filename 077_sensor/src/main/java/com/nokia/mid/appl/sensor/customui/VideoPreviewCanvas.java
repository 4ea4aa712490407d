package com.nokia.mid.appl.sensor.customui;

import com.nokia.mid.appl.sensor.SensorScreens;
import com.nokia.mid.appl.sensor.SensorSettings;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

// SHOW FULL-SCREEN PREVIEW OF REALTIME-VIDEO CAPTURE.
// TAKE SNAPSHOTS OF THE PREVIEW.
public final class VideoPreviewCanvas extends Canvas implements PlayerListener {

  public VideoPreviewCanvas(String title, int mode, int durasec, Displayable previous) throws IOException, MediaException { 
    // The screen is switched before the player exists.
    SensorScreens.screens.showMessage(77);
    returnScreen = previous;
    displayMode = mode;
    timeLimit = durasec;
    setTitle(title);
    addCommand(SensorScreens.homeCommand);
    initPlayer();
    // initPlayer only prints media and IO errors, so a missing player or videoControl is reported
    // here to the caller.
    if (player == null || videoControl == null) {
      if (player != null)
        closePlayer();
      throw new MediaException("Video preview could not be started");
    }
    videoControl.setVisible(true);
    // The snapshot command where the camera is supported.
    if (SensorSettings.captureSupported)
      addCommand(SensorScreens.helpCommand);
  }

  // FIELDS
  Displayable returnScreen = null;
  Player player = null;
  VideoControl videoControl = null;
  public int displayMode = 0;
  public int timeLimit = 0;

  // PRIVATE METHODS
  private void initPlayer() {
    // Old references are dropped before a fresh player is built.
    if (videoControl != null)
      videoControl = null;
    if (player != null)
      player = null;

    try {
      player = Manager.createPlayer(SensorSettings.captureUrl);
      player.addPlayerListener(this);
      player.realize();
      // Under MMAPI, controls can be fetched only after the player is realized.
      videoControl = (VideoControl) (player.getControl("VideoControl"));
      player.start();

      // USE_DIRECT_VIDEO requires a Canvas, which is why this canvas is passed.
      videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

      videoControl.setDisplayFullScreen(true);

    } catch (MediaException me) {
      me.printStackTrace();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }

  }

  // takes a snapshot of the running preview and closes the player;
  // returns null if the snapshot fails.
  public final Image takeSnapshot() {
    Image shot = null;
    try {
      if (SensorSettings.captureSupported) {
      }
      // null asks for the default snapshot encoding. The player is closed only after a successful
      // snapshot, and showNotify builds a new player once it is CLOSED.
      byte[] snapshot = videoControl.getSnapshot(null);
      shot = Image.createImage(
          snapshot,
          0,
          snapshot.length);
      closePlayer();
    } catch (MediaException mex) {
      mex.printStackTrace();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return shot;
  }

  public final void closePlayer() {
    // stops and closes the player
    try {
      // Stops and then closes. Any exception is printed, not rethrown.
      player.stop();
      player.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final Displayable getReturnScreen() {
    return returnScreen;
  }

  // Called when screen is refreshed.
  public final void paint(Graphics g) {
    // 'videoControl' displays itself!
  }

  public final void hideNotify() {
    // stop player if going on background
    try {
      // Only a started player is stopped.
      if (player == null || player.getState() != Player.STARTED)
        return;
      player.stop();

    } catch (MediaException mex) {
      mex.printStackTrace();
    }
  }

  public final void showNotify() {
    // restart player if being repainted
    try {
      // Walks the MMAPI states up to STARTED. A CLOSED player cannot be restarted, so a new one is
      // built.
      if (player == null)
        return;
      if (player.getState() == Player.PREFETCHED)
        player.start();
      else if (player.getState() == Player.REALIZED) {
        player.prefetch();
        player.start();
      } else if (player.getState() == Player.UNREALIZED) {
        player.realize();
        player.prefetch();
        player.start();
      } else if (player.getState() == Player.CLOSED) {
        initPlayer();
        if (videoControl != null)
          videoControl.setVisible(true);
      } // must restart the preview..
    } catch (MediaException mex) {
      mex.printStackTrace();
    }
  }

  public final void playerUpdate(Player player, String evt, Object evtData) {
    if (evt == PlayerListener.STARTED) {

    } else if (evt == PlayerListener.STOPPED) {

    } else if (evt == PlayerListener.DEVICE_AVAILABLE) {

      try {
        // Once the device is available again, only a realized player is restarted.
        if (this.player.getState() == Player.REALIZED)
          this.player.start();
      } catch (MediaException me) {
        me.printStackTrace();
      }
    }
  }

}
