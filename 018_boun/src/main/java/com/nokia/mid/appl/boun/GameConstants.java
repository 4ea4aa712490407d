/*
 * Gathers the game's fixed numbers into one class of public static finals: impulses and speeds,
 * tile and screen sizes, tile and image indices, delays, colours, points and resource paths. Each
 * field is a compile-time constant, so classes that read one get its value inlined when compiled
 * and must be rebuilt after it changes here. Many values are halves or multiples of others, and
 * those links are kept only by hand.
 */
package com.nokia.mid.appl.boun;

public class GameConstants {

	public GameConstants() {
	}

	/**
	 * These flags are constant false, so any block guarded by them is dead code that javac can
	 * leave out; turning one on needs a rebuild.
	 */
	public final static boolean DEBUG_MESSAGES = false;
	public final static boolean DEBUG_KEYS = false;

	/**
	 * The values form the halving chain 8, 4, 2, 1: INITIAL_COUNT is twice STEP_COUNT, which is
	 * twice HALF_STEP, which is twice SINGLE_STEP.
	 */
	public final static int INITIAL_COUNT = 8;
	public final static int STEP_COUNT = 4;
	public final static int HALF_STEP = 2;
	public final static int SINGLE_STEP = 1;
	public final static int FIRST_INDEX = 0;
	/**
	 * Mode, switch, choice and outcome constants each come as a 0/1 pair, so a value from one pair
	 * equals its counterpart in another; NOT_SET at -1 lies outside every pair.
	 */
	public final static int DEFAULT_MODE = 0;
	public final static int ALTERNATE_MODE = 1;
	/**
	 * Each half is exactly half its full size (12 to 6, 16 to 8), so x plus the half gives the
	 * midpoint of a span starting at x.
	 */
	public final static int NORMAL_WIDTH = 12;
	public final static int NORMAL_HALF_WIDTH = 6;
	public final static int NORMAL_HEIGHT = 12;
	public final static int NORMAL_HALF_HEIGHT = 6;
	public final static int LARGE_SIZE = 16;
	public final static int LARGE_HALF_SIZE = 8;
	public final static int SIZE_NORMAL = 0;
	public final static int SIZE_LARGE = 1;
	public final static int SIZE_POPPED = 2;
	public final static int POP_DELAY = 5;
	public final static int TIMEOUT_TICKS = 300;
	/**
	 * The impulses are negative and GRAVITY positive, so adding GRAVITY repeatedly moves an
	 * impulse toward zero: JUMP_IMPULSE needs 17 additions of 4 to pass it (-67 + 68 = 1).
	 */
	public final static int GRAVITY = 4;
	public final static int JUMP_IMPULSE = -67;
	public final static int BOUNCE_IMPULSE = -10;
	public final static int SUPER_JUMP_IMPULSE = -80;
	public final static int ACCELERATION = 4;
	public final static int MAX_SPEED = 6;
	public final static int FRICTION = 3;
	public final static int REBOUND_FACTOR = -2;
	public final static int FALL_LIMIT = 10;
	public final static int STEP_BACK = -1;
	public final static int STEP_FORWARD = 2;
	public final static int BOOST_DURATION = 20;
	public final static int BOOST_STEP = 10;
	/**
	 * Every points value is a multiple of POINTS_UNIT: 50, 100 and 150 are 10, 20 and 30 units of
	 * 5.
	 */
	public final static int POINTS_SMALL = 50;
	public final static int POINTS_UNIT = 5;
	public final static int POINTS_LARGE = 150;
	public final static int POINTS_MEDIUM = 100;
	public final static int SCROLL_MARGIN = 10;
	public final static int SCROLL_STEP = 6;
	public final static int EDGE_GAP = 4;
	public final static int PANEL_WIDTH = 80;
	public final static int FRAME_HEIGHT = 42;
	public final static int INNER_HEIGHT = 38;
	public final static int OFFSCREEN_OFFSET = -30;
	/**
	 * By value the delays ascend 200, 500, 1000, 5000, which differs from their declared order;
	 * DELAY_LONG is five times DELAY_SECOND.
	 */
	public final static int DELAY_SHORT = 500;
	public final static int DELAY_TINY = 200;
	public final static int DELAY_SECOND = 1000;
	public final static int DELAY_LONG = 5000;

	public final static boolean DEBUG_TIMING = false;

	/**
	 * TOTAL_HALF_WIDTH and VISIBLE_HALF_HEIGHT halve TOTAL_WIDTH and VISIBLE_HEIGHT (156 / 2 = 78,
	 * 132 / 2 = 66); TOTAL_WIDTH is COLUMN_COUNT tiles (13 × 12 = 156), and TOTAL_HEIGHT and
	 * BUFFER_WIDTH are both 12 tiles (144).
	 */
	public final static int STATUS_BAR_HEIGHT = 14;
	public final static int VISIBLE_WIDTH = 142;
	public final static int VISIBLE_HEIGHT = 132;
	public final static int BUFFER_WIDTH = 144;
	public final static int VISIBLE_HALF_HEIGHT = 66;
	public final static int TOTAL_WIDTH = 156;
	public final static int TOTAL_HEIGHT = 144;
	public final static int TOTAL_HALF_WIDTH = 78;
	/**
	 * MAX_ROW tiles of TILE_SIZE make BOTTOM_LIMIT (11 × 12 = 132), the same as VISIBLE_HEIGHT;
	 * TILE_MARGIN matches HALF_TILE at 6.
	 */
	public final static int COLUMN_COUNT = 13;
	public final static int ROW_COUNT = 8;
	public final static int HALF_TILE = 6;
	public final static int TILE_SIZE = 12;
	public final static int DOUBLE_TILE = 24;
	public final static int TILE_MARGIN = 6;
	public final static int MAX_ROW = 11;
	public final static int BOTTOM_LIMIT = 132;

	// clears the 0x80 bit
	public final static int CLEAR_FLAG_MASK = 0xff7f;

	public final static int SWITCH_OFF = 0;
	public final static int SWITCH_ON = 1;
	/**
	 * Tile names run from TILE_0 to TILE_10 and then from TILE_13 to TILE_54, each equal to its
	 * number; 11 and 12 have no names.
	 */
	public final static int TILE_0 = 0;
	public final static int TILE_1 = 1;
	public final static int TILE_2 = 2;
	public final static int TILE_3 = 3;
	public final static int TILE_4 = 4;
	public final static int TILE_5 = 5;
	public final static int TILE_6 = 6;
	public final static int TILE_7 = 7;
	public final static int TILE_8 = 8;
	public final static int TILE_9 = 9;
	public final static int TILE_10 = 10;
	public final static int TILE_13 = 13;
	public final static int TILE_14 = 14;
	public final static int TILE_15 = 15;
	public final static int TILE_16 = 16;
	public final static int TILE_17 = 17;
	public final static int TILE_18 = 18;
	public final static int TILE_19 = 19;
	public final static int TILE_20 = 20;
	public final static int TILE_21 = 21;
	public final static int TILE_22 = 22;
	public final static int TILE_23 = 23;
	public final static int TILE_24 = 24;
	public final static int TILE_25 = 25;
	public final static int TILE_26 = 26;
	public final static int TILE_27 = 27;
	public final static int TILE_28 = 28;
	public final static int TILE_29 = 29;
	public final static int TILE_30 = 30;
	public final static int TILE_31 = 31;
	public final static int TILE_32 = 32;
	public final static int TILE_33 = 33;
	public final static int TILE_34 = 34;
	public final static int TILE_35 = 35;
	public final static int TILE_36 = 36;
	public final static int TILE_37 = 37;
	public final static int TILE_38 = 38;
	public final static int TILE_39 = 39;
	public final static int TILE_40 = 40;
	public final static int TILE_41 = 41;
	public final static int TILE_42 = 42;
	public final static int TILE_43 = 43;
	public final static int TILE_44 = 44;
	public final static int TILE_45 = 45;
	public final static int TILE_46 = 46;
	public final static int TILE_47 = 47;
	public final static int TILE_48 = 48;
	public final static int TILE_49 = 49;
	public final static int TILE_50 = 50;
	public final static int TILE_51 = 51;
	public final static int TILE_52 = 52;
	public final static int TILE_53 = 53;
	public final static int TILE_54 = 54;
	/**
	 * TILE_FLAG is 0x40, a different bit from the one CLEAR_FLAG_MASK removes, so masking keeps
	 * it: 0xC0 & 0xff7f = 0x40.
	 */
	public final static int TILE_FLAG = 64;
	public final static int IMAGE_0 = 0;
	public final static int IMAGE_1 = 1;
	public final static int IMAGE_2 = 2;
	public final static int IMAGE_3 = 3;
	public final static int IMAGE_4 = 4;
	public final static int IMAGE_5 = 5;
	public final static int IMAGE_6 = 6;
	public final static int IMAGE_7 = 7;
	public final static int IMAGE_8 = 8;
	public final static int IMAGE_9 = 9;
	public final static int IMAGE_10 = 10;
	public final static int IMAGE_11 = 11;
	public final static int IMAGE_12 = 12;
	public final static int IMAGE_13 = 13;
	public final static int IMAGE_14 = 14;
	public final static int IMAGE_15 = 15;
	public final static int IMAGE_16 = 16;
	public final static int IMAGE_17 = 17;
	public final static int IMAGE_18 = 18;
	public final static int IMAGE_19 = 19;
	public final static int IMAGE_20 = 20;
	public final static int IMAGE_21 = 21;
	public final static int IMAGE_22 = 22;
	public final static int IMAGE_23 = 23;
	public final static int IMAGE_24 = 24;
	public final static int IMAGE_25 = 25;
	public final static int IMAGE_26 = 26;
	public final static int IMAGE_27 = 27;
	public final static int IMAGE_28 = 28;
	public final static int IMAGE_29 = 29;
	public final static int IMAGE_30 = 30;
	public final static int IMAGE_31 = 31;
	public final static int IMAGE_32 = 32;
	public final static int IMAGE_33 = 33;
	public final static int IMAGE_34 = 34;
	public final static int IMAGE_35 = 35;
	public final static int IMAGE_36 = 36;
	public final static int IMAGE_37 = 37;
	public final static int IMAGE_38 = 38;
	public final static int IMAGE_39 = 39;
	public final static int IMAGE_40 = 40;
	public final static int IMAGE_41 = 41;
	public final static int IMAGE_42 = 42;
	public final static int IMAGE_43 = 43;
	public final static int IMAGE_44 = 44;
	public final static int IMAGE_45 = 45;
	public final static int IMAGE_46 = 46;
	public final static int IMAGE_47 = 47;
	public final static int IMAGE_48 = 48;
	public final static int IMAGE_49 = 49;
	public final static int IMAGE_50 = 50;
	public final static int IMAGE_51 = 51;
	public final static int IMAGE_52 = 52;
	public final static int IMAGE_53 = 53;
	public final static int IMAGE_54 = 54;
	public final static int IMAGE_55 = 55;
	public final static int IMAGE_56 = 56;
	public final static int IMAGE_57 = 57;
	public final static int IMAGE_58 = 58;
	public final static int IMAGE_59 = 59;
	public final static int IMAGE_60 = 60;
	public final static int IMAGE_61 = 61;
	public final static int IMAGE_62 = 62;
	public final static int IMAGE_63 = 63;
	public final static int IMAGE_64 = 64;
	public final static int IMAGE_65 = 65;
	public final static int IMAGE_66 = 66;
	public final static int IMAGE_67 = 67;

	/**
	 * COLOR_BLACK carries an all-ones top byte while the other colours are 24-bit 0xRRGGBB values,
	 * so == against a 24-bit black (0x000000) gives false.
	 */
	public final static int COLOR_BLACK = 0xFF000000;
	public final static int COLOR_LIGHT_BLUE = 0xB0E0F0;
	public final static int COLOR_DARK_BLUE = 0x1060B0;
	public final static int TEXT_LINE_HEIGHT = 11;
	/**
	 * Icons match DOUBLE_TILE at 24; a row of n icons with ICON_SPACING between them spans 24n +
	 * 4(n - 1), so four icons span 108.
	 */
	public final static int ICON_WIDTH = 24;
	public final static int ICON_HEIGHT = 24;
	public final static int ICON_SPACING = 4;

	public final static int PHASE_0 = 0;
	public final static int PHASE_1 = 1;
	public final static int PHASE_2 = 2;
	public final static int PHASE_3 = 3;
	public final static int PHASE_4 = 4;
	public final static int PHASE_5 = 5;

	public final static int CHOICE_NO = 0;
	public final static int CHOICE_YES = 1;

	/**
	 * TICK_RATE and REFRESH_RATE both hold 30; TIMEOUT_TICKS is ten times that (300) and
	 * SPLASH_TICKS four times (120).
	 */
	public final static int TICK_RATE = 30;
	public final static boolean DEBUG_SOUND = false;

	/**
	 * VISIBLE_ITEMS is below MAX_ITEMS, so only 3 of 5 items fit at once; three rows of
	 * ITEM_HEIGHT take 48.
	 */
	public final static int MAX_ITEMS = 5;
	public final static int VISIBLE_ITEMS = 3;

	public final static int ITEM_HEIGHT = 16;
	public final static int COLOR_BLUE = 0x0853AA;
	public final static int COLOR_ORANGE = 0xFF9813;
	public final static int COLOR_NEAR_WHITE = 0xFFFFFE;
	public final static int TITLE_Y = 64;

	public final static int FULL_PERCENT = 100;
	/**
	 * LOGO_BOTTOM sits 40 below LOGO_Y (84 - 44), and TITLE_Y at 64 falls exactly midway between
	 * them.
	 */
	public final static int LOGO_Y = 44;
	public final static int LOGO_BOTTOM = 84;
	public final static int LOGO_X = 30;
	public final static int SPLASH_TICKS = 120;
	public final static int NOT_SET = -1;
	public final static int OUTCOME_FAIL = 0;
	public final static int OUTCOME_SUCCESS = 1;

	/**
	 * A leading slash makes Class.getResourceAsStream treat these as absolute names, resolved from
	 * the root of the application's JAR rather than from this package.
	 */
	public final static String PATH_ICON_NOKIA = "/icons/nokiagames.png";
	public final static String PATH_ICON_SPLASH = "/icons/bouncesplash.png";

	public final static String PATH_SOUND_UP = "/sounds/up.ott";
	public final static String PATH_SOUND_PICKUP = "/sounds/pickup.ott";
	public final static String PATH_SOUND_POP = "/sounds/pop.ott";

	public final static int REFRESH_RATE = 30;
}
