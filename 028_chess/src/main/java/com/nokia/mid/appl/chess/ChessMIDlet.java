/*
 * Runs the MIDlet lifecycle: startApp fills the shared GameStorage fields, loads images and
 * creates NetworkThread(0) as the settings saver, and destroyApp calls release on
 * GameStorage.gameCanvas only while a ChessCanvas is on screen. Every screen change goes through
 * setScreen, which filters what reaches the display.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.gui.SplashCanvas;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ChessMIDlet extends MIDlet
{
    public Display display;
    
    public void startApp()
    {
        display=Display.getDisplay(this);
        GameStorage.midlet = this;
        GameStorage.loadImages();
        DeviceControl.setLights(0,100); // backlight at full brightness
        MoveHistory.delay = 20;
        GameStorage.settingsSaver = new NetworkThread(0);
        // listConnections(true) returns only push connections with input waiting, so the splash is
        // created on a normal launch and skipped when push input is pending; it still has to pass
        // the setScreen filter.
        String[] cons = PushRegistry.listConnections(true);
        if (cons == null || cons.length == 0)
            setScreen(new SplashCanvas(0));
    }
    
    public void pauseApp()
    {
    }
    
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        if (!isInGame())
            return;
        
        GameStorage.gameCanvas.release();
    }
    
    public void setScreen(Displayable d)
    {
        // unless the flag is set, only a SavedGameForm may be shown
        if (!SavedGameForm.busy && !(d instanceof SavedGameForm))
            return;
        display.setCurrent(d);
    }
    
    public boolean isInGame()
    {
        if (display.getCurrent() instanceof ChessCanvas)
            return true;
        else
            return false;
    }
}
