package com.nokia.mid.appl.ringtone;

import com.nokia.mid.ui.DeviceControl;

import java.util.TimerTask;

/**
 * Timer task that turns the lights off, then tells the player its idle timer is no longer armed.
 */
final class LightsOffTask extends TimerTask
{
    /** The canvas in which the actual player is being handled in */
    private final RingtoneCanvas player;
    
    /**
     * Default constructor for the LightsOffTask
     * @param player The canvas that owns this task
     */
    LightsOffTask(RingtoneCanvas player)
    {
        this.player = player;
    }
    
    /**
     * The running code of this task; turns the lights off
     */
    public final void run()
    {
        DeviceControl.setLights(0, 0);
        // This runs after setLights, so the flag is cleared only once the lights are off.
        player.clearIdleArmed(false);
    }
}
