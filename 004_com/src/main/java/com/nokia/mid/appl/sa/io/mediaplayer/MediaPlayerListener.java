package com.nokia.mid.appl.sa.io.mediaplayer;

/**
 * Interface for media player listener.
 */
public interface MediaPlayerListener
{
    /**
     * Listen for playback info changes.
     */
    public static final int PLAYBACK_INFO = 1;

    /**
     * Listen for playback state change.
     */
    public static final int PLAYBACK_STATE = 2;

    /**
     * Listen for Song progress updates.
     */
    public static final int SONG_PROGRESS = 4;

    /**
     * The flags are distinct powers of two so they can be combined with |. ALL_EVENTS is 1|2|4 = 7
     * and subscribes to all three events.
     */
    public static final int ALL_EVENTS = PLAYBACK_INFO | PLAYBACK_STATE | SONG_PROGRESS;

    /**
     * Notification of playback info update.
     * @param newInfo Updated playback info
     */
    void playbackInfo(PlaybackInfo newInfo);

    /**
     * Notification of playback state change.
     * @param newState New playback state
     */
    void playbackState(String newState);

    /**
     * Notification of song progress update.
     * @param progress Updated song progress
     */
    void songProgress(SongProgress progress);
}
