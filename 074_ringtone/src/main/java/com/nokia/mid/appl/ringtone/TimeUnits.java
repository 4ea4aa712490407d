package com.nokia.mid.appl.ringtone;

/**
 * The application's texts: 0 the mark between seconds and tenths in a time, 1 to 4 the commands
 * Cancel, Save, Start and Stop, 5 the alert shown when the track's memory is removed, 6 the
 * alert shown when the track cannot be played, 7 the title.
 */
public final class TimeUnits
{
    private static final String[] texts = {
        ".", "Cancel", "Save", "Start", "Stop", "Memory removed", "Cannot play file", "Ringtone"
    };

    public static String getText(int id)
    {
        return texts[id];
    }
}
