/*
 * Names the string codes the media player server can report, for comparing with the value returned
 * by PlaybackInfo.getErrorCode, which is filled from a playbackerror element when the server sends
 * one.
 */
package com.nokia.mid.appl.sa.io.mediaplayer;

/**
 * Error codes reported by the Media Player server.
 */
public class ErrorCodes
{
    public static final String NONE               = "NONE";
    public static final String NO_TRACKS          = "NoTracks";
    public static final String NO_PLAYABLE_TRACKS = "NoPlayableTracks";
    public static final String NO_RIGHTS          = "NoRights";
    public static final String RIGHTS_EXPIRED     = "RightExpired";
    public static final String FORMAT_UNRECOGNIZED = "FormatUnrecognized";
    public static final String FEATURE_IN_USE     = "FeatureInUse";
    public static final String MEDIA_ERROR        = "MediaError";
}
