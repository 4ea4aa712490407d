package com.nokia.mid.appl.coin.misc;

/**
 * Provides information about audio tracks that are available in 
 * the application.
 * 
 * @see com.nokia.mid.appl.coin.manager.AudioManager
 */
public class MusicTrack {

    /**
     * Paths are resources read with getResourceAsStream, with the leading slash meaning the root
     * of the application. AudioManager always opens them as "audio/midi".
     */
    public static final MusicTrack BACKGROUND    = new MusicTrack(0, "Background music", "/audio/background_music.mid");
    public static final MusicTrack ANIMATION_1   = new MusicTrack(1, "Music file 1", "/audio/animation_music_1.mid");
    public static final MusicTrack ANIMATION_2   = new MusicTrack(2, "Music file 2", "/audio/animation_music_2.mid");
    public static final MusicTrack COIN_COLLISION= new MusicTrack(3, "Coin collision", "/audio/coin_collision.mid");

    /**
     * The index must stay in step with the mapping in fromIndex.
     */
    private int index;
    private String name;
    private String path;

    /**
     * Creates a new instance of an audio track with provided name or description
     * and path for an audio file.
     * 
     * @param index An index of this audio track within the whole application
     * @param name A name or description of this track
     * @param path An absolute path for an audio file 
     *             starting from application's root directory.
     */
    private MusicTrack(int index, String name, String path) {
        this.index = index;
        this.name = name;
        this.path = path;
    }

    /**
     *  Gets an index of the track within the entire application.
     *  
     * @return the index of this track: 0 - BACKGROUND MUSIC, 
     *         1 - ANIMATION MUSIC  1, 2 - ANIMATION MUSIC 2, 3 - COIN_COLLISION
     */
    public int getIndex() {
        return index;
    }
    
    /**
     * Gets the name or description of this audio track.
     * 
     * @return the name of this track
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the absolute path of an audio file starting from 
     * application's root directory.
     * 
     * @return absolute file path
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets the instance of this class for the specified index. 
     * 
     * @param index the index of the track
     * @return an instance of this class for the provided index 
     *         or {@code null} if there is no such track
     */ 
    public static MusicTrack fromIndex(int index) {
        if (index == 0) {
            return BACKGROUND;
        } else if (index == 1) {
            return ANIMATION_1;
        } else if (index == 2) {
            return ANIMATION_2;
        } else if (index == 3) {
            return COIN_COLLISION;
        }
        // Unknown indices return null. AudioManager does not check for null before reading the
        // path.
        return null;
    }

}
