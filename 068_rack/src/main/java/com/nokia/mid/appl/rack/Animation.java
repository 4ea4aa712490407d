/*
 * Base class for frame-stepped animations. A subclass calls configure to set a frame sequence, or
 * restart to switch to blinking. The canvas loop calls advance once per frame, and draw renders
 * currentFrame. advance cycles through a pause at frame 0 (phase -1), a run from startFrame to
 * endFrame (phase 0) and a hold at frame 0 (phase 1), and repeats until repeatCount cycles are
 * done; then frameTicks drops to 0 and isFinished reports true. saveState and loadState move every
 * field in the same fixed order.
 */
package com.nokia.mid.appl.rack;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Animation
{
    protected boolean visible = true;
    protected int currentFrame;
    private boolean pingPong;
    private int startFrame;
    private int endFrame;
    private int frameTicks;
    private int tickCounter;
    private int repeatCount;
    private int repeatsDone;
    private int frameLimit;
    private int frameIndex;
    private int phase;
    private boolean notifyOnEnd;
    /**
     * Used only for getResourceAsStream with an absolute "/" path, so the lookup does not depend
     * on this class's package.
     */
    private static final Class runtimeClass = Runtime.getRuntime().getClass();
    
    /**
     * A negative limit starts in the pause at frame 0, which lasts about -limit steps; zero or
     * positive starts on the first frame, and limit becomes the hold length after the run. repeats
     * 0 means loop forever. pingPong is left as it is.
     */
    protected final void configure(int ticksPerFrame, int first, int last, int repeats, int limit, boolean notify)
    {
        startFrame = first;
        endFrame = last;
        frameTicks = ticksPerFrame;
        tickCounter = 0;
        repeatCount = repeats;
        repeatsDone = 0;
        frameLimit = limit;
        frameIndex = 0;
        notifyOnEnd = notify;
        if (limit < 0)
        {
            phase = -1;
            currentFrame = 0;
        }
        else
        {
            phase = 0;
            currentFrame = first;
        }
    }
    
    /**
     * Switches advance to toggling visible every ticksPerFrame calls instead of stepping frames,
     * starting from visible.
     */
    protected final void restart(int ticksPerFrame)
    {
        pingPong = true;
        visible = true;
        frameTicks = ticksPerFrame;
        tickCounter = 0;
    }
    
    protected abstract void draw(Graphics graphics, DirectGraphics direct);
    
    protected void onSequenceEnd()
    {
    }
    
    protected boolean isFinished()
    {
        // Zero ticks is the stopped state that advance sets after the last repeat.
        return frameTicks == 0;
    }
    
    // Runs once per frame; every frameTicks calls it either toggles visibility or steps the frame sequence
    protected void advance()
    {
        // Zero frameTicks halts everything; otherwise one step happens every frameTicks calls,
        // e.g. 3 steps on every third call.
        if (frameTicks == 0 || ++tickCounter != frameTicks)
        {
            return;
        }
        
        tickCounter = 0;
        if (pingPong)
        {
            visible = !visible;
            return;
        }
        
        while (true)
        {
            // Pause: frameIndex counts down by one per step until it reaches frameLimit, then the
            // run starts at startFrame.
            if (phase < 0)
            {
                if (--frameIndex > frameLimit)
                {
                    break;
                }
                phase = 0;
                currentFrame = startFrame;
                break;
            }
            
            if (phase == 0)
            {
                // Past endFrame the sprite shows frame 0 and enters the hold in the same call,
                // because phase 1 is checked next without breaking.
                if (++currentFrame <= endFrame)
                {
                    break;
                }
                
                phase = 1;
                frameIndex = -1;
                currentFrame = 0;
            }
            
            if (phase > 0)
            {
                // frameIndex starts at -1 and is incremented first, so the hold lasts frameLimit
                // steps; with frameLimit 0 or less it ends at once.
                if (++frameIndex < frameLimit)
                {
                    break;
                }
                
                // repeatCount 0 never matches here, so the cycle repeats forever.
                if (repeatCount != 0 && ++repeatsDone == repeatCount)
                {
                    frameTicks = 0;
                    if (notifyOnEnd)
                    {
                        onSequenceEnd();
                    }
                    break;
                }
                
                phase = -1;
                // The next loop pass decrements this to 0; with frameLimit 0 or more the run
                // restarts in this same step, and with a negative limit the pause runs again.
                frameIndex = 1;
            }
        }
    }
    
    /**
     * The resource is a series of blocks, each preceded by its int length. frameNum blocks are
     * skipped and the next one is returned, e.g. 2 returns the third block. Returns null if the
     * resource is missing or a read fails.
     */
    protected static final byte[] loadFrames(String fileName, int frameNum)
    {
        try
        {
            InputStream stream = runtimeClass.getResourceAsStream("/" + fileName);
            if (stream != null)
            {
                DataInputStream dataStream = new DataInputStream(stream);
                while (frameNum-- != 0)
                {
                    dataStream.skipBytes(dataStream.readInt());
                }
                byte[] result = new byte[dataStream.readInt()];
                dataStream.readFully(result);
                stream.close();
                return result;
            }
        }
        catch (Exception ex)
        {
        }
        return null;
    }
    
    /**
     * Must read fields in exactly the order saveState writes them.
     */
    protected void loadState(DataInputStream input) throws IOException
    {
        pingPong = input.readBoolean();
        startFrame = input.readInt();
        endFrame = input.readInt();
        frameTicks = input.readInt();
        tickCounter = input.readInt();
        repeatCount = input.readInt();
        repeatsDone = input.readInt();
        frameLimit = input.readInt();
        frameIndex = input.readInt();
        phase = input.readInt();
        notifyOnEnd = input.readBoolean();
        visible = input.readBoolean();
        currentFrame = input.readInt();
    }
    
    protected void saveState(DataOutputStream output) throws IOException
    {
        output.writeBoolean(pingPong);
        output.writeInt(startFrame);
        output.writeInt(endFrame);
        output.writeInt(frameTicks);
        output.writeInt(tickCounter);
        output.writeInt(repeatCount);
        output.writeInt(repeatsDone);
        output.writeInt(frameLimit);
        output.writeInt(frameIndex);
        output.writeInt(phase);
        output.writeBoolean(notifyOnEnd);
        output.writeBoolean(visible);
        output.writeInt(currentFrame);
    }
}
