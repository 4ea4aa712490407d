package com.nokia.mid.appl.bkg2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * This class contains objects needed for UI.
 */
class Resources {
    /**
     * Sound indexes for use with playSound().
     */
    public static final byte SND_LOOSING = 0;

    /**
     * SND_ values are positions in soundData, following the order of the sound resources in the
     * file. They are not the resources' IDs.
     */
    public static final byte SND_NEGATIVE_HIT = 1;

    public static final byte SND_POSITIVE_HIT = 2;

    public static final byte SND_MESSAGE = 3;

    public static final byte SND_REENTER = 4;

    public static final byte SND_DICE_ROLL = 5;

    public static final byte SND_INTRO = 6;

    public static final byte SND_WINNING = 7;

    public static final byte SND_STRESS = 8;

    /**
     * Indexes of the raw images in rawImageData.
     */
    public final static byte RAWIMAGE_HIT_COUNTER_0 = 0;

    /**
     * RAWIMAGE_ values are positions in rawImageData and must follow the image order in the
     * resource file.
     */
    public final static byte RAWIMAGE_HIT_COUNTER_1 = 1;

    public final static byte RAWIMAGE_HIT_COUNTER_2 = 2;

    public final static byte RAWIMAGE_HIT_COUNTER_3 = 3;

    public final static byte RAWIMAGE_HIT_COUNTER_4 = 4;

    public final static byte RAWIMAGE_HIT_COUNTER_5 = 5;

    public final static byte RAWIMAGE_HIT_COUNTER_6 = 6;

    public final static byte RAWIMAGE_HIT_COUNTER_7 = 7;

    public final static byte RAWIMAGE_HIT_COUNTER_8 = 8;

    public final static byte RAWIMAGE_HIT_COUNTER_9 = 9;

    public final static byte RAWIMAGE_HAND_CURSOR_UP = 10;

    public final static byte RAWIMAGE_HAND_CURSOR_DOWN = 11;

    public final static byte RAWIMAGE_HAND_CURSOR_UP_HOLDING = 12;

    public final static byte RAWIMAGE_HAND_CURSOR_DOWN_HOLDING = 13;

    public final static byte RAWIMAGE_HAND_CURSOR_OUT_HOLDING = 14;

    public final static byte RAWIMAGE_ARROW_CURSOR_UP = 15;

    public final static byte RAWIMAGE_ARROW_CURSOR_DOWN = 16;

    public final static byte RAWIMAGE_WHITE_BRICK = 17;

    public final static byte RAWIMAGE_BLACK_BRICK = 18;

    public final static byte RAWIMAGE_LOWER_DOUBLE_WHITE = 19;

    public final static byte RAWIMAGE_LOWER_DOUBLE_BLACK = 20;

    public final static byte RAWIMAGE_UPPER_DOUBLE_WHITE = 21;

    public final static byte RAWIMAGE_UPPER_DOUBLE_BLACK = 22;

    public final static byte RAWIMAGE_WHITE_DIE = 23;

    public final static byte RAWIMAGE_BLACK_DIE = 24;

    public final static byte RAWIMAGE_WHITE_ZOOMED_DIE = 25;

    public final static byte RAWIMAGE_BLACK_ZOOMED_DIE = 26;

    public final static byte RAWIMAGE_DIE_LEFT_BORDER = 27;

    public final static byte RAWIMAGE_DIE_RIGHT_BORDER = 28;

    public final static byte RAWIMAGE_GREEN_CHECK = 29;

    public final static byte RAWIMAGE_RED_CROSS = 30;

    public final static byte RAWIMAGE_DIE_EYE_BLACK = 31;

    public final static byte RAWIMAGE_DIE_EYE_WHITE = 32;

    public final static byte RAWIMAGE_ZOOMED_DIE_EYE_BLACK = 33;

    public final static byte RAWIMAGE_ZOOMED_DIE_EYE_WHITE = 34;

    /**
     * Indexes of special images in imageData.
     */
    public final static byte IMAGE_BACKGROUND = 0;

    /**
     * IMAGE_ values index the three-entry imageData array, not rawImageData.
     */
    public final static byte IMAGE_GREEN_CHECK = 1;

    public final static byte IMAGE_RED_CROSS = 2;

    /**
     * The file name of the resource file.
     */
    private static final String RESOURCE_FILENAME = "/resources.dat";

    /**
     * The file name of the board image file.
     */
    private static final String BOARD_IMAGE_FILENAME = "/board.png";

    /**
     * Indexes into the layout array returned by getLayout(). These values
     * come from the layout resource of the resource file.
     */
    public final static int BAR_OFFSET_INDEX = 1;

    /*
     * offset from upper bar to upper edge / top of bricks
     */
    public final static int BRICK_VERT_OFFSET_INDEX = 2;

    /*
     * offset from upper bar to left border of leftmost brick in bricks area
     */
    public final static int BRICK_HORIZ_OFFSET1_INDEX = 3;

    public final static int BRICK_WIDTH_INDEX = 4;

    public final static int BRICK_HEIGHT_INDEX = 5;

    public final static int BAR_WIDTH_INDEX = 6;

    public final static int CANVAS_WIDTH_INDEX = 8;

    /*
     * \note only applies to normal dice
     */
    public final static int INTER_NORMAL_DIE_SPACE_INDEX = 9;

    public final static int BRICK_HORIZ_SPACE_INDEX = 10;

    public final static int CURSOR_VERT_OFFSET_INDEX = 11;

    public final static int NORMAL_DIE_WIDTH_INDEX = 12;

    public final static int NORMAL_DIE_HEIGHT_INDEX = 13;

    public final static int NORMAL_DIE_HORIZ_OFFSET_INDEX = 14;

    public final static int TOP_NORMAL_DIE_VERT_OFFSET_INDEX = 15;

    public final static int BRICK_HORIZ_OFFSET2_INDEX = 16;

    public final static int CURSOR_WIDTH_INDEX = 17;

    public final static int CURSOR_HEIGHT_INDEX = 18;

    public final static int BOARD_HEIGHT_INDEX = 19;

    public final static int NORMAL_DIE_BORDER_SIZE_INDEX = 20;

    public final static int SPIKE_HEIGHT_INDEX = 21;

    public final static int INTER_BRICK_SPACE_INDEX = 22;

    public final static int HIT_COUNT_WIDTH_INDEX = 23;

    public final static int HIT_COUNT_HEIGHT_INDEX = 24;

    public final static int BAR_BRICK_OFFSET_INDEX = 25;

    public final static int HIT_COUNT_OFFSET_INDEX = 26;

    public final static int ZOOMED_DIE_HEIGHT_INDEX = 27;

    public final static int INTER_HIT_COUNT_OFFSET_INDEX = 29;

    public final static int TOP_ZOOMED_DIE_VERT_OFFSET_INDEX = 30;

    public final static int INTER_ZOOMED_DIE_SPACE_INDEX = 31;

    public final static int ZOOMED_DIE_HORIZ_OFFSET_INDEX = 32;

    public final static int UPPER_BORDER_HEIGHT_INDEX = 34;

    public final static int LOWER_BORDER_HEIGHT_INDEX = 35;

    public final static int PIPBAR_HORIZ_OFFSET = 42;

    public final static int PIPBAR_VERT_OFFSET = 43;

    public final static int PIPBAR_HEIGHT = 44;

    public final static int DIE_EYE_POSITIONS = 45;

    public final static int ZOOMED_DIE_EYE_POSITIONS = 87;

    /**
     * ARGB colour values.
     */
    public final static int COLOR_WHITE = 0xFFFFFFFF;

    /**
     * Alpha is the top byte, and 0xFF means fully opaque.
     */
    public final static int COLOR_BLACK = 0xFF000000;

    public final static int COLOR_LIGHT_GREEN = 0xFFCCFFCC;

    /**
     * Checker player index values for use with various arrays.
     */
    public final static byte CHECKERS_INDEX = 0;

    public final static byte COLOR_INDEX = 1;

    /**
     * This is the magic number that is the first four bytes of the Backgammon
     * resource bundle. It is used for graphics (colours and images), as well as
     * sound recordings.
     */
    public final static int RESOURCE_BUNDLE_ID = 1945356320;

    /**
     * The resource IDs for sounds, as defined in the resource file layout.
     */
    public final static short SND_RESOURCE_ID__MIDI = 0x0202;

    public final static short SND_RESOURCE_ID__WAV = 0x0203;

    /**
     * This array is generated by readSoundData(). It contains all sound data.
     */
    private byte[][] soundData;

    /**
     * This array is generated by readSoundData(). It contains the MIME type
     * of each sound.
     */
    private String[] soundDataTypes;

    /**
     * This array is generated by readGraphicsData(). It contains sequential
     * pairs of width and height data for every image, in the same order as the
     * raw image data. The width is the first value of the pair.
     */
    private short[] rawImageMetadata;

    /**
     * This array is generated by readGraphicsData(). It contains all raw image
     * data in ARGB8888.
     */
    private int[][] rawImageData;

    /**
     * This array is generated by readImageData().
     */
    private Image[] imageData;

    /**
     * The level.
     */
    private byte level;

    /**
     * This is the singleton instance of this class.
     */
    private static Resources instance;

    /**
     * This is the layout data read from the resource file.
     */
    private int[] layout;

    /**
     * Creates a new instance of this class.
     * 
     * @throws FatalErrorException
     *             If loading the data failed.
     */
    private Resources() throws FatalErrorException {
        // The three read calls must follow the section order of the resource file: graphics,
        // sound, then layout. readImageData runs after the stream is closed because it only uses
        // rawImageData and the separate board image.
        final Class c = this.getClass();
        try {
            // Open resource
            final DataInputStream is = new DataInputStream(c
                    .getResourceAsStream(RESOURCE_FILENAME));

            // Load data
            readGraphicsData(is);
            readSoundData(is);
            readLayoutData(is);

            // Close resource
            is.close();

            // Generate images
            readImageData();
        }
        catch (IOException e) {
            throw new FatalErrorException(e,
                    "Resources.Resources(): Could not close resource file!");
        }
    }

    /**
     * Returns one of the images in imageData. The index does not equal the
     * index into rawImageData.
     * 
     * @param id
     *            One of IMAGE_<...>.
     * @return The image with the specified ID.
     */
    public Image getImage(final byte id) {
        // id is one of the IMAGE_ constants. The background entry is null if board.png could not
        // be loaded.
        return imageData[id];
    }

    /**
     * Returns the singleton instance of this class.
     * 
     * @return The singleton instance.
     * @throws FatalErrorException
     *             If loading the data fails.
     */
    public static synchronized Resources getInstance()
            throws FatalErrorException {
        // The method is synchronized so concurrent first calls build only one instance. If the
        // constructor throws, instance stays null and the next call tries again.
        if (instance == null) {
            instance = new Resources();
        }
        return instance;
    }

    /**
     * @return Returns the layout.
     */
    public int[] getLayout() {
        return layout;
    }

    /**
     * Plays a sound by passing it to SoundPlayer.
     * 
     * @param offset
     *            Passed on to SoundPlayer together with the sound.
     * 
     * @param id
     *            One of the SND_ values above.
     */
    public void playSound(final long offset, final byte id) {
        // id is a position in the file's sound order. The type is null for a resource ID other
        // than MIDI or WAV.
        SoundPlayer.getInstance().add(offset, soundData[id], soundDataTypes[id]);
    }

    /**
     * @return Returns the level.
     */
    public byte getLevel() {
        return level;
    }

    /**
     * @param level
     *            The level to set.
     */
    public void setLevel(final byte level) {
        this.level = level;
    }

    public int getImageWidth(final int id) {
        // Width and height are stored in pairs, so image 3 has its width at index 6 and its height
        // at index 7.
        return rawImageMetadata[id * 2];
    }

    public int getImageHeight(final int id) {
        return rawImageMetadata[id * 2 + 1];
    }

    public int[] getImageData(final int id) {
        return rawImageData[id];
    }

    /**
     * This function reads the layout data from file.
     * 
     * @param is
     *            This is the resource file to read from.
     * @throws IOException
     *             If reading the layout resource fails.
     */
    private void readLayoutData(final DataInputStream is) throws IOException {
        // Skip uninteresting stuff
        is.skip(16);

        // Get count
        int count = is.readInt();
        // The 2 skipped bytes are counted in count, hence the subtraction below. For example,
        // count 402 leaves 400 bytes, read as 100 ints; a remainder below 4 bytes is not read.
        is.skip(2);

        // Subtract the skipped header bytes
        count -= 2 + (0 + 0);

        // Number of 4-byte values
        final int indexCount = count / 4;
        layout = new int[indexCount];

        // Read layout
        for (int i = 0; i < indexCount; i++) {
            layout[i] = is.readInt();
        }
    }

    /**
     * This function reads the graphics data from file: the magic number, a
     * header, the resource count, the colour palette and then the images.
     * 
     * @param is
     *            This is the resource file to read from.
     * @throws IOException
     *             If reading the graphics resources fails.
     * @throws FatalErrorException
     *             If the magic number is not the expected one.
     */
    private void readGraphicsData(final DataInputStream is) throws IOException,
            FatalErrorException {
        // Check magic number
        final int magic = is.readInt();
        // The magic number is read big-endian by readInt. The resource count that follows includes
        // the palette, so one fewer image than the count is read.
        if (magic != RESOURCE_BUNDLE_ID) {
            throw new FatalErrorException("Unknown resource data! Expected "
                    + RESOURCE_BUNDLE_ID + " got " + magic);
        }

        // Skip header
        is.skip(10);

        // Get count
        final short count = is.readShort();

        // Image count is one less than the resource count
        final int imageCount = count - 1;

        // Read palette
        final int[] palette = readARGBPalette(is);

        // Read images, reusing palette
        readARGBPaletteImages(is, imageCount, palette);
    }

    /**
     * This function is used to initialise the image data.
     */
    private void readImageData() {
        // Create array
        imageData = new Image[3];

        // Load board bitmap
        try {
            // A failed load leaves the background null instead of failing. Users of
            // getImage(IMAGE_BACKGROUND) must allow for that.
            imageData[IMAGE_BACKGROUND] = Image
                    .createImage(BOARD_IMAGE_FILENAME);
        }
        catch (IOException ioe) {
            // If we fail to load the image, always return a null image.
            imageData[IMAGE_BACKGROUND] = null;
        }

        // Create images
        imageData[IMAGE_GREEN_CHECK] = Image.createRGBImage(
                rawImageData[RAWIMAGE_GREEN_CHECK],
                getImageWidth(RAWIMAGE_GREEN_CHECK),
                getImageHeight(RAWIMAGE_GREEN_CHECK), true);
        // Passing true keeps the alpha channel of the raw ARGB data.
        imageData[IMAGE_RED_CROSS] = Image.createRGBImage(
                rawImageData[RAWIMAGE_RED_CROSS],
                getImageWidth(RAWIMAGE_RED_CROSS),
                getImageHeight(RAWIMAGE_RED_CROSS), true);
    }

    /**
     * This function is used to read sound data.
     * 
     * @param is
     *            Input stream to read data from.
     * @throws IOException
     */
    private void readSoundData(final DataInputStream is) throws IOException {
        // Skip header
        is.skip(14);

        // Get resource count
        final short count = is.readShort();

        // Create
        soundData = new byte[count][];
        // Both arrays are sized from the count in the file and filled position by position.
        soundDataTypes = new String[count];

        // Read sound files
        byte[] data;
        String type;
        // Each sound entry is an int size that includes the 2-byte resource ID, then the ID, then
        // size - 2 data bytes. For example, size 1002 gives 1000 bytes of sound data.
        for (int i = 0; i < count; i++) {
            // Size, resource ID
            int size = is.readInt();
            final short id = is.readShort();

            // Create array
            size -= 2;
            data = new byte[size];

            // Read data
            is.readFully(data);

            // Set type
            switch (id) {
                case SND_RESOURCE_ID__MIDI:
                    type = "audio/midi";
                    break;

                case SND_RESOURCE_ID__WAV:
                    type = "audio/x-wav";
                    break;

                default:
                    // For unknown resource IDs the data is still stored, with a null type.
                    type = null;
                    break;
            }
            soundDataTypes[i] = type;

            // Set data
            soundData[i] = data;
        }
    }

    /**
     * This function reads images with a palette in form 0xAA 0xRR 0xGG 0xBB.
     * Each pixel is a signed byte index into the palette.
     * 
     * @param is
     *            Input stream to read data from.
     * @param imageCount
     *            The number of images to read.
     * @param palette
     *            The palette to use.
     * @throws IOException
     */
    private void readARGBPaletteImages(final DataInputStream is,
            final int imageCount, final int[] palette) throws IOException {
        // Get dimensions
        rawImageMetadata = new short[imageCount * 2];
        rawImageData = new int[imageCount][];

        // Read images
        int size, width, height, x, y, offset, argb, index, pixels;
        int[] buffer;

        // Each image has a 6-byte header, a short width, a short height, then width * height
        // palette-index bytes in row order.
        for (int c = 0; c < imageCount; c++) {
            // Skip image header
            is.skip(6);

            // Read width and height
            width = is.readShort();
            height = is.readShort();

            rawImageMetadata[2 * c] = (short) width;
            rawImageMetadata[2 * c + 1] = (short) height;

            // Calculate size
            size = width * height;

            // An empty image stores null data, but its width and height are still recorded.
            if (size == 0) {
                rawImageData[c] = null;
            }
            else {
                // Allocate buffer
                buffer = new int[size];

                pixels = 0;

                // Read ARGB8888 format
                for (y = 0; y < height; y++) {
                    // pixels counts rows, so with width 10, row 2 starts at offset 20.
                    offset = width * pixels;

                    for (x = 0; x < width; x++) {
                        // Get pixel
                        index = is.readByte();

                        // Since the data is signed and the index is unsigned,
                        // we
                        // must convert it correctly.
                        index = 128 + index;

                        // Set pixel
                        argb = palette[index];
                        // The file byte b selects palette[b + 128], so -128 picks entry 0, 0 picks
                        // entry 128 and 127 picks entry 255. The palette needs 256 entries to
                        // cover every byte.
                        buffer[offset + x] = argb;

                        // Make opaque pixels of images 11 to 15 semi-transparent
                        if (c >= 11 && c <= 15) {
                            // Only images 11 to 15, HAND_CURSOR_DOWN through ARROW_CURSOR_UP, are
                            // changed. Fully opaque pixels get alpha 0xA0 with their colour kept,
                            // so 0xFF336699 becomes 0xA0336699; other pixels stay as read.
                            if ((argb & 0xFF000000) == 0xFF000000) {
                                buffer[offset + x] &= 0xA0FFFFFF;
                            }
                        }
                    }

                    pixels++;
                }

                // Store image
                rawImageData[c] = buffer;
            }
        }
    }

    /**
     * This function reads a palette in the form of 0xAA 0xRR 0xGG 0xBB.
     * 
     * @param is
     *            Input stream to read data from.
     * @return An array with the palette data in ARGB8888.
     * @throws IOException
     */
    private int[] readARGBPalette(final DataInputStream is) throws IOException {
        // Skip palette header
        is.skip(6);

        // Get palette size
        final short size = is.readShort();

        // Allocate palette
        final int[] palette = new int[size];

        // Read colours
        for (int c = 0; c < palette.length; c++) {
            // Each entry is a big-endian ARGB int, and the entry count comes from the short read
            // above.
            palette[c] = is.readInt();
        }

        return palette;
    }
}
