package com.nokia.mid.appl.ringtone;

import java.util.TimerTask;

/**
 * Repeating timer task that moves the volume by step on each run until a limit is reached.
 */
final class VolumeStepTask extends TimerTask
{
    /** The player whose volume is changed */
    private final RingtonePlayer volumeControl;
    
    /** The amount to add or subtract from the volume */
    private int step;
    
    /**
     * Default constructor for VolumeStepTask.
     * @param volumeControl The player that held this 
     * @param step the volume step
     */
    VolumeStepTask(RingtonePlayer volumeControl, int step)
    {
        this.volumeControl = volumeControl;
        this.step = step;
    }
    
    /**
     * The running code of this task; handles playback volume changes
     */
    public final void run()
    {
        int newLevel = volumeControl.getVolumeControl().getLevel() + this.step;
        
        // The level stays within 1 to 100. A step that would leave that range cancels the fade and
        // leaves the level unchanged. Level 95 with step 10 gives 105 and stops, and level 5 with
        // step -5 gives 0 and stops.
        if(newLevel <= 0 || newLevel > 100)
        {
            volumeControl.cancelFadeOf();
        }
        else
        {
            volumeControl.getVolumeControl().setLevel(newLevel);
        }
    }
}
