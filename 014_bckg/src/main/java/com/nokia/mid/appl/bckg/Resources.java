/*
 * A single shared instance loads a bundled resource file and keeps the difficulty level and saved
 * games in one record store. It also offers string escaping and time-formatting helpers.
 * getInstance builds the instance on first call. The constructor first reads the saved level, then
 * parses the resource file in a fixed order: sound count and tone data, a bundle type id, image
 * count, a 256-entry palette, palette-indexed images converted to 16-bit ARGB 4444 pixels, and an
 * integer layout table. Settings and game records share the store and are told apart by their
 * first byte.
 */
package com.nokia.mid.appl.bckg;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class Resources {
  /**
   * Milliseconds that playSound blocks after starting each sound, indexed by the SND_ ids; a zero
   * entry returns at once.
   */
  private int[] soundDurations = {
    0, 300, 300, 0, 300, 400, 0, 0
  };

  /**
   * Any exception while parsing is logged and swallowed. Fields not yet assigned at that point
   * stay null, so drawImage or getLayout can then fail or return null.
   */
  private Resources() {
    Class clazz = this.getClass();
    loadGameSettings();
    try {
      int i;
      DataInputStream dis = new DataInputStream(clazz.getResourceAsStream(
          RESOURCE_FILE));
      // The count is a signed byte, so the file format allows at most 127 sounds.
      int soundCount = dis.readByte();
      readSoundData(dis, soundCount);

      // A mismatched bundle id throws into the catch below, which leaves images and layout unset.
      if (dis.readShort() != PALETTE8BUNDLE_TYPE_ID) {
        throw new IllegalArgumentException();
      }

      int imgCount = dis.readShort();
      short[] palette = readPalette(dis);
      // Width of image i is stored at 2*i and its height at 2*i+1.
      imageMetadata = new short[imgCount * 2];
      // Each image has two slots, but only slot 0 is ever filled here.
      images = new short[imgCount][2][];

      for (i = 0; i < imgCount; i++) {
        short width = dis.readShort(), height = dis.readShort();
        imageMetadata[2 * i] = width;
        imageMetadata[2 * i + 1] = height;
        int size = width * height;
        // An empty image stores null so that drawImage skips it.
        if (size == 0) {
          images[i][0] = null;
          images[i][1] = null;
          continue;
        }
        short[] pixels = new short[size];
        for (int j = 0; j < size; j++) {
          // readByte yields -128..127, and adding 128 maps that to palette entries 0..255. For
          // example, byte -128 selects entry 0 and byte 127 selects entry 255.
          pixels[j] = palette[128 + dis.readByte()];
        }
        images[i][0] = pixels;
        images[i][1] = null;
      }
      // The layout entries are read in the order that the *_INDEX constants address.
      int layoutSize = dis.readByte();
      layout = new int[layoutSize];
      for (i = 0; i < layoutSize; i++) {
        layout[i] = dis.readInt();
      }
      dis.close();
    }
    catch (Exception e) {
      Main.debug("Resources.Resources()_1", e);
    }
  }

  /**
   * Each sound is stored as a short byte length followed by that many bytes of tone data. Each one
   * is played back at gain 128.
   */
  private void readSoundData(DataInputStream dis, int soundCount) throws
      IOException {
    soundData = new Sound[soundCount];
    for (byte i = 0; i < soundCount; i++) {
      byte[] soundBytes = new byte[dis.readShort()];
      dis.readFully(soundBytes);
      soundData[i] = new Sound(soundBytes, Sound.FORMAT_TONE);
      soundData[i].setGain(128);
    }
  }

  /**
   * Reads 256 32-bit ARGB ints. Example: 0xFF336699 gives 0xF000, 0x0300, 0x0060 and 0x0009, which
   * combine to 0xF369.
   */
  private short[] readPalette(DataInputStream dis) throws IOException {
    int j;
    short[] palette = new short[256];
    for (j = 0; j < palette.length; j++) {
      int p32 = dis.readInt();
      // reduce each 8-bit ARGB channel to its upper 4 bits (ARGB 4444)
      short p16 = 0;
      p16 |= (p32 >>> 16) & 0xf000;
      p16 |= ( (p32 >>> 12) & 0x0f00);
      p16 |= ( (p32 >>> 8) & 0x00f0);
      p16 |= ( (p32 >>> 4) & 0x000f);
      // Subtracting 1 and then 0xffff removes 0x10000 in total. That leaves the low 16 bits
      // unchanged, so the stored short equals p16.
      palette[j] = (short) (p16 - 1 - 0xffff);
    }
    return palette;
  }

  /**
   * Returns the internal array itself, so changes made by callers affect every later reader.
   */
  public int[] getLayout() {
    return layout;
  }

  /**
   * The method is synchronized so that concurrent first calls build only one instance. The first
   * call pays for all record store and resource I/O.
   */
  public synchronized static Resources getInstance() {
    if (instance == null) {
      instance = new Resources();
    }
    return instance;
  }

  /**
   * index is an IMG_ id. Pixels are drawn with transparency, and the scan length equals the image
   * width. Images stored as null draw nothing.
   */
  public void drawImage(Graphics g, byte index, int x, int y) {
    if (images[index][0] != null) {
      DirectUtils.getDirectGraphics(g).drawPixels(images[index][0], true, 0,
          imageMetadata[2 * index], x, y, imageMetadata[2 * index],
          imageMetadata[2 * index + 1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
  }

  /**
   * Remembers the id so stopSound can halt it, plays it once, then blocks the caller for its
   * listed duration. An interrupt ends the wait early without notice.
   */
  public void playSound(byte soundId) {
    currentSound = soundId;
    soundData[soundId].play(1);
    try {
      Thread.sleep(soundDurations[soundId]);
    }
    catch (InterruptedException ex) {
    }
  }

  /**
   * Resetting to -1 makes repeated calls do nothing until the next playSound.
   */
  public void stopSound() {
    if (currentSound > -1) {
      soundData[currentSound].stop();
      currentSound = -1;
    }
  }

  /**
   * Opens the store, creating it if absent, and scans it for the first record whose type byte
   * marks settings. Its id is kept so that saveGameSettings overwrites it. A missing record or any
   * error leaves the level at 0.
   */
  private void loadGameSettings() {
    byte[] data = null;
    settingsRecordId = -1;
    RecordStore rs = null;
    try { // loading game settings
      rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      while (re.hasNextElement()) {
        int recordId = re.nextRecordId();
        data = rs.getRecord(recordId);
        // getRecord returns null for a record with no data, so such records are skipped.
        if (data != null && data[0] == SETTINGS_RECORD_TYPE) {
          settingsRecordId = recordId;
          break;
        }
      }
      if (settingsRecordId != -1) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        int recordType = dis.readByte(); // record type; ignored
        this.level = dis.readByte(); // level
      }
      else {
        this.level = 0;
      }
    }
    catch (Exception e) {
      Main.debug("Resources.loadGameSettings()_1", e);
      this.level = 0;
    }
    finally {
      closeStore(rs);
    }
  }

  /**
   * Tolerates null and swallows close errors, so the finally blocks that call it never throw.
   */
  private static void closeStore(RecordStore rs) {
    if (rs != null) {
      try {
        rs.closeRecordStore();
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Persists whatever level is currently held in memory.
   */
  public void saveGameSettings() {
    saveGameSettings(level);
  }

  /**
   * Writes a two-byte record: type, then level. A known settings id is updated in place. Otherwise
   * a new record is added and its id remembered, so later saves do not create duplicates. The
   * in-memory level changes even if the write fails.
   */
  public void saveGameSettings(byte level) {
    this.level = level;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    byte[] data;
    RecordStore rs = null;
    try {
      dos.writeByte(SETTINGS_RECORD_TYPE);
      dos.writeByte(level);
      data = baos.toByteArray();
      rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
      if (settingsRecordId > -1) {
        rs.setRecord(settingsRecordId, data, 0, data.length);
      }
      else {
        settingsRecordId = rs.addRecord(data, 0, data.length);
      }
    }
    catch (Exception e) {
      Main.debug("Resources.saveGameSettings()_1", e);
    }
    finally {
      closeStore(rs);
    }
  }

  /**
   * Opens the store without creating it. Returns null if the store or record is missing, or on any
   * other error.
   */
  public byte[] getSavedGame(int recordId) {
    byte[] data = null;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
      data = rs.getRecord(recordId);
    }
    catch (Exception e) {
      Main.debug("Resources.getSavedGame()_1", e);
    }
    finally {
      closeStore(rs);
    }
    return data;
  }

  /**
   * Matches game records whose two player type codes equal the given pair in either order. For
   * example, (0,1) matches stored codes 0,1 and 1,0. The loop does not stop at a match, so the
   * last match in enumeration order wins; -1 means none.
   */
  public int findSavedGame(byte player1, byte player2) {
    byte[] data = null;
    int recordId = -1;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
      if (rs != null) {
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        while (re.hasNextElement()) {
          int currentRecordId = re.nextRecordId();
          data = rs.getRecord(currentRecordId);
          if (data[0] == GAME_RECORD_TYPE && ((data[1] == player1 &&
                                              data[2] == player2) ||
              (data[1] == player2 && data[2] == player1))) {
            recordId = currentRecordId;
          }
        }
      }
    }
    catch (Exception e) {
      Main.debug("Resources.findSavedGame()_1", e);
    }
    finally {
      closeStore(rs);
    }
    return recordId;
  }

  /**
   * Record layout: type 0, two player type codes, and per-player settings bytes (one each for
   * codes 0 and 1, none otherwise). Then come the total time as a long, moves as a short, the
   * current player, black and white remaining dice, the doubling die, four undiced dice and 28
   * board pairs. A recordId of -1 adds a new record. On failure the incoming id is returned.
   */
  public int saveGame(int recordId, Player player1, Player player2,
                      long totalTime, short moves, byte currentPlayer,
                      byte remainingBlackDice, byte remainingWhiteDice,
                      byte doublingDice, byte[] undiced_dices,
                      byte[][] position) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    byte player1Type = getPlayerTypeCode(player1);
    byte player2Type = getPlayerTypeCode(player2);
    byte[] data;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
      dos.writeByte(GAME_RECORD_TYPE);
      dos.writeByte(player1Type);
      dos.writeByte(player2Type);
      writePlayerSettings(dos, player1);
      writePlayerSettings(dos, player2);
      dos.writeLong(totalTime);
      dos.writeShort(moves);
      dos.writeByte(currentPlayer);
      dos.writeByte(remainingBlackDice);
      dos.writeByte(remainingWhiteDice);
      dos.writeByte(doublingDice);
      // undiced_dices must hold at least four entries.
      for (int i = 0; i < 4; i++) {
        dos.writeByte(undiced_dices[i]);
      }
      writeBoardPosition(dos, position);
      data = baos.toByteArray();
      if (recordId > -1) {
        rs.setRecord(recordId, data, 0, data.length);
      }
      else {
        recordId = rs.addRecord(data, 0, data.length);
      }
    }
    catch (Exception e) {
      Main.debug("Resources.saveGame()_1", e);
    }
    finally {
      closeStore(rs);
    }
    return recordId;
  }

  /**
   * For each of 28 rows, writes index 1 (COLOR_INDEX) before index 0 (BRICKS_INDEX). A reader must
   * use the same order.
   */
  private void writeBoardPosition(DataOutputStream dos, byte[][] position) throws
      IOException {
    for (int i = 0; i < 28; i++) {
      dos.writeByte(position[i][1]);
      dos.writeByte(position[i][0]);
    }
  }

  /**
   * Human players write 0 and handset players write the current level. Any other type writes
   * nothing, so the record length depends on the player type codes.
   */
  private void writePlayerSettings(DataOutputStream dos, Player player) throws
      IOException {
    switch (getPlayerTypeCode(player)) {
      case 0: // local human player
        dos.writeByte(0);
        break;
      case 1: // local handset player
        dos.writeByte(level);
        break;
      default:
        break;
    }
  }

  /**
   * Codes are 0 for a local human, 1 for a local handset and 2 for anything else, null included.
   */
  private byte getPlayerTypeCode(Player player) {
    byte type;
    if (player instanceof LocalHumanPlayer) {
      type = 0;
    }
    else if (player instanceof LocalHandsetPlayer) {
      type = 1;
    }
    else {
      type = 2;
    }
    return type;
  }

  /**
   * Opens the store without creating it. A missing store or record and any other failure are
   * silently ignored.
   */
  public static void deleteGame(int recordId) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
      rs.deleteRecord(recordId);
    }
    catch (Exception ex) {}
    finally {
      closeStore(rs);
    }
  }

  public byte getLevel() {
    return level;
  }

  /**
   * Changes only the in-memory value; saveGameSettings persists it.
   */
  public void setLevel(byte level) {
    this.level = level;
  }

  /**
   * Undoes encode by dropping each '/' and keeping the next character literally: "a/:b//c" becomes
   * "a:b/c". The input must not end with an unpaired '/', or charAt throws.
   */
  public static String decode(String str) {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      if (ch == '/') {
        ch = str.charAt(++i);
      }
      result.append(ch);
    }
    return result.toString();
  }

  /**
   * Prefixes each ':' and '/' with '/' so that ':' can serve as an element separator: "a:b/c"
   * becomes "a/:b//c".
   */
  public static String encode(String str) {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      if (ch == ':' || ch == '/') {
        result.append('/');
      }
      result.append(ch);
    }
    return result.toString();
  }

  /**
   * Splits on unescaped ':' while unescaping. Each element must be terminated by ':', and text
   * after the last one is dropped. For example, "ab:c/:d:e" gives ["ab", "c:d"]. The same rule
   * about a trailing '/' applies as in decode.
   */
  public static String[] decodeElements(String str) {
    Vector elements = new Vector();
    StringBuffer el = new StringBuffer();
    for (int i = 0; i < str.length(); ) {
      if (str.charAt(i) == '/') {
        i++;
        el.append(str.charAt(i));
      }
      else if (str.charAt(i) == ':') {
        elements.addElement(el.toString());
        el = new StringBuffer();
        i++;
        continue;
      }
      else {
        el.append(str.charAt(i));
      }
      i++;
    }
    String[] result = new String[elements.size()];
    for (int i = 0; i < elements.size(); i++) {
      result[i] = (String) elements.elementAt(i);
    }
    return result;
  }

  /**
   * Splits milliseconds into whole days, hours and minutes, discarding seconds. For example,
   * 90,061,000 gives 1 day with 3,661,000 left, then 1 hour with 61,000 left, then 1 minute.
   */
  public static int[] convertDuration(long duration) {
    int dayNumber, hourNumber, minuteNumber;
    long left;
    dayNumber = (int) (duration / (24L * 60L * 60L * 1000L));
    // The long literal makes the multiplication run in long arithmetic, so large day counts do not
    // overflow int.
    left = duration - dayNumber * 24L * 60L * 60L * 1000L;
    hourNumber = (int) (left / (60L * 60L * 1000L));
    left -= hourNumber * 60L * 60L * 1000L;
    minuteNumber = (int) (left / (60L * 1000L));
    return new int[]
        {
        dayNumber, hourNumber, minuteNumber
    };
  }

  /**
   * Pads only one-character results: 7 becomes "07", while 12 and -5 come back unchanged.
   */
  public static String forceTwoDigits(int a) {
    String str = Integer.toString(a);
    if (str.length() == 1) {
      str = '0' + str;
    }
    return str;
  }

  /**
   * Uses the default time zone. The month gets +1 because Calendar months start at 0, so the array
   * is year, month 1-12, day, hour 0-23 and minute.
   */
  public static int[] getTimeElements(long time) {
    Calendar calendar = Calendar.getInstance();
    Date date = new Date(time);
    calendar.setTime(date);
    return new int[]
        {
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE)};
  }

  /**
   * Sound ids index both soundData and soundDurations, following the order of the sounds in the
   * resource file.
   */
  public static final byte SND_LOOSING = 0;
  public static final byte SND_NEGATIVE_HIT = 1;
  public static final byte SND_POSITIVE_HIT = 2;
  public static final byte SND_MESSAGE = 3;
  public static final byte SND_REENTER = 4;
  public static final byte SND_DICE_ROLL = 5;
  public static final byte SND_INTRO = 6;
  public static final byte SND_WINNING = 7;
  private Sound[] soundData;
  /**
   * Image ids index images and imageMetadata in resource file order.
   */
  public static final byte IMG_BOTTOM_SPIKES = 0;
  public static final byte IMG_TOP_SPIKES = 1;
  public static final byte IMG_HIT_COUNTER_0 = 2;
  public static final byte IMG_HIT_COUNTER_1 = 3;
  public static final byte IMG_HIT_COUNTER_2 = 4;
  public static final byte IMG_HIT_COUNTER_3 = 5;
  public static final byte IMG_HIT_COUNTER_4 = 6;
  public static final byte IMG_HIT_COUNTER_5 = 7;
  public static final byte IMG_HIT_COUNTER_6 = 8;
  public static final byte IMG_HIT_COUNTER_7 = 9;
  public static final byte IMG_HIT_COUNTER_8 = 10;
  public static final byte IMG_HIT_COUNTER_9 = 11;
  public static final byte IMG_HAND_CURSOR_UP = 12;
  public static final byte IMG_HAND_CURSOR_DOWN = 13;
  public static final byte IMG_HAND_CURSOR_UP_HOLDING = 14;
  public static final byte IMG_HAND_CURSOR_DOWN_HOLDING = 15;
  public static final byte IMG_HAND_CURSOR_OUT_HOLDING = 16;
  public static final byte IMG_ARROW_CURSOR_UP = 17;
  public static final byte IMG_ARROW_CURSOR_DOWN = 18;
  public static final byte IMG_WHITE_BRICK = 19;
  public static final byte IMG_BLACK_BRICK = 20;
  public static final byte IMG_LOWER_DOUBLE_WHITE = 21;
  public static final byte IMG_LOWER_DOUBLE_BLACK = 22;
  public static final byte IMG_UPPER_DOUBLE_WHITE = 23;
  public static final byte IMG_UPPER_DOUBLE_BLACK = 24;
  public static final byte IMG_NORMAL_DIE_1_WHITE = 25;
  public static final byte IMG_NORMAL_DIE_2_WHITE = 26;
  public static final byte IMG_NORMAL_DIE_3_WHITE = 27;
  public static final byte IMG_NORMAL_DIE_4_WHITE = 28;
  public static final byte IMG_NORMAL_DIE_5_WHITE = 29;
  public static final byte IMG_NORMAL_DIE_6_WHITE = 30;
  public static final byte IMG_NORMAL_DIE_1_BLACK = 31;
  public static final byte IMG_NORMAL_DIE_2_BLACK = 32;
  public static final byte IMG_NORMAL_DIE_3_BLACK = 33;
  public static final byte IMG_NORMAL_DIE_4_BLACK = 34;
  public static final byte IMG_NORMAL_DIE_5_BLACK = 35;
  public static final byte IMG_NORMAL_DIE_6_BLACK = 36;
  public static final byte IMG_ZOOMED_DIE_BLACK = 37;
  public static final byte IMG_ZOOMED_DIE_WHITE = 38;
  public static final byte IMG_BAR = 39;
  public static final byte IMG_LEFT_BORDER = 40;
  public static final byte IMG_RIGHT_BORDER = 41;
  public static final byte IMG_LOWER_BORDER = 42;
  public static final byte IMG_UPPER_BORDER = 43;
  public static final byte IMG_STATUS_AREA = 44;
  public static final byte IMG_DIE_LEFT_BORDER = 45;
  public static final byte IMG_DIE_RIGHT_BORDER = 46;
  public static final byte IMG_DOUBLING_DIE = 47;
  /**
   * The first byte of every stored record is one of these two types.
   */
  private static final byte GAME_RECORD_TYPE = 0;
  private static final byte SETTINGS_RECORD_TYPE = (byte) 1;
  private static final String RESOURCE_FILE = "/resources.dat";
  private static final String RECORD_STORE_NAME = "BGData";
  private short[][][] images;
  private short[] imageMetadata;
  /**
   * Positions in the array that getLayout returns.
   */
  public static final int SPIKE_WIDTH_INDEX = 0;
  public static final int BAR_OFFSET_INDEX = 1;
  public static final int BRICK_VERT_OFFSET_INDEX = 2;
  public static final int BRICK_HORIZ_OFFSET1_INDEX = 3;
  public static final int BRICK_WIDTH_INDEX = 4;
  public static final int BRICK_HEIGHT_INDEX = 5;
  public static final int BAR_WIDTH_INDEX = 6;
  public static final int CANVAS_HEIGHT_INDEX = 7;
  public static final int CANVAS_WIDTH_INDEX = 8;
  public static final int INTER_NORMAL_DIE_SPACE_INDEX = 9;
  public static final int BRICK_HORIZ_SPACE_INDEX = 10;
  public static final int CURSOR_VERT_OFFSET_INDEX = 11;
  public static final int NORMAL_DIE_WIDTH_INDEX = 12;
  public static final int NORMAL_DIE_HEIGHT_INDEX = 13;
  public static final int NORMAL_DIE_HORIZ_OFFSET_INDEX = 14;
  public static final int TOP_NORMAL_DIE_VERT_OFFSET_INDEX = 15;
  public static final int BRICK_HORIZ_OFFSET2_INDEX = 16;
  public static final int CURSOR_WIDTH_INDEX = 17;
  public static final int CURSOR_HEIGHT_INDEX = 18;
  public static final int BRICK_AREA_HEIGHT_INDEX = 19;
  public static final int BOARD_HEIGHT_INDEX = 20;
  public static final int NORMAL_DIE_BORDER_SIZE_INDEX = 21;
  public static final int SPIKE_HEIGHT_INDEX = 22;
  public static final int INTER_BRICK_SPACE_INDEX = 23;
  public static final int HIT_COUNT_WIDTH_INDEX = 24;
  public static final int HIT_COUNT_HEIGHT_INDEX = 25;
  public static final int BAR_BRICK_OFFSET_INDEX = 26;
  public static final int HIT_COUNT_OFFSET_INDEX = 27;
  public static final int ZOOMED_DIE_HEIGHT_INDEX = 28;
  public static final int ZOOMED_DIE_WIDTH_INDEX = 29;
  public static final int INTER_HIT_COUNT_OFFSET_INDEX = 30;
  public static final int TOP_ZOOMED_DIE_VERT_OFFSET_INDEX = 31;
  public static final int INTER_ZOOMED_DIE_SPACE_INDEX = 32;
  public static final int ZOOMED_DIE_HORIZ_OFFSET_INDEX = 33;
  public static final int BORDER_WIDTH_INDEX = 34;
  public static final int BORDER_HEIGHT_INDEX = 35;
  public static final int DOUBLING_DIE_WIDTH_INDEX = 36;
  public static final int DOUBLING_DIE_HEIGHT_INDEX = 37;

  /**
   * ARGB values with full alpha.
   */
  public static final int COLOR_WHITE = 0xffffffff;
  public static final int COLOR_BLACK = 0xFF000000;
  public static final int COLOR_BACKGROUND = 0xFF00A651;
  /**
   * Brick color codes, where -1 means an empty point.
   */
  public static final byte BLACK_BRICKS = 1;
  public static final byte WHITE_BRICKS = 0;
  public static final byte NO_BRICKS = -1;

  /**
   * Column indices within one row of a board position array.
   */
  public static final byte BRICKS_INDEX = 0;
  public static final byte COLOR_INDEX = 1;
  private static final short PALETTE8BUNDLE_TYPE_ID = (short) 101;
  /**
   * Stays -1 until a settings record is found or added.
   */
  private int settingsRecordId;
  private byte level;
  /**
   * A value of -1 means stopSound has nothing to stop.
   */
  private byte currentSound;
  private static Resources instance;
  private int[] layout;
}
