package com.nokia.mid.appl.sa.io.mediaplayer;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.Element;

import java.io.IOException;

/**
 * Class for Media Player's playback info parameters
 */
public class PlaybackInfo 
{
    /**
     * This is the struct name expected at the start of playback info, both in replies and in
     * PlaybackInfoChange events.
     */
    private static final String PLAYBACK_INFO_LIST = "playbackinfo";
    
    /** Album name of the current track */
    private String album = null;
    
    /** Artist of the current track */
    private String artist = null;
    
    /** Code for the playback error */
    private String errorCode = null;
    
    /** Currently playing track's number */
    private int playlistPosition = 0;
    
    /** Currently playing playlist's size */
    private int playlistSize = 0;
    
    /** Title of the current track */
    private String title = null;
    
    /**
     * Constructor for playback info class.
     *
     * @param artist Artist Name of the media file
     * @param album  Album Name of the media file
     * @param title  Title of the media file
     * @param plpos  Position of the file in playlist
     * @param plsize Size of the playlist
     * @param errorCode Code for the playback error
     */
    public PlaybackInfo(String artist, 
                        String album,
                        String title,
                        int plpos,
                        int plsize,
                        String errorCode) 
    {
        // Values are stored as given; null strings and any int values are accepted without checks.
        this.artist = artist;
        this.album = album;
        this.title = title;
        this.playlistPosition = plpos;
        this.playlistSize = plsize;
        this.errorCode = errorCode;
    }
    
    /**
     * Create new playback parameters object from ConvBEB data
     * @param msg
     * @throws IOException
     * @throws ConvBEBException
     */
    public PlaybackInfo(ConvBEBReader msg) throws IOException, ConvBEBException, MediaPlayerException 
    {
        // Read the playback info struct start
        msg.readElement(PLAYBACK_INFO_LIST, 15);
        
        // Reads fields until the end-of-struct marker (type -2), leaving the reader just past it.
        // Names match case-insensitively and unknown fields are skipped. A field the server omits
        // keeps its default: null for strings, 0 for position and size.
        for(;;) 
        {
            Element e = msg.readElement();
            
            // end of the struct
            if (e.getType() == -2)
                break;
            
            String name = e.getName();
            
            // Artist, album and title are read as wide strings. playbackerror is a plain string
            // whose values are listed in ErrorCodes.
            if ("artist".equalsIgnoreCase(name))
                artist = e.getWStringValue();
            else if ("album".equalsIgnoreCase(name))
                album = e.getWStringValue();
            else if ("title".equalsIgnoreCase(name))
                title = e.getWStringValue();
            else if ("current".equalsIgnoreCase(name))
                playlistPosition = e.getShortValue();
            else if ("total".equalsIgnoreCase(name))
                playlistSize = e.getShortValue();
            else if ("playbackerror".equalsIgnoreCase(name))
                errorCode = e.getStringValue();
        }
    }
    
    /**
     * Album name of the current track
     * @return Album name
     */
    public final String getAlbum() 
    {
        return album;
    }
    
    /**
     * Artist of the current track
     * @return Get artist
     */
    public final String getArtist() 
    {
        return artist;
    }
    
    /**
     * Get errorcode if given.
     * If errorcode is not given by the server, null is returned.
     * @return Error code.
     * @see com.nokia.mid.appl.sa.io.mediaplayer.ErrorCodes for error code list
     */
    public final String getErrorCode() 
    {
        return errorCode;
    }
    
    /**
     * Get playlist size
     * @return Playlist size
     */
    public final int getPlaylistSize() 
    {
        return playlistSize;
    }
    
    /**
     * Position of the current track in playlist
     * @return Playlist position
     */
    public final int getPlaylistPosition() 
    {
        return playlistPosition;
    }

    /**
     * Title of the current track
     * @return Title
     */
    public final String getTitle()
    {
        return title;
    }

    /**
     * Null fields print as "null", and every field is followed by a comma, e.g.
     * "[album=A,...,errorCode=null,]".
     */
    public String toString() 
    {
        StringBuffer buf = new StringBuffer();
        buf.append('[');
        buf.append("album=").append(album).append(',');
        buf.append("artist=").append(artist).append(',');
        buf.append("title=").append(title).append(',');
        buf.append("playlistPosition=").append(playlistPosition).append(',');
        buf.append("playlistSize=").append(playlistSize).append(',');
        buf.append("errorCode=").append(errorCode).append(',');
        buf.append(']');
        return buf.toString();
    }
}
