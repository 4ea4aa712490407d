package com.nokia.mid.appl.coin.misc;

/**
 * Music track.
 * 
 */
public class MusicTrack {
    /** Background music. */
    public static final MusicTrack BACKGROUND = new MusicTrack(0, "Background music", "/audio/background_music.mid");
    /** Music file #1. */
    public static final MusicTrack ANIMATION_1 = new MusicTrack(1, "Music file 1", "/audio/animation_music_1.mid");
    /** Music file #2. */
    public static final MusicTrack ANIMATION_2 = new MusicTrack(2, "Music file 2", "/audio/animation_music_2.mid");
    /** Coin collision sound. */
    public static final MusicTrack COIN_COLLISION = new MusicTrack(3, "Coin collision", "/audio/coin_collision.mid");

	// Track Id
	private int id;
	// Track name
	private String name;
	// Track path
	private String path;

	/**
	 * Instantiates music track.
	 * 
	 * @param id
	 *            Track id.
	 * @param name
	 *            Track name.
	 * @param path
	 *            Track path.
	 */
	private MusicTrack(int id, String name, String path) {
		// The constructor is private, so the four constants are the only tracks and can be
		// compared with ==.
		this.id = id;
		this.name = name;
		this.path = path;
	}

	/**
	 * Returns track id.
	 * 
	 * @return Track id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns track name.
	 * 
	 * @return Track name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns track path.
	 * 
	 * @return Track path.
	 */
	public String getPath() {
		// This is an absolute classpath resource path, passed as is to getResourceAsStream.
		return path;
	}

	/**
	 * Returns music track with given id.
	 * 
	 * @param id
	 *            Music track id.
	 * @return Music track with given id, or null.
	 */
	public static MusicTrack fromId(int id) {
		// Ids 0 to 3 map to the constants; any other id, such as 4 or -1, returns null.
		if (id == BACKGROUND.id) {
			return BACKGROUND;
		}
		else if (id == ANIMATION_1.id) {
			return ANIMATION_1;
		}
		else if (id == ANIMATION_2.id) {
			return ANIMATION_2;
		}
		else if (id == COIN_COLLISION.id) {
			return COIN_COLLISION;
		}
		return null;
	}
}
