/*
 * Full-screen canvas that owns a list of Animation components, a render thread, five tone sounds
 * and an exit callback. showNotify starts a thread that, every frame, advances each component,
 * calls the subclass's update, repaints and sleeps frameDelay ms, until stopped is set. hideNotify
 * and finish set stopped and may report to the ExitListener. resumable decides whether hiding
 * reports an exit and whether a key press restarts the loop. Components are walked from last added
 * to first in advance, paint and state save/load, so the order of addComponent calls fixes both
 * drawing order and the saved layout.
 */
package com.nokia.mid.appl.rack;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends FullCanvas implements LocaleTable
{
    /**
     * Shared by the UI thread and the render thread; only appended to through addComponent.
     */
    Vector components = new Vector();
    public static final int SOUND_0 = 0;
    public static final int SOUND_1 = 1;
    public static final int SOUND_2 = 2;
    public static final int SOUND_3 = 3;
    public static final int SOUND_4 = 4;
    private static String locale;
    private static int localeIndex = 0;
    // Tone sequences for the game sounds
    private static final byte[] soundData0 = { 2, 74, 58, 69, -92,  4, 0, 8, -39, -11, -107, -128, 0 };
    private static final byte[] soundData1 = { 2, 75, 58, 69, -92,  4, 4, 10, -39, -44, 26, -127, 8, 12, 0 };
    private static final byte[] soundData2 = { 2, 75, 58, 69, -92,  4, 0, 12, -39, 68, 17, 97, 10, 24, 32, 0 };
    private static final byte[] soundData3 = { 2, 75, 58, 69, -92,  4, 14, 10, -39, -44, 26, -95,  6, 19, 0 };
    private static final byte[] soundData4 = { 2, 75, 58, 69, -92,  4, 0, 36, -39, 68, 19, 89, 5, -109, 97, 10, 19, 97, 10, 36, -46, -120, 81, 4, -40, 66, -119, 52, -96, 0 };
    Thread renderThread;
    /**
     * Set from UI callbacks and read by the render loop as its stop signal.
     */
    boolean stopped;
    Sound[] sounds;
    protected ExitListener listener;
    protected boolean exitFlag;
    protected boolean resumable;
    protected int mode;
    protected int frameDelay;
    protected int frameCount;
    protected int width;
    protected int height;
    
    protected BaseCanvas(ExitListener exitListener, int delay)
    {
        listener = exitListener;
        this.frameDelay = delay;
        // Sets the light with index 0 to level 100.
        DeviceControl.setLights(0, 100);
        sounds = new Sound[5];
        sounds[0] = new Sound(soundData0, 1);
        sounds[1] = new Sound(soundData1, 1);
        sounds[2] = new Sound(soundData2, 1);
        sounds[3] = new Sound(soundData3, 1);
        sounds[4] = new Sound(soundData4, 1);
        // Screen size is read once here; later size changes are not picked up.
        width = getWidth();
        height = getHeight();
    }
    
    protected void addComponent(Animation component)
    {
        components.addElement(component);
    }
    
    protected void requestExit()
    {
        finish(0);
    }
    
    /**
     * Acts only on the first call while running. Clearing resumable stops a later hideNotify from
     * reporting a second exit, and the listener gets completed=true with resultCode.
     */
    protected void finish(int resultCode)
    {
        if (!stopped)
        {
            stopped = true;
            resumable = false;
            listener.exit(true, resultCode);
        }
    }
    
    // Reads a localized string from the resource file at the offset stored for the index
    public static final String loadString(int index)
    {
        try
        {
            // The locale is resolved once and cached. An exact match against the first three
            // LOCALES entries picks the index; otherwise index 0 is kept.
            if (locale == null)
            {
                String systemLocale = System.getProperty("microedition.locale");
                if (systemLocale != null)
                {
                    for (int i = 0; i < 3; ++i)
                    {
                        if (LOCALES[i].compareTo(systemLocale) == 0)
                        {
                            localeIndex = i;
                            break;
                        }
                    }
                }
                locale = LOCALES[localeIndex];
            }
            
            InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream("/rack." + locale);
            if (stream != null)
            {
                DataInputStream dataStream = new DataInputStream(stream);
                // STRING_OFFSETS gives, per locale, the byte offset of each UTF string, so one
                // skip reaches it. Any failure returns null.
                dataStream.skipBytes(STRING_OFFSETS[localeIndex][index]);
                String result = dataStream.readUTF();
                stream.close();
                return result;
            }
        }
        catch (Exception ex)
        {
        }
        return null;
    }
    
    protected void hideNotify()
    {
        if (!stopped)
        {
            stopped = true;
            // Non-resumable screens stop silently here; resumable ones report exitFlag as the
            // completion flag with result 0.
            if (resumable)
            {
                listener.exit(exitFlag, 0);
            }
        }
    }
    
    protected abstract void handleKey(boolean pressed, int keyCode);
    
    protected void keyPressed(int keyCode)
    {
        if (resumable)
        {
            // Soft keys on a resumable screen: stopped is cleared first so that hideNotify passes
            // its guard, stops the loop and reports the exit. handleKey never sees these keys.
            if (keyCode == -6 || keyCode == -7)
            {
                stopped = false;
                hideNotify();
                return;
            }
            
            // Any other key wakes a paused resumable screen, and the key is still passed on to
            // handleKey.
            if (stopped)
            {
                stopped = false;
                showNotify();
            }
        }
        
        handleKey(true, keyCode);
    }
    
    protected void keyReleased(int keyCode)
    {
        handleKey(false, keyCode);
    }
    
    protected void keyRepeated(int keyCode)
    {
    }
    
    protected void loadState(DataInputStream input) throws IOException
    {
        // Marks the loop stopped, so a restored resumable screen stays paused until a key press.
        // The order must mirror saveState: mode first, then components last to first.
        stopped = true;
        mode = input.readInt();
        int i = components.size();
        while (i > 0)
        {
            Animation component = (Animation)components.elementAt(--i);
            component.loadState(input);
        }
    }
    
    protected void paint(Graphics graphics)
    {
        DirectGraphics direct = DirectUtils.getDirectGraphics(graphics);
        int i = components.size();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0);
        // The first component added is drawn last, so it appears on top.
        while (i > 0)
        {
            Animation component = (Animation)components.elementAt(--i);
            component.draw(graphics, direct);
        }
    }
    
    protected void playSound(final int index)
    {
        if (sounds[index] != null)
        {
            // Each sound plays on its own short thread so the render loop is not held up; playback
            // errors are ignored.
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        sounds[index].play(1);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }.start();
        }
    }
    
    protected abstract void update();
    
    protected void saveState(DataOutputStream output) throws IOException
    {
        output.writeInt(mode);
        int i = components.size();
        while (i > 0)
        {
            Animation component = (Animation)components.elementAt(--i);
            component.saveState(output);
        }
    }
    
    // Clearing the field lets a later showNotify start a fresh loop. Runs under the same lock as
    // showNotify, and keeps the loop alive if the screen was shown again meanwhile.
    private synchronized boolean releaseRenderThread()
    {
        if (stopped)
        {
            renderThread = null;
            return true;
        }
        return false;
    }
    
    protected synchronized void showNotify()
    {
        // Non-resumable screens restart on every show. Resumable ones stay paused after a hide
        // until keyPressed clears stopped.
        if (stopped && !resumable)
        {
            stopped = false;
        }
        // The renderThread check under this lock ensures only one loop runs at a time.
        if (!stopped && renderThread == null)
        {
            renderThread = new Thread()
            {
                public void run()
                {
                    // Once stopped is seen, releaseRenderThread either ends the loop or, if the
                    // screen was shown again in between, lets it go on.
                    while (!stopped || !releaseRenderThread())
                    {
                        ++frameCount;
                        int i = components.size();
                        while (i > 0)
                        {
                            Animation component = (Animation)components.elementAt(--i);
                            component.advance();
                        }
                        update();
                        repaint();
                        serviceRepaints();
                        // The sleep is skipped once stopped so the loop can exit without waiting
                        // another frame.
                        if (!stopped)
                        {
                            try
                            {
                                Thread.sleep(frameDelay);
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }
                }
            };
            renderThread.start();
        }
    }
}
